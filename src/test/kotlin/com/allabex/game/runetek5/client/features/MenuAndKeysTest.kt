/*
 * Drives two features through a FeatureHarness whose host calls are answered by fakes built from
 * maps of method name to lambda, each lambda getting the call's arguments as an array. The menu
 * swapper tests post menu events, record what the feature adds or promotes and read the saved
 * choice back from the harness config. The key remapping test posts key events and checks how the
 * feature rewrote or consumed each one and what it wrote into the chat input widget.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.MenuEntry
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.NpcDefinition
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.KeyInput
import com.allabex.game.runetek5.plugin.api.events.MenuBuilt
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MenuAndKeysTest {
    @Test
    fun `a shift-clicked npc offers its options and the chosen one is saved, item entries are told from other widgets`() {
        val labels = ArrayList<Pair<String, Int>>()
        val banker = fake(NpcDefinition::class.java, mapOf("name" to { _ -> "Banker" }, "action" to { a -> arrayOf("Talk-to", null, "Bank", "Collect", "Examine")[a[0] as Int] }))
        // Only key code 81 is reported held, and every npc index resolves to an npc of type 494
        // whose definition is the banker; each label the feature adds is recorded with the id
        // passed beside it.
        val h = FeatureHarness("menuswapper", mapOf("isKeyHeld" to { a -> a[0] == 81 }, "npcType" to { _ -> banker },
            "npcByIndex" to { a -> fake(Npc::class.java, mapOf("typeId" to { _ -> 494 }, "index" to { _ -> a[0] })) },
            "addMenuEntry" to { a -> labels.add(a[0] as String to a[1] as Int) }))
        h.start(MenuEntrySwapper)
        h.post(Events.MENU_ENTRY_ADDED, MenuEntryAdded().apply { target = MenuTarget.NPC; id = 7 })
        // The expected labels show that the null slot and Examine give no entry, and that the rest
        // follow Walk here in reverse slot order, once for shift click and again for left click.
        assertEquals(listOf("Swap shift click: Walk here", "Swap shift click: Collect", "Swap shift click: Bank", "Swap shift click: Talk-to",
            "Swap left click: Walk here", "Swap left click: Collect", "Swap left click: Bank", "Swap left click: Talk-to"), labels.map { it.first })
        // The id recorded with a label is one past that action's index in h.actions, hence the
        // minus one.
        h.actions[labels.first { it.first == "Swap left click: Bank" }.second - 1].clicked(MenuTarget.NPC, 0, 0, 7)
        // The choice is stored under npc_ plus the type id, 494 here, not under the npc's index 7.
        assertEquals("Bank", h.config.get("npc_494", ""))
        assertEquals(listOf("Left click on Banker is now Bank."), h.said)

        // The second argument packs an interface id into the upper sixteen bits; the first call
        // must give an item, the second another widget and the third neither.
        assertEquals(MenuEntrySwapper.KIND_ITEM, MenuEntrySwapper.kindOf(1007, 149 shl 16, 4151))
        assertEquals(MenuEntrySwapper.KIND_WIDGET, MenuEntrySwapper.kindOf(2057, 465 shl 16, 4151))
        assertEquals(-1, MenuEntrySwapper.kindOf(57, 149 shl 16, -1))
    }

    @Test
    fun `a saved left click is promoted on the npc type it was saved for, not on another npc with the same option`() {
        fun talkTo(index: Int) = fake(MenuEntry::class.java, mapOf("option" to { _ -> "Talk-to" }, "clickType" to { _ -> 9 }, "entityUid" to { _ -> index.toLong() }))
        val menu = listOf(fake(MenuEntry::class.java, mapOf("option" to { _ -> "Walk here" }, "clickType" to { _ -> 23 })), talkTo(8), talkTo(7))
        val promoted = ArrayList<Int>()
        // Index 7 resolves to type 494, which has Talk-to saved, and index 8 to type 3000, which
        // has nothing saved.
        val h = FeatureHarness("menuswapper", mapOf("npcByIndex" to { a -> fake(Npc::class.java, mapOf("typeId" to { _ -> if (a[0] == 7) 494 else 3000 })) },
            "menuEntryCount" to { _ -> menu.size }, "menuEntry" to { a -> menu[a[0] as Int] }, "promoteMenuEntry" to { a -> promoted.add(a[0] as Int) }))
        h.config.set("npc_494", "Talk-to")
        h.start(MenuEntrySwapper)
        for (index in listOf(7, 8)) h.post(Events.MENU_ENTRY_ADDED, MenuEntryAdded().apply { target = MenuTarget.NPC; id = index })
        h.post(Events.MENU_BUILT, MenuBuilt())
        // The menu is Walk here at 0, talkTo(8) at 1 and talkTo(7) at 2, so only slot 2, npc 7's
        // entry, is promoted.
        assertEquals(listOf(2), promoted)
    }

    @Test
    fun `with the chat locked, WASD turn the camera until Enter opens the chat, and Escape locks it again`() {
        var text = "Tester: <col=0000ff>*"
        var typed = ""
        val input = fake(Widget::class.java, mapOf("text" to { _ -> text }, "setText" to { a -> text = a[0] as String; null }))
        val h = FeatureHarness("keyremapping", mapOf("gameState" to { _ -> GameState.LOGGED_IN }, "widget" to { a -> if (a[0] == 137 && a[1] == 55) input else null },
            "varcString" to { _ -> typed }, "setVarcString" to { a -> typed = a[1] as String; null }))
        h.config.setBoolean("enabled", true)
        h.start(KeyRemapping)
        // A game tick while logged in with the feature enabled locks the chat, replacing what
        // follows the prefix with the prompt.
        h.post(Events.GAME_TICK, GameTick())
        assertEquals("Tester: <col=0000ff>Press Enter to Chat...", text)
        // Builds, posts and returns the event, so the asserts read the key code and consumed flag
        // the feature left on it.
        fun key(type: Int, code: Int, char: Char = '\u0000') = KeyInput().apply { this.type = type; keyCode = code; keyChar = char }.also { h.post(Events.KEY_INPUT, it) }

        assertEquals(KeyRemapping.UP, key(KeyInput.PRESSED, KeyRemapping.W).keyCode)
        assertEquals(KeyRemapping.UP, key(KeyInput.RELEASED, KeyRemapping.W).keyCode, "released as it was pressed")
        assertTrue(key(KeyInput.TYPED, KeyRemapping.W, 'w').consumed, "no letter reaches the locked chat")
        assertTrue(key(KeyInput.PRESSED, KeyRemapping.ENTER).consumed)
        assertEquals("Tester: <col=0000ff>", text)
        assertEquals(KeyRemapping.W, key(KeyInput.PRESSED, KeyRemapping.W).keyCode, "typing")
        typed = "hello"
        // Escape locks the chat again: the typed varc string is cleared and the prompt comes back.
        key(KeyInput.PRESSED, KeyRemapping.ESCAPE)
        assertEquals("", typed)
        assertEquals("Tester: <col=0000ff>Press Enter to Chat...", text)
        assertEquals(null, KeyRemapping.prefix("no colon here"))
    }
}
