package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.PluginCursor
import com.allabex.game.runetek5.plugin.PluginImage
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.maximumCursorColours

object SmokeTest {
    // The step the cursor check has reached.
    private var cursorStep: Int = 0

    // The frame the last step ran, to give its effect a moment to show.
    private var cursorFrame: Int = -1

    // The opaque pixels of the worn weapon's icon.
    private var cursorIconPixels: Int = 0
    private var itemStatsStep: Int = 0
    private var itemStatsFrame: Int = -1
    private var woodcuttingFrame: Int = -1
    private var miningFrame: Int = -1
    private var reportStep: Int = 0
    private var reportFrame: Int = -1

    // What the button read while it was on.
    private var reportTexts: String = ""
    private var playerIndicatorsFrame: Int = -1
    private var specialCounterFrame: Int = -1
    private var regenMeterFrame: Int = -1

    // The frame the ring's wait ended, to keep it on screen a few frames more.
    private var regenMeterShown: Int = -1
    private var runEnergyStep: Int = 0
    private var runEnergyFrame: Int = -1

    // What the orb reads while the run time shows.
    private var runEnergyText: String = ""
    private var poisonFrame: Int = -1

    // The frame the poison was first seen.
    private var poisonSeen: Int = -1
    private var fishingStep: Int = 0
    private var fishingFrame: Int = -1

    // The frame counter the steps' waits are measured in.
    private var frames: Int = 0
    private var worn: Boolean = false

    // Custom Cursor in the RS3 Gold style, then the worn weapon's icon, and the
    // game's cursor back once it is off.
    private fun customCursorDone(): Boolean {
        val delay = 40

        // Each step waits 40 frames after the previous one, so its effect shows before the next
        // check. The -1 start lets step 0 run at once.
        if (cursorFrame != -1 && (frames - cursorFrame) < delay) return false
        cursorFrame = frames
        // The step number is taken and advanced together. A step that returns early is never
        // repeated, and the next call moves on.
        val step = cursorStep++
        when (step) {
            0 -> {
                CustomCursor.enabled = true
                CustomCursor.cursorStyle = 0
                return false
            }
            // Step 1 falls through to the checks after the `when`. Those checks look at the style
            // 0 cursor set in step 0, then switch to style 6.
            1 -> {}
            2 -> {
                // This is read before the plugin is switched off below, because turning it off
                // changes what is shown.
                val rs3 =
                    CustomCursor.shownStyle == 6 && PluginCursor.isSet()
                CustomCursor.enabled = false
                val weapon =
                    ClientApiImpl.itemContainer(94)?.itemId(3) ?: -1
                val icon = ClientApiImpl.itemImage(weapon, 1) as PluginImage?
                cursorIconPixels = icon?.pixels?.count { (it ushr 24) != 0 } ?: 0
                if (!rs3 || cursorIconPixels < 50) {
                    fail(
                        "Custom Cursor: the worn weapon's icon is not the cursor " +
                            "(style ${CustomCursor.shownStyle}, $cursorIconPixels pixels drawn)"
                    )
                    return true
                }
                return false
            }
            else -> {
                // Once off, neither the plugin's cursor nor a cursor id of -3 may remain.
                if (PluginCursor.isSet() || CursorManager.currentCursor == -3) {
                    fail("Custom Cursor: the plugin's cursor stayed after it was switched off")
                    return true
                }
                println(
                    "SMOKE custom cursor: RS3 Gold, then the worn weapon's icon " +
                        "($cursorIconPixels pixels drawn) on the canvas; the game's " +
                        "cursor back once off"
                )
                return true
            }
        }

        // Reached only from step 1. Style 0 must be showing through a plugin cursor.
        if (CustomCursor.shownStyle != 0 || !PluginCursor.isSet()) {
            fail("Custom Cursor: style ${CustomCursor.shownStyle} shown, a plugin cursor ${PluginCursor.isSet()}")
            CustomCursor.enabled = false
            return true
        }
        saveFrame("build/smoke/frame-customcursor.png")
        println(
            "SMOKE custom cursor: ${maximumCursorColours()} cursor " +
                "colours, drawn by the client ${PluginCursor.isSoftware()} " +
                "(${PluginCursor.softwareFrames} frames, last at " +
                "${PluginCursor.softwareX},${PluginCursor.softwareY})"
        )
        // With fewer than 256 cursor colours the client has to draw the
        // plugin's cursor itself.
        if (
            maximumCursorColours() < 256 &&
            (!PluginCursor.isSoftware() || PluginCursor.softwareFrames == 0)
        ) {
            // The plugin is switched off before failing so a failed run does not leave its cursor
            // on.
            CustomCursor.enabled = false
            fail(
                "Custom Cursor: ${maximumCursorColours()} cursor colours, " +
                    "but the client did not draw the cursor"
            )
            return true
        }
        // Style 6 is checked in step 2, 40 frames later.
        CustomCursor.cursorStyle = 6
        return false
    }

