package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.SceneDrawer
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.login.LoginStep
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.scene.SettingsBits
import java.util.ArrayList
import java.util.HashMap
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import lang.currentTimeMillis
import lang.getBoolean
import lang.getInteger
import lang.getProperty

/*
 * Automated end-to-end test of the client, switched on with
 * -Dclient.test=smoke.
 */
object SmokeTest {
    /**
     * Every tick returns at once unless the property is exactly "smoke".
     */
    @JvmField
    val ENABLED = "smoke" == getProperty("client.test")
    private val USER = getProperty("client.test.user", "smoketest")
    private val PASSWORD = getProperty("client.test.password", "smoketest1")
    /**
     * The property is read in seconds and turned into milliseconds here, so the default of 180
     * becomes 180000 ms.
     */
    private val TIMEOUT = getInteger("client.test.timeout", 180) * 1000L

    private var benchCount = -1
    private var benchLast = 0L
    private var benchTicks = 0
    private var benchWork: DoubleArray? = null
    private var benchMaxScreenSize = -1

    private val SCENES =
        getProperty("client.test.scenes", "")
    private val SOAK_MINUTES = getInteger("client.test.soak", 0)
    private val SOAK_FRAMES = getInteger("client.test.soakFrames", 600)
    private val SOAK_TOGGLE = getInteger("client.test.soakToggle", 3)
    private var soakPositions: Array<IntArray>? = null
    private var soakIndex = 0
    private var soakStep = 0
    private var soakFrame = 0
    private var soakVisits = 0
    private val SCENE_FRAMES =
        getInteger("client.test.sceneFrames", 150)

    private val SCENE_BURST =
        getInteger("client.test.sceneBurst", 0)
    private var burstIndex = 0
    private val SCENE_WALK_TILES =
        getInteger("client.test.sceneWalkTiles", 6)
    private val SCENE_WALK_EVERY =
        getInteger("client.test.sceneWalkEvery", 1000000)
    private val SCENE_BURST_LOC =
        getInteger("client.test.sceneBurstLoc", 0)
    /**
     * Any value other than the exact text "false" leaves saving on.
     */
    private val SCENE_BURST_SAVE =
        getProperty("client.test.sceneBurstSave", "true") != "false"
    /**
     * A value that cannot be parsed falls back to 3.0 instead of throwing.
     */
    private val SCENE_LUMA_JUMP =
        getProperty("client.test.sceneLumaJump", "3.0").toDoubleOrNull() ?: 3.0
    private var burstLuma = 0.0
    private val SCENE_LUMA_LOG = getBoolean("client.test.sceneLumaLog")
    private var burstPixels: IntArray? = null
    private var burstPrevious: IntArray? = null
    private var burstWidth = 0

    private var burstHeight = 0
    private var burstSaved = 0
    private var burstRoofs = 0L
    private var burstRoofFrame = -1
    private var burstMaxJump = 0.0
    private var burstMaxJumpAt = 0

    private val SCENE_SPIN = getInteger("client.test.sceneSpin", 0)
    private val SCENE_WALK = getBoolean("client.test.sceneWalk")

    /*
     * The settings cycle. Each switch is turned on and a frame is saved, then
     * it is turned off again, and the frame after must match the baseline
     * taken before the first switch; a switch that does not left something
     * behind. Dither is set back to on rather than off.
     *
     * Each step waits CYCLE_FRAMES game frames for the mode to settle.
     */
    private val HD_CYCLE = getBoolean("client.test.hdCycle")
    private val CYCLE_SWITCHES = arrayOf(
        "tonemap=aces", "dither=on", "anisotropy=16", "mipmaps=on", "fog=on", "fade=on",
        "ambientOcclusion=on", "pixelLighting=on", "shadows=4096", "lights=on", "lightGrid=on",
        "terrainBlend=on", "water=2", "foliage=on", "sky=on", "softParticles=on", "fxaa=on",
        "bloom=on", "colourGrading=on", "materials=on", "textureReplacements=on", "particles=on", "preset=ultra"
    )
    private const val CYCLE_FRAMES = 40
    private var cycleFrame = 0
    private var cycleIndex = -1
    private var cycleBaseline: IntArray? = null
    private var cycleWorst = 0
    private var cycleState = 0
    private var cycleDone = false

    private var burstFrame = -1

    private val SCENE_REFERENCE_TOOLKIT = getInteger("client.test.sceneReferenceToolkit", -1)
    private val SCENE_PIXEL_TOLERANCE = getInteger("client.test.scenePixelTolerance", 24)

