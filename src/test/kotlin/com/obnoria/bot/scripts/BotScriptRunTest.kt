package com.obnoria.bot.scripts

import com.obnoria.bot.scripts.event.XPDrop
import com.obnoria.bot.ui.ScriptConfigWrapper
import com.obnoria.bot.utils.Skill
import java.awt.Container
import java.io.File
import java.nio.file.Files
import javax.swing.JSpinner
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class BotScriptRunTest {

    private fun spinners(c: Container): List<JSpinner> =
        c.components.flatMap { if (it is JSpinner) listOf(it) else if (it is Container) spinners(it) else emptyList() }

    @Test
    fun `a kts script compiles, is set up in the settings form and runs on the game's xp drops`() {
        val home = Files.createTempDirectory("bothome").toFile()
        val oldHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            File(getScriptsDirectory(), "Counter.kts").writeText(
                """
                @ScriptDescription("Counter", category = ScriptCategory.SKILLING)
                class Counter : Script(), ConfigurableScript {
                    val goal = IntConfigItem("Goal", "drops to count", 5, 1, 9)
                    var gained = 0
                    override suspend fun run() {
                        var drops = 0
                        while (drops < goal.value) {
                            val event = nextEvent()
                            if (event is XPDrop) { drops++; gained += event.gainedXp } else sleep(5)
                        }
                    }
                }
                Counter()
                """.trimIndent()
            )
            ScriptExecutor.loadScripts()
            val metadata = ScriptExecutor.scripts.getValue("Counter.kts")
            val clazz = metadata.load()
            assertTrue(metadata.configurable)

            val script = clazz.getDeclaredConstructor().newInstance()
            val form = ScriptConfigWrapper(script)
            spinners(form.configPanel).single().value = 2
            val goal = clazz.getMethod("getGoal").invoke(script) as IntConfigItem
            assertEquals(2, goal.value)
            val saved = File(home, ".cheddarcheese/script-config/${clazz.name}.properties")
            assertTrue(saved.readText().contains("goal=2"))
            // the next instance gets the saved setting; a saved value out of the setting's range is not taken
            fun goalOfNew() = (clazz.getMethod("getGoal").invoke(clazz.getDeclaredConstructor().newInstance().also(ScriptConfigStore::applyTo)) as IntConfigItem).value
            assertEquals(2, goalOfNew())
            saved.writeText(saved.readText().replace("goal=2", "goal=42"))
            assertEquals(5, goalOfNew())

            ScriptExecutor.activate(script)
            assertTrue(ScriptExecutor.isScriptRunning(clazz))
            ScriptExecutor.pushEvent(XPDrop(Skill.FISHING, 40))
            ScriptExecutor.pushEvent(XPDrop(Skill.COOKING, 25))
            val end = System.currentTimeMillis() + 5000
            while (ScriptExecutor.isScriptRunning(clazz) && System.currentTimeMillis() < end) Thread.sleep(10)
            assertTrue(script.stopped)
            assertEquals(65, clazz.getMethod("getGained").invoke(script))
        } finally {
            System.setProperty("user.home", oldHome)
            home.deleteRecursively()
        }
    }
}
