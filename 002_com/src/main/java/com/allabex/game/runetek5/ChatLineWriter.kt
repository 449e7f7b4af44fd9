/*
 * Routes chat messages into the 100-slot chat history. The two shorter overloads fill in default
 * values and call the full writeMessage. That method offers the message to the plugin runtime
 * first and then hands it to storeLine. storeLine shifts the history down one slot, puts the new
 * line at index 0, records the server tick and increments the line count. ChatBox.CHAT_LINES and
 * ChatBox.NUM_CHAT_LINES are the shared state that every path ends in.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.interaction.chat.ChatLine
import com.allabex.game.runetek5.plugin.PluginRuntime

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object ChatLineWriter {
    @JvmStatic
    @OriginalMember(
        owner = "client!to",
        name = "a",
        descriptor = "(Ljava/lang/String;Ljava/lang/String;BILjava/lang/String;Ljava/lang/String;IILjava/lang/String;)V",
    )
    fun writeMessage(
        @OriginalArg(0) name: String?,
        @OriginalArg(1) message: String?,
        @OriginalArg(3) quickchatMessageId: Int,
        @OriginalArg(4) crownedName: String?,
        @OriginalArg(5) clan: String?,
        @OriginalArg(6) type: Int,
        @OriginalArg(7) effectFlags: Int,
        @OriginalArg(8) simpleName: String?,
    ) {
        // A plugin may drop the message or replace its text; a null event keeps the original text.
        val event = PluginRuntime.chatMessageEvent(type, name, message, clan)
        // A consumed event stops here, so the line is never stored and neither the tick nor the
        // count changes.
        if (event != null && event.isConsumed()) return
        val shown = if (event == null) message else event.message
        storeLine(name, shown, quickchatMessageId, crownedName, clan, type, effectFlags, simpleName)
    }

    @JvmStatic
    fun storeLine(
        name: String?,
        shown: String?,
        quickchatMessageId: Int,
        crownedName: String?,
        clan: String?,
        type: Int,
        effectFlags: Int,
        simpleName: String?,
    ) {
        // Slot 99 holds the oldest line; it is read before the shift overwrites it, so its object
        // can be reused for the new line instead of allocating a new one.
        var chatLine: ChatLine? = ChatBox.CHAT_LINES[99]
        // Copies from the top down so each slot is read before it is overwritten; lines at 0..98
        // move to 1..99, and slot 0 still holds the previous newest line until it is assigned
        // below.
        for (i in 99 downTo 1) {
            ChatBox.CHAT_LINES[i] = ChatBox.CHAT_LINES[i - 1]
        }
        // Slot 99 stays null until 100 lines have been stored, so the first 100 lines allocate new
        // objects and later lines recycle the evicted one.
        if (chatLine == null) {
            chatLine = ChatLine(type, effectFlags, crownedName, name, simpleName, clan, quickchatMessageId, shown)
        } else {
            chatLine.set(
                type,
                effectFlags,
                simpleName,
                name,
                clan,
                quickchatMessageId,
                crownedName,
                shown,
            )
        }
        ChatBox.CHAT_LINES[0] = chatLine
        MiniMenu.lastChatMessageTick = ClientState.serverTick
        // Counts every stored line and is not capped at the 100 slots here.
        ChatBox.NUM_CHAT_LINES++
    }

    @JvmStatic
    @OriginalMember(
        owner = "client!di",
        name = "a",
        descriptor = "(Ljava/lang/String;IBILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
    )
    fun writeMessage(
        @OriginalArg(0) name: String?,
        @OriginalArg(1) type: Int,
        @OriginalArg(3) effectFlags: Int,
        @OriginalArg(4) message: String?,
        @OriginalArg(5) crownedName: String?,
        @OriginalArg(6) simpleName: String?,
    ) {
        // Supplies -1 as the quick-chat id and null as the clan, so lines from this overload never
        // carry a clan.
        writeMessage(
            name,
            message,
            -1,
            crownedName,
            null,
            type,
            effectFlags,
            simpleName,
        )
    }

    @JvmStatic
    @OriginalMember(
        owner = "client!qk",
        name = "a",
        descriptor = "(Ljava/lang/String;I)V",
    )
    fun writeUnfilterableMessage(@OriginalArg(0) message: String?) {
        // Passes empty names, type 0 and effect flags 0; the message still goes through the plugin
        // event like any other.
        writeMessage(
            "",
            0,
            0,
            message,
            "",
            "",
        )
    }
}
