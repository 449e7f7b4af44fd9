package com.allabex.game.runetek5.client.features

import awt.getInsets
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.client.window.WindowModeType
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.preference.GamePreferences
import lang.currentTimeMillis
import lang.flushOut
import lang.getInteger
import lang.getProperty
import lang.halt
import lang.javaSplit
import lang.javaTrim
import lang.nanoTime
import unnamed.memoryReport
import unnamed.turnElapsedMs

object SmokeTest {
    private val TOOLKIT = getInteger("client.test.toolkit", -1) // toolkit under test, or -1 for none

    private var benchTriangles = 0L
    // draw calls summed over the measured frames
    private var benchDrawCalls = 0L
    private val benchCategories = LongArray(3) // draw totals by category: other, models, ground
    private var benchArrived = false
    private var benchHomeFrame = -1
    private var benchMaxScreenSize = -1 // max screen size preference saved around a resizable bench
    private var benchCamera: IntArray? = null
    private var benchWork: DoubleArray? = null
    private val BENCH = getInteger("client.test.bench", 0) // number of frames measured

    private var benchTicks = 0
    // client.test.scenePosition=x,y,level[,yaw,pitch,zoom] - teleport there and hold the camera before measuring
    private val BENCH_POSITION = getProperty("client.test.scenePosition", "")
    private var benchCount = -1
    private val BENCH_MODE = getProperty("client.test.benchMode", "") // switch window mode before measuring
    // client.test.benchWindow=WxH - resize the window before the run
    private var benchTimes: DoubleArray? = null
    private var benchModeFrame = -1
    private val BENCH_WINDOW = getProperty("client.test.benchWindow", "")
    private var benchLast = 0L

    // client.test.soak=N - cycle through the soak waypoints for N minutes, then return home and report
    private val SOAK_MINUTES = getInteger("client.test.soak", 0)

    // client.test.soakFrames=N - frames to stay at each waypoint
    private val SOAK_FRAMES = getInteger("client.test.soakFrames", 600)

    // client.test.soakToggle=N - every N visits switch to toolkit 1 and back again, checking that the
    // toolkit under test starts again
    private val SOAK_TOGGLE = getInteger("client.test.soakToggle", 3) // toggle every N visits, 0 = never
    private var soakPositions: Array<IntArray>? = null

    // index of the current waypoint
    private var soakIndex = 0

    private var soakStep = 0
    private var soakFrame = 0
    private var soakVisits = 0
    private val SCENE_HOME = IntArray(3)

    // soak waypoints separated by ';', each with its x,y,level after a ':'
    private val DEFAULT_SCENES = ""
    private var sceneStep = 0
    private var sceneFrame = 0

    private var gameFrames = 0

    private var frames = 0
    private var scanItem = 0
    private var scanPasses = 0

    // example items for each material class, up to 6 per class
    private val scanExamples = HashMap<String, ArrayList<String>>()
    // items whose body meshes were not cached yet when scanned
    private val scanPending = ArrayList<Int>()