    private val SCENE_MAX_DIFFERENT = getInteger("client.test.sceneMaxDifferent", 40)
    private var sceneLimit = 40
    private const val SCENE_WAIT = 600
    private val SCENE_HOME = intArrayOf(3094, 3107, 0)
    private const val OUTFIT_VIEW = "3222,3218,0,0,1200,450,35"

    /**
     * Scenes are separated by semicolons, and each has a name before its colon. The outfit entries
     * add a part list separated by bars after the view fields.
     */
    private val DEFAULT_SCENES = buildString {
        append("lumbridge:3222,3218,0,0,1400,0;")
        append("varrock:3212,3428,0,2048,1400,0;")
        append("grand_exchange:3164,3478,0,0,1600,0;")
        append("falador_park:3007,3373,0,4096,1400,0;")
        append("draynor_swamp:3108,3290,0,8192,1400,0;")
        append("karamja_volcano:2852,3168,0,12288,1600,0;")
        append("varrock_sewers:3237,9866,0,0,1400,0;")
        append("cows:3256,3276,0,4096,1400,0,65;")
        append("wizards_tower:3109,3162,0,0,1400,0,65;")
        append("varrock_palace:3212,3468,0,0,1400,0,80;")
        append("barbarian_village:3082,3420,0,0,1400,0,65;")
        append("al_kharid:3293,3180,0,0,1400,0;")
        append("kharid_desert:3304,3060,0,0,1400,0;")
        append("fishing_guild_dock:2593,3415,0,8192,1024,0;")
        append("outfit_metal:3222,3218,0,0,1200,450,35,")
        append("0:4732|1:6570|2:87|3:35|4:1127|5:1201|7:4730;")
        append("outfit_robes:3222,3218,0,0,1200,450,35,")
        append("0:12866|1:-1|2:15511|3:3053|4:19317|5:-1|7:1079;")
        append("outfit_khazard:3222,3218,0,0,1200,450,35,")
        append("0:74|1:-1|2:86|3:1285|4:75|5:1201|7:1079;")
        append("outfit_torch:3222,3218,0,0,1200,450,35,")
        append("0:4732|1:10637|2:15511|3:8987|4:1127|5:-1|7:4730;")
        append("outfit_firecape:3222,3218,0,8192,1200,450,25,0:4732|1:6570|2:87|3:35|4:1127|5:1201|7:4730")
    }

    private val FIND_TEXT = getProperty("client.test.findText", "")
    private var sceneList: Array<String>? = null
    private var sceneIndex = 0
    private var sceneStep = 0
    private var sceneFrame = 0
    private var sceneFailures = 0
    private var sceneSummary = ""
    private var checksDone = 0L
    private var checksDone2 = 0L

    private var startToolkit = -1
    private var toolkitSwitched = false

    private var passLine: String? = null
    private var restoreFrame = -1
    private var commandFrame = -1
    private var spotSeen = -1
    private var spotSeenFrame = -1
    private const val COMMAND_WAIT = 150
    private var spotFrameMax = 0
    private val START = currentTimeMillis()
    private var loginSent = false
    private var loginTime = 0L
    private const val LOGIN_RETRY = 8000L
    private var highestStep = 0
    private var lastStep = -1
    private var gameFrames = 0
    private var frames = 0
    private var openFrame = -1
    private val OPEN_AT = getProperty("client.test.openAt", "")
    private var openAtFrame = -1
    private val OPEN_MODE = getProperty("client.test.openMode", "resizable")
    private var openModeFrame = -1
    private var openStep = 0
    private var bloomBefore = ""
    private val TOGGLE_ROUNDS = getInteger("client.test.toggleRounds", 1)
    private var visibleTilesBefore = 0
    private val WEAR = getProperty("client.test.wear", "")
    private val CARRY = getProperty("client.test.carry", "")
    private var carried = false
    private var wornContainer = false
    private val MATERIAL_SCAN = getBoolean("client.test.materialScan")
    private var scanItem = 0
    private var scanPasses = 0
    private val scanExamples = HashMap<String, ArrayList<String>>()
    private val scanPending = ArrayList<Int>()
    private var worn = false
    private var compareCentre = false
    private var locPending = false
    private val INSPECT = getBoolean("client.test.inspect")
    private val INSPECT_RADIUS = getInteger("client.test.inspectRadius", 6)
    private var inspected = false
    private var savedParts: IntArray? = null
    private val CHARACTER_SHADOWS = getInteger("client.test.characterShadows", -1)
    private var distanceBefore = 0.0

