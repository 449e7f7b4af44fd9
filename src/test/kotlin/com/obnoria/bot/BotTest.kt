/*
 * Drives bot-facing state the way the client would and checks what the bot reads: a varp change in
 * the sidebar's Vars table, the last animation time, and inventory lookups by name. The tests set
 * globals shared across the client (UI, PlayerUpdate.myPlayerIndex, TypeLists.OBJ) rather than
 * building separate instances.
 */
package com.obnoria.bot

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.bytes
import com.allabex.game.runetek5.config.item.ItemTypeList
import com.allabex.game.runetek5.config.memoryArchive
import com.allabex.game.runetek5.config.param.ParamTypeList
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.JTable
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** What the bot reads from the client and what its sidebar shows of it. */
class BotTest {
    /**
     * Walks depth-first and lists each container before its children, so nested toggles and tables
     * are found.
     */
    private fun all(c: Container): List<Component> = c.components.flatMap { listOf(it) + if (it is Container) all(it) else emptyList() }

    @Test
    fun `a varp change shows in the Vars tab once its switch records varps`() {
        val home = Files.createTempDirectory("bothome").toFile()
        // Set before BotUI is built, so any files it writes under the home folder go to the
        // temporary one.
        System.setProperty("user.home", home.path)
        try {
            SwingUtilities.invokeAndWait { UI = BotUI() }
            val vars = PlayerVarDomain()
            // This change is made before recording starts, so it must not appear in the table.
            vars.setVarValueFromServer(5, 2)
            SwingUtilities.invokeAndWait { all(UI.varsPanel).filterIsInstance<JToggleButton>().first { it.text == "Varps" }.doClick() }
            vars.setVarValueFromServer(5, 3)
            // An empty invokeAndWait returns only after the events queued before it have run, so
            // anything the change posted to the event thread is in the table when it is read.
            SwingUtilities.invokeAndWait {}
            val table = all(UI.varsPanel).filterIsInstance<JTable>().single()
            assertEquals(1, table.rowCount, "only the change made while recording")
            // Column 0 is not checked. Columns 1 to 4 hold the kind, the varp id, the old value
            // and the new value.
            assertEquals(listOf<Any>("varp", 5, 2, 3), (1..4).map { table.getValueAt(0, it) })
        } finally {
            home.deleteRecursively()
        }
    }

    @Test
    fun `the last animation time follows the local player's animations only`() {
        ServedArchive.loadDefaults()
        PlayerUpdate.myPlayerIndex = 1
        // Another player's slot goes first, so the check that lastAnimated is still 0 cannot be
        // masked by the local player's update.
        for (slot in listOf(2, 1)) {
            val masks = Packet.Bit(64)
            // Writes one short per movement type, then a byte, and rewinds to 0 so decoding starts
            // at the first short.
            repeat(MovementType.values().size) { masks.writeShort(if (it == 0) 808 else 32767) }
            masks.writeByte(0)
            masks.currentPosition = 0
            PlayerUpdate.decodePlayerUpdateMask(masks, slot, PlayerEntity(null), 0x10)
            if (slot == 2) assertEquals(0L, Bot.lastAnimated, "another player's animation")
        }
        assertTrue(Bot.lastAnimated > 0)
    }

    @Test
    fun `backpack items are found by name in any case`() {
        val empty = memoryArchive(mapOf(0 to mapOf(0 to bytes(0))))
        TypeLists.OBJ = ItemTypeList(Game.RUNESCAPE, Language.ENGLISH, ParamTypeList(empty),
            memoryArchive(mapOf(0 to mapOf(0 to bytes(0), 1 to bytes(2, "Logs", 0)))), empty)
        // Puts item 1 into inventory slot 2 with amount 5, which the assertions read back by name.
        ItemContainer.setItemInContainer(Bot.INVENTORY_CONTAINER, 2, 1, 5, false)
        assertEquals(2, Bot.inventory.getSlotByItem("Logs"))
        // The name is matched in a different letter case, and an amount of 5 satisfies the count.
        assertTrue(Bot.inventory.contains("LOGS", 5))
    }
}
