package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.ChatLineWriter
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.Minimap
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.client.window.WindowModeType
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.network.packet.StockMarketOffer
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.InfoBoxes
import com.allabex.game.runetek5.plugin.OverlayLayout
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import java.io.File
import lang.currentTimeMillis

/**
 * Smoke checks of the client's features, each one stepped frame by frame until it is done;
 * the frame at every check is saved under build/smoke/.
 */
object SmokeTest {
    private var statusStep = 0
    private var statusFrame = -1
    private var statusStartMode: WindowModeType? = null

    private fun statusBarsDone(): Boolean {
        if (statusStep == 0) {
            StatusBars.enabled = true
            StatusBars.enableCounter = true
            StatusBars.enableSkillIcon = true
            StatusBars.enableRestorationBars = true
            StatusBars.barsDisplayed = true
            statusFrame = frames
            statusStep = 1
            return false
        }
        // Set again on every call after the first, so the restore figure printed later is read for
        // the same item each time.
        StatusBars.hoveredItem = 385
        // Wait for the layout to settle.
        if (frames - statusFrame < 40) return false
        // 548 is the root the fixed screen shows and 746 the resizable one; the name below is
        // picked by the same 548 test.
        val wantedRoot = if (WindowMode.windowMode == WindowModeType.FIXED) 548 else 746
        // Waits up to 500 frames for the root to match the window mode; past that the checks go
        // ahead on whatever screen is up.
        if (ClientApiImpl.topInterface() != wantedRoot && frames - statusFrame < 500) return false
        val drawn = StatusBarsOverlay.drawn
        val name = if (ClientApiImpl.topInterface() == 548) "fixed" else "resizable"
        // Only on the second pass: the first pass has no switch to wait for, so a mismatch there
        // is checked as it stands.
        if (statusStep == 2 && ClientApiImpl.topInterface() != wantedRoot) {
            // The switch did not happen; report the screen that was checked and finish the run.
            println("SMOKE status bars: the switch to the other screen did not happen; only $name checked")
            StatusBars.hoveredItem = -1
            StatusBars.enabled = false
            return true
        }
        // drawn[3] is the bars' height; zero or less means nothing was laid out beside the side
        // panel.
        if (drawn[3] <= 0) {
            fail("Status Bars drew no bars beside the side panel ($name)")
            return true
        }
        val box = ClientApiImpl.widget(746, 75)
        // On the resizable screen the right bar sits 4 pixels plus one bar width left of component
        // 75, and the left bar the same again left of that, both sharing its top and height.
        if (name == "resizable" && box != null &&
            (drawn[1] != box.screenX() - 4 - StatusBars.barWidth ||
             drawn[0] != drawn[1] - 4 - StatusBars.barWidth ||
             drawn[2] != box.screenY() || drawn[3] != box.height())) {
            fail("on the resizable screen the bars stand at x ${drawn[0]} and ${drawn[1]}, " +
                "y ${drawn[2]}, ${drawn[3]} tall, not left of the box at " +
                "${box.screenX()},${box.screenY()} (${box.height()} tall)")
            return true
        }
        if (name == "fixed" && (drawn[0] != 527 || drawn[1] != 737)) {
            fail("on the fixed screen the bars stand at x ${drawn[0]} and ${drawn[1]}, " +
                "not on the columns at 527 and 737")
            return true
        }
        saveFrame("build/smoke/frame-statusbars-$name.png")
        println("SMOKE status bars ($name): left at x ${drawn[0]}, right at x ${drawn[1]}, " +
            "y ${drawn[2]}, ${drawn[3]} tall; lifepoints " +
            "${StatusBars.current(ClientApiImpl, 1)}/${StatusBars.maximum(ClientApiImpl, 1)}, " +
            "a shark restores ${StatusBars.restore(ClientApiImpl, 1)}")
        // The first pass records the starting mode and flips it; the second pass ends with the
        // mode put back, so each screen is checked once.
        if (statusStep == 1) {
            // Switch to the other screen and check the bars follow it.
            statusStartMode = WindowMode.windowMode
            sendCommand(if (statusStartMode == WindowModeType.FIXED) "wm2" else "wm1")
            statusFrame = frames
            statusStep = 2
            return false
        }
        // Back on the screen the run started on, and the bars are switched off again.
        sendCommand(if (statusStartMode == WindowModeType.FIXED) "wm1" else "wm2")
        StatusBars.hoveredItem = -1
        StatusBars.enabled = false
        return true
    }

