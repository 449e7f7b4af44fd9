package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.MediaType
import com.allabex.game.runetek5.entity.NPCEntity
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.graphics.MiniMenuReset
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.ItemPrices
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import lang.currentTimeMillis
import lang.getProperty
import unnamed.MiniMenuInputTick

/**
 * Runs client plugin checks over many frames; each check keeps a step counter and the frame it
 * last advanced on, waits a set number of frames before checking what was drawn, and reports
 * trouble through fail.
 */
object SmokeTest {
    private val SHOT = getProperty("client.test.shot", "build/smoke/frame.png")

    private var firstImage: String? = null
    private var lootStep = 0
    private var lootScrollSummary = ""
    private var lootFrame = -1
    private var opponentStep = 0
    private var opponentFrame = -1
    private var groundItemsStep = 0
    private var groundItemsFrame = -1
    private var groundItemsSummary = ""
    private var mediaStep = 0
    private var mediaFrame = -1
    private var mediaBuilt = ""
    private var menuWalkFrame = -1
    private var frames = 0

    // Checks the opponent info plugin over several frames; true once it is done or has failed.
    private fun opponentInfoDone(player: PlayerEntity): Boolean {
        when (opponentStep) {
            // Step 1: the guide becomes the opponent and its Attack entry is marked
            0 -> {
                var guide: NPCEntity? = null
                for (i in 0 until NPCList.npcCount) {
                    val npc = NPCList.NPC_ARRAY[i]?.npc
                    // The loop keeps going after a match, so with several guides in the scene the
                    // last one in the list is used.
                    if (npc != null && npc.npcType?.id == 945) {
                        guide = npc
                    }
                }
                if (guide == null) {
                    fail("no guide (npc 945) in the scene for the opponent check")
                    return true
                }
                OpponentInfo.enabled = true
                OpponentInfo.showOpponentHealthOverlay = true
                OpponentInfo.showOpponentsInMenu = true
                OpponentInfo.lookupOnInteraction = true
                OpponentInfo.hitpointsDisplayStyle = 0
                // The face target has to be set before interactingChanged, which is where the
                // plugin reads it to choose the opponent.
                player.faceEntity = guide.index()
                PluginRuntime.interactingChanged(player)
                // An identity check, so another NPC of the same type would not pass.
                if (OpponentInfo.lastOpponent !== guide) {
                    fail("turning to the guide did not make it the opponent")
                    return true
                }
                // The guide's health is set by hand so the panel in the next step has a known
                // value to draw.
                guide.healthRatio = 128
                guide.healthBarEndCycle = ClientState.clientCycle + 3000
                MiniMenuReset.resetEntries()
                // A second plain entry sits beside the Attack one, so the marking has a
                // non-opponent entry next to it; both are cleared again right after the input pass
                // reads them.
                MiniMenu.addEntry(false, "<col=ffff00>Guide", 1, true, 1, -1, true, 0x14, 0L, "Attack", guide.index().toLong(), -1)
                MiniMenu.addEntry(false, "", 1, true, 1, -1, true, 0x13, 0L, "Walk here", 0L, -1)
                MiniMenuInputTick.processMenuInput()
                val attack = findEntry("Attack")?.op
                MiniMenuReset.resetEntries()
                // A leading asterisk on the Attack entry's op text is what counts as marked here.
                if (attack != null && attack.startsWith("*")) {
                    opponentFrame = frames
                    opponentStep = 1
                    return false
                }
                fail("the opponent's Attack entry was not marked: \"$attack\"")
                return true
            }

            // Step 2: the panel shows the guide at 50.2%
            1 -> {
                // Forty frames pass between steps so the overlays have been drawn with the new
                // state before their last drawn values are read.
                if (frames - opponentFrame < 40) return false
                if (OpponentInfoOverlay.drawnName == null || OpponentInfoOverlay.drawnLabel != "50.2%") {
                    fail("the opponent panel drew \"${OpponentInfoOverlay.drawnName}\" with \"${OpponentInfoOverlay.drawnLabel}\", not the guide at 50.2%")
                    return true
                }
                saveFrame("build/smoke/frame-opponent.png")
                // Made-up hiscores levels for the player's own name
                val who = OpponentInfo.nameOf(player) ?: "smoketest"
                // Twenty-five skills, all at 1 except index 0 at 99 and index 3 at 10; the
                // comparison below expects nine rows to come from these.
                val skills = IntArray(25) { i -> if (i == 0) 99 else 1 }
                skills[3] = 10
                HiscoreLookup.put(who, HiscoreLookup.Result(who, skills, null, null, 12, null))
                // Next: the player itself as the opponent, compared by levels
                OpponentInfo.hitpointsDisplayStyle = 2
                OpponentInfo.lastOpponent = player
                // A full ratio of 255 is what the label check in the next step expects to show as
                // 100/100 (100.0%).
                player.healthRatio = 255
                player.healthBarEndCycle = ClientState.clientCycle + 3000
                opponentFrame = frames
                opponentStep = 2
                return false
            }

            // Step 3: the player's own levels against theirs, then forget after five seconds
            2 -> {
                if (frames - opponentFrame < 40) return false
                if (OpponentInfoOverlay.drawnLabel != "100/100 (100.0%)" || PlayerComparisonOverlay.drawnRows != 9) {
                    fail("the player opponent drew \"${OpponentInfoOverlay.drawnLabel}\" (not 100/100 (100.0%)) and ${PlayerComparisonOverlay.drawnRows} comparison rows of 9")
                    return true
                }
                saveFrame("build/smoke/frame-opponent-player.png")
                // Turn away from the opponent and move the clock just past five seconds later
                player.faceEntity = -1
                PluginRuntime.interactingChanged(player)
                val since = OpponentInfo.lastTime
                // The clock is pinned one millisecond past five seconds after the last
                // interaction, so expiry is reached without waiting in real time.
                OpponentInfo.clock = { since + 5000L + 1L }
                opponentFrame = frames
                opponentStep = 3
                return false
            }

            // Step 4: forgotten, and the settings go back
            else -> {
                if (frames - opponentFrame < 40) return false
                // The real clock is put back before the result is checked, so a failure here does
                // not leave the plugin on the fixed time.
                OpponentInfo.clock = { currentTimeMillis() }
                // Both the plugin state and the overlay's last drawn name must be cleared to count
                // as forgotten.
                val gone = OpponentInfo.lastOpponent == null && OpponentInfoOverlay.drawnName == null
                OpponentInfo.showOpponentsInMenu = false
                OpponentInfo.lookupOnInteraction = false
                OpponentInfo.hitpointsDisplayStyle = 0
                // The health bar and the hiscore entry are reset whether the check passes or not.
                player.healthBarEndCycle = -1000
                HiscoreLookup.clear()
                if (!gone) {
                    fail("the opponent was not forgotten after five seconds of dealing with nothing")
                    return true
                }
                println("SMOKE opponent info: the guide at 50.2%, its Attack marked, a player at 100/100 with 9 comparison rows, forgotten after 5 s")
                return true
            }
        }
    }

