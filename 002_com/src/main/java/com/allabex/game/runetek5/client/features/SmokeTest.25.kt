package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuBuilder
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.config.iftype.SubInterfaceType
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.entity.NPCEntityNode
import com.allabex.game.runetek5.graphics.MiniMenuReset
import com.allabex.game.runetek5.plugin.PluginConfigImpl
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.api.MenuTarget
import java.util.ArrayList
import lang.getProperty
import unnamed.InterfaceOptionInteract
import unnamed.MiniMenuActionExecutor
import unnamed.MiniMenuInputTick
import unnamed.SubInterfaceOpener

/**
 * Automated smoke checks of the client. Each check prints a SMOKE line and reports a mismatch through fail.<br>
 */
object SmokeTest {

    /** the path of the frame shot; other shots are named after it with a suffix before ".png" */
    private val SHOT = getProperty("client.test.shot", "build/smoke/frame.png")

    /** the menu entry the first npc in the scene must offer; empty when not set */
    private val NPC_MENU = getProperty("client.test.npcMenu", "")

    private var pluginManagerStep = 0

    private var pluginManagerFrame = -1

    private var pluginManagerTipLines = -1

    private var pluginManagerSearched = false

    private var gameFrames = 0

    /**
     * Walks the plugin manager one step at a time. Each step waits 30 frames after the one before, so the shot it
     * takes shows a settled page.<br>
     */
    private fun pluginManagerCheck() {
        if (pluginManagerStep == 0) {
            // open the Settings tab through its stone's first option
            val closeComponent = Interface.getComponent(if (ClientState.BASE_WINDOW_ID == 548) 35913830 else 48889903)
            if (closeComponent != null) {
                // A component with no options is clicked with an empty option text.
                InterfaceOptionInteract.ifOptionInteract(-1, closeComponent.options?.getOrNull(0) ?: "", 1, closeComponent.idHash)
            }
            pluginManagerFrame = gameFrames
            pluginManagerStep = 1
            return
        }
        // give the step before 30 frames to settle
        if (gameFrames - pluginManagerFrame < 30) return
        // Steps 4 to 7 are checked before step 1. Step 4 shoots the scrolled page, and steps 5 and
        // up run the colour picker. Step 7 is the last one and only returns there.
        if (pluginManagerStep == 4) {
            pluginManagerScrolledCheck()
            return
        }
        if (pluginManagerStep >= 5) {
            pluginManagerPickerCheck()
            return
        }
        if (pluginManagerStep == 1) {
            saveFrame("build/smoke/plugins-tab.png")
            val button = PluginManagerScreen.tabButton()
            val graphics = Interface.getComponent(17104912)
            if (button == null || graphics == null) {
                fail("no Plugins button in the Settings tab")
                return
            }
            println(
                "SMOKE plugin manager: Plugins button at ${button.basePositionX},${button.basePositionY}"
                    + " in the Settings tab, Graphics Settings moved to x ${graphics.basePositionX}"
            )
            InterfaceOptionInteract.ifOptionInteract(button.slotId, "Plugins", 1, 17104896)
            if (!PluginManagerScreen.open)
                fail("the Plugins button did not open the plugin manager")
            val row = PluginManagerScreen.rowCentre("idle")
            if (row == null) {
                fail("no row for the idle notifier")
                return
            }
            // move the pointer over the idle notifier's row so its tooltip shows
            println("SMOKE plugin manager: pointer to ${row[0]},${row[1]} over the idle notifier's row")
            (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(row[0], row[1])
            pluginManagerFrame = gameFrames
            pluginManagerStep = 2
            return
        }
        // Step 2 runs in two frames. The first does the list checks and sets
        // pluginManagerSearched. The second, 30 frames later, shoots the filtered list and moves
        // on to step 3.
        if (pluginManagerStep == 2 && pluginManagerSearched) {
            pluginManagerSearchedCheck()
            return
        }
        if (pluginManagerStep == 2) {
            val rows = PluginManagerScreen.rowsShown()
            pluginManagerTipLines = PluginManagerScreen.tipLines()
            saveFrame("build/smoke/plugins-list.png")
            if (pluginManagerTipLines < 1)
                fail("no tooltip over the idle notifier's row after the pointer moved there")
            (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
            if (rows < 5)
                fail("the plugin manager lists $rows plugins, fewer than the built-ins")
            // the experience drops' switch, on its row, takes a click and gives it back
            val xpBefore = XpDrops.enabled
            if (!PluginManagerScreen.clickToggle("xpdrops") || XpDrops.enabled == xpBefore)
                fail("the experience drops' switch in the plugin manager did not take: $xpBefore still")
            // The second click must undo the first, so the plugin is left as the test found it.
            PluginManagerScreen.clickToggle("xpdrops")
            if (XpDrops.enabled != xpBefore)
                fail("the experience drops' switch did not go back")
            pluginManagerSortCheck(rows)
            // narrow the list with "xp" and check the experience drops' gear lights under the pointer
            PluginManagerScreen.search("xp")
            val gearLit = PluginManagerScreen.hoverGear("xpdrops", true)
            // The gear must light when hovered and not when unhovered, and hovering it twice must
            // give the same result. A negative value means the gear was not found.
            if (gearLit < 0 || gearLit == PluginManagerScreen.hoverGear("xpdrops", false)
                || PluginManagerScreen.hoverGear("xpdrops", true) != gearLit
            )
                fail("the experience drops' gear did not light under the pointer")
            println(
                "SMOKE plugin manager: $rows rows; the idle notifier's tooltip of $pluginManagerTipLines lines;"
                    + " experience drops switched off and on; \"xp\" lists ${PluginManagerScreen.listedIds()}"
            )
            pluginManagerSearched = true
            pluginManagerFrame = gameFrames
            return
        }
        // Steps 2 and 3 end here. Step 3 works the idle notifier's settings page that
        // pluginManagerSearchedCheck opened.
        saveFrame("build/smoke/plugins-settings.png")
        // the idle notifier's settings page: type into its seconds box
        val idle = PluginRuntime.find("idle")
        if (idle == null || idle.context == null) {
            fail("no running idle notifier")
            return
        }
        val before = idle.context!!.config().getInt("seconds", 5)
        if (!PluginManagerScreen.typeNumber("seconds", "45"))
            fail("the idle notifier's seconds box took no typing")
        val after = idle.context!!.config().getInt("seconds", 5)
        if (after != 45)
            fail("the idle notifier's seconds went from $before to $after, not 45")
        // a value past the box's maximum is held to 600
        PluginManagerScreen.typeNumber("seconds", "99999")
        if (idle.context!!.config().getInt("seconds", 5) != 600)
            fail("the idle notifier's seconds were not held to 600")
        // The seconds are put back so the test leaves the idle notifier's config as it was.
        PluginManagerScreen.typeNumber("seconds", before.toString())
        if (!PluginManagerScreen.clickBack())
            fail("Back did not leave the settings page")
        // the npc indicators' names box, then its page's scrolling
        val namesBefore = NpcIndicators.namesCsv()
        if (!PluginManagerScreen.clickSettings("npcindicators"))
            fail("the npc indicators have no Settings button")
        if (!PluginManagerScreen.typeNumber("names", "Pig, Cow*"))
            fail("no names box on the npc indicators' settings page")
        if (NpcIndicators.names != listOf("Pig", "Cow*") || !NpcIndicators.matches("Cow calf")
            || !NpcIndicators.matches("pig") || NpcIndicators.matches("Goblin")
        )
            fail("typing \"Pig, Cow*\" into the names box left the list ${NpcIndicators.names}")
        // The names box is a text field, but typeNumber types into it all the same. The names are
        // put back the same way.
        PluginManagerScreen.typeNumber("names", namesBefore)
        // the scroll position holds the offset, the content height and the visible height
        val scrolled = PluginManagerScreen.scrollPosition()
        // The scroll checks below mean something only if the content is taller than the view.
        if (scrolled[1] <= scrolled[2])
            fail("the npc indicators' settings page does not scroll (content ${scrolled[1]}, visible ${scrolled[2]})")
        PluginManagerScreen.scrollBy(100)
        val down = PluginManagerScreen.scrollPosition()
        // Scrolling 100 past the end must clamp, so the offset has to equal the content height
        // minus the visible height. For example, content 500 and visible 300 gives an offset of
        // 200.
        if (down[0] != down[1] - down[2])
            fail("the wheel did not scroll the settings page to its end (at ${down[0]} of ${down[1] - down[2]})")
        println(
            "SMOKE plugin manager: seconds typed $before to $after, 99999 held to 600, back to $before;"
                + " names typed \"Pig, Cow*\" and back; the npc indicators' page, ${down[1]} tall, scrolled to its end"
        )
        // the next step shoots the scrolled page
        pluginManagerFrame = gameFrames
        pluginManagerStep = 4
    }

    /**
     * Shoots the npc indicators' page scrolled to its end, scrolls it back to its top, leaves it and closes the
     * plugin manager.<br>
     */
    private fun pluginManagerScrolledCheck() {
        checkImage("-settings-scrolled", SHOT.replace(".png", "-settings-scrolled.png"))
        PluginManagerScreen.scrollBy(-100)
        if (PluginManagerScreen.scrollPosition()[0] != 0)
            fail("the wheel did not scroll the settings page back to its top")
        if (!PluginManagerScreen.clickBack())
            fail("Back did not leave the npc indicators' settings page")
        PluginManagerScreen.close()
        if (PluginManagerScreen.open)
            fail("the plugin manager did not close")
        println("SMOKE plugin manager: the scrolled page shot; back to its top; Back; closed")
        pluginManagerStep = 5
    }

    /** the colour the picker's OK handed back */
    private var pickedColour = 0

    /**
     * Opens the colour picker, clicks a palette cell, and checks that OK hands back that cell's colour and closes
     * the window.<br>
     */
    private fun pluginManagerPickerCheck() {
        if (pluginManagerStep == 5) {
            val opened = PluginManagerScreen.pickColour(
                0x80FF0000.toInt(), true,
                { argb -> pickedColour = argb })
            // A non-null result from pickColour is a failure. Jumping to step 7 ends the walk so
            // that it does not click into a missing picker.
            if (opened != null || !PluginManagerScreen.open) {
                fail("the colour picker did not open: $opened")
                pluginManagerStep = 7
                return
            }
            // Clicking the cell and checking it are 30 frames apart, so the shot in step 6 shows
            // the picked colour.
            PluginManagerScreen.clickPaletteCell(56)
            pluginManagerFrame = gameFrames
            pluginManagerStep = 6
            return
        }
        saveFrame("build/smoke/plugins-picker.png")
        // The picker was opened with the alpha byte 0x80, so the colour handed back keeps that
        // alpha and takes its red, green and blue from cell 56. The cell's own top byte is masked
        // off.
        val expected = 0x80000000.toInt() or (PluginManagerScreen.paletteColour(56) and 0xFFFFFF)
        val shown = PluginManagerScreen.pickedColour()
        if (shown != expected)
            fail("the picker shows $shown after the cell, not $expected")
        PluginManagerScreen.clickPickOk()
        if (pickedColour != expected)
            fail("OK handed back ${PluginConfigImpl.formatColour(pickedColour)}, not ${PluginConfigImpl.formatColour(expected)}")
        if (PluginManagerScreen.open)
            fail("the window the picker opened did not close on OK")
        println(
            "SMOKE plugin manager: the colour picker opened, cell 56 picked, OK gave"
                + " ${PluginConfigImpl.formatColour(pickedColour)} and closed the window"
        )
        pluginManagerStep = 7
    }

    /**
     * Checks the four sort orders, the search filter, and scrolling the list to both its ends.<br>
     */
    private fun pluginManagerSortCheck(rows: Int) {
        val fresh = PluginManagerScreen.listedIds()
        PluginManagerScreen.sort(1)
        // Sort 0 is taken to be A-Z and sort 1 Z-A, so Z-A must be exactly the A-Z list reversed.
        if (PluginManagerScreen.listedIds() != fresh.reversed())
            fail("Name Z-A is not A-Z reversed: ${PluginManagerScreen.listedIds()}")
        PluginManagerScreen.sort(2)
        val enabledFirst = PluginManagerScreen.listedIds().map { PluginManagerScreen.listedEnabled(it) }
        // The order is right when the first off plugin comes after the last on one. indexOf gives
        // -1 when every plugin is on, which falls outside the range, so an all-on list passes.
        if (enabledFirst.indexOf(false) in 0 until enabledFirst.lastIndexOf(true))
            fail("Enabled first lists an off plugin before an on one")
        PluginManagerScreen.sort(3)
        val disabledFirst = PluginManagerScreen.listedIds().map { PluginManagerScreen.listedEnabled(it) }
        // This is the mirror of the enabled-first rule. The first on plugin must come after the
        // last off one, and a list with no on plugin passes.
        if (disabledFirst.indexOf(true) in 0 until disabledFirst.lastIndexOf(false))
            fail("Disabled first lists an on plugin before an off one")
        PluginManagerScreen.sort(0)
        PluginManagerScreen.search("IDLE")
        val filtered = PluginManagerScreen.listedIds()
        if ("idle" !in filtered || filtered.size >= rows)
            fail("searching \"IDLE\" lists $filtered")
        PluginManagerScreen.search("zzzz")
        if (PluginManagerScreen.rowsShown() != 0)
            fail("searching \"zzzz\" still lists ${PluginManagerScreen.rowsShown()}")
        PluginManagerScreen.search("")
        // The list can scroll only by the rows that do not fit. A scroll of 1000 clamps there and
        // a scroll of -1000 clamps at 0. When every row fits, both clamp to 0.
        val extra = maxOf(0, rows - PluginManagerScreen.visibleRows())
        val down = PluginManagerScreen.scrollList(1000)
        val up = PluginManagerScreen.scrollList(-1000)
        if (down != extra || up != 0)
            fail("the list scrolled to $down of $extra and back to $up")
        println(
            "SMOKE plugin manager: sorted A-Z, Z-A, enabled first, disabled first; \"IDLE\" lists $filtered;"
                + " scrolled $down rows to the end and back"
        )
    }

    /**
     * Shoots the filtered list, clears the search, and opens the idle notifier's settings page.<br>
     */
    private fun pluginManagerSearchedCheck() {
        saveFrame("build/smoke/plugins-search.png")
        // Hovering with false turns off the gear hover lit in step 2 before the search is cleared.
        PluginManagerScreen.hoverGear("xpdrops", false)
        PluginManagerScreen.search("")
        if (!PluginManagerScreen.clickSettings("idle"))
            fail("the idle notifier's Settings did not open its page")
        println("SMOKE plugin manager: the filtered list shot; the idle notifier's settings page open")
        pluginManagerSearched = false
        pluginManagerFrame = gameFrames
        pluginManagerStep = 3
    }

    /** Checks that the plugins give the first npc in the scene the NPC_MENU entry. */
    private fun npcMenuCheck() {
        // NPC_UPDATE_INDEX is used here as the count of npcs in NPC_UPDATE_INDICES. Zero means
        // there is no first npc to check.
        if (NPCList.NPC_UPDATE_INDEX == 0) {
            fail("npc menu check: no npc in the scene")
            return
        }
        val node = NPCList.NPC_MAP[NPCList.NPC_UPDATE_INDICES[0]] as NPCEntityNode?
        val npc = node?.npc
        if (npc == null) {
            fail("npc menu check: the first npc has no entity")
            return
        }
        MiniMenuReset.resetEntries()
        PluginRuntime.menuTarget(
            MenuTarget.NPC, npc.x - (npc.size - 1) * 256 shr 9, npc.z - (npc.size - 1) * 256 shr 9,
            npc.level, npc.playerIndex, npc.playerIndex
        )
        val plugins = ArrayList<String>()
        // The plugin entries are read from the menu list after menuTarget and before the reset
        // below, which clears them.
        var entry = MiniMenu.entryList.first() as MiniMenuEntry?
        while (entry != null) {
            plugins.add(entry.opBase ?: "")
            entry = MiniMenu.entryList.next() as MiniMenuEntry?
        }
        // When NPC_MENU is empty, this looks for an entry whose opBase is the empty string.
        val ownEntry = findEntry(NPC_MENU) != null
        MiniMenuReset.resetEntries()
        println(
            "SMOKE npc menu check: npc ${npc.npcType?.name} index ${npc.playerIndex},"
                + " plugin entries $plugins, \"$NPC_MENU\" ${if (ownEntry) "present" else "MISSING"}"
        )
        if (!ownEntry)
            fail("npc menu check: no \"$NPC_MENU\" entry for ${npc.npcType?.name}")
    }

    /** the text of the menu's top entry, the last in its list */
    private fun topEntryText(): String? = (MiniMenu.entryList.sentinel.previous as MiniMenuEntry?)?.opBase

    private fun findEntry(verb: String): MiniMenuEntry? {
        var entry = MiniMenu.entryList.first() as MiniMenuEntry?
        while (entry != null) {
            if (verb == entry.opBase)
                return entry
            entry = MiniMenu.entryList.next() as MiniMenuEntry?
        }
        return null
    }

    /**
     * Builds a banker's menu and runs the menu input over it, then hovers a component holding an item, clicks its
     * first plugin entry and hovers it again, printing what each step found.<br>
     */
    private fun menuCheck() {
        MiniMenuReset.resetEntries()
        // Four entries are added, and Walk here goes last. The top entry is the last one in the
        // list, as topEntryText reads it.
        MiniMenu.addEntry(false, "<col=ffff00>Banker", 1, true, 1, -1, true, 25, 0L, "Talk-to", 7L, -1)
        MiniMenu.addEntry(false, "<col=ffff00>Banker", 1, true, 1, -1, true, 1008, 0L, "Examine", 7L, -1)
        MiniMenu.addEntry(false, "<col=ffff00>Banker", 1, true, 1, -1, true, 44, 0L, "Bank", 7L, -1)
        MiniMenu.addEntry(false, "", 1, true, 1, -1, true, 19, 0, "Walk here", 0L, -1)
        // run the menu input once over the four entries
        val before = topEntryText()
        MiniMenuInputTick.processMenuInput()
        println(
            "SMOKE menu check: top entry \"$before\" became \"${topEntryText()}\","
                + " ${MiniMenu.entryCount} entries, Examine ${if (findEntry("Examine") == null) "gone" else "kept"}"
        )
        MiniMenuReset.resetEntries()

        // a component holding an item; failing that, the base window's first component lent item 995
        var component = componentWithItem()
        var inventedItem = false
        var savedItem = -1
        if (component == null) {
            component = Interface.peekComponents(ClientState.BASE_WINDOW_ID)?.getOrNull(0)
            if (component == null) {
                println("SMOKE menu check: no loaded component to hover; the component step is skipped")
                return
            }
            savedItem = component.containerItemId
            component.containerItemId = 995
            inventedItem = true
        }
        MiniMenuBuilder.interfaceComponentHovered(0, 0, component)
        var fresh: MiniMenuEntry? = null
        var entry = MiniMenu.entryList.first() as MiniMenuEntry?
        while (entry != null) {
            // Plugin entries are the ones whose click type falls in 1100 to 1199. The first such
            // entry is kept.
            if (entry.clickType in 1100..1199 && fresh == null)
                fresh = entry
            entry = MiniMenu.entryList.next() as MiniMenuEntry?
        }
        val freshText = fresh?.opBase
        if (fresh != null)
            MiniMenuActionExecutor.processMenuClick(fresh, 0, 0)
        MiniMenuReset.resetEntries()
        // The component is hovered again after the click, to see what its first plugin entry reads
        // now.
        MiniMenuBuilder.interfaceComponentHovered(0, 0, component)
        var top: String? = null
        entry = MiniMenu.entryList.first() as MiniMenuEntry?
        while (entry != null) {
            if (entry.clickType in 1100..1199 && top == null)
                top = entry.opBase
            entry = MiniMenu.entryList.next() as MiniMenuEntry?
        }
        println(
            "SMOKE menu check: item ${component.containerItemId} on component"
                + " ${component.idHash shr 16}:${component.idHash and 0xFFFF} got the plugin entry \"$freshText\";"
                + " after its click, \"$top\""
        )
        if (inventedItem) component.containerItemId = savedItem
        MiniMenuReset.resetEntries()
    }

    /**
     * Adds a menu entry of the given click type on a tile and runs it the way a menu click does.<br>
     */
    private fun runMenuEntry(clickType: Int, tileX: Int, tileY: Int, op: String) {
        // The tile is passed as param0 = tileX and param1 = tileY, which the search below matches
        // on. If several entries match, the last one found is run.
        MiniMenu.addEntry(false, "", tileY, true, tileX, -1, true, clickType, (tileY or (tileX shl 0)).toLong(), op, 0L, -1)
        // find the added entry by its click type and tile
        var found: MiniMenuEntry? = null
        var entry = MiniMenu.entryList.first() as MiniMenuEntry?
        while (entry != null) {
            if (entry.clickType == clickType && entry.param0 == tileX && entry.param1 == tileY)
                found = entry
            entry = MiniMenu.entryList.next() as MiniMenuEntry?
        }
        if (found == null)
            fail("the \"$op\" entry added to the mini menu is not in its entry list")
        // report a failing entry through fail rather than throw
        try {
            MiniMenuActionExecutor.processMenuClick(found, 0, 0)
        } catch (cause: Exception) {
            fail("cannot run the \"$op\" entry: $cause")
        }
    }

    /** opens a sub-interface, reporting a failure through fail rather than throwing */
    private fun openSubInterface(interfaceId: Int, parentHash: Int, openType: SubInterfaceType, suppressScripts: Boolean) {
        try {
            SubInterfaceOpener.openSubInterface(interfaceId, parentHash, openType, suppressScripts)
        } catch (cause: Exception) {
            fail("cannot open interface $interfaceId: $cause")
        }
    }

}