    // Item Stats shown for each test item in turn, printing what it showed.
    private fun itemStatsDone(): Boolean {
        val delay = 40
        val items = intArrayOf(385, 157, 1333)
        val names = arrayOf("shark", "superstrength", "runescimitar")

        // Each item stays shown for 40 frames before what it showed is read.
        if (itemStatsFrame != -1 && (frames - itemStatsFrame) < delay) return false
        if (itemStatsStep > 0) {
            // The lines are copied before the frame is saved, so later changes to the live list do
            // not alter the copy.
            val shot = ArrayList(ItemStats.shown)
            // The step was already advanced when the item was set, so step - 1 is the item now
            // showing. For example, step 2 means "superstrength", item 157.
            saveFrame("build/smoke/frame-itemstats-${names[itemStatsStep - 1]}.png")
            if (shot.isEmpty()) {
                ItemStats.testItem = -1
                fail("Item Stats showed nothing for item ${items[itemStatsStep - 1]}")
                return true
            }
            println("SMOKE item stats ${items[itemStatsStep - 1]}: ${shot.joinToString(" | ").replace("</br>", " / ")}")
        }
        // After the last item's lines are read, the test item is cleared and the check ends. It
        // never indexes past the end.
        if (itemStatsStep == items.size) {
            ItemStats.testItem = -1
            return true
        }

        // The test item stands in for a hovered one.
        ItemStats.enabled = true
        ItemStats.testItem = items[itemStatsStep++]
        itemStatsFrame = frames
        return false
    }

    // Fells a tree beside the player and feeds three log lines, then checks
    // the respawn pie and the session panel.
    private fun woodcuttingDone(player: PlayerEntity): Boolean {
        val delay = 40

        // The first call sets the scene and returns. Later calls only wait and then check.
        if (woodcuttingFrame == -1) {
            Woodcutting.enabled = true
            val scratch = 10
            PluginRuntime.locChanged(
                player.movementBaseX[0] + 2,
                player.movementBaseY[0],
                ClientApiImpl.localPlayer()?.level() ?: 0,
                2,
                1276,
                1342,
                scratch,
                0
            )
            // Three log lines, so the session must count exactly 3.
            repeat(3) {
                Woodcutting.chat(ClientApiImpl, ChatMessage(4, "", "You get some logs.", null))
            }
            woodcuttingFrame = frames
            return false
        }
        // The check runs 40 frames after the tree changed, so the respawn pie has time to appear.
        if (frames - woodcuttingFrame < delay) return false

        saveFrame("build/smoke/frame-woodcutting.png")
        // These are read before the state is reset below, and the reset runs on success and
        // failure alike.
        val respawns = Woodcutting.respawns.size
        val logs = Woodcutting.session?.logsCut ?: 0
        Woodcutting.enabled = false
        Woodcutting.session = null
        Woodcutting.respawns.clear()
        // Exactly one pie is expected, from the one tree changed above.
        if (respawns != 1 || logs != 3) {
            fail(
                "Woodcutting: $respawns respawn pies (not 1) and $logs logs (not 3)"
            )
            return true
        }
        println("SMOKE woodcutting: a felled tree's pie and 3 logs in the session panel")
        return true
    }