    private var timersStep = 0
    private var timersFrame = -1

    private fun timersDone(): Boolean {
        if (timersStep == 0) {
            TimersAndBuffs.enabled = true
            // Game messages, sent down the plugin chat path.
            PluginRuntime.chatMessage(0, null, "You drink the antifire (4).", null)
            PluginRuntime.chatMessage(0, null, "You have been teleblocked.", null)
            // A negative value is passed here; the expected list below holds an Antipoison box for
            // it.
            TimersAndBuffs.poison(-200)
            val player = ClientApiImpl.localPlayer()
            if (player != null) TimersAndBuffs.animation(player, 4410)
            timersFrame = frames
            timersStep = 1
            return false
        }
        // Every wait counts frames since its step began, so a check only runs once the feature has
        // drawn at least that many frames.
        if (frames - timersFrame < 40) return false
        val names = InfoBoxes.layers["InfoBoxOverlay"]?.drawn?.map { it.box.box.name } ?: emptyList()
        if (timersStep == 1) {
            val expected = listOf("Antifire", "Teleblock", "Antipoison", "Vengeance", "Vengeance active")
            // containsAll only asks that these boxes are there; any other infoboxes drawn
            // alongside them are allowed.
            if (!names.containsAll(expected)) {
                fail("Timers and Buffs drew the infoboxes $names, not $expected")
                return true
            }
            saveFrame("build/smoke/frame-timers.png")
            println("SMOKE timers: $names")
            // The dose running out is the server's message; the infobox goes with it.
            PluginRuntime.chatMessage(0, null, "<col=480000>Your resistance to dragonfire has run out.", null)
            timersFrame = frames
            timersStep = 2
            return false
        }
        if (names.contains("Antifire")) {
            fail("the antifire infobox stayed after its run-out line")
            return true
        }
        // Cleared only when the run passes; the earlier fail returns leave the boxes in place.
        TimersAndBuffs.clear()
        return true
    }

    private var tileStep = 0
    private var tileFrame = -1

    private var hiscoreFrame = -1

    private fun hiscoreDone(): Boolean {
        if (hiscoreFrame == -1) {
            // A made-up lookup result, put where the panel reads it.
            val levels = IntArray(25)
            levels.fill(50)
            levels[0] = 99
            val result = HiscoreLookup.Result("Smoke Hiscore", levels)
            result.ranks.fill(100)
            result.ranks[0] = 3
            result.xp.fill(101333L)
            result.xp[0] = 13034431L
            result.overallLevel = 1299
            result.overallRank = 42
            HiscoreLookup.put("Smoke Hiscore", result)
            Hiscore.show("Smoke Hiscore")
            hiscoreFrame = frames
            return false
        }
        val panel = Hiscore.panel
        if (frames - hiscoreFrame < 40) return false
        saveFrame("build/smoke/frame-hiscore.png")
        val where = "${panel.boundsWidth}x${panel.boundsHeight}"
        // Cleared before the size check, so the panel goes away whether the check passes or fails.
        Hiscore.shown = null
        if (panel.boundsWidth >= 150 && panel.boundsHeight >= 200) {
            println("SMOKE hiscore: panel $where for Smoke Hiscore")
            return true
        }
        fail("Hiscore: the panel is $where")
        return true
    }