    // The loot tracker: a kill is made up, recorded and opened, then Back in its
    // window returns to the plugin manager. Item prices come from a test table.
    private fun lootTrackerDone(): Boolean {
        when (lootStep) {
            // Step 1: the guide dies on the spot
            0 -> {
                var guide: NPCEntity? = null
                for (i in 0 until NPCList.npcCount) {
                    val npc = NPCList.NPC_ARRAY[i]?.npc
                    if (npc != null && npc.npcType?.id == 945) {
                        guide = npc
                    }
                }
                if (guide == null) {
                    fail("no guide (npc 945) in the scene for the loot check")
                    return true
                }
                // Item 526 is priced at 150 in the test table; item 995 is not listed.
                ItemPrices.setForTest(mapOf(526 to 150))
                LootTracker.enabled = true
                // Setting health to zero before despawning makes the despawn look like a death, so
                // the items spawned on the same tile are taken as its drop.
                guide.healthRatio = 0
                guide.healthBarEndCycle = ClientState.clientCycle + 100
                val tileX = guide.tileX()
                val tileY = guide.tileY()
                val level = guide.level
                PluginRuntime.npcDespawned(guide)
                PluginRuntime.groundItemSpawned(526, 1, tileX, tileY, level)
                PluginRuntime.groundItemSpawned(995, 25, tileX, tileY, level)
                // The guide is spawned again so later checks that look for npc 945 can still find
                // it.
                PluginRuntime.npcSpawned(guide)
                // The guide's health bar is put back
                guide.healthBarEndCycle = -1000
                lootFrame = frames
                lootStep = 1
                return false
            }

            // Step 2: the record is in the session and the window opens on it
            1 -> {
                if (frames - lootFrame < 40) return false
                val record = LootTracker.sessionRecords.lastOrNull()
                // The kill should hold exactly two items, the two that were spawned.
                if (record == null || record.items.size != 2) {
                    fail("the guide's made-up kill left no loot record with its two items (${LootTracker.sessionRecords.size} records)")
                    return true
                }
                // Twelve more kills, so the window has something to scroll
                for (i in 1..12) {
                    LootTracker.addLoot(ClientApiImpl, "Smoke source $i", i, "NPC", listOf(intArrayOf(995, i * 10), intArrayOf(526, 1)))
                }
                val why = LootTrackerScreen.open()
                if (why != null) {
                    fail("the loot window did not open: $why")
                    return true
                }
                // firstImage starts as null, so appending to it gives the text "null" at the front
                // if nothing was set before.
                firstImage += "; loot tracker: ${record.title} ${record.subTitle} with ${record.items.size} items"
                lootFrame = frames
                lootStep = 2
                return false
            }

            // Step 3: the window is drawn and scrolled to its end
            2 -> {
                if (frames - lootFrame < 40) return false
                checkImage("-loottracker", SHOT.replace(".png", "-loottracker.png"))
                // The guide's kill and the twelve more each get a box
                if (LootTrackerScreen.boxesShown < 13) {
                    fail("the loot window shows ${LootTrackerScreen.boxesShown} boxes, not the guide's and twelve more")
                }
                lootScrollSummary = scrollToEnd("loot", LootTrackerScreen.scrollPosition(), { LootTrackerScreen.scrollBy(it) }, { LootTrackerScreen.scrollPosition() })
                lootFrame = frames
                lootStep = 3
                return false
            }

            // Step 4: scrolled back, counted kill by kill, and Back returns to the plugins
            else -> {
                if (frames - lootFrame < 40) return false
                scrolledBack("loot", { LootTrackerScreen.scrollBy(it) }, { LootTrackerScreen.scrollPosition() })
                val scrolled = lootScrollSummary
                // The count is read with grouping turned off, then grouping is turned back on, so
                // the summary reports both counts.
                LootTrackerScreen.changeGrouping(false)
                val singles = LootTrackerScreen.boxesShown
                LootTrackerScreen.changeGrouping(true)
                LootTrackerScreen.backToPluginManager()
                if (LootTrackerScreen.open || !PluginManagerScreen.open) {
                    fail("Back in the loot window did not bring the plugin manager back")
                }
                PluginManagerScreen.close()
                // The twelve made-up sources are dropped again
                for (i in 1..12) LootTracker.reset("Smoke source $i", "NPC")
                firstImage += ", window drawn with ${LootTrackerScreen.boxesShown} boxes, $singles kill by kill, $scrolled, Back to the plugin manager"
                return true
            }
        }
    }

