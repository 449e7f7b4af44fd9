/*
 * Renders two onboarding surfaces without a screen and checks only that they are not blank: the
 * character studio's image by how many colours it holds, and each tutorial prompt's panel by how
 * many of its pixels are opaque.
 */
package com.obnoria.onboarding

import com.obnoria.onboarding.tutorial.TimeStop
import com.obnoria.onboarding.tutorial.TutorialPromptArt
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class SurfaceDrawTest {

    /**
     * Counts distinct ARGB values over every second pixel of every second row, so about a quarter
     * of the image is sampled.
     */
    private fun colours(image: BufferedImage): Int {
        val seen = HashSet<Int>()
        for (y in 0 until image.height step 2) for (x in 0 until image.width step 2) seen.add(image.getRGB(x, y))
        return seen.size
    }

    @Test
    fun `the character studio renders offscreen through its own preview`() {
        val out = File(Files.createTempDirectory("studio").toFile(), "shot/studio.png")
        try {
            com.obnoria.onboarding.studio.main(arrayOf(out.path, "480", "270"))
            val image = ImageIO.read(out)
            assertTrue(image.width == 480 && image.height == 270)
            // panels, tiles, swatches and text over the (blank) sky
            assertTrue(colours(image) > 50, "studio drew ${colours(image)} colours")
        } finally {
            out.parentFile.parentFile.deleteRecursively()
        }
    }

    @Test
    fun `tutorial prompts paint their panels`() {
        for (prompt in listOf(TimeStop.Prompt.MOVE, TimeStop.Prompt.ATTACK, TimeStop.Prompt.ROLL)) {
            val panel = TutorialPromptArt.panel(prompt)
            var opaque = 0
            // The top byte is alpha, so ushr 24 gives 0 to 255; above 200 counts as opaque, and
            // more than a quarter of the pixels must be.
            for (y in 0 until panel.height) for (x in 0 until panel.width) if (panel.getRGB(x, y) ushr 24 > 200) opaque++
            assertTrue(opaque > panel.width * panel.height / 4, "$prompt panel is mostly empty")
        }
    }
}