    private fun bench() {
        // Once homeFrame is set the bench is finished and only waits to be back home, exiting
        // after arrival or after 600 frames either way.
        if (benchHomeFrame >= 0) {
            val player = PlayerUpdate.localPlayer!!
            // The 600-frame limit keeps a failed teleport home from hanging the run, so exit still
            // happens and still reports status 0.
            if (sceneArrived(player, SCENE_HOME[0], SCENE_HOME[1], SCENE_HOME[2]) || gameFrames - benchHomeFrame > 600) {
                flushOut()
                halt(0)
            }
            return
        }
        // Position parsing runs again on every frame until arrival; a missing x or y throws on the
        // first call.
        if (!BENCH_POSITION.isEmpty() && !benchArrived) {
            val parts = javaSplit(BENCH_POSITION, ",")
            val sx = Integer.parseInt(javaTrim(parts[0]))
            val sy = Integer.parseInt(javaTrim(parts[1]))
            val level = if (parts.size > 2) Integer.parseInt(javaTrim(parts[2])) else 0
            val camera = IntArray(3)
            camera[0] = if (parts.size > 3) Integer.parseInt(javaTrim(parts[3])) else 0
            // Pitch defaults to 1400 when the position gives only x,y,level; yaw and zoom default
            // to 0.
            camera[1] = if (parts.size > 4) Integer.parseInt(javaTrim(parts[4])) else 1400
            camera[2] = if (parts.size > 5) Integer.parseInt(javaTrim(parts[5])) else 0
            SmokeTest.benchCamera = camera
            val player = PlayerUpdate.localPlayer!!
            if (sceneStep == 0) {
                sendCommand(java.lang.StringBuilder().append("tele ").append(sx).append(" ").append(sy).append(" ").append(level).toString())
                sceneStep = 1
                sceneFrame = gameFrames
                return
            }
            // Arrival is checked only on frames after the teleport frame, and a teleport that
            // never lands fails the run after 600 frames.
            if (!sceneArrived(player, sx, sy, level)) {
                if (gameFrames - sceneFrame > 600) {
                    fail(java.lang.StringBuilder().append("bench: never arrived at ").append(BENCH_POSITION).toString())
                }
                return
            }
            benchArrived = true
            sceneStep = 0
        }
        // Camera angles, velocities and zoom are forced on every frame, not once, so user input or
        // camera motion cannot drift the view mid-bench.
        val camera = benchCamera
        if (camera != null) {
            Camera.camAngleY = camera[0]
            Camera.camAngleX = camera[1]
            // stop any camera motion so the view holds still during the bench
            Camera.cameraYawVelocity = 0.0f
            Camera.cameraPitchVelocity = 0.0f
            ClientFeatures.zoomOffset = camera[2]
        }
        // The window setup runs once, on the first frame past positioning, and that frame is also
        // where the settle delay starts counting.
        if (benchModeFrame < 0) {
            benchModeFrame = frames
            // a resizable bench sets the max screen size preference to 0, restoring it after the run
            if (BENCH_MODE == "resizable") {
                // The old value is kept only for the resizable mode; benchMaxScreenSize stays -1
                // otherwise, so the restore below is skipped.
                benchMaxScreenSize = GamePreferences.uid!!.maxScreenSize!!.value
                GamePreferences.uid!!.setValue(GamePreferences.uid!!.maxScreenSize, 0)
            }
            if (!BENCH_WINDOW.isEmpty()) {
                val size = javaSplit(BENCH_WINDOW, "x")
                val frame = GameShell.engineFrame!!
                val insets = getInsets(frame)
                // The requested WxH is the inner size, so the frame insets are added, e.g.
                // 1280x720 with 8-pixel side insets sets a width of 1296.
                frame.setSize(Integer.parseInt(size[0]) + insets.left + insets.right, Integer.parseInt(size[1]) + insets.top + insets.bottom)
            }
            if (BENCH_MODE == "resizable" && WindowMode.windowMode != WindowModeType.RESIZABLE) {
                sendCommand("wm2")
            } else if (BENCH_MODE == "fixed" && WindowMode.windowMode != WindowModeType.FIXED) {
                sendCommand("wm1")
            }
            return
        }
        // Sixty frames pass after the size and mode changes before sampling starts, so the mode
        // switch and resize do not land in the timings.
        if (frames - benchModeFrame < 60) {
            return
        }
        val now = nanoTime()
        val work = turnElapsedMs()
        // The first call after the settle delay only allocates the sample arrays and records a
        // start time, so a run measures BENCH intervals over BENCH + 1 calls.
        if (SmokeTest.benchCount < 0) {
            SmokeTest.benchTimes = DoubleArray(BENCH)
            SmokeTest.benchWork = DoubleArray(BENCH)
            SmokeTest.benchCount = 0
            benchTicks = 0
            benchLast = now
            return
        }
        val times = SmokeTest.benchTimes!!
        SmokeTest.benchDrawCalls += RenderStats.lastDrawCalls.toLong()
        for (i in 0..2) {
            benchCategories[i] += RenderStats.lastCategoryDrawCalls[i].toLong()
        }
        SmokeTest.benchTriangles += RenderStats.lastTriangles.toLong()
        SmokeTest.benchWork!![SmokeTest.benchCount] = work
        // Frame time is the wall-clock gap between consecutive calls in milliseconds, e.g.
        // 16,666,667 ns since the last call gives 16.67 ms.
        times[SmokeTest.benchCount++] = (now - benchLast) / 1000000.0
        benchLast = now
        if (SmokeTest.benchCount < BENCH) {
            return
        }
        var total = 0.0
        for (i in 0 until BENCH) {
            total += times[i]
        }
        // Sorting comes after the total is taken, so the average uses every sample while p50 and
        // p95 read from the sorted order.
        times.sort()
        val average = total / BENCH
        // work times are only reported when the first sample is not negative
        val timedWork = SmokeTest.benchWork!!
        // Only the first work sample is checked, so one negative turn time at the start drops the
        // work figures from the report.
        val workStats = if (timedWork[0] >= 0.0) {
            var workTotal = 0.0
            for (i in 0 until BENCH) {
                workTotal += timedWork[i]
            }
            timedWork.sort()
            " work=" + format(workTotal / BENCH) + "ms" + " work95=" + format(timedWork[Math.min(BENCH - 1, BENCH * 95 / 100)]) + "ms"
        } else {
            ""
        }
        val viewport = IntArray(2)
        ClientState.activeToolkit!!.accumulateViewportDimensions(viewport)
        val viewLabel = java.lang.StringBuilder().append(viewport[0]).append("x").append(viewport[1]).toString()
        val line = java.lang.StringBuilder().append("SMOKE BENCH toolkit=").append(GamePreferences.uid!!.toolkit!!.value).append(" size=").append(viewLabel).append(" mode=").append(WindowMode.windowMode).append(" frames=").append(BENCH).append(" avg=").append(format(average)).append("ms p50=").append(format(times[BENCH / 2])).append("ms p95=").append(format(times[Math.min(BENCH - 1, BENCH * 95 / 100)])).append("ms fps=").append(format(1000.0 / average)).append(workStats).append(" ticks/frame=").append(format(benchTicks.toDouble() / BENCH)).append(if (benchDrawCalls > 0) java.lang.StringBuilder().append(" drawCalls=").append(benchDrawCalls / BENCH).append(" (models ").append(benchCategories[1] / BENCH).append(", ground ").append(benchCategories[2] / BENCH).append(", other ").append(benchCategories[0] / BENCH).append(") triangles=").append(benchTriangles / BENCH).append(" regionHitch=").append(RenderStats.lastRegionUploadMs).append("ms regionBuild=").append(RenderStats.lastRegionBuildMs).append("ms chunkRebuilds=").append(RenderStats.chunkRebuilds).toString() else "")
        println(line)
        // The preference is restored and saved before exit, so a resizable bench does not leave
        // the max screen size at 0.
        if (benchMaxScreenSize >= 0) {
            GamePreferences.uid!!.setValue(GamePreferences.uid!!.maxScreenSize, benchMaxScreenSize)
            GamePreferences.savePreferences()
        }
        // A bench that teleported away returns home first and exits on a later frame; a bench that
        // never moved exits here.
        if (benchArrived) {
            sendCommand(java.lang.StringBuilder().append("tele ").append(SCENE_HOME[0]).append(" ").append(SCENE_HOME[1]).append(" ").append(SCENE_HOME[2]).toString())
            benchHomeFrame = gameFrames
            return
        }
        flushOut()
        halt(0)
    }

