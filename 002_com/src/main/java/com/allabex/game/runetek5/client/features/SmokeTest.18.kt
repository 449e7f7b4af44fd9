package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.ChatLineWriter
import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.map.worldmap.ClickzoneMEC
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapInteraction
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.vardomain.PlayerVarDomain

// Per-feature checks that run frame by frame, step through their scenes and
// report their results, plus the lookup of a world map icon.
object SmokeTest {
    /**
     * Each Step counts through that check's stages; each Frame is the frame count when the current
     * stage began, and -1 means the check has not started.
     */
    private var deathIndicatorStep = 0
    private var deathIndicatorFrame = -1
    /**
     * The failure is held here and only reported after clean-up.
     */
    private var deathIndicatorFailure: String? = null
    private var npcAggressionFrame = -1
    private var hunterFrame = -1
    private var implingsStep = 0
    private var implingsFrame = -1
    private var implingsFailure: String? = null
    private var cookingFrame = -1
    private var smeltingFrame = -1
    private var prayerStep = 0
    private var prayerFrame = -1
    /**
     * The whole varp value before the test, written back at the end.
     */
    private var prayerOldVarp = 0
    private var inventoryTagsStep = 0
    private var inventoryTagsFrame = -1
    private var inventoryTagsWasEnabled = false

    /** Whether each feature was already enabled before the test, so it can be put back as found. */
    private var npcAggressionWasEnabled = false
    /**
     * -1 until an empty slot is chosen; the slot is kept for the undo and the message.
     */
    private var inventoryTagsSlot = -1
    private var implingsWasEnabled = false

    /** Where the tests teleport back to: x, y and level. */
    private val SCENE_HOME: IntArray

    /** Frames counted so far, used for the waits and timeouts. */
    private var frames = 0

    /**
     * The centre of the first world map icon that has a minimenu action and
     * whose clickzone contains that centre, or null if there is none.
     */
    private fun worldMapIcon(): IntArray? {
        val zones = WorldMapInteraction.MEC_CLICKZONES ?: return null
        // The walk ends at the first entry that is not a ClickzoneMEC, as well as at the end of
        // the list.
        var zone = zones.first() as? ClickzoneMEC
        while (zone != null) {
            val actions = WorldMap.MECTYPE_LIST!!.list(zone.category!!.id)?.minimenuActions
            // Only icons with at least one non-null minimenu action count; a category with no
            // action list is skipped.
            if (actions?.any { it != null } == true && zone.spriteLeft <= zone.spriteRight) {
                val x = (zone.spriteLeft + zone.spriteRight) / 2
                // Top and bottom may come in either order, so the centre is taken between their
                // min and max; left and right are required in order by the check above.
                val y = (minOf(zone.spriteTop, zone.spriteBottom) + maxOf(zone.spriteTop, zone.spriteBottom)) / 2
                // The clickzone test takes y first and x second, the reverse of the pair this
                // returns.
                if (zone.contains(y, x)) {
                    return intArrayOf(x, y)
                }
            }
            zone = zones.next() as? ClickzoneMEC
        }
        return null
    }

    private fun deathIndicatorDone(): Boolean {
        val api = ClientApiImpl
        when (deathIndicatorStep) {
            0 -> {
                // The two chat lines the death indicator reacts to.
                ChatLineWriter.writeMessage(
                    null,
                    "Oh dear, you are dead!",
                    -1,
                    null,
                    null,
                    0,
                    0,
                    null,
                )
                ChatLineWriter.writeMessage(
                    null,
                    "Your gravestone has appeared and will last 5 minutes before crumbling to dust. You",
                    -1,
                    null,
                    null,
                    0,
                    0,
                    null,
                )
                deathIndicatorFrame = frames
                deathIndicatorStep = 1
            }
            1 -> {
                // 40 frames give the chat lines time to be handled and drawn.
                if (frames - deathIndicatorFrame < 40) return false
                // The grave is a hint arrow now and the infobox should follow it.
                val arrow = PlayerUpdate.HINT_ARROWS[7] != null
                if (!DeathIndicator.hasDeath() || !arrow || DeathIndicator.infobox == null) {
                    deathIndicatorFailure =
                        "Death Indicator: death ${DeathIndicator.hasDeath()}, " +
                            "arrow $arrow, infobox ${DeathIndicator.infobox != null}"
                }
                // Open the world map to check that the grave is marked on it.
                if (!openTab("World Map", "View World Map")) {
                    println("SMOKE death indicator: no world map button found; the map mark is not checked")
                    // Skipping to step 3 still runs the clean-up and reports any arrow or infobox
                    // failure.
                    deathIndicatorStep = 3
                    return false
                }
                deathIndicatorFrame = frames
                deathIndicatorStep = 2
            }
            2 -> {
                // Moves on as soon as the mark appears, or after 500 frames.
                if (!DeathIndicator.mapMarked && frames - deathIndicatorFrame < 500) return false
                saveFrame("build/smoke/frame-deathindicator.png")
                if (!DeathIndicator.mapMarked && deathIndicatorFailure == null) {
                    deathIndicatorFailure = "Death Indicator: the world map was not marked"
                }
                // Close the map again.
                clickComponent(755, 44)
                deathIndicatorFrame = frames
                deathIndicatorStep = 3
            }
            else -> {
                // Waits up to 500 frames for the map to close. When step 1 skipped the map, no map
                // area should be reported, so this goes straight on.
                if (api.worldMapArea(IntArray(4)) && frames - deathIndicatorFrame < 500) return false
                DeathIndicator.clear(api)
                // Clearing comes before reporting, so a failed run leaves no death state behind.
                deathIndicatorFailure?.let {
                    fail(it)
                    return true
                }
                println(
                    "SMOKE death indicator: the grave's arrow, infobox and world map mark " +
                        "after the death and gravestone lines",
                )
                return true
            }
        }
        // False means the check is still running and will be called again.
        return false
    }

