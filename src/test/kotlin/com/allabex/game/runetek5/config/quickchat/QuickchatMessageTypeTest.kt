package com.allabex.game.runetek5.config.quickchat

import com.allabex.game.runetek5.SimpleFillerDecoder
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.bytes
import com.allabex.game.runetek5.config.enumtype.EnumTypeList
import com.allabex.game.runetek5.config.item.ItemTypeList
import com.allabex.game.runetek5.config.memoryArchive
import com.allabex.game.runetek5.config.param.ParamTypeList
import com.allabex.game.runetek5.tools.Language
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

/** Quick chat phrases decode from their archive and are filled with the values a chat packet carries. */
class QuickchatMessageTypeTest {
    @Test
    fun `a phrase decodes, fills its object, enum and number slots and encodes the player's choices`() {
        val empty = memoryArchive(mapOf(0 to mapOf(0 to bytes(0))))
        // These lists are set globally because filling a phrase reads them; enum 258 is group 1,
        // file 2.
        TypeLists.ENUM = EnumTypeList(memoryArchive(mapOf(1 to mapOf(2 to bytes(2, 's'.code, 5, 1 to 2, 7 to 4, "seven", 0)))))
        // Item 2 is named "Sword", and file 0 is left empty.
        TypeLists.OBJ = ItemTypeList(Game.RUNESCAPE, Language.ENGLISH, ParamTypeList(empty),
            memoryArchive(mapOf(0 to mapOf(0 to bytes(0), 2 to bytes(2, "Sword", 0)))), empty)
        // Phrase 0: three slots (type 1 an object, type 0 an entry of enum 258, type 2 a plain number).
        val messages = memoryArchive(mapOf(1 to mapOf(
            0 to bytes(1, "I have < (<) worth < coins", 2, 1, 5 to 2, 3, 3, 1 to 2, 0 to 2, 258 to 4, 2 to 2, 0),
        )))
        val menus = memoryArchive(mapOf(1 to mapOf(0 to bytes(0), 1 to bytes(1, "Trade", 2, 1, 3 to 2, 4, 0))))
        val list = QuickchatMessageTypeList(messages, menus, SimpleFillerDecoder())

        val phrase = list.listMessage(0)
        // Each "<" slot marker becomes "*".
        assertEquals("I have * (*) worth * coins", phrase.placeholderText)
        // Response 5 comes from opcode 2.
        assertContentEquals(intArrayOf(5), phrase.responses)
        // The server sends the slot values in their server sizes: 2, 2 and 4 bytes.
        assertEquals("I have Sword (seven) worth 500 coins", phrase.fillDynamicValues(Packet(bytes(2 to 2, 7 to 2, 500 to 4))))

        val out = Packet(16)
        // Encoding writes the same widths that filling reads.
        phrase.encodeValues(out, intArrayOf(2, 7, 500))
        assertContentEquals(bytes(2 to 2, 7 to 2, 500 to 4), out.buffer.copyOf(out.currentPosition))

        // Menu phrases live in the menu archive and answer with menu phrases.
        val menu = list.listMessage(32769)
        assertEquals(listOf("Trade"), menu.textPieces!!.toList())
        // Menu response 3 comes back as 32768 + 3.
        assertContentEquals(intArrayOf(32771), menu.responses)
        // Opcode 4 clears searchable.
        assertEquals(false, menu.searchable)
    }
}