    // Mines out a rock beside the player and checks the respawn pie and the
    // session panel.
    private fun miningDone(player: PlayerEntity): Boolean {
        val delay = 40

        if (miningFrame == -1) {
            Mining.enabled = true
            val scratch = 10
            // A rock beside the player turns mined out.
            PluginRuntime.locChanged(
                player.movementBaseX[0],
                player.movementBaseY[0] - 2,
                ClientApiImpl.localPlayer()?.level() ?: 0,
                2,
                5779,
                5763,
                scratch,
                0
            )
            // The swing and the ore line are sent in this order, and together must start a
            // session.
            Mining.chat(ChatMessage(4, "", "You swing your pickaxe at the rock.", null))
            Mining.chat(ChatMessage(4, "", "You manage to mine some copper ore.", null))
            miningFrame = frames
            return false
        }
        // The check runs 40 frames after the rock changed and the lines were sent.
        if (frames - miningFrame < delay) return false

        saveFrame("build/smoke/frame-mining.png")
        // These are read before the state is cleared, and the clear runs whether the check passes
        // or fails.
        val respawns = Mining.respawns.size
        val session = Mining.session != null
        Mining.enabled = false
        Mining.session = null
        Mining.respawns.clear()
        if (respawns != 1 || !session) {
            fail("Mining: $respawns respawn pies (not 1), a session $session")
            return true
        }
        println("SMOKE mining: a mined-out rock's pie and the session panel")
        return true
    }

    // Report Button showing the login timer, then the date, then
    // "Report Abuse" again once off.
    private fun reportButtonDone(): Boolean {
        val delay = 40

        // Steps run 40 frames apart, so each one reads the text the previous step caused.
        if (reportFrame != -1 && (frames - reportFrame) < delay) return false
        reportFrame = frames
        // This is read before the step acts, so step 1 sees the timer set in step 0, and step 2
        // the date set in step 1.
        val text = ClientApiImpl.widget(751, 11)?.text() ?: ""
        when (reportStep++) {
            0 -> {
                ReportButton.enabled = true
                ReportButton.time = 1
            }
            1 -> {
                // The button reads the login timer.
                saveFrame("build/smoke/frame-reportbutton.png")
                reportTexts = text
                // The timer must read two digits, a colon, two digits, a colon, two digits, for
                // example "00:05:12".
                if (!text.matches(Regex("""[0-9]{2}:[0-9]{2}:[0-9]{2}"""))) {
                    fail("Report Button: the login timer reads \"$text\"")
                    return true
                }
                ReportButton.time = 0
            }
            2 -> {
                // Then the date.
                reportTexts += ", $text"
                // For example "Jan. 05, 2020": a capital, two small letters and a dot, a two-digit
                // day, and a four-digit year.
                if (!text.matches(Regex("""[A-Z][a-z]{2}\. [0-9]{2}, [0-9]{4}"""))) {
                    fail("Report Button: the date reads \"$text\"")
                    return true
                }
                ReportButton.enabled = false
                // After restore, the last step expects the button to read "Report Abuse".
                ReportButton.restore(ClientApiImpl)
            }
            else -> {
                if (text != "Report Abuse") {
                    fail("Report Button: the button reads \"$text\" once off")
                    return true
                }
                println(
                    "SMOKE report button: $reportTexts, then \"$text\" once off"
                )
                return true
            }
        }
        return false
    }

    // Player Indicators drawing the own name above the overhead chat and
    // health bar, and an icon for each rank.
    private fun playerIndicatorsDone(): Boolean {
        val delay = 40

        // The first call sets up and returns. The check runs 40 frames later.
        if (playerIndicatorsFrame == -1) {
            PlayerIndicators.enabled = true
            // Highlight the own player.
            PlayerIndicators.highlight[0] = 1
            PlayerIndicators.drawPlayerTiles = true
            PlayerIndicators.drawMinimapNames = true
            // An overhead chat line and a health bar for the name to sit above.
            PlayerUpdate.localPlayer?.let {
                it.setOverheadText("Indicator check")
                it.healthRatio = 128
                // The health bar stays on for 300 client cycles, long enough for the 40-frame
                // wait.
                it.healthBarEndCycle = ClientState.clientCycle + 300
            }
            playerIndicatorsFrame = frames
            return false
        }
        if (frames - playerIndicatorsFrame < delay) return false

        saveFrame("build/smoke/frame-playerindicators.png")
        // These are read before the settings are reset below.
        val frame = PlayerIndicators.drawnLastFrame
        val overheadTop =
            PlayerUpdate.localPlayer?.overheadTop() ?: -1
        val nameY = PlayerIndicators.lastAboveHeadY
        val icons = buildString {
            for (rank in PlayerIndicators.RANK_SPRITES.indices) {
                append(PlayerIndicators.rankIcon(ClientApiImpl, rank))
            }
        }
        PlayerIndicators.enabled = false
        PlayerIndicators.highlight[0] = 0
        PlayerIndicators.drawPlayerTiles = false
        PlayerIndicators.drawMinimapNames = false

        // Each rank icon is expected to add one '<', so the count must equal the number of rank
        // sprites.
        val iconCount = icons.count { it == '<' }
        // A smaller y is higher on screen, so the name's y must be below the overheads' top. A
        // missing player gives -1 and fails.
        if (frame < 1 || iconCount != PlayerIndicators.RANK_SPRITES.size ||
            overheadTop < 0 || nameY >= overheadTop
        ) {
            fail(
                "Player Indicators: $frame names drawn, rank icons \"$icons\", the " +
                    "name at y $nameY and the overheads' top at $overheadTop"
            )
            return true
        }
        println(
            "SMOKE player indicators: own name drawn at y $nameY, above the health " +
                "bar and chat line (their top $overheadTop), rank icons $icons"
        )
        return true
    }