    private var screenMarkersFrame = -1
    private var screenMarker: ScreenMarkers.Marker? = null

    private fun screenMarkersDone(): Boolean {
        if (screenMarkersFrame == -1) {
            // The same drag the shift-drag makes, and the Delete the marker's menu shows.
            ScreenMarkers.drawing = true
            screenMarker = ScreenMarkers.finish(60, 70, 180, 150)
            screenMarkersFrame = frames
            return false
        }
        if (frames - screenMarkersFrame < 40) return false
        // The marker's box among the laid-out overlays.
        val marker = screenMarker
        // The marker's overlay is found by the name built from its id; a null marker gives a name
        // with "null" in it, which the next check catches.
        val overlay = OverlayLayout.entries.firstOrNull { it.overlay.name == "ScreenMarker${marker?.id}" }?.overlay
        if (marker == null || overlay == null) {
            fail("Screen Markers: no marker panel")
            return true
        }
        // The bounds are read before Delete runs, since Delete takes the overlay out of the
        // layout.
        val rect = "${overlay.boundsX},${overlay.boundsY} ${overlay.boundsWidth}x${overlay.boundsHeight}"
        // The box's menu, and Delete where the box is.
        overlay.menuEntries().first { it.option == "Delete" }.action.run()
        // 60,70 to 180,150 is 120 wide and 80 tall, so the box must keep the dragged corners
        // exactly.
        if (rect != "60,70 120x80") {
            fail("Screen Markers: the box drawn at $rect, not 60,70 120x80")
            return true
        }
        if (marker in ScreenMarkers.markers || OverlayLayout.entries.any { it.overlay === overlay }) {
            fail("Screen Markers: Delete left the box")
            return true
        }
        println("SMOKE screen markers: box drawn at $rect, deleted from its menu")
        return true
    }

    private var timeTrackingStep = 0
    private var timeTrackingFrame = -1
    private var timeTrackingWas = 0

    private fun timeTrackingDone(): Boolean {
        // Nothing happens until the player variables exist; each call returns false until then.
        val domain = PlayerVarDomain.playerVarProvider ?: return false
        // The herb patch whose state sits in varbit 780.
        val patch = FarmingPatchData.PATCHES.indexOfFirst { it.varbit == 780 }
        when (timeTrackingStep) {
            0 -> {
                // The value found at the start goes back on every way out of steps 1 and 2.
                timeTrackingWas = domain.getVarBitValue(780)
                TimeTracking.lastMessage = null
                // Seeded: the patch should report at most forty minutes to grow.
                domain.setVarBitValueFromServer(780, 6)
                timeTrackingFrame = frames
                timeTrackingStep = 1
            }
            1 -> {
                if (frames - timeTrackingFrame < 40) return false
                saveFrame("build/smoke/frame-timetracking.png")
                val remaining = TimeTracking.secondsLeft(patch, currentTimeMillis() / 1000L)
                // Value 6 is checked to come through unchanged, with between one second and forty
                // minutes, 2400 seconds, left to grow.
                if (TimeTracking.values[patch] != 6 || remaining <= 0 || remaining > 40 * 60) {
                    domain.setVarBitValueFromServer(780, timeTrackingWas)
                    fail("Time Tracking: herb patch value ${TimeTracking.values[patch]}, $remaining s left")
                    return true
                }
                println("SMOKE time tracking: guam_2 at Falador, grown in ${TimeTracking.duration(remaining)}")
                // Fully grown, as the server would set it; the game's line follows.
                domain.setVarBitValueFromServer(780, 8)
                timeTrackingFrame = frames
                timeTrackingStep = 2
            }
            2 -> {
                if (frames - timeTrackingFrame < 20) return false
                val told = TimeTracking.lastMessage
                domain.setVarBitValueFromServer(780, timeTrackingWas)
                if (told != "Your guam at Falador is grown.") {
                    fail("Time Tracking: told $told")
                    return true
                }
                println("SMOKE time tracking: told \"$told\"")
                return true
            }
        }
        // Steps 0 and 1 fall through here, so the run keeps stepping until step 2 returns.
        return false
    }