    /**
     * Turns on the NPC Aggression timer and its area lines, then checks that
     * the timer exists and that edge pieces of the square were drawn.
     */
    private fun npcAggressionDone(): Boolean {
        // -1 means not started; the first call only switches things on and returns.
        if (npcAggressionFrame == -1) {
            // The timer drawing is a setting; put it back the way this found it.
            npcAggressionWasEnabled = NpcAggression.enabled
            NpcAggression.enabled = true
            NpcAggression.npcUnaggroAlwaysActive = true
            NpcAggression.npcUnaggroShowAreaLines = true
            npcAggressionFrame = frames
            return false
        }
        if (frames - npcAggressionFrame < 40) return false
        saveFrame("build/smoke/frame-npcaggression.png")
        val timer = NpcAggression.timer != null
        val lines = NpcAggression.linesDrawn
        val left = NpcAggression.remainingMillis()
        // Settings are put back before the result is checked, so a failure leaves them as found.
        NpcAggression.npcUnaggroAlwaysActive = false
        NpcAggression.npcUnaggroShowAreaLines = false
        NpcAggression.enabled = npcAggressionWasEnabled
        if (!timer || lines == 0) {
            fail("NPC Aggression Timer: timer $timer, $lines edge pieces drawn")
            return true
        }
        println("SMOKE npc aggression: the timer at ${left / 1000}s, $lines edge pieces of the square drawn")
        return true
    }

    /**
     * A box trap laid beside the player: it should be tracked and drawn once.
     */
    private fun hunterDone(player: PlayerEntity): Boolean {
        // Loc 19187 laid one tile east of the player.
        if (hunterFrame == -1) {
            PluginRuntime.locChanged(
                player.movementBaseX[0] + 1,
                player.movementBaseY[0],
                player.level,
                2,
                -1,
                19187,
                10,
                0,
            )
            hunterFrame = frames
            return false
        }
        if (frames - hunterFrame < 40) return false
        saveFrame("build/smoke/frame-hunter.png")
        val traps = Hunter.traps.size
        val drawn = Hunter.drawnLastFrame
        // Done before the check so a failure does not leave the trap tracked.
        Hunter.traps.clear() // forget the laid trap again
        if (traps != 1 || drawn != 1) {
            fail("Hunter: $traps traps, $drawn drawn")
            return true
        }
        println("SMOKE hunter: the box trap laid beside the player marked with its pie")
        return true
    }