    // The ground items labels: coins and bones hidden, the rune scimitars beamed and labelled
    private fun groundItemsDone(player: PlayerEntity): Boolean {
        // The pile goes one tile east of the player's first movement tile, in scene coordinates;
        // itemAt below adds the scene base to get world coordinates.
        val tileX = player.movementBaseX[0] + 1
        val tileY = player.movementBaseY[0]
        val level = player.level
        return when (groundItemsStep) {
            // Step 1: spawn rune scimitars, coins and bones on the same tile
            0 -> {
                ItemPrices.setForTest(mapOf(1333 to 15000, 526 to 100))
                GroundItems.enabled = true
                // Timers are turned on for this check and back off when the pile is removed.
                GroundItems.groundItemTimers = 1
                PluginRuntime.groundItemSpawned(1333, 150, tileX, tileY, level)
                PluginRuntime.groundItemSpawned(995, 50000, tileX, tileY, level)
                PluginRuntime.groundItemSpawned(526, 1, tileX, tileY, level)
                val rune = GroundItems.itemAt(MapRegion.sceneBaseX + tileX, MapRegion.sceneBaseY + tileY, level, 1333)
                if (rune == null) {
                    val info = PluginRuntime.find("grounditems")
                    fail("Ground Items did not take the made-up rune scimitars: ${GroundItems.items.size} items, plugin state ${info?.state} ${info?.error}, context ${info?.context != null}")
                    return true
                }
                // The loot type is set by hand on the stored item, separately from the spawn call.
                rune.lootType = 1
                groundItemsFrame = frames
                groundItemsStep = 1
                return false
            }

            // Step 2: the scimitars are labelled and beamed and the coins and bones are not
            1 -> {
                if (frames - groundItemsFrame < 40) return false
                checkImage("-grounditems", SHOT.replace(".png", "-grounditems.png"))
                // Only the scimitars should be labelled, because coins and bones are on the
                // default hidden list.
                if (GroundItemsOverlay.drawnLastFrame != 1) {
                    fail("Ground Items drew ${GroundItemsOverlay.drawnLastFrame} labels, not 1 (the coins and the bones are on the default hidden list)")
                }
                if (GroundItemsOverlay.beamsLastFrame != 1) {
                    fail("Ground Items drew ${GroundItemsOverlay.beamsLastFrame} lootbeams, not 1")
                }
                groundItemsSummary = "ground items: ${GroundItemsOverlay.drawnLastFrame} labels (\"${GroundItemsOverlay.lastLabel}\" last), ${GroundItemsOverlay.beamsLastFrame} lootbeam"
                // The hotkey flag is set straight on the plugin instead of sending a key event.
                GroundItems.hotKeyPressed = true
                groundItemsFrame = frames
                groundItemsStep = 2
                return false
            }

            // Step 3: holding the hotkey shows the hidden rows too
            else -> {
                if (frames - groundItemsFrame < 40) return false
                checkImage("-grounditems-hotkey", SHOT.replace(".png", "-grounditems-hotkey.png"))
                // With the hotkey held, all three items, hidden ones included, should be labelled.
                if (GroundItemsOverlay.drawnLastFrame != 3) {
                    fail("with the hotkey held Ground Items drew ${GroundItemsOverlay.drawnLastFrame} labels, not 3")
                }
                GroundItems.hotKeyPressed = false
                // The pile leaves again
                PluginRuntime.groundItemDespawned(1333, 150, tileX, tileY, level)
                PluginRuntime.groundItemDespawned(995, 50000, tileX, tileY, level)
                PluginRuntime.groundItemDespawned(526, 1, tileX, tileY, level)
                GroundItems.groundItemTimers = 0
                // Removing the same three items, in the same amounts, must leave the plugin's item
                // list empty.
                if (GroundItems.items.isNotEmpty()) {
                    fail("Ground Items kept ${GroundItems.items.size} items after they left")
                }
                firstImage += "; $groundItemsSummary; 3 with the hotkey held"
                true
            }
        }
    }