    // Counts a 450 special attack hit and checks the counter and the special
    // energy.
    private fun specialCounterDone(): Boolean {
        // This check waits only 20 frames.
        val delay = 20

        if (specialCounterFrame == -1) {
            SpecialCounter.enabled = true
            SpecialCounter.specialAttackHit(ClientApiImpl, 1, 450)
            specialCounterFrame = frames
            return false
        }
        if (frames - specialCounterFrame < delay) return false

        saveFrame("build/smoke/frame-specialcounter.png")
        // Key 1 is the same one passed to specialAttackHit. A missing counter gives -1, which
        // fails.
        val counted = SpecialCounter.counters[1]?.count ?: -1
        val energy = ClientApiImpl.varp(300)
        SpecialCounter.removeCounters()
        SpecialCounter.drops.clear()
        // Energy is only checked to lie within 0 to 1000.
        if (counted != 450 || energy < 0 || energy > 1000) {
            fail("Special Attack Counter: counted $counted (not 450), energy $energy")
            return true
        }
        println(
            "SMOKE special counter: Bandos Godsword 450 counted and dropped, " +
                "special energy $energy"
        )
        return true
    }

    // Regeneration Meter drawing its ring round the life points orb.
    private fun regenMeterDone(): Boolean {
        if (regenMeterFrame == -1) {
            // Show the ring even while life points do not change.
            RegenMeter.showWhenNoChange = true
            regenMeterFrame = frames
            return false
        }
        // Wait until the ring has something to show, or give up waiting after
        // 600 frames.
        if (
            RegenMeter.hitpointsPercentage < 0.3 &&
            frames - regenMeterFrame < 600
        ) {
            // Resetting here restarts the 5-frame wait, counted from when the percentage first
            // reaches 0.3 or the 600 frames run out.
            regenMeterShown = -1
            return false
        }
        if (regenMeterShown == -1) regenMeterShown = frames
        // The ring gets 5 more frames on screen before the frame is saved.
        if (frames - regenMeterShown < 5) return false

        saveFrame("build/smoke/frame-regenmeter.png")
        val drawn = RegenMeter.drawnLastFrame
        val percentage = RegenMeter.hitpointsPercentage
        RegenMeter.showWhenNoChange = false
        // After a timeout the percentage may still be 0, and that fails.
        if (drawn < 1 || percentage <= 0.0) {
            fail(
                "Regeneration Meter: $drawn rings drawn at " +
                    percentage,
            )
            return true
        }
        val orb = ClientApiImpl.widget(748, 3)
        println(
            "SMOKE regen meter: the life points ring drawn at $percentage " +
                "round the orb at ${orb?.screenX()},${orb?.screenY()} " +
                "${orb?.width()}x${orb?.height()}"
        )
        return true
    }