    @JvmField
    var rebuildMap = false

    @JvmField
    var heldTick = -1
    private var toggleRound = 1
    private var openToolkit = -1
    private var locRebuildsBefore = 0
    private var locRemoved = ""
    private const val HALF_HEALTH = 128
    private const val HEALTH_BAR_CYCLES = 300
    private var boostsAttack = -1
    private var boostsDefence = -1
    private var boostsDefenceBase = -1
    private val dragPoint = IntArray(4)
    private var pickedColour = -1

    /*
     * A hash of the roof state around the local player: whether the player's
     * tile is under a roof, the roof stamps within 12 tiles, the scene base and
     * the roof bounds, so a change in any of them changes the result.
     */
    private fun roofSignature(): Long {
        val player: PlayerEntity? = PlayerUpdate.localPlayer
        var underRoof = 0L
        if (player != null && SettingsBits.tileFunctionMasks != null) {
            val level = player.level
            // Positions are in units of 512 per tile, so shifting right by 9 gives the tile: x =
            // 1600 gives tile 3.
            val tileX = player.x shr 9
            val tileZ = player.z shr 9
            // The tile lookup is only done inside the scene, so a player standing outside it reads
            // as not under a roof instead of indexing out of range.
            if (tileX >= 0 && tileZ >= 0 && tileX < MapRegion.sceneSizeX && tileZ < MapRegion.sceneSizeY) {
                // Only bit 4 of the tile mask is kept, and the level is added in steps of 1024, so
                // the same flag on different levels still gives different values.
                underRoof = ((SettingsBits.tileFunctionMasks!![level]!![tileX]!![tileZ].toInt() and 4) + level * 1024).toLong()
            }
        }
        var stamps = 0L
        val roofStamps = MapRegion.roofStamps
        if (player != null && roofStamps != null) {
            val px = player.x shr 9
            val pz = player.z shr 9
            for (level in roofStamps.indices) {
                val plane = roofStamps[level] ?: continue
                // The window is at most 25 by 25 tiles around the player, clamped to the array
                // bounds, so a player near the scene edge only hashes the tiles that exist.
                for (x in Math.max(0, px - 12)..Math.min(plane.size - 1, px + 12)) {
                    val row = plane[x] ?: continue
                    for (z in Math.max(0, pz - 12)..Math.min(row.size - 1, pz + 12)) {
                        // A stamp counts as roofed when it is 1 or equals the low byte of the
                        // render counter. Multiplying by 31 folds the order of tiles into the
                        // hash, and wrapping on overflow is expected.
                        stamps = stamps * 31L + if (row[z] == 1.toByte()
                            || row[z] == (SceneDrawer.timesSceneRendered and 0xff).toByte()) 1L else 0L
                    }
                }
            }
        }
        // Each value is shifted to its own bit position before the xor, so a change in one is less
        // likely to cancel out a change in another.
        val base = (MapRegion.sceneBaseX.toLong() shl 40) xor (MapRegion.sceneBaseY.toLong() shl 24)
        return stamps xor base xor (underRoof shl 56) xor (MapRegion.roofMinX[0].toLong() shl 48) xor
            (MapRegion.roofMaxX[0].toLong() shl 32) xor (MapRegion.roofMinZ[0].toLong() shl 16) xor
            MapRegion.roofMaxZ[0].toLong() xor (MapRegion.visibleBelowDrawheight[0].toLong() shl 20)
    }

