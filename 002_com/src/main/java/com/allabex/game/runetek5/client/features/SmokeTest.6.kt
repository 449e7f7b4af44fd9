package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.SceneVisibleTiles
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.client.window.WindowModeType
import com.allabex.game.runetek5.config.iftype.SubInterfaceType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.preference.GamePreferences
import lang.flushOut
import lang.halt
import unnamed.InterfaceOptionInteract

// The smoke-run step machine that opens the Graphics Options page and the 634HD page
// and checks each result.
object SmokeTest {

    /** How many times the smoke run turns 634HD off and on in the Graphics Options. */
    private val TOGGLE_ROUNDS: Int = System.getProperty("smoke.toggle")?.toInt() ?: 1
    /**
     * An empty value makes the substring call in openAndCapture throw.
     */
    private val FIND_TEXT: String = System.getProperty("smoke.find", "")
    /**
     * An empty value skips the teleport and its 200 frame wait.
     */
    private val OPEN_AT: String = System.getProperty("smoke.openAt", "")
    /**
     * "fixed" selects the fixed mode; any other non-empty value selects resizable.
     */
    private val OPEN_MODE: String = System.getProperty("smoke.openMode", "")
    private var gameFrames: Int = 0
    /**
     * A value of -1 means the page has not been opened yet.
     */
    private var openFrame: Int = -1
    private var openAtFrame: Int = -1
    private var openModeFrame: Int = -1
    // Steps run 0, 1, 3, 8, 4, 7, then the closing check; extra toggle rounds go through 5.
    private var openStep: Int = 0
    private var bloomBefore: String = ""
    private var visibleTilesBefore: Int = 0
    private var distanceBefore: Double = 0.0
    private var toggleRound: Int = 0
    private var openToolkit: Int = 0
    private fun openAndCapture() {
        // The page id is whatever follows the first five characters of the smoke.find text. The
        // default empty text, or a non-numeric tail, throws here before any step runs.
        val openId: Int = FIND_TEXT.substring(5).toInt()
        if (!(OPEN_AT == "") && openAtFrame < 0) {
            val parts: Array<String> = OPEN_AT.split(",").toTypedArray()
            // OPEN_AT reads as "x,y" or "x,y,z", with z defaulting to 0. Fewer than two parts
            // throws.
            sendCommand(("tele " + parts[0]) + " " + parts[1] + " " + (if (parts.size > 2) parts[2] else "0"))
            openAtFrame = gameFrames
            return
        }
        // This allows 200 frames for the teleport before the page is opened.
        if (!(OPEN_AT == "") && gameFrames - openAtFrame < 200) {
            return
        }
        if (openFrame < 0) {
            // Base window 548 takes slot 18; any other base window takes slot 8.
            val slot: Int = if (ClientState.BASE_WINDOW_ID == 548) 18 else 8
            // The base window id goes in the high 16 bits and the slot in the low 16. For example,
            // 548 and slot 18 give 548 * 65536 + 18 = 35913746.
            val parent: Int = (ClientState.BASE_WINDOW_ID shl 16) or slot
            if (openId == 742) {
                // Page 742 is reached through the Graphics Settings option on component 17104912,
                // not by opening it as a modal.
                InterfaceOptionInteract.ifOptionInteract(-1, "Graphics Settings", 1, 17104912)
            } else {
                openSubInterface(openId, parent, SubInterfaceType.MODAL)
            }
            openFrame = gameFrames
            return
        }
        // Each step records openFrame, so every step waits 60 frames for the previous one to take
        // effect.
        if (gameFrames - openFrame < 60) {
            return
        }
        if (!(OPEN_MODE == "") && openModeFrame < 0) {
            val targetMode: WindowModeType = if (OPEN_MODE == "fixed") WindowModeType.FIXED else WindowModeType.RESIZABLE
            val buttonComponent: Component? = Interface.getComponent(17104912)
            // If the component exists but has no settings, the !! throws.
            println("SMOKE window mode " + WindowMode.windowMode + ", base window " + ClientState.BASE_WINDOW_ID + ", Graphics Settings op enabled " + (if (buttonComponent != null) InterfaceManager.getComponentSettings(buttonComponent)!!.isOpEnabled(0) else false))
            if (WindowMode.windowMode != targetMode) {
                sendCommand(if (OPEN_MODE == "fixed") "wm1" else "wm2")
            }
            openModeFrame = gameFrames
            return
        }
        if (!(OPEN_MODE == "") && gameFrames - openModeFrame < 200) {
            return
        }
        if (openStep == 0) {
            if (!(OPEN_MODE == "")) {
                println("SMOKE window mode now " + WindowMode.windowMode + ", base window " + ClientState.BASE_WINDOW_ID)
                // The mode check trusts the base window id: 548 for fixed, 746 for resizable.
                val wantedBase: Int = if (OPEN_MODE == "fixed") 548 else 746
                if (ClientState.BASE_WINDOW_ID != wantedBase) {
                    fail((("the window mode did not change to " + OPEN_MODE) + ": base window ") + ClientState.BASE_WINDOW_ID)
                }
            }
            checkImage("-open", "build/smoke/open-" + openId + ".png")
            // Pages other than 742 pass once the opening screenshot is checked; only 742 goes on
            // to the 634HD steps.
            if (openId != 742) {
                println("SMOKE PASS opened " + openId)
                flushOut()
                halt(0)
            }
            if (!HdOptionsScreen.stockButtonPresent()) {
                fail("no 634HD button in the Graphics Options preset row")
            }
            println(("SMOKE 634HD settings before the toggle: " + HdSettings.describe().joinToString(
                separator = "; "
            )) + ", configured " + HdSettings.configured)
            if (!HdOptionsScreen.clickStockButton() || !HdOptionsScreen.open) {
                fail("the 634HD button did not open the 634HD page")
            }
            // Starting from toolkit 6 would make openToolkit the HD value itself, so 634HD is
            // turned off first. The closing check then compares against a non-HD toolkit.
            if (GamePreferences.uid!!.toolkit!!.value == 6) {
                println("SMOKE started on 634HD: turned off first")
                if (!HdOptionsScreen.clickToggle() || GamePreferences.uid!!.toolkit!!.value == 6) {
                    fail("the 634HD row did not turn 634HD off")
                }
            }
            // This toolkit is the one every off press must return the client to.
            openToolkit = GamePreferences.uid!!.toolkit!!.value
            openStep = 1
            openFrame = gameFrames
            return
        }
        if (openStep == 1) {
            checkImage("-open-page", "build/smoke/open-" + openId + "-page.png")
            if (!HdOptionsScreen.clickToggle() || GamePreferences.uid!!.toolkit!!.value != 6) {
                fail("the 634HD row left the client on toolkit " + GamePreferences.uid!!.toolkit!!.value)
            }
            println("SMOKE 634HD settings after the toggle: " + HdSettings.describe().joinToString(separator = "; "))
            // The medium preset is required only when no 634HD settings were configured before.
            if (!HdSettings.configured && !(HdSettings.currentPreset() == "medium")) {
                fail(("turning 634HD on gave the settings " + HdSettings.currentPreset()) + ", not the medium preset")
            }
            openStep = 3
            openFrame = gameFrames
            return
        }
        if (openStep == 5) {
            if (GamePreferences.uid!!.toolkit!!.value != 6) {
                fail("round " + toggleRound + ": the 634HD row left the client on toolkit " + GamePreferences.uid!!.toolkit!!.value)
            }
            checkImage("-open-hd-round", ("build/smoke/open-" + openId) + "-hd-round" + toggleRound + ".png")
            // The second press turns 634HD off again, and Back leaves the page. Step 6 then falls
            // to the closing check.
            if (!HdOptionsScreen.clickToggle() || !HdOptionsScreen.clickBack()) {
                fail("the 634HD row did not take the second press in round " + toggleRound)
            }
            openStep = 6
            openFrame = gameFrames
            return
        }
        if (openStep == 3) {
            checkImage("-open-hd", "build/smoke/open-" + openId + "-hd.png")
            if (!HdOptionsScreen.clickPreset("high") || !(HdSettings.currentPreset() == "high")) {
                fail("the High preset did not apply: " + HdSettings.currentPreset())
            }
            bloomBefore = HdSettings.valueOf("bloom")
            if (!HdOptionsScreen.openRow("bloom") || !HdOptionsScreen.popupOpen()) {
                fail("a click on the bloom row did not open its list")
            }
            openStep = 8
            openFrame = gameFrames
            return
        }
        if (openStep == 8) {
            checkImage("-open-hd-list", "build/smoke/open-" + openId + "-hd-list.png")
            // The choice must close the list and change the bloom value recorded in step 3.
            if (!HdOptionsScreen.choosePopupItem() || HdOptionsScreen.popupOpen() || HdSettings.valueOf("bloom") == bloomBefore) {
                fail("a choice in the bloom row's list did not change it")
            }
            val distance: Double = ClientFeatures.RENDER_DISTANCE
            visibleTilesBefore = SceneVisibleTiles.visibleTiles
            distanceBefore = distance
            // Besides changing the distance, the page must ask for a map rebuild. Step 4 checks
            // that rebuild by comparing visible tile counts.
            if (!HdOptionsScreen.cycleRow("renderDistance") || ClientFeatures.RENDER_DISTANCE == distance || !HdOptionsScreen.mapRebuildWanted) {
                fail((("a choice in the draw distance row did not change it (" + distance) + " to ") + ClientFeatures.RENDER_DISTANCE + ")")
            }
            val scaleBefore: String = HdSettings.valueOf("scale")
            if (!HdOptionsScreen.cycleRow("scale") || HdSettings.valueOf("scale") == scaleBefore) {
                fail("a choice in the interface scale row did not change it")
            }
            openStep = 4
            openFrame = gameFrames
            return
        }
        if (openStep == 4) {
            // The visible tile count must move the same way the draw distance moved. An unchanged
            // count fails in either direction.
            val changedDistanceBuild: Boolean = if (ClientFeatures.RENDER_DISTANCE > distanceBefore) SceneVisibleTiles.visibleTiles > visibleTilesBefore else SceneVisibleTiles.visibleTiles < visibleTilesBefore
            if (!changedDistanceBuild) {
                fail((((((("the map was not built again at draw distance " + ClientFeatures.RENDER_DISTANCE) + " (from ") + distanceBefore) + "): ") + visibleTilesBefore) + " visible tiles, now ") + SceneVisibleTiles.visibleTiles)
            }
            // The scene base must equal (centre chunk minus size shr 4) times 8. For example,
            // sceneSizeX 104 gives 104 shr 4 = 6, and a centre chunk of 400 gives (400 - 6) * 8 =
            // 3152.
            if (!(MapRegion.sceneBaseX == (MapRegion.mapCenterChunkX - (MapRegion.sceneSizeX shr 4)) * 8) || !(MapRegion.sceneBaseY == (MapRegion.mapBaseChunkY - (MapRegion.sceneSizeY shr 4)) * 8)) {
                fail((("the scene's base " + MapRegion.sceneBaseX) + "," + MapRegion.sceneBaseY) + " was not moved for its size " + MapRegion.sceneSizeX)
            }
            println(((("SMOKE draw distance " + ClientFeatures.RENDER_DISTANCE) + ": ") + visibleTilesBefore) + " to " + SceneVisibleTiles.visibleTiles + " visible tiles, base " + MapRegion.sceneBaseX + "," + MapRegion.sceneBaseY)
            checkImage("-open-hd-settings-high", "build/smoke/open-" + openId + "-hd-settings-high.png")
            if (!HdOptionsScreen.clickBack() || HdOptionsScreen.open) {
                fail("Back did not leave the 634HD page")
            }
            openStep = 7
            openFrame = gameFrames
            return
        }
        if (openStep == 7) {
            if (!HdOptionsScreen.stockButtonPresent()) {
                fail("after Back, no 634HD button in the Graphics Options preset row")
            }
            checkImage("-open-hd-back", "build/smoke/open-" + openId + "-hd-back.png")
            if (!HdOptionsScreen.clickStockButton() || !HdOptionsScreen.clickToggle() || !HdOptionsScreen.clickBack()) {
                fail("the 634HD page did not take the press that turns 634HD off")
            }
            // Step 2 matches no branch, so the next call goes straight to the closing check
            // against openToolkit.
            openStep = 2
            openFrame = gameFrames
            return
        }
        // Every completed off press must land back on the toolkit recorded before the first
        // toggle.
        if (GamePreferences.uid!!.toolkit!!.value != openToolkit) {
            fail(("turning 634HD off left the client on toolkit " + GamePreferences.uid!!.toolkit!!.value) + ", not " + openToolkit)
        }
        // Each extra round reopens the page, turns 634HD on, and is verified in step 5.
        if (toggleRound < TOGGLE_ROUNDS) {
            toggleRound++
            println("SMOKE 634HD toggle round " + toggleRound + " of " + TOGGLE_ROUNDS)
            if (!HdOptionsScreen.clickStockButton() || !HdOptionsScreen.clickToggle()) {
                fail("the 634HD page did not take the press in round " + toggleRound)
            }
            openStep = 5
            openFrame = gameFrames
            return
        }
        println((((("SMOKE PASS 634HD toggle in the Graphics Options: " + openToolkit) + " to 6 (medium preset) and back") + (if (TOGGLE_ROUNDS > 1) ", " + TOGGLE_ROUNDS + " rounds" else "")) + "; 634HD page: presets, rows, Back"))
        flushOut()
        halt(0)
    }
}