    // Looks for marker yellow near the middle of each edge of the marked tile; fails on an edge without it.
    private fun markerPixels(): String {
        val dimensions = IntArray(2)
        ClientState.activeToolkit!!.accumulateViewportDimensions(dimensions)
        val pixels = ClientState.activeToolkit!!.na(0, 0, dimensions[0], dimensions[1])
        var edges = 0

        for (i in 0..3) {
            // This wraps 3 back to 0, so the fourth edge joins the last corner to the first.
            val next = (i + 1) and 3

            // lastCorners holds four x, y pairs; each edge's midpoint is the average of two
            // neighbouring corners.
            val ex = (GroundTiles.lastCorners[(i * 2)] + GroundTiles.lastCorners[(next * 2)]) / 2
            val ey = (GroundTiles.lastCorners[(i * 2 + 1)] + GroundTiles.lastCorners[(next * 2 + 1)]) / 2
            var found = false
            // Searches a 7 by 7 pixel box around the midpoint and skips pixels outside the
            // viewport.
            for (dy in -3..3) {
                for (dx in -3..3) {
                    val px = ex + dx
                    val py = ey + dy
                    if (px in 0 until dimensions[0] && py in 0 until dimensions[1]) {
                        val p = pixels!![py * dimensions[0] + px]
                        // Counts as yellow when red and green are both above 180 and blue is below
                        // 100.
                        if (((p shr 16) and 0xFF) > 180 && ((p shr 8) and 0xFF) > 180 && (p and 0xFF) < 100) {
                            found = true
                        }
                    }
                }
            }

            if (!found) {
                fail("no marker yellow in the frame near $ex,$ey, the middle of the marked tile's edge $i")
            }
            // This counts every edge, found or not, so the summary always says 4 and a missing
            // edge shows only through fail.
            edges++
        }

        return "yellow on all $edges edges"
    }