    // Prints how many materials fall into each material class, then scans the worn body mesh of every
    // item and lists example items for each material class the meshes use.
    private fun materialScan() {
        val p = ClientState.activeToolkit!!.materialProvider!!
        // The class totals are printed once, on the first call only, before any item has been
        // scanned.
        if (scanItem == 0 && scanPasses == 0) {
            val classes = HashMap<String, Int>()
            for (m in 0 until p.textureCount()) {
                val label = materialClass(m) ?: continue
                classes[label] = (classes[label] ?: 0) + 1
            }
            println(java.lang.StringBuilder().append("SMOKE SCAN ").append(p.textureCount()).append(" materials, ").append(classes.size).append(" classes:").toString())
            for (key in classes.keys.sorted()) {
                println(java.lang.StringBuilder().append("SMOKE SCAN   ").append(key).append(": ").append(classes[key]).append(" materials").toString())
            }
        }
        val objs = TypeLists.OBJ!!
        val start = currentTimeMillis()
        if (scanPasses == 0) {
            // Each call scans items for at most about 20 ms, so the full item list spreads over
            // many frames.
            while (scanItem < objs.num && currentTimeMillis() - start < 20) {
                scanOne(scanItem)
                scanItem++
            }
            if (scanItem < objs.num) {
                return
            }
            scanPasses = 1
            sceneFrame = gameFrames
            return
        }
        // Pending items are retried every frame for up to 3000 frames after the first pass;
        // whatever is still pending is counted as not loaded.
        if (scanPending.size > 0 && gameFrames - sceneFrame < 3000) {
            // retry items whose body meshes were not cached yet, for up to 3000 frames
            val retry = ArrayList(scanPending)
            scanPending.clear()
            for (id in retry) {
                scanOne(id)
            }
            return
        }
        println(java.lang.StringBuilder().append("SMOKE SCAN items not loaded: ").append(scanPending.size).toString())
        for (key in scanExamples.keys.sorted()) {
            println(java.lang.StringBuilder().append("SMOKE SCAN ").append(key).append(" -> ").append(scanExamples[key]!!.joinToString(", ")).toString())
        }
        println("SMOKE PASS material scan")
        flushOut()
        halt(0)
    }

