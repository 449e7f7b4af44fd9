package com.obnoria.hud

import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.math.cos
import kotlin.math.sin
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class OrbitHudArtPreviewTest {

    @Test
    fun `the preview draws the shipped art with its sample state`() {
        val dir = Files.createTempDirectory("orbit").toFile()
        try {
            val out = File(dir, "shot/orbit.png")
            OrbitHudArtPreview.main(arrayOf(out.path))
            val image = ImageIO.read(out)
            // The preview is the 300 by 292 HUD drawn at double size.
            assertEquals(600 to 584, image.width to image.height)
            // A pixel of the doubled image at a HUD-local angle (counter-clockwise from east) and radius.
            fun at(degrees: Double, radius: Double): Int {
                val a = Math.toRadians(degrees)
                // 150,137 is the HUD centre, and y is subtracted because image rows grow
                // downwards.
                return image.getRGB(((150 + cos(a) * radius) * 2).toInt(), ((137 - sin(a) * radius) * 2).toInt())
            }
            // Control centres are in HUD pixels, so they are doubled too.
            fun icon(control: OrbitHudControl) = image.getRGB(control.centerX * 2, control.centerY * 2)
            // 300,274 is the doubled centre, inside the rings, so it shows the backdrop.
            val backdrop = image.getRGB(300, 274)
            val rim = at(20.0, 111.0)
            val arc = at(110.0, 103.5)
            assertTrue(backdrop != rim && rim != arc && arc != backdrop, "frame ring and arcs drawn")
            // Prayer 700 of 990 fills 62 of its 88 degrees from 181: the track shows past them.
            assertEquals(arc, at(195.0, 103.5))
            // 700 / 990 of 88 is about 62, so the fill runs from 181 to 243: 195 lies inside it,
            // while 255 lies in the unfilled 243 to 269 stretch and shows the rim colour.
            assertEquals(rim, at(255.0, 103.5))
            // The sample state has prayer on and run off: only the prayer icon is drawn brighter.
            assertNotEquals(icon(OrbitHudControl.HP), icon(OrbitHudControl.PRAYER))
            assertEquals(icon(OrbitHudControl.HP), icon(OrbitHudControl.RUN))
        } finally {
            dir.deleteRecursively()
        }
    }
}