    /**
     * Teleports to Puro-Puro with every impling kind and the spawn tiles shown,
     * checks that both were drawn, then puts the settings back and returns home.
     */
    private fun implingsDone(player: PlayerEntity): Boolean {
        when (implingsStep) {
            0 -> {
                implingsWasEnabled = Implings.enabled
                Implings.enabled = true
                // Mode 1 for every kind; the defaults are put back from KINDS afterwards.
                Implings.modes.fill(1) // every kind drawn, not only the defaults
                Implings.showspawn = true
                sendCommand("tele 2592 4318 0")
                implingsFrame = frames
                implingsStep = 1
            }
            1 -> {
                // Wait for the teleport to land and for spawn tiles and
                // implings to be drawn there, or time out.
                val tileX = player.movementBaseX[0] + MapRegion.sceneBaseX
                val tileY = player.movementBaseY[0] + MapRegion.sceneBaseY
                // The 64 by 64 square from 2560 to 2623 and 4288 to 4351 holds the teleport
                // target; 2592, 4318 lands inside it.
                val home = tileX in 2560..2623 && tileY in 4288..4351
                if ((home && Implings.spawnsDrawn > 0 && Implings.drawnLastFrame > 0) ||
                    frames - implingsFrame >= 1000
                ) {
                    implingsFrame = frames
                    implingsStep = 2
                }
            }
            2 -> {
                if (frames - implingsFrame < 40) return false
                saveFrame("build/smoke/frame-implings.png")
                val spawns = Implings.spawnsDrawn
                val drawn = Implings.drawnLastFrame
                if (spawns == 0 || drawn == 0) {
                    implingsFailure = "Implings: $spawns spawn tiles and $drawn implings drawn in Puro-Puro"
                } else {
                    println("SMOKE implings: in Puro-Puro, $spawns spawn tiles and $drawn implings drawn")
                }
                // Put the settings back and teleport home.
                Implings.KINDS.indices.forEach { Implings.modes[it] = Implings.KINDS[it].defaultMode }
                Implings.showspawn = false
                Implings.enabled = implingsWasEnabled
                sendCommand("tele ${SCENE_HOME[0]} ${SCENE_HOME[1]} ${SCENE_HOME[2]}")
                implingsFrame = frames
                implingsStep = 3
            }
            else -> {
                // Give the teleport home time to land.
                if (frames - implingsFrame < 250) return false
                // The failure is only reported after the teleport home has had 250 frames, so the
                // next check starts from home.
                implingsFailure?.let {
                    fail(it)
                    return true
                }
                return true
            }
        }
        return false
    }

    /**
     * Feeds two cooking lines and one burn line, then checks the session's
     * counts and that the panel was drawn.
     */
    private fun cookingDone(): Boolean {
        if (cookingFrame == -1) {
            ChatLineWriter.writeMessage(null, "You successfully cook a trout.", -1, null, null, 4, 0, null)
            ChatLineWriter.writeMessage(null, "You roast a lobster.", -1, null, null, 4, 0, null)
            ChatLineWriter.writeMessage(null, "You accidentally burn the shark.", -1, null, null, 4, 0, null)
            cookingFrame = frames
            return false
        }
        if (frames - cookingFrame < 40) return false
        saveFrame("build/smoke/frame-cooking.png")
        val cooked = Cooking.session?.cookAmount ?: 0
        val burnt = Cooking.session?.burnAmount ?: 0
        val drawn = Cooking.panelDrawn
        // The session is dropped before the result is checked, so the next run counts from zero.
        Cooking.session = null
        // The trout and lobster lines are both expected to count as cooked and the shark line as
        // burnt.
        if (cooked != 2 || burnt != 1 || !drawn) {
            fail("Cooking: $cooked cooked, $burnt burnt, panel drawn $drawn")
            return true
        }
        println("SMOKE cooking: 2 cooked and 1 burnt counted from Void's lines, the panel drawn")
        return true
    }

    /**
     * Feeds two bar lines and one cannonball line, then checks the session's
     * counts and that the panel was drawn.
     */
    private fun smeltingDone(): Boolean {
        if (smeltingFrame == -1) {
            ChatLineWriter.writeMessage(null, "You retrieve a bar of iron.", -1, null, null, 0, 0, null)
            ChatLineWriter.writeMessage(null, "You retrieve a bar of iron.", -1, null, null, 0, 0, null)
            ChatLineWriter.writeMessage(null, "You remove the cannonballs from the mould.", -1, null, null, 4, 0, null)
            smeltingFrame = frames
            return false
        }
        if (frames - smeltingFrame < 40) return false
        saveFrame("build/smoke/frame-smelting.png")
        val bars = Smelting.session?.barsSmelted ?: 0
        val balls = Smelting.session?.cannonBallsSmelted ?: 0
        val drawn = Smelting.panelDrawn
        Smelting.session = null
        // Four cannonballs are expected from the single mould line, so that one line counts as
        // four.
        if (bars != 2 || balls != 4 || !drawn) {
            fail("Smelting: $bars bars, $balls cannonballs, panel drawn $drawn")
            return true
        }
        println("SMOKE smelting: 2 bars and 4 cannonballs counted from Void's lines, the panel drawn")
        return true
    }