    private fun scanOne(id: Int) {
        val list = TypeLists.OBJ!!
        val type = list.list(id) ?: return
        // Items with no worn body mesh and noted copies are skipped, so each worn item counts
        // once.
        if (type.maleEquip1 == -1 || type.certTemplateId != -1) {
            return
        }
        // bodies that are not cached yet are queued and scanned again later
        if (!type.isBodyCached(false)) {
            scanPending.add(id)
            return
        }
        val mesh = type.getBodyMesh(false) ?: return
        val materials = mesh.facesMaterial ?: return
        // An item counts once per class however many of its faces use it, and each class keeps at
        // most 6 examples.
        val seen = HashSet<String>()
        for (f in 0 until mesh.numFaces) {
            val m = materials[f].toInt()
            // Negative face materials are skipped before the lookup; they are never passed to
            // materialClass.
            if (m < 0) {
                continue
            }
            val label = materialClass(m) ?: continue
            if (seen.add(label)) {
                val list2 = scanExamples.getOrPut(label) { ArrayList() }
                if (list2.size < 6) {
                    list2.add(java.lang.StringBuilder().append(id).append(" ").append(type.name).toString())
                }
            }
        }
    }

    /**
     * This returns null when the provider has no metrics for m; otherwise it builds a key from the
     * effect, combiner, mode, scrolling, hdr and alpha values. Optional parts appear only when
     * they are set.
     */
    private fun materialClass(m: Int): String? {
        val type = ClientState.activeToolkit!!.materialProvider!!.getMetrics(m)
        if (type == null) {
            return null
        }
        val t = type
        return java.lang.StringBuilder().append("effect").append(t.effectType).append("/").append(t.effectParam1).append(if (t.effectParam2 != 0) java.lang.StringBuilder().append("/").append(t.effectParam2).toString() else "").append(" combiner").append(t.effectCombiner).append(" mode").append(t.combineMode).append(if (t.speedU == 0 && t.speedV == 0) "" else " scroll").append(if (t.hdr) " hdr" else "").append(if (t.alpha != 0) java.lang.StringBuilder().append(" alpha").append(t.alpha).toString() else "").toString()
    }

