/*
 * Round-trips an environments file through a temporary data directory: load, save, then load
 * again, checking the lake's water waves and glint survive the save.
 */
package com.allabex.game.runetek5.graphics.hd.content

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class HdContentTest {
    @Test
    fun `saved environments load back with their water settings`() {
        val dir = Files.createTempDirectory("hd-data").toFile()
        System.setProperty("client.hd.dataDir", dir.path)
        File(dir, "environments.json").writeText(
            """{ "environments": [ { "name": "lake", "water": { "waves": 1.5, "glint": 0.25 } } ] }""",
        )
        val content = HdContent()
        content.loadAll()
        // Rewrites environments.json from what was loaded, so the second load reads the saved
        // form.
        content.saveEnvironments()
        content.loadAll()
        val lake = content.environments.single()
        assertEquals(1.5f, lake.waterWaves)
        assertEquals(0.25f, lake.waterGlint)
        dir.deleteRecursively()
    }
}