    // Run Energy showing the run time on the orb, then the energy again once
    // off.
    private fun runEnergyDone(): Boolean {
        val delay = 40

        // Steps run 40 frames apart, and the text read belongs to the previous step's setting.
        if (runEnergyFrame != -1 && (frames - runEnergyFrame) < delay) return false
        runEnergyFrame = frames
        // The run orb's text.
        val orb = ClientApiImpl.widget(750, 5)
        val text = orb?.text() ?: ""
        when (runEnergyStep++) {
            0 -> RunEnergy.replaceOrbText = true
            1 -> {
                saveFrame("build/smoke/frame-runenergy.png")
                runEnergyText = text
                // The run time must be digits followed by "s", for example "37s".
                if (!text.matches(Regex("""[0-9]+s"""))) {
                    // Both paths restore the orb's text before leaving step 1.
                    RunEnergy.replaceOrbText = false
                    RunEnergy.resetOrbText(ClientApiImpl)
                    fail("Run Energy: the orb reads \"$text\" with the run time on")
                    return true
                }
                RunEnergy.replaceOrbText = false
                RunEnergy.resetOrbText(ClientApiImpl)
            }
            else -> {
                // Once off, the orb must read the same number the API returns for run energy.
                if (text != ClientApiImpl.runEnergy().toString()) {
                    fail(
                        "Run Energy: the orb reads \"$text\" once off, not " +
                            "${ClientApiImpl.runEnergy()}"
                    )
                    return true
                }
                println(
                    "SMOKE run energy: the orb read \"$runEnergyText\", then " +
                        "\"$text\"; tooltip \"${RunEnergy.tooltipText(ClientApiImpl)}\""
                )
                return true
            }
        }
        return false
    }

    // Poison's green heart on the orb and its infobox after a poison command.
    private fun poisonDone(): Boolean {
        val delay = 40

        if (poisonFrame == -1) {
            Poison.showInfoboxes = true
            sendCommand("poison 14")
            poisonFrame = frames
            return false
        }
        // Wait for the poison varp, up to 500 frames.
        val poisoned = ClientApiImpl.varp(102) > 0
        if (!poisoned && frames - poisonFrame < 500) return false
        // The 40-frame wait starts when poison is seen, or when the wait gives up. It is never
        // restarted.
        if (poisonSeen == -1) poisonSeen = frames
        if (frames - poisonSeen < delay) return false

        saveFrame("build/smoke/frame-poison.png")
        val heart = Poison.heart
        val drawnInfobox = Poison.infobox != null
        val next = Poison.lastDamage
        Poison.showInfoboxes = false
        // After a timeout, not being poisoned is itself a failure.
        if (!poisoned || heart != 0 || !drawnInfobox || next != 14) {
            fail(
                "Poison: poisoned $poisoned, heart $heart, infobox " +
                    "$drawnInfobox, next damage $next"
            )
            return true
        }
        println(
            "SMOKE poison: poisoned for $next, the green heart on the orb " +
                "and the infobox; ${Poison.createTooltip()}"
        )
        return true
    }

    // Fishing showing the spots' names at Catherby and the session panel after
    // a catch, then teleporting back.
    private fun fishingDone(): Boolean {
        val delay = 40

        when (fishingStep) {
            0 -> {
                Fishing.showNames = true
                sendCommand("tele 2846 3429")
                fishingFrame = frames
                fishingStep = 1
                return false
            }
            1 -> {
                // The catch is sent once spots are drawn, or after 500 frames, so the check cannot
                // stall.
                if (Fishing.drawnLastFrame != 0 || frames - fishingFrame >= 500) {
                    // Once spots are drawn, or after 500 frames, a catch.
                    Fishing.chat(ChatMessage(4, "", "You catch some raw shrimps.", null))
                    fishingFrame = frames
                    fishingStep = 2
                }
                return false
            }
            2 -> {
                if (frames - fishingFrame < delay) return false
            }
            else -> return frames - fishingFrame >= delay
        }

        // Reached only from step 2, 40 frames after the catch.
        saveFrame("build/smoke/frame-fishing.png")
        val spots = Fishing.drawnLastFrame
        val caught = Fishing.session?.caught ?: 0
        Fishing.showNames = false
        Fishing.session = null
        // The teleport back runs before the result is judged, so a failure still returns the
        // player.
        sendCommand("tele 3094 3107")
        fishingFrame = frames
        fishingStep = 3
        if (spots == 0 || caught != 1) {
            fail("Fishing: $spots spots drawn at Catherby, $caught fish caught")
            return true
        }
        println(
            "SMOKE fishing: $spots spots drawn at Catherby, the session panel " +
                "after a catch"
        )
        // Returning false lets step 3 wait 40 frames after the teleport before the check counts as
        // done.
        return false
    }
}