    // Every component media type builds a model; a case without one after 300 frames fails.
    private fun mediaDone(player: PlayerEntity): Boolean {
        val cases = mediaCases()
        // All cases are done; substring(2) removes the leading ", " from the first entry added.
        if (mediaStep >= cases.size) {
            firstImage += "; component media built: ${mediaBuilt.substring(2)}"
            return true
        }
        // The timeout starts on the first frame a case is tried and is set back to -1 when the
        // case moves on.
        if (mediaFrame < 0) mediaFrame = frames
        val case = cases[mediaStep]
        // A null case, meaning no NPC was in the scene, is skipped without counting as a failure.
        if (case == null) {
            mediaStep++
            mediaFrame = -1
            return false
        }

        val component = Component()
        component.mediaType = MediaType.fromId(case[0])
        component.primaryMediaId = case[1]

        val model = component.getAnimatedMediaModel(TypeLists.IDK, TypeLists.SEQ, 2048, ClientState.activeToolkit, -1, 0, TypeLists.OBJ, PlayerVarDomain.playerVarProvider, player.playerModel, null, TypeLists.BAS, TypeLists.NPC, -1)
        if (model != null) {
            mediaBuilt += ", type ${case[0]} (${case[1]})"
            mediaStep++
            mediaFrame = -1
            return false
        }

        // After 300 frames without a model the case fails but is not skipped, so fail is called
        // again on each later frame.
        if (frames - mediaFrame >= 300) {
            fail("a component with media type ${case[0]} and id ${case[1]} never got a model" + if (Component.missingMedia) " (still loading)" else "")
        }
        return false
    }

    private fun mediaCases(): Array<IntArray?> {
        // The first NPC in the scene with a type, for the NPC media case
        var npc = -1
        var i = 0
        while (i < NPCList.npcCount && npc == -1) {
            val npcType = NPCList.NPC_ARRAY[i]?.npc?.npcType
            if (npcType != null) {
                npc = npcType.id
            }
            i++
        }
        // Each case is a media type id and a media id.
        return arrayOf(
            intArrayOf(1, 0),
            intArrayOf(3, -1),
            intArrayOf(4, 995),
            if (npc == -1) null else intArrayOf(6, npc),
        )
    }

    // The mini menu's Walk here, picked as the player would pick it.
    private fun walkFromMenu(tileX: Int, tileY: Int) {
        runMenuEntry(0x13, tileX, tileY, MiniMenu.walkHereText)
        println("SMOKE walking from the mini menu to scene tile $tileX,$tileY")
        menuWalkFrame = frames
    }

    // A component holding an item: a slot of interface 149 if there is one,
    // else the first filled slot or component found.
    private fun componentWithItem(): Component? {
        val all = Interface.interfaces ?: return null
        var found: Component? = null

        for (interfaceId in all.indices) {
            val components = all[interfaceId] ?: continue
            for (component in components) {
                if (component == null) continue

                val children = component.slotChildren
                if (children != null) {
                    for (child in children) {
                        if (child != null && child.containerItemId != -1) {
                            // A filled slot of interface 149 wins right away; any other match is
                            // kept only as a fallback.
                            if (interfaceId == 149) return child
                            if (found == null) found = child
                        }
                    }
                }

                // The component's own item is used only when no slot has matched yet, so slots
                // found earlier take precedence.
                if (found == null && component.containerItemId != -1) found = component
            }
        }

        return found
    }

}