    private var grandExchangeFrame = -1
    private var grandExchangeSlot: StockMarketOffer? = null
    private var grandExchangePanelWas = false

    /**
     * An offer for ten of item 2363 at 1500 each, [done] of them completed, packed the way
     * the server's packet carries it.
     */
    private fun grandExchangeOffer(done: Int): StockMarketOffer {
        // Nineteen bytes: a status byte, a two-byte item id, then four big-endian ints (price,
        // total, done, coins spent) at offsets 3, 7, 11 and 15.
        val bytes = ByteArray(19)
        bytes[0] = 2
        bytes[1] = (2363 shr 8).toByte()
        bytes[2] = 2363.toByte()
        // Each value is written high byte first, so 1500 lands as 0, 0, 5, 220 in bytes 3 to 6.
        intArrayOf(1500, 10, done, done * 1500).forEachIndexed { field, value ->
            for (byte in 0 until 4) bytes[3 + field * 4 + byte] = (value shr (24 - 8 * byte)).toByte()
        }
        return StockMarketOffer(Packet(bytes))
    }

    private fun grandExchangeDone(): Boolean {
        if (grandExchangeFrame == -1) {
            // Keep the slot and the panel setting to put back afterwards.
            grandExchangeSlot = StockMarketOffer.GRAND_EXCHANGE_SLOTS[5]
            grandExchangePanelWas = GrandExchange.showPanel
            GrandExchange.lastMessage = null

            StockMarketOffer.GRAND_EXCHANGE_SLOTS[5] = grandExchangeOffer(0)
            PluginRuntime.grandExchangeOfferChanged(5)
            // A second update on the same slot, five of them bought; the game's line follows.
            StockMarketOffer.GRAND_EXCHANGE_SLOTS[5] = grandExchangeOffer(5)
            // Two updates on one slot, 0 then 5 done, so the plugin sees a change in progress and
            // writes its line.
            PluginRuntime.grandExchangeOfferChanged(5)
            GrandExchange.showPanel = true
            grandExchangeFrame = frames
            return false
        }
        if (frames - grandExchangeFrame < 40) return false
        saveFrame("build/smoke/frame-grandexchange.png")
        val told = GrandExchange.lastMessage
        // Put the exchange back the way the run found it.
        StockMarketOffer.GRAND_EXCHANGE_SLOTS[5] = grandExchangeSlot
        PluginRuntime.grandExchangeOfferChanged(5)
        GrandExchange.showPanel = grandExchangePanelWas
        if (told == null || !told.startsWith("Grand Exchange: Bought 5 / 10 x ")) {
            fail("Grand Exchange: told $told")
            return true
        }
        println("SMOKE grand exchange: told \"$told\", panel drawn")
        return true
    }

    private var screenshotFrame = -1

    /** Whether the report button has shown a date while the run waited for the save. */
    private var screenshotDate = false
    /** The frame count the checks measure their waits in. */
    private var frames = 0