    private fun cycleStep() {
        // Every stage waits at least CYCLE_FRAMES game frames after the previous one, so a mode
        // has time to settle before it is read or changed.
        if (gameFrames - cycleFrame < CYCLE_FRAMES) {
            return
        }
        cycleFrame = gameFrames
        val toolkit: Toolkit = ClientState.activeToolkit!!
        val size = IntArray(2)
        toolkit.accumulateViewportDimensions(size)
        // The first call only takes the baseline, with every switch still at its starting value,
        // and begins the cycle at the first switch.
        if (cycleIndex < 0) {
            cycleBaseline = toolkit.na(0, 0, size[0], size[1])
            println("SMOKE cycle: baseline taken, " + CYCLE_SWITCHES.size + " switches to cycle")
            cycleIndex = 0
            cycleState = 0
            return
        }
        val entry = CYCLE_SWITCHES[cycleIndex]
        val at = entry.indexOf('=')
        val name = entry.substring(0, at)
        if (cycleState == 0) {
            // A preset entry goes through applyPreset and every other entry through set. Any error
            // text that comes back fails the run.
            val error = if (name == "preset") {
                HdSettings.applyPreset(entry.substring(at + 1))
            } else {
                HdSettings.set(name, entry.substring(at + 1))
            }
            if (error != null) {
                fail("cycle: " + entry + ": " + error)
            }
            cycleState = 1
            return
        }
        // State 1 runs one wait after the switch was turned on. The frame is saved in that state
        // before the switch is turned off, so the saved image shows the mode while it is on.
        if (cycleState == 1) {
            saveFrame("build/smoke/scenes/cycle-" + name + "-on.png")
            if (name == "preset") {
                HdSettings.applyPreset("off")
            } else if (name == "dither") {
                HdSettings.set(name, "on")
            } else {
                HdSettings.set(name, "off")
            }
            cycleState = 2
            return
        }
        // State 2 runs one wait after the switch was turned off. The current frame is compared
        // pixel by pixel against the baseline, which assumes the viewport size has not changed
        // since the baseline was taken.
        val pixels = toolkit.na(0, 0, size[0], size[1])!!
        val base = cycleBaseline!!
        var different = 0
        for (i in pixels.indices) {
            val a = pixels[i]
            val b = base[i]
            // A pixel counts as different when any one of red, green or blue is more than
            // SCENE_PIXEL_TOLERANCE away. With 24, a red of 100 against 130 counts, and 100
            // against 120 does not.
            if (Math.abs((a shr 16 and 0xff) - (b shr 16 and 0xff)) > SCENE_PIXEL_TOLERANCE
                || Math.abs((a shr 8 and 0xff) - (b shr 8 and 0xff)) > SCENE_PIXEL_TOLERANCE
                || Math.abs((a and 0xff) - (b and 0xff)) > SCENE_PIXEL_TOLERANCE
            ) {
                different++
            }
        }
        // The product is done in Long so a large viewport cannot overflow. For example, 4000
        // different pixels out of 800000 gives 5 per mille.
        val perMille = (different * 1000L / pixels.size).toInt()
        if (perMille > cycleWorst) {
            cycleWorst = perMille
        }
        // The same limit used for scenes is applied here. A switch passes when at most sceneLimit
        // per mille of the pixels moved, which is 40 by default.
        val ok = perMille <= sceneLimit
        println(
            "SMOKE cycle " + entry + ": on and off again, " + perMille + "/1000 from the baseline" +
                (if (ok) "" else " LEFT SOMETHING BEHIND")
        )
        if (!ok) {
            sceneFailures++
            saveFrame("build/smoke/scenes/cycle-" + name + "-after.png")
        }
        // The state is reset so the next switch starts by being turned on, and cycleDone is set
        // once the last entry has been compared.
        cycleState = 0
        cycleIndex++
        if (cycleIndex >= CYCLE_SWITCHES.size) {
            cycleDone = true
            println("SMOKE cycle done: worst " + cycleWorst + "/1000")
        }
    }

    @JvmStatic
    fun tick() {
        if (!ENABLED) {
            return
        }
        holdDrag()
        // Ticks are only counted while a benchmark is running, which is marked by benchCount being
        // 0 or more.
        if (benchCount >= 0) {
            benchTicks++
        }
        val step = ClientState.mainLogicStep!!.id()
        // A step is only logged when it changes, so a long stay on one step prints once.
        if (step != lastStep) {
            lastStep = step
            highestStep = Math.max(highestStep, step)
            println("SMOKE step " + step + " at " + elapsed() + "s")
        }
        // Log in once on reaching the login screen, and retry when a scene is waiting on an idle login.
        if (ClientState.mainLogicStep == MainLogicStep.STEP_LOGIN_SCREEN && (!loginSent || sceneStep == 3
                && currentTimeMillis() - loginTime > LOGIN_RETRY && LoginManager.loginStep == LoginStep.IDLE)
        ) {
            // loginSent is set before the call, so a first login is sent at most once. Later tries
            // only happen through the scene retry path, and only after 8 s with the login idle.
            loginSent = true
            loginTime = currentTimeMillis()
            println("SMOKE logging in as " + USER)
            LoginManager.lobbyLogin(USER, PASSWORD)
        }
        // Once the timeout has passed, this fails on every tick that reaches it, measured from
        // when the object was first loaded.
        if (currentTimeMillis() - START > TIMEOUT) {
            fail(
                "timed out after " + elapsed() + "s at step " + step + " (highest " + highestStep +
                    "), " + frames + " frames drawn"
            )
        }
    }
}
