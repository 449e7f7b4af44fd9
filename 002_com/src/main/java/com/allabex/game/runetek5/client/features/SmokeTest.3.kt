package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.OverlayManager
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.preference.GamePreferences
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.flushOut
import lang.getInteger
import lang.getProperty
import lang.halt
import lang.jClass
import lang.javaSplit
import lang.javaTrim

/**
 * Runs once per client frame while ENABLED: waits for the game screen, applies the requested
 * setup, then runs every enabled check in a fixed order and halts the process with exit code 0 on
 * a pass.
 */
object SmokeTest {

    /** True when the test harness asked for a smoke test. */
    @JvmField public val ENABLED: Boolean = "smoke" == getProperty("client.test")

    private val USER: String = getProperty("client.test.user", "smoketest")
    private val FRAMES: Int = getInteger("client.test.frames", 250)
    private val SHOT: String = getProperty("client.test.shot", "build/smoke/frame.png")
    private val COMMAND: String = getProperty("client.test.command", "")
    private val COMMAND_FRAMES: Int = getInteger("client.test.commandFrames", 60)

    private val CHAT: String = getProperty("client.test.chat", "smoke test chat")
    private val CHAT_FRAMES: Int = getInteger("client.test.chatFrames", 150)

    /**
     * Null until the first capture, then the summary text that goes into the pass line.
     */
    private var firstImage: String? = null
    private var spotModelBuilt = false
    /**
     * -1 until the chat command is sent, then gameFrames at the time of the send.
     */
    private var chatFrame = -1
    private var chatSeen: String? = null
    private var chatColour = -1
    /**
     * -1 until the expected chat is first seen. The first and last ticksLeft values seen are used
     * to check that it counts down.
     */
    private var chatTicksFirst = -1
    private var chatTicksLast = -1
    private var chatQueued = false
    private var lastText: String? = null
    /**
     * Checks that use "false" != run unless the property is exactly "false". Checks that use
     * "true" == run only when the property is exactly "true".
     */
    private val WINDOW_MODES = "false" != getProperty("client.test.windowModes")
    private val SUB_INTERFACES = "false" != getProperty("client.test.subInterfaces")
    private val XP_DROPS = "false" != getProperty("client.test.xpDrops")
    private val RESPAWN = "false" != getProperty("client.test.respawn")
    private val MARKERS = "false" != getProperty("client.test.markers")
    private val LOOT_TRACKER = "true" == getProperty("client.test.lootTracker")
    private val XP_TRACKER = "true" == getProperty("client.test.xpTracker")
    private val OPPONENT_INFO = "true" == getProperty("client.test.opponentInfo")
    private val BANK_ORGANIZER = "true" == getProperty("client.test.bankOrganizer")
    private val STATUS_BARS = "true" == getProperty("client.test.statusBars")
    private val TIMERS = "true" == getProperty("client.test.timers")
    private val TILE_INDICATORS = "true" == getProperty("client.test.tileIndicators")
    private val XP_GLOBES = "true" == getProperty("client.test.xpGlobes")
    private val BARROWS = "true" == getProperty("client.test.barrows")
    private val ATTACK_STYLES = "true" == getProperty("client.test.attackStyles")
    private val CANNON = "true" == getProperty("client.test.cannon")
    private val ANTI_DRAG = "true" == getProperty("client.test.antiDrag")
    private val EMOJIS = "true" == getProperty("client.test.emojis")
    private val KEY_REMAPPING = "true" == getProperty("client.test.keyRemapping")
    private val CUSTOM_CURSOR = "true" == getProperty("client.test.customCursor")
    private val ITEM_STATS = "true" == getProperty("client.test.itemStats")
    private val WOODCUTTING = "true" == getProperty("client.test.woodcutting")
    private val MINING = "true" == getProperty("client.test.mining")
    private val REPORT_BUTTON = "true" == getProperty("client.test.reportButton")
    private val PLAYER_INDICATORS = "true" == getProperty("client.test.playerIndicators")
    private val POISON = "true" == getProperty("client.test.poison")
    @JvmStatic public fun frame() {
        if (!ENABLED) {
            return
        }
        frames++
        if (restoreFrame >= 0) {
            // Wait 50 frames after switching back to the first toolkit, then report the pass.
            if (frames - restoreFrame >= 50) {
                println(passLine)
                flushOut()
                halt(0)
            }
            return
        }
        val player = PlayerUpdate.localPlayer
        // Both frame counters below count only frames on the game screen with a local player, so
        // login frames never use up FRAMES.
        if (ClientState.mainLogicStep != MainLogicStep.STEP_GAME_SCREEN || player == null) {
            return
        }
        // WEAR is a comma list of "slot:item" pairs, such as "0:1234,3:5678". A pair without a
        // colon gives indexOf -1 and substring(0, -1) throws. The worn flag limits this to one
        // application, once a player model exists.
        if (WEAR.length > 0 && !worn && player.playerModel != null) {
            worn = true
            for (pair in javaSplit(WEAR, ",")) {
                val colon = pair.indexOf(':')
                player.playerModel!!.addAppearanceItem(
                    Integer.parseInt(javaTrim(pair.substring(0, colon))),
                    Integer.parseInt(javaTrim(pair.substring(colon + 1))),
                    TypeLists.OBJ,
                )
            }
            println("SMOKE wearing $WEAR")
        }
        // Container 94 gets the same WEAR pairs, one of each item per slot. Negative item ids are
        // skipped here, but they still reach addAppearanceItem above.
        if (WEAR.length > 0 && !wornContainer && ItemContainer.getContainer(94, false) != null) {
            wornContainer = true
            for (pair in javaSplit(WEAR, ",")) {
                val colon = pair.indexOf(':')
                val item = Integer.parseInt(javaTrim(pair.substring(colon + 1)))
                if (item >= 0) {
                    ItemContainer.setItemInContainer(94, false,
                        Integer.parseInt(javaTrim(pair.substring(0, colon))), 1, item)
                }
            }
        }
        // This waits for container 93 but writes to 0x5D, which is also 93. CARRY items fill from
        // slot 27 downward. Three items land in slots 27, 26 and 25. More than 28 items would give
        // negative slot numbers.
        if (CARRY.length > 0 && !carried && ItemContainer.getContainer(93, false) != null) {
            carried = true
            val items = javaSplit(CARRY, ",")
            for (index in items.indices) {
                ItemContainer.setItemInContainer(0x5D, false, 27 - index, 1,
                    Integer.parseInt(javaTrim(items[index])))
            }
            println("SMOKE carrying $CARRY")
        }
        // This runs every game frame and sets the value again whenever it drifts from
        // CHARACTER_SHADOWS.
        if (CHARACTER_SHADOWS >= 0) {
            val preference = GamePreferences.uid!!.characterShadows!!
            if (preference.getValue() != CHARACTER_SHADOWS) {
                GamePreferences.uid!!.setValue(GamePreferences.uid!!.characterShadows, CHARACTER_SHADOWS)
                println("SMOKE character shadows $CHARACTER_SHADOWS")
            }
        }
        // When the switch leaves the preference on a toolkit other than TOOLKIT, the run fails
        // right away. After a switch, gameFrames restarts from 0, so FRAMES is counted again on
        // the new toolkit.
        if (TOOLKIT >= 0 && !toolkitSwitched) {
            toolkitSwitched = true
            startToolkit = GamePreferences.uid!!.toolkit!!.getValue()
            if (startToolkit != TOOLKIT) {
                println("SMOKE switching from toolkit $startToolkit to $TOOLKIT")
                switchToolkit(TOOLKIT)
                if (GamePreferences.uid!!.toolkit!!.getValue() != TOOLKIT) {
                    fail("toolkit $TOOLKIT could not start; the client is on toolkit " + GamePreferences.uid!!.toolkit!!.getValue())
                }
                println("SMOKE now on toolkit $TOOLKIT (${ClientState.activeToolkit!!.jClass.simpleName})")
                gameFrames = 0
                return
            }
        }
        gameFrames++
        if (gameFrames < FRAMES) {
            return
        }
        // Each of these modes takes over every frame once FRAMES is reached. Only the first mode
        // set runs, and none of the checks below it do.
        if (MATERIAL_SCAN) {
            materialScan()
            return
        }
        if (BENCH > 0) {
            bench()
            return
        }
        if (SOAK_MINUTES > 0) {
            soak(player)
            return
        }
        if (SCENES.length > 0) {
            scenes(player)
            return
        }
        if (FIND_TEXT.startsWith("open:")) {
            openAndCapture()
            return
        }
        if (FIND_TEXT.length > 0) {
            findText()
            return
        }
        // The first capture, the COMMAND send and the menu checks happen once. firstImage stays
        // non-null afterwards and gathers the summary used in the pass line.
        if (firstImage == null) {
            firstImage = checkImage("", SHOT)
            if (COMMAND.length > 0) {
                println("SMOKE sending ::$COMMAND")
                sendCommand(COMMAND)
                commandFrame = gameFrames
            }
            if (MENU_CHECK) {
                menuCheck()
            }
            if (NPC_MENU.length > 0 && !npcMenuChecked) {
                npcMenuChecked = true
                npcMenuCheck()
            }
        }
        if (PLUGIN_MANAGER && pluginManagerStep < 7) {
            pluginManagerCheck()
            return
        }
        if (commandFrame >= 0) {
            // Either spot animation slot counts. spotSeen keeps the last graphic id seen, and
            // spotFrameMax keeps the highest frame reached across both slots.
            for ((index, animation) in arrayOf(player.primarySpotAnimation, player.secondarySpotAnimation).withIndex()) {
                if (animation.spotAnimationId != -1) {
                    if (spotSeen == -1) {
                        val slot = if (index == 0) "primary" else "secondary"
                        println("SMOKE $slot spot animation slot took graphic ${animation.spotAnimationId}")
                    }
                    spotSeen = animation.spotAnimationId
                    spotFrameMax = Math.max(spotFrameMax, animation.currentFrameId)
                }
            }
            if (spotSeen != -1 && spotSeenFrame < 0) {
                spotSeenFrame = gameFrames
            }
            // A gfx command gets up to 150 frames for a spot animation slot to take the graphic.
            val gfx = javaSplit(COMMAND, " ")[0] == "gfx"
            if (gfx && spotSeen == -1 && gameFrames - commandFrame < 150) {
                return
            }
            // COMMAND_FRAMES counts from when a graphic first shows up, or from the send when none
            // does. With the defaults, a gfx command gets up to 150 frames to appear and then 60
            // frames to play.
            val startedAt = if (spotSeenFrame >= 0) spotSeenFrame else commandFrame
            if (gameFrames - startedAt < COMMAND_FRAMES) {
                return
            }
            // A gfx command must take a slot, advance its frame and have its model drawn.
            if (javaSplit(COMMAND, " ")[0] == "gfx" && (spotSeen == -1 || spotFrameMax == 0)) {
                fail(
                    "::$COMMAND did not play: neither spot animation slot " +
                        (if (spotSeen == -1) "took a graphic" else "took graphic $spotSeen but never advanced its frame")
                )
            }
            if (javaSplit(COMMAND, " ")[0] == "gfx" && !spotModelBuilt) {
                fail("::$COMMAND played in the spot animation slot, but its model was never drawn")
            }
            // The after-command capture is taken only before the chat step starts, since the chat
            // step below clears commandFrame to stop this block from running again.
            if (chatFrame < 0) {
                val word = javaSplit(COMMAND, " ")[0]
                val image = checkImage("-$word", SHOT.replace(".png", "-$word.png"))
                firstImage += "; after ::$COMMAND" +
                    (if (spotSeen == -1) "" else " (spot animation $spotSeen, frame up to $spotFrameMax, model built)") + ": $image"
            }
        }
        // Chat sends through the same command path as COMMAND, so it waits until the command check
        // is finished. It ignores case when it compares the text.
        if (CHAT.length > 0) {
            // Clearing commandFrame ends the command block above for good, because commandFrame is
            // set only with the first capture.
            if (chatFrame < 0) {
                println("SMOKE forcing overhead chat \"$CHAT\"")
                sendCommand("chat \"$CHAT\"")
                chatFrame = gameFrames
                commandFrame = -1
                return
            }
            val expected = CHAT
            // Each change of overhead text is logged, which includes text other than the expected
            // chat.
            if (player.hintDetails.text != null && player.hintDetails.text != lastText) {
                lastText = player.hintDetails.text
                println("SMOKE overhead chat now \"$lastText\"")
            }
            if (expected.equals(player.hintDetails.text, ignoreCase = true)) {
                if (chatSeen == null) {
                    println("SMOKE overhead chat took \"${player.hintDetails.text}\", colour ${player.hintDetails.colorType}, ${player.hintDetails.ticksLeft} ticks")
                    chatTicksFirst = player.hintDetails.ticksLeft
                }
                chatSeen = player.hintDetails.text
                chatColour = player.hintDetails.colorType
                chatTicksLast = player.hintDetails.ticksLeft
                // Check that the text reached the overlay's overhead text queue.
                for (index in 0 until OverlayManager.overheadTextCount) {
                    if (expected.equals(OverlayManager.OVERHEAD_TEXTS[index], ignoreCase = true)) {
                        chatQueued = true
                    }
                }
            }
            // Results are judged only after CHAT_FRAMES frames from the send, which is 150 by
            // default. This gives the countdown time to fall.
            if (gameFrames - chatFrame < CHAT_FRAMES) {
                return
            }
            if (chatSeen == null) {
                fail("the overhead chat never took \"$expected\"")
            }
            // ticksLeft must drop between the first and the last frame that matched. If the first
            // match had 100 ticks and the last had 40, the check passes. Equal values fail it.
            if (chatTicksLast >= chatTicksFirst) {
                fail("the overhead chat's ticks did not count down ($chatTicksFirst to $chatTicksLast)")
            }
            if (!chatQueued) {
                fail("the overhead chat never reached the overlay's text queue")
            }
            // The contains test adds the chat summary only once, even though this block runs again
            // on every frame until the checks finish.
            if (!firstImage!!.contains("; overhead chat")) {
                firstImage += "; overhead chat \"$chatSeen\" colour $chatColour, ticks $chatTicksFirst to $chatTicksLast, drawn"
            }
        }
        // Each finished check sets its bit so it runs only once.
        if (WINDOW_MODES && checksDone and 0x1L == 0L) {
            if (!windowModesDone()) return
            checksDone = checksDone or 0x1L
        }
        if (SUB_INTERFACES && checksDone and 0x2L == 0L) {
            if (!subInterfacesDone()) return
            checksDone = checksDone or 0x2L
        }
        if (MENU_WALK && checksDone and 0x4L == 0L) {
            if (!menuWalkDone(player)) return
            checksDone = checksDone or 0x4L
        }
        if (MEDIA && checksDone and 0x8L == 0L) {
            if (!mediaDone(player)) return
            checksDone = checksDone or 0x8L
        }
        if (MARKERS && checksDone and 0x10L == 0L) {
            if (!markersDone(player)) return
            checksDone = checksDone or 0x10L
        }
        if (XP_DROPS && checksDone and 0x20L == 0L) {
            if (!xpDropsDone()) return
            checksDone = checksDone or 0x20L
        }
        if (RESPAWN && checksDone and 0x40L == 0L) {
            if (!respawnDone()) return
            checksDone = checksDone or 0x40L
        }
        if (GROUND_ITEMS && checksDone and 0x80L == 0L) {
            if (!groundItemsDone(player)) return
            checksDone = checksDone or 0x80L
        }
        if (LOOT_TRACKER && checksDone and 0x100L == 0L) {
            if (!lootTrackerDone()) return
            checksDone = checksDone or 0x100L
        }
        if (OBJECT_MARKERS && checksDone and 0x200L == 0L) {
            if (!objectMarkersDone(player)) return
            checksDone = checksDone or 0x200L
        }
        if (XP_TRACKER && checksDone and 0x400L == 0L) {
            if (!xpTrackerDone()) return
            checksDone = checksDone or 0x400L
        }
        if (OPPONENT_INFO && checksDone and 0x800L == 0L) {
            if (!opponentInfoDone(player)) return
            checksDone = checksDone or 0x800L
        }
        // The boosts check also runs for the overlay drag check.
        if ((BOOSTS || OVERLAY_DRAG) && checksDone and 0x1000L == 0L) {
            if (!boostsDone()) return
            checksDone = checksDone or 0x1000L
        }
        if (OVERLAY_DRAG && checksDone and 0x2000L == 0L) {
            if (!overlayDragDone()) return
            checksDone = checksDone or 0x2000L
        }
        if (BANK_ORGANIZER && checksDone and 0x4000L == 0L) {
            if (!bankOrganizerDone()) return
            checksDone = checksDone or 0x4000L
        }
        if (STATUS_BARS && checksDone and 0x8000L == 0L) {
            if (!statusBarsDone()) return
            checksDone = checksDone or 0x8000L
        }
        if (TIMERS && checksDone and 0x10000L == 0L) {
            if (!timersDone()) return
            checksDone = checksDone or 0x10000L
        }
        if (TILE_INDICATORS && checksDone and 0x20000L == 0L) {
            if (!tileIndicatorsDone(player)) return
            checksDone = checksDone or 0x20000L
        }
        if (XP_GLOBES && checksDone and 0x40000L == 0L) {
            if (!xpGlobesDone()) return
            checksDone = checksDone or 0x40000L
        }
        if (BARROWS && checksDone and 0x80000L == 0L) {
            if (!barrowsDone()) return
            checksDone = checksDone or 0x80000L
        }
        if (ATTACK_STYLES && checksDone and 0x100000L == 0L) {
            if (!attackStylesDone()) return
            checksDone = checksDone or 0x100000L
        }
        if (CANNON && checksDone and 0x200000L == 0L) {
            if (!cannonDone(player)) return
            checksDone = checksDone or 0x200000L
        }
        if (ANTI_DRAG && checksDone and 0x400000L == 0L) {
            if (!antiDragDone()) return
            checksDone = checksDone or 0x400000L
        }
        if (EMOJIS && checksDone and 0x800000L == 0L) {
            if (!emojisDone(player)) return
            checksDone = checksDone or 0x800000L
        }
        if (KEY_REMAPPING && checksDone and 0x1000000L == 0L) {
            if (!keyRemappingDone()) return
            checksDone = checksDone or 0x1000000L
        }
        if (CUSTOM_CURSOR && checksDone and 0x2000000L == 0L) {
            if (!customCursorDone()) return
            checksDone = checksDone or 0x2000000L
        }
        if (ITEM_STATS && checksDone and 0x4000000L == 0L) {
            if (!itemStatsDone()) return
            checksDone = checksDone or 0x4000000L
        }
        if (WOODCUTTING && checksDone and 0x8000000L == 0L) {
            if (!woodcuttingDone(player)) return
            checksDone = checksDone or 0x8000000L
        }
        if (MINING && checksDone and 0x10000000L == 0L) {
            if (!miningDone(player)) return
            checksDone = checksDone or 0x10000000L
        }
        if (REPORT_BUTTON && checksDone and 0x20000000L == 0L) {
            if (!reportButtonDone()) return
            checksDone = checksDone or 0x20000000L
        }
        if (PLAYER_INDICATORS && checksDone and 0x40000000L == 0L) {
            if (!playerIndicatorsDone()) return
            checksDone = checksDone or 0x40000000L
        }
        if (SPECIAL_COUNTER && checksDone and 0x80000000L == 0L) {
            if (!specialCounterDone()) return
            checksDone = checksDone or 0x80000000L
        }
        if (REGEN_METER && checksDone and 0x100000000L == 0L) {
            if (!regenMeterDone()) return
            checksDone = checksDone or 0x100000000L
        }
        if (RUN_ENERGY && checksDone and 0x200000000L == 0L) {
            if (!runEnergyDone()) return
            checksDone = checksDone or 0x200000000L
        }
        if (POISON && checksDone and 0x400000000L == 0L) {
            if (!poisonDone()) return
            checksDone = checksDone or 0x400000000L
        }
        if (FISHING && checksDone and 0x800000000L == 0L) {
            if (!fishingDone()) return
            checksDone = checksDone or 0x800000000L
        }
        if (AGILITY && checksDone and 0x1000000000L == 0L) {
            if (!agilityDone()) return
            checksDone = checksDone or 0x1000000000L
        }
        if (SLAYER && checksDone and 0x2000000000L == 0L) {
            if (!slayerDone()) return
            checksDone = checksDone or 0x2000000000L
        }
        if (ITEM_CHARGES && checksDone and 0x4000000000L == 0L) {
            if (!itemChargesDone()) return
            checksDone = checksDone or 0x4000000000L
        }
        if (ITEM_IDENTIFICATION && checksDone and 0x8000000000L == 0L) {
            if (!itemIdentificationDone()) return
            checksDone = checksDone or 0x8000000000L
        }
        if (CHAT_NOTIFICATIONS && checksDone and 0x10000000000L == 0L) {
            if (!chatNotificationsDone()) return
            checksDone = checksDone or 0x10000000000L
        }
        if (CHAT_FILTER && checksDone and 0x20000000000L == 0L) {
            if (!chatFilterDone()) return
            checksDone = checksDone or 0x20000000000L
        }
        if (CHAT_HISTORY && checksDone and 0x40000000000L == 0L) {
            if (!chatHistoryDone()) return
            checksDone = checksDone or 0x40000000000L
        }
        if (COMBAT_LEVEL && checksDone and 0x80000000000L == 0L) {
            if (!combatLevelDone()) return
            checksDone = checksDone or 0x80000000000L
        }
        if (VIRTUAL_LEVELS && checksDone and 0x100000000000L == 0L) {
            if (!virtualLevelsDone()) return
            checksDone = checksDone or 0x100000000000L
        }
        if (METRONOME && checksDone and 0x200000000000L == 0L) {
            if (!metronomeDone()) return
            checksDone = checksDone or 0x200000000000L
        }
        if (DEATH_INDICATOR && checksDone and 0x400000000000L == 0L) {
            if (!deathIndicatorDone()) return
            checksDone = checksDone or 0x400000000000L
        }
        if (NPC_AGGRESSION && checksDone and 0x800000000000L == 0L) {
            if (!npcAggressionDone()) return
            checksDone = checksDone or 0x800000000000L
        }
        if (HUNTER && checksDone and 0x1000000000000L == 0L) {
            if (!hunterDone(player)) return
            checksDone = checksDone or 0x1000000000000L
        }
        if (IMPLINGS && checksDone and 0x2000000000000L == 0L) {
            if (!implingsDone(player)) return
            checksDone = checksDone or 0x2000000000000L
        }
        if (COOKING && checksDone and 0x4000000000000L == 0L) {
            if (!cookingDone()) return
            checksDone = checksDone or 0x4000000000000L
        }
        if (SMELTING && checksDone and 0x8000000000000L == 0L) {
            if (!smeltingDone()) return
            checksDone = checksDone or 0x8000000000000L
        }
        if (PRAYER && checksDone and 0x10000000000000L == 0L) {
            if (!prayerDone()) return
            checksDone = checksDone or 0x10000000000000L
        }
        if (INVENTORY_TAGS && checksDone and 0x20000000000000L == 0L) {
            if (!inventoryTagsDone()) return
            checksDone = checksDone or 0x20000000000000L
        }
        if (INVENTORY_GRID && checksDone and 0x40000000000000L == 0L) {
            if (!inventoryGridDone()) return
            checksDone = checksDone or 0x40000000000000L
        }
        if (EXAMINE && checksDone and 0x80000000000000L == 0L) {
            if (!examineDone()) return
            checksDone = checksDone or 0x80000000000000L
        }
        if (ENTITY_HIDER && checksDone and 0x100000000000000L == 0L) {
            if (!entityHiderDone(player)) return
            checksDone = checksDone or 0x100000000000000L
        }
        // Animation smoothing uses bit 0x400000000000000 and screenshot uses 0x200000000000000, so
        // the bit values do not follow the order in which checks run. Each check only needs a bit
        // of its own.
        if (ANIMATION_SMOOTHING && checksDone and 0x400000000000000L == 0L) {
            if (!animationSmoothingDone()) return
            checksDone = checksDone or 0x400000000000000L
        }
        if (SCREENSHOT && checksDone and 0x200000000000000L == 0L) {
            if (!screenshotDone()) return
            checksDone = checksDone or 0x200000000000000L
        }
        if (GRAND_EXCHANGE && checksDone and 0x800000000000000L == 0L) {
            if (!grandExchangeDone()) return
            checksDone = checksDone or 0x800000000000000L
        }
        if (TIME_TRACKING && checksDone and 0x1000000000000000L == 0L) {
            if (!timeTrackingDone()) return
            checksDone = checksDone or 0x1000000000000000L
        }
        if (SCREEN_MARKERS && checksDone and 0x2000000000000000L == 0L) {
            if (!screenMarkersDone()) return
            checksDone = checksDone or 0x2000000000000000L
        }
        if (HISCORE && checksDone and 0x4000000000000000L == 0L) {
            if (!hiscoreDone()) return
            checksDone = checksDone or 0x4000000000000000L
        }
        // Long.MIN_VALUE is the top bit, the 64th check flag, so later checks use a second mask,
        // checksDone2.
        if (FRIEND_NOTES && checksDone and Long.MIN_VALUE == 0L) {
            if (!friendNotesDone()) return
            checksDone = checksDone or Long.MIN_VALUE
        }
        if (INTERACT_HIGHLIGHT && checksDone2 and 0x1L == 0L) {
            if (!interactHighlightDone(player)) return
            checksDone2 = checksDone2 or 0x1L
        }
        if (SHORTEST_PATH && checksDone2 and 0x2L == 0L) {
            if (!shortestPathDone(player)) return
            checksDone2 = checksDone2 or 0x2L
        }
        if (ITEM_PRICES && checksDone2 and 0x4L == 0L) {
            if (!itemPricesDone()) return
            checksDone2 = checksDone2 or 0x4L
        }
        if (FAIRY_RINGS && checksDone2 and 0x8L == 0L) {
            if (!fairyRingsDone()) return
            checksDone2 = checksDone2 or 0x8L
        }
        if (CHAT_COMMANDS && checksDone2 and 0x10L == 0L) {
            if (!chatCommandsDone()) return
            checksDone2 = checksDone2 or 0x10L
        }
        if (BOT_NAV && checksDone2 and 0x20L == 0L) {
            if (!botNavDone()) return
            checksDone2 = checksDone2 or 0x20L
        }
        passLine = "SMOKE PASS in game as $USER at scene tile ${player.movementBaseX[0]},${player.movementBaseY[0]} after ${elapsed()}s, $gameFrames frames in game, $frames in all; $firstImage"
        // A run that switched the toolkit switches back before reporting the pass.
        if (toolkitSwitched && startToolkit != TOOLKIT) {
            println("SMOKE switching back to toolkit $startToolkit")
            switchToolkit(startToolkit)
            restoreFrame = frames
            return
        }
        println(passLine)
        flushOut()
        halt(0)
    }

}