    // Loops through the waypoints until the soak time is up: teleports to each in turn, turns the camera
    // while staying there and walks a few tiles each way, then returns home.
    private fun soak(player: PlayerEntity) {
        if (SmokeTest.soakPositions == null) {
            val parsed = javaSplit(DEFAULT_SCENES, ";")
            val positions = Array(parsed.size) { IntArray(3) }
            for (i in parsed.indices) {
                val part = parsed[i]
                // Text before the ':' is dropped; every waypoint needs all three of x,y,level or
                // parsing throws.
                val coords = part.substring(part.indexOf(':') + 1)
                val parts = javaSplit(coords, ",")
                positions[i][0] = Integer.parseInt(javaTrim(parts[0]))
                positions[i][1] = Integer.parseInt(javaTrim(parts[1]))
                positions[i][2] = Integer.parseInt(javaTrim(parts[2]))
            }
            SmokeTest.soakPositions = positions
            println(java.lang.StringBuilder().append("SMOKE SOAK start, ").append(SOAK_MINUTES).append(" minutes over ").append(positions.size).append(" positions: ").append(memoryReport()).toString())
        }
        val positions = SmokeTest.soakPositions!!
        // Step 5 waits to get home, 0 teleports to the next waypoint, 1 waits to arrive, 2 holds
        // and walks, 3 switches to toolkit 1, and 4 gives 50 frames on the tested toolkit.
        if (soakStep == 5) {
            // the soak time is up; wait to arrive home
            if (sceneArrived(player, SCENE_HOME[0], SCENE_HOME[1], SCENE_HOME[2])) {
                println(java.lang.StringBuilder().append("SMOKE PASS soak on toolkit ").append(GamePreferences.uid!!.toolkit!!.value).append(" after ").append(elapsed()).append("s, ").append(soakVisits).append(" visits: ").append(memoryReport()).toString())
                flushOut()
                halt(0)
            } else if (gameFrames - soakFrame > 600) {
                fail("soak: could not return home")
            }
            return
        }
        if (soakStep == 0) {
            // The time limit is checked only between visits, so a visit in progress always runs to
            // the end.
            if (elapsed() >= SOAK_MINUTES * 60L) {
                sendCommand(java.lang.StringBuilder().append("tele ").append(SCENE_HOME[0]).append(" ").append(SCENE_HOME[1]).append(" ").append(SCENE_HOME[2]).toString())
                soakStep = 5
                soakFrame = gameFrames
                return
            }
            val at = positions[soakIndex]
            sendCommand(java.lang.StringBuilder().append("tele ").append(at[0]).append(" ").append(at[1]).append(" ").append(at[2]).toString())
            soakStep = 1
            soakFrame = gameFrames
            return
        }
        val at = positions[soakIndex]
        if (soakStep == 1) {
            if (sceneArrived(player, at[0], at[1], at[2])) {
                soakStep = 2
                soakFrame = gameFrames
            } else if (gameFrames - soakFrame > 600) {
                fail(java.lang.StringBuilder().append("soak: never arrived at ").append(at[0]).append(",").append(at[1]).toString())
            }
            return
        }
        if (soakStep == 2) {
            val held = gameFrames - soakFrame
            // Yaw turns 24 units a frame and wraps with a mask of 16383, so it stays in 0..16383.
            Camera.camAngleY = Camera.camAngleY + 24 and 16383
            // The walks go 5 tiles east at frame 60 and 5 tiles west at half the hold; when
            // SOAK_FRAMES / 2 equals 60 only the east walk runs.
            if (held == 60) {
                walkFromMenu(player.movementBaseX[0] + 5, player.movementBaseY[0])
            } else if (held == SOAK_FRAMES / 2) {
                walkFromMenu(player.movementBaseX[0] - 5, player.movementBaseY[0])
            }
            if (held < SOAK_FRAMES) {
                return
            }
            soakVisits++
            soakIndex = (soakIndex + 1) % positions.size
            println(java.lang.StringBuilder().append("SMOKE SOAK t=").append(elapsed()).append("s visits=").append(soakVisits).append(" ").append(memoryReport()).toString())
            // Switching needs a tested toolkit set with TOOLKIT >= 0; with SOAK_TOGGLE 3 it runs
            // after visits 3, 6, 9 and so on.
            if (SOAK_TOGGLE > 0 && TOOLKIT >= 0 && soakVisits % SOAK_TOGGLE == 0) {
                switchToolkit(1)
                soakStep = 3
                soakFrame = gameFrames
                return
            }
            soakStep = 0
            return
        }
        if (soakStep == 3 && gameFrames - soakFrame >= 50) {
            switchToolkit(TOOLKIT)
            // The check comes right after the switch back, so a toolkit that falls back on restart
            // fails the soak.
            if (GamePreferences.uid!!.toolkit!!.value != TOOLKIT) {
                fail(java.lang.StringBuilder().append("soak: toolkit ").append(TOOLKIT).append(" did not start again after ").append(soakVisits).append(" visits").toString())
            }
            soakStep = 4
            soakFrame = gameFrames
            return
        }
        if (soakStep == 4 && gameFrames - soakFrame >= 50) {
            soakStep = 0
        }
    }

}