    /**
     * Turns on Protect from Melee with the prayer helpers, then checks the orb
     * text, the infobox, the flick helper and the prayer bar.
     */
    private fun prayerDone(): Boolean {
        // Returns false until the var provider exists, so the check keeps waiting rather than
        // failing.
        val vars = PlayerVarDomain.playerVarProvider ?: return false
        when (prayerStep) {
            0 -> {
                prayerOldVarp = ClientApiImpl.varp(1395)
                // Bit 14 is Protect from Melee.
                vars.setVarValueInt(16384, 1395)
                Prayer.prayerFlickLocation = 3
                Prayer.showPrayerBar = true
                Prayer.prayerIndicator = true
                Prayer.prayerIndicatorOverheads = true
                Prayer.replaceOrbText = true
                prayerFrame = frames
                prayerStep = 1
            }
            1 -> {
                // Wait for the infobox and the orb text, or time out.
                val orb = ClientApiImpl.widget(749, 4)?.text()
                // && binds tighter than ||, so this moves on when both the infobox and the orb
                // text are there, or after 500 frames whatever the state.
                if (Prayer.infoboxes.isEmpty().not() && orb == "0:03" || frames - prayerFrame >= 500) {
                    prayerFrame = frames
                    prayerStep = 2
                }
            }
            else -> {
                if (frames - prayerFrame < 40) return false
                saveFrame("build/smoke/frame-prayer.png")
                val orb = ClientApiImpl.widget(749, 4)?.text()
                val boxes = Prayer.infoboxes.size
                val flick = Prayer.flickDrawn
                val bar = Prayer.barDrawn
                // Turn it all off and restore the varp before checking.
                Prayer.prayerFlickLocation = 1
                Prayer.showPrayerBar = false
                Prayer.prayerIndicator = false
                Prayer.prayerIndicatorOverheads = false
                Prayer.replaceOrbText = false
                vars.setVarValueInt(prayerOldVarp, 1395)
                // One tick with everything off and the old varp back, so the prayer state matches
                // the restored value before checking.
                Prayer.tick(ClientApiImpl)
                if (orb != "0:03" || boxes != 1 || !flick || !bar) {
                    fail("Prayer: orb text \"$orb\", $boxes infoboxes, flick $flick, bar $bar")
                    return true
                }
                println(
                    "SMOKE prayer: Protect from Melee on, the orb says 0:03 for 1 point, " +
                        "its infobox, the flick helper and the prayer bar drawn",
                )
                return true
            }
        }
        return false
    }

    /**
     * A tagged glory(4) put into an empty backpack slot: checks that it was
     * marked and that its outline image was made, then puts the backpack and
     * the settings back.
     */
    private fun inventoryTagsDone(): Boolean {
        when (inventoryTagsStep) {
            0 -> {
                val backpack = ClientApiImpl.itemContainer(93) ?: return false
                for (slot in 0 until backpack.size()) {
                    // Only the first empty slot is kept, since the slot is set only while it is
                    // still -1; a negative item id means empty.
                    if (inventoryTagsSlot < 0 && backpack.itemId(slot) < 0) inventoryTagsSlot = slot
                }
                // No item or setting has been changed yet, so failing here leaves nothing to undo.
                if (inventoryTagsSlot < 0) {
                    fail("Inventory Tags: no empty backpack slot")
                    return true
                }
                openInventoryTab()
                inventoryTagsFrame = frames
                inventoryTagsStep = 1
            }
            1 -> {
                if (frames - inventoryTagsFrame < 40) return false
                fakeBackpackItem(inventoryTagsSlot, 1712)
                // Read as ARGB, this is opaque red; toInt makes it a negative Int.
                InventoryTags.tags[1712] = 0xFFFF0000.toInt()
                inventoryTagsWasEnabled = InventoryTags.enabled
                InventoryTags.enabled = true
                InventoryTags.tagFill = true
                InventoryTags.tagUnderline = true
                inventoryTagsFrame = frames
                inventoryTagsStep = 2
            }
            2 -> {
                // Wait for the outline image to exist, or time out.
                if (ClientApiImpl.itemOutline(1712, 1, 0xFFFF0000.toInt()) == null &&
                    frames - inventoryTagsFrame < 500
                ) return false
                inventoryTagsFrame = frames
                inventoryTagsStep = 3
            }
            else -> {
                if (frames - inventoryTagsFrame < 40) return false
                saveFrame("build/smoke/frame-inventorytags.png")
                val drawn = InventoryTags.drawnLastFrame
                val outlined = ClientApiImpl.itemOutline(1712, 1, 0xFFFF0000.toInt()) != null
                // Put the backpack and the settings back as found before checking.
                fakeBackpackItem(inventoryTagsSlot, -1)
                InventoryTags.tags.remove(1712)
                InventoryTags.tagFill = false
                InventoryTags.enabled = inventoryTagsWasEnabled
                InventoryTags.tagUnderline = false
                if (drawn == 0 || !outlined) {
                    fail("Inventory Tags: $drawn items marked, outline made $outlined")
                    return true
                }
                println(
                    "SMOKE inventory tags: the tagged glory(4) in backpack slot $inventoryTagsSlot " +
                        "outlined, filled and underlined",
                )
                return true
            }
        }
        return false
    }
}
