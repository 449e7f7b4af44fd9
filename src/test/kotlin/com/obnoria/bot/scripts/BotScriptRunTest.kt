/*
 * Runs the bot's script pipeline from start to finish. A .kts file written into the scripts folder
 * under a temporary home is loaded through ScriptExecutor. Its settings are edited in
 * ScriptConfigWrapper's Swing form and saved per class. It then runs while stat-update packets go
 * through the game's packet decoder. The second test reloads a script while it runs, and checks
 * that a script that fails to compile throws with the error's location.
 */
package com.obnoria.bot.scripts

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.PacketDecoder
import com.allabex.game.runetek5.network.packet.ServerProt
import com.obnoria.bot.ui.ScriptConfigWrapper
import com.obnoria.bot.utils.Skill
import java.awt.Container
import java.io.File
import java.nio.file.Files
import javax.swing.JCheckBox
import javax.swing.JSpinner
import javax.swing.JTextField
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class BotScriptRunTest {

    /**
     * Depth-first: a JSpinner is taken as it is and not searched inside, while any other Container
     * is searched recursively.
     */
    private fun spinners(c: Container): List<JSpinner> =
        c.components.flatMap { if (it is JSpinner) listOf(it) else if (it is Container) spinners(it) else emptyList() }

    /**
     * Unlike spinners, a match that is also a Container is searched as well, so nested matches are
     * all listed, each parent before its children.
     */
    private fun <T> components(c: Container, type: Class<T>): List<T> =
        c.components.flatMap { (if (type.isInstance(it)) listOf(type.cast(it)) else emptyList()) + if (it is Container) components(it, type) else emptyList() }

    /**
     * Only "extra" depends on another value: it shows while label is non-empty, so typing the
     * first character adds its checkbox to the form.
     */
    class Labelled : ConfigVisibilityProvider {
        val label = StringConfigItem("Label", "typed in", "")
        val extra = BooleanConfigItem("Extra", "shown once the label is set", false)
        override fun isConfigItemVisible(fieldName: String, item: ConfigItem<*>) = fieldName != "extra" || label.value.isNotEmpty()
    }

    /** The server's stat update for [skill], [gained] xp up, through the game's packet decoder. */
    private fun statUpdate(skill: Skill, gained: Int) {
        // The payload is the skill's new total xp (the current Client.SKILL_XP value plus gained),
        // then the skill's ordinal and a byte of 1; the first test's expected 65 is the 40 and 25
        // gained in its two updates.
        val payload = Packet(8).apply { writeInt(Client.SKILL_XP[skill.ordinal] + gained); writeByte(skill.ordinal); writeByte(1) }
        val context = Client.GAME_CONNECTION_CONTEXT
        // Only the written bytes are copied, and the read position is rewound to 0 so that
        // dispatch reads exactly this payload as an UPDATE_STAT packet of that size.
        payload.buffer.copyInto(context.receivedBuffer.buffer, 0, 0, payload.currentPosition)
        context.receivedBuffer.currentPosition = 0
        context.currentPacketSize = payload.currentPosition
        context.currentPacket = ServerProt.UPDATE_STAT
        // dispatch is reached by reflection with its access check turned off, so the packet is
        // handled without going through a socket.
        PacketDecoder::class.java.getDeclaredMethod("dispatch", BufferedConnectionContext::class.java)
            .apply { isAccessible = true }.invoke(PacketDecoder, context)
    }

    /** Runs [block] with a fresh home folder, so the scripts folder and saved settings are the test's own. */
    private fun withHome(block: (File) -> Unit) {
        val home = Files.createTempDirectory("bothome").toFile()
        val oldHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            block(home)
        } finally {
            // Restored in finally, so a failing block does not leave user.home pointing at the
            // folder deleted on the next line.
            System.setProperty("user.home", oldHome)
            home.deleteRecursively()
        }
    }

    @Test
    fun `a kts script compiles, is set up in the settings form and runs on the game's xp drops`() = withHome { home ->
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
        // single() fails unless the form shows exactly one spinner; setting it to 2 writes through
        // to the goal item and to the saved properties file checked below.
        spinners(form.configPanel).single().value = 2
        val goal = clazz.getMethod("getGoal").invoke(script) as IntConfigItem
        assertEquals(2, goal.value)
        val saved = File(home, ".cheddarcheese/script-config/${clazz.name}.properties")
        assertTrue(saved.readText().contains("goal=2"))
        // the next instance gets the saved setting; a saved value out of the setting's range is not taken
        fun goalOfNew() = (clazz.getMethod("getGoal").invoke(clazz.getDeclaredConstructor().newInstance().also(ScriptConfigStore::applyTo)) as IntConfigItem).value
        assertEquals(2, goalOfNew())
        saved.writeText(saved.readText().replace("goal=2", "goal=42"))
        // 42 is outside the 1..9 range the script declares, so the new instance keeps its default
        // of 5.
        assertEquals(5, goalOfNew())
        // A script that shows settings by their values: the form is rebuilt when a typed character
        // changes which are shown, and keeps the text field typed in while they stay the same.
        val labelled = Labelled()
        val labelForm = ScriptConfigWrapper(labelled)
        // The text field is looked up again after typing "h", because a change in which settings
        // are shown rebuilds the form.
        components(labelForm.configPanel, JTextField::class.java).single().document.insertString(0, "h", null)
        assertEquals(1, components(labelForm.configPanel, JCheckBox::class.java).size)
        val field = components(labelForm.configPanel, JTextField::class.java).single()
        field.document.insertString(1, "i", null)
        // The second character does not change visibility, so the form keeps the same field
        // instance.
        assertSame(field, components(labelForm.configPanel, JTextField::class.java).single())
        assertEquals("hi", labelled.label.value)

        ScriptExecutor.activate(script)
        assertTrue(ScriptExecutor.isScriptRunning(clazz))
        statUpdate(Skill.FISHING, 40)
        statUpdate(Skill.COOKING, 25)
        // With the goal at 2, the two xp drops above should end the script; polling gives up after
        // 5 seconds.
        val end = System.currentTimeMillis() + 5000
        while (ScriptExecutor.isScriptRunning(clazz) && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(script.stopped)
        assertEquals(65, clazz.getMethod("getGained").invoke(script))
    }

    @Test
    fun `a script edited while it runs stays stoppable after a reload, and a broken one reports its errors`() = withHome {
        val idler = File(getScriptsDirectory(), "Idler.kts")
        idler.writeText("@ScriptDescription(\"Idler\") class Idler : Script() { override suspend fun run() { while (true) sleep(20) } }\nIdler()")
        File(getScriptsDirectory(), "Broken.kts").writeText("@ScriptDescription(\"Broken\") class Broken : Script() { override suspend fun run() { nope() } }\nBroken()")
        ScriptExecutor.loadScripts()
        val clazz = ScriptExecutor.scripts.getValue("Idler.kts").load()
        ScriptExecutor.activate(clazz.getDeclaredConstructor().newInstance())
        // After the edit, the reload gives fresh metadata that is not yet loaded, but runningClass
        // still returns the class that is running, so it can still be deactivated.
        idler.appendText("\n// edited")
        ScriptExecutor.loadScripts()
        val reloaded = ScriptExecutor.scripts.getValue("Idler.kts")
        assertFalse(reloaded.loaded)
        assertEquals(clazz, reloaded.runningClass())
        ScriptExecutor.deactivate(reloaded.runningClass()!!)
        assertFalse(reloaded.running)
        val error = assertFailsWith<ScriptLoadException> { ScriptExecutor.scripts.getValue("Broken.kts").load() }
        assertTrue(error.message!!.contains("Broken.kts:1:") && error.message!!.contains("nope"), error.message)
    }
}
