/*
 * Runs the chat features through FeatureHarness with a fake local player named Tester. ChatFilter
 * rewrites or consumes posted ChatMessage events based on listed words and sender patterns, and it
 * folds repeated game messages into one line with a count. Emojis swaps emoticon triggers for
 * image tags. ChatCommands answers bang commands in place from varps, from hiscore results seeded
 * into HiscoreLookup, and from an item lookup by name. Each test reads the message back after
 * posting, since the features edit the event itself.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ChatLineView
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.Events
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChatTest {
    private val me = fake(Player::class.java, mapOf("name" to { _ -> "Tester" }))

    @Test
    fun `listed words and senders are censored or removed, friends and the player are spared, repeats collapse`() {
        val removed = ArrayList<Int>()
        // newest is the id that chatLine reports for the newest line. It is raised to 41 before
        // the repeated message so that the id passed to removeChatLine can be checked.
        var newest = 40
        val h = FeatureHarness("chatfilter", mapOf("localPlayer" to { _ -> me }, "isFriend" to { a -> a[0] == "Pal" },
            "chatLine" to { _ -> fake(ChatLineView::class.java, mapOf("id" to { _ -> newest })) }, "removeChatLine" to { a -> removed.add(a[0] as Int) }))
        h.config.setBoolean("enabled", true)
        // Filtered words are comma separated. Filtered names are a regular expression, here any
        // sender named Bot followed only by digits.
        h.config.set("filteredWords", "cheap gold, scam")
        h.config.set("filteredNames", "^Bot\\d+$")
        h.config.setBoolean("collapseGameChat", true)
        h.start(ChatFilter)
        fun say(type: Int, name: String?, text: String) = ChatMessage(type, name, text, null).also { h.post(Events.CHAT_MESSAGE, it) }

        // Colour tags are dropped, and each listed phrase becomes as many asterisks as it has
        // characters: 10 for cheap gold, 4 for scam.
        assertEquals("buy ********** no ****", say(2, "Spammer", "buy <col=ff0000>cheap gold</col> no scam").message)
        assertEquals("cheap gold from a friend", say(2, "Pal", "cheap gold from a friend").message)
        // The image tag in front of the name is ignored when the sender is compared with the local
        // player.
        assertEquals("my own scam", say(2, "<img=0>Tester", "my own scam").message)
        assertEquals("*****", say(2, "Bot12", "hello").message, "a listed sender")
        assertEquals("a scam in game chat", say(0, null, "a scam in game chat").message, "game chat is left alone by default")

        h.config.set("filterType", "Remove message")
        // The changed filterType takes effect only once readSettings reads the config again.
        ChatFilter.readSettings(h.config)
        assertTrue(say(2, "Spammer", "SCAM").isConsumed())

        say(0, null, "You catch a shrimp.")
        newest = 41
        // The second identical game message carries the count 2, and the earlier line, id 41 here,
        // is removed.
        assertEquals("You catch a shrimp. (2)", say(0, null, "You catch a shrimp.").message)
        assertEquals(listOf(41), removed, "the earlier copy goes")
        assertEquals("Resume", ChatFilter.strip("Résumé"), "accents off, length kept")
    }

    @Test
    fun `each emoticon becomes its own picture, and one inside another word is left alone`() {
        // Icon i is image i, so each image tag names the trigger index it came from. O:) yields
        // its own index rather than that of the :) inside it, and x:) is left alone.
        val icons = IntArray(Emojis.TRIGGERS.size) { it }
        assertEquals("<col=ff0000><img=0></col> <img=${Emojis.TRIGGERS.indexOf("O:)")}> x:)", Emojis.updateMessage("<col=ff0000>:)</col> O:) x:)", icons))
    }

    @Test
    fun `commands are answered from the player's own state, seeded hiscores and the item index`() {
        System.setProperty("client.hiscores", "none") // lookups off: no fetch leaves the machine
        val h = FeatureHarness("chatcommands", mapOf("localPlayer" to { _ -> me }, "varp" to { a -> if (a[0] == 101) 123 else 0 }))
        h.start(ChatCommands)
        fun say(name: String, text: String, type: Int = 2) = ChatMessage(type, name, text, null).also { h.post(Events.CHAT_MESSAGE, it) }.message

        assertEquals("Quest points: <col=ff0000>123</col>", say("Tester", "!qp"))
        assertEquals("!qp", say("Someone", "!qp"), "only the player's own points are known")
        // Every seeded level is 99 except index 8, which is 80 and is what the wc lookup reads.
        // Every xp is 13,034,431 and is printed with separators. All 99s give combat 138.
        HiscoreLookup.put("Zezima", HiscoreLookup.Result("Zezima", IntArray(25) { 99 }.also { it[8] = 80 }, xp = LongArray(25) { 13_034_431 }))
        assertEquals("Level <col=ff0000>Woodcutting: 80</col> Experience: <col=ff0000>13,034,431</col>", say("Zezima", "!lvl wc"))
        assertTrue(say("Zezima", "!cmb")!!.startsWith("Combat Level: <col=ff0000>138</col> A: "))
        assertEquals("!lvl cheese", say("Zezima", "!lvl cheese"), "no such skill")

        assertEquals("!total", say("Nobody", "!total"))
        // A name with no seeded result is queued in pending, and its message stays unchanged until
        // a tick resolves it.
        assertEquals(1, ChatCommands.pending.size, "waits for the hiscores")
        h.post(Events.CLIENT_TICK, ClientTick())
        assertEquals(0, ChatCommands.pending.size, "with lookups off the name is not found, and the wait ends")

        val names = arrayOf("cabbage seed", null, "cabbage", "bad cabbage")
        // The exact name, matched case-insensitively, wins over names that merely contain it, so
        // Cabbage gives index 2.
        assertEquals(2, ChatCommands.bestMatch(names, "Cabbage") { 10 })
        // When the exact match has a price of 0, it is passed over and the first partial match,
        // index 0, answers instead.
        assertEquals(0, ChatCommands.bestMatch(names, "cabbage") { if (it == 2) 0 else 10 }, "no market price, no answer")
        assertNull(ChatCommands.bestMatch(names, "") { 10 })
        // These lines restore the shared property and the shared cache for later tests.
        System.clearProperty("client.hiscores")
        HiscoreLookup.clear()
    }
}
