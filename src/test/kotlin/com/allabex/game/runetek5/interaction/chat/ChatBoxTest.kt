package com.allabex.game.runetek5.interaction.chat

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.ChatMessageType
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.js5.ServedArchive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChatBoxTest {
    private fun player(name: String): PlayerEntity = PlayerEntity(null).also {
        it.username = name
        it.displayName = name
    }

    /** The chat block of a player update mask: the text, then (for others) the chat flags. */
    private fun chat(player: PlayerEntity, slot: Int, flags: Int, text: String, chatFlags: Int = -1) {
        val stream = Packet.Bit(64)
        stream.writeString(text)
        // Written with the add transform, the form in which the decoder reads it.
        if (chatFlags >= 0) stream.writeByteAdd(chatFlags)
        // Rewound so decoding starts at the text.
        stream.currentPosition = 0
        PlayerUpdate.decodePlayerUpdateMask(stream, slot, player, flags)
    }

    @Test
    fun `public chat from the update packet reaches the chat box`() {
        // Sets up the preferences and defaults ClientStartup provides before players are decoded.
        ServedArchive.loadDefaults()
        val me = player("Me")
        PlayerUpdate.MY_PLAYER = me
        PlayerUpdate.myPlayerIndex = 1
        val other = player("Zed")
        // ChatBox is shared state, so counts are checked against this starting value.
        val before = ChatBox.getLineCount()

        // Another player's chat goes to the chat box when bit 0 of its flags is set.
        chat(other, 2, 0x80000, "hello there", chatFlags = 1)
        val line = ChatBox.getLine(0)!!
        assertEquals("hello there", line.message)
        assertEquals("Zed", line.name)
        assertEquals(ChatMessageType.PUBLIC_CHAT.id, line.type)
        assertEquals(before + 1, ChatBox.getLineCount())

        // Without bit 0 it is only shown over the player's head.
        chat(other, 2, 0x80000, "overhead only", chatFlags = 0)
        assertEquals(before + 1, ChatBox.getLineCount())
        assertEquals("hello there", ChatBox.getLine(0)!!.message)

        // My own public chat block always reaches the chat box; another's never does.
        chat(other, 2, 0x4000, "not logged")
        assertEquals(before + 1, ChatBox.getLineCount())
        chat(me, 1, 0x4000, "my words")
        assertEquals("my words", ChatBox.getLine(0)!!.message)
        assertEquals("hello there", ChatBox.getLine(1)!!.message)

        // A game message has no sender.
        ChatBox.writeGameMessage("Welcome")
        assertEquals("Welcome", ChatBox.getLine(0)!!.message)
        // A game message is type 0.
        assertEquals(0, ChatBox.getLine(0)!!.type)
    }
}