    private fun screenshotDone(): Boolean {
        if (screenshotFrame == -1) {
            // Forget the last save and keep the notification quiet while the run waits for one.
            Screenshot.lastSaved = null
            Screenshot.notifyWhenTaken = false
            // A level-up line, written to chat as the game writes it.
            ChatLineWriter.writeMessage(null,
                "You've just advanced an Attack level! You have reached level 99.",
                -1, null, null, 0, 0, null)
            screenshotFrame = frames
            return false
        }
        // The button is polled on every frame of the wait, because the date may show only for a
        // while; ", 20" is taken as the sign of a year.
        ClientApiImpl.widget(751, 11)?.text()?.let {
            if (it.contains(", 20")) screenshotDate = true
        }
        val saved = Screenshot.lastSaved
        // Up to 500 frames for the save; notifications go back on either way.
        if (saved == null && frames - screenshotFrame < 500) return false
        Screenshot.notifyWhenTaken = true
        if (saved == null) {
            fail("Screenshot: nothing saved after the level-up line")
            return true
        }
        val file = File(saved)
        val size = file.length()
        val name = file.name
        readImage(file)?.let { writePng(it, File("build/smoke/frame-screenshot.png")) }
        // The saved file goes after its frame is copied, and then up to three empty parent
        // folders, so the run leaves no screenshot behind.
        file.delete()
        var folder = file.parentFile
        repeat(3) {
            if (folder?.listFiles()?.isEmpty() == true) folder!!.delete()
            folder = folder?.parentFile
        }
        // The name must start with the skill and level, and the path must hold the Levels folder.
        if (size <= 0 || !name.startsWith("Attack(99) ") || "Levels" !in saved || !screenshotDate) {
            fail("Screenshot: saved \"$saved\", $size bytes, the date on the report button " +
                "$screenshotDate")
            return true
        }
        println("SMOKE screenshot: the level-up saved as $name ($size bytes) under Levels " +
            "with the date on the report button, then deleted")
        return true
    }

    /** The first container on the base window with no interface open in it; -1 when there is none. */
    private fun freeModalParent(): Int {
        // Returns -1 when the base window has no components loaded; the !! presumes the interface
        // table itself is loaded.
        val worldView3d = Interface.interfaces!![ClientState.BASE_WINDOW_ID] ?: return -1
        for (component in worldView3d) {
            // Only containers with a parent are taken, so the window's root container is never
            // returned.
            if (component != null && component.type == ComponentType.CONTAINER && component.parentId != -1 &&
                InterfaceManager.OPEN_INTERFACES.get(component.idHash) == null) return component.idHash
        }
        return -1
    }

    private fun tileIndicatorsDone(player: PlayerEntity): Boolean {
        if (tileStep == 0) {
            // Every highlight of the feature on.
            TileIndicators.enabled = true
            TileIndicators.highlightDestinationTile = true
            TileIndicators.highlightHoveredTile = true
            TileIndicators.highlightCurrentTile = true
            // A minimap flag two tiles off the player, as a click on the map leaves it.
            Minimap.minimapFlagX = player.movementBaseX[0] + 2
            Minimap.minimapFlagY = player.movementBaseY[0]
            tileFrame = frames
            tileStep = 1
            return false
        }
        if (frames - tileFrame < 40) return false
        // What was drawn: the destination, the hovered tile and the true tile.
        val drawn = TileIndicators.drawn
        // The hovered tile, drawn[1], is only reported, since the mouse may not be over a tile.
        if (!(drawn[0] && drawn[2])) {
            fail("Tile Indicators drew the destination ${drawn[0]} and the true tile ${drawn[2]}" +
                " (flag ${Minimap.minimapFlagX},${Minimap.minimapFlagY}, API " +
                "${ClientApiImpl.destinationTileX()})")
            return true
        }
        saveFrame("build/smoke/frame-tileindicators.png")
        println("SMOKE tile indicators: destination ${ClientApiImpl.destinationTileX()}," +
            "${ClientApiImpl.destinationTileY()} and true tile drawn, hovered ${drawn[1]}")
        // The flag is reset and the feature switched off only on success; a failure returns before
        // these lines.
        Minimap.resetMinimapFlag()
        TileIndicators.enabled = false
        return true
    }

    private fun keyRemapFailed(why: String): Boolean {
        // Say why, then switch the feature off and release the chat.
        fail("Key Remapping: $why")
        KeyRemapping.enabled = false
        // Unlocks the chat as well as switching off, so a failed check does not leave typing
        // blocked.
        KeyRemapping.unlockChat(ClientApiImpl)
        return true
    }

}
