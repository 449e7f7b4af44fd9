package com.allabex.game.runetek5.cinematic.look

import com.allabex.game.runetek5.cinematic.CinematicData
import com.allabex.game.runetek5.cinematic.CinematicLayer
import com.allabex.game.runetek5.cinematic.CinematicSpace
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.graphics.modern.postprocess.EmberEmitter
import com.allabex.game.runetek5.graphics.modern.postprocess.EmberField
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneLook
import com.allabex.game.runetek5.scene.Scene
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull

/**
 * Applies the film's authored looks from `look.json` during playback: look presets go to the effect settings and
 * [SceneLook], keyframed tracks scale them, and the authored lights, ember emitters and per-shot light rigs are placed.
 * Everything it changes is snapshotted on [begin] and restored on [end].
 */
object CinematicLook : CinematicLayer {

    /** The movie whose data files are read. */
    private const val MOVIE = "lumbridge_intro"

    /** Effect settings that are commands; a look never sets them. */
    private val COMMANDS = setOf("look", "film", "shotcam", "shotcamt", "firelight")

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** The film's authored shots, as read from `look.json`. */
    private var shots: List<Shot> = emptyList()

    /** Per-shot rigs, parallel to [shots]: each shot's `rig` parsed over its look's rig. */
    private var shotRigs: List<Map<String, LightRig.Spec>> = emptyList()

    /** The shot [frame] last applied for, so the exposure cut fires once per shot. */
    private var lastShot = -1

    /** Scratch for a shot camera's `look` point, refilled in place each frame; callers only read it right away. */
    private val lookPoint = FloatArray(3)

    /** The current frame's rig, time and look point, placed by [placeFrameRig]. */
    private var frameRig: Map<String, LightRig.Spec> = emptyMap()
    private var frameRigTime = 0.0
    private var frameRigLook: FloatArray? = null

    /** The look presets by name; insertion order gives their one-based numbers. */
    private val presets = LinkedHashMap<String, Preset>()

    /** Keyframed modifiers by track name, each a list of `[t, multiplier]` keys in time order. */
    private val tracks = HashMap<String, List<DoubleArray>>()

    /** The authored emitters: `emitters.json` (else `look.json` `test_emitters`), then `look.json` `emitters`. */
    private var emitterSpecs: List<EmitterSpec> = emptyList()

    /** The film's runtime in seconds; film previews loop on it. */
    private var runtime = 31.2

    /** The look's bounds in map units (x0, z0, x1, z1), converted to scene units in [place]. */
    private val bounds = doubleArrayOf(3192.0, 3184.0, 3256.0, 3248.0)

    private var boundsFade = 6f

    /** The shared wind from `emitters.json` in scene units, scaled by the look's `file_wind` in [place]. */
    private val fileWind = FloatArray(2)

    /** Whether [load] has run. */
    private var loaded = false

    /** True while a look is applied; [restore] clears it. */
    private var playing = false

    /** The feed values captured on [begin], restored on exit. */
    private var settingsSnapshot: Map<String, Float> = emptyMap()

    /** The boolean feeds' values before [begin]. */
    private var switchSnapshot: Map<String, Boolean> = emptyMap()

    private var lookScalars: Map<String, Float> = emptyMap()
    private var lookColours: Map<String, FloatArray> = emptyMap()
    private val lookBounds = FloatArray(4)
    private var lookBoundsFade = 0f
    private var roofSnapshot = -1
    private var roofsForced = true

    private const val PREVIEW_OFF = 0
    private const val PREVIEW_LOOK = 1
    private const val PREVIEW_FILM = 2

    /** Live preview mode: hold one look in place, or run the film clock through the presets. */
    private var previewMode = PREVIEW_OFF
    private var previewIndex = 0
    private var previewStart = 0.0
    private var previewWall = 0L

    /** Whether the `render.*` launch properties have been read. */
    private var startupChecked = false

    /** Base for [wallSeconds]. */
    private val clockStart = System.nanoTime()

    /** The roof setting value forced while a look plays. */
    private const val ROOFS_SHOWN = 0

    override fun begin(movie: String) {
        if (playing) restore()
        previewMode = PREVIEW_OFF
        load()
        snapshot()
        playing = true
        roofsForced = true
        SceneLook.active = true
        forceRoofs()
        refog()
        System.err.println("[CinematicLook] begin $movie: ${presets.size} looks, ${shots.size} shots, " +
            "${CinematicLights.count} lights, ${emitterSpecs.size} emitters")
    }

    override fun frame(t: Double) {
        frameWith(t, held = null)
    }

    /**
     * Applies the look at [t]: the shot's preset, eased in from the previous shot's over the shot's `ease`, or [held]
     * throughout when given.
     */
    private fun frameWith(t: Double, held: Preset?) {
        if (!playing) return
        val shotIndex = shotAt(t)
        val shot = shots.getOrNull(shotIndex)
        val cur = held
             ?: shot?.let { presets[it.look] }
             ?: presets.values.firstOrNull() ?: return
        val prev = if (held != null) null else shots.getOrNull(shotIndex - 1)?.let { presets[it.look] }
        val ease = shot?.ease ?: 0.0
        // The ease runs from the shot's t0 and is smoothstepped; with ease 2 and t half a second
        // past t0 the raw fraction is 0.25 and the blend about 0.156. A held look, a first shot or
        // a zero ease applies the current preset at full strength.
        val blend = if (prev != null && ease > 0.0 && shot != null)
                        smooth(((t - shot.t0) / ease).coerceIn(0.0, 1.0)).toFloat()
                    else 1f

        // Once blend reaches 1 the previous preset is dropped, so apply, applyTracks and place all
        // see only the current look.
        apply(cur, if (blend < 1f) prev else null, blend)
        // Tracks run after apply because they multiply the values apply has just written; run
        // first, apply would overwrite their scaling.
        applyTracks(t, cur)
        place(t, cur, if (blend < 1f) prev else null, blend)

        // A shot boundary cuts the grade's exposure instead of easing it.
        if (shotIndex != lastShot) {
            lastShot = shotIndex
            SceneLook.exposureCut = true
        }
        // A held look uses its own rig; otherwise the shot's resolved rig, else the preset's. The rig is placed
        // later by [placeFrameRig].
        frameRig = if (held != null) held.rig else shotRigs.getOrNull(shotIndex) ?: cur.rig
        frameRigTime = t
        // lookAt returns the shared lookPoint array, which the next frame refills; LightRig reads
        // it in placeFrameRig before that happens.
        frameRigLook = shot?.let { lookAt(it, t) }
        forceRoofs()
    }

    /** Places the current frame's rig while playing. */
    fun placeFrameRig() {
        if (playing) LightRig.place(frameRig, frameRigTime, frameRigLook)
    }

    /**
     * The authored look point for [shot] at [t] in scene units, interpolated between its keys; null without keys or
     * before [LookSpace] is ready. The result is [lookPoint], refilled in place.
     */
    private fun lookAt(shot: Shot, t: Double): FloatArray? {
        val keys = shot.keys
        if (keys.isEmpty() || !LookSpace.ready()) return null
        // a ends as the last key at or before t and b as the first key at or after it; the loop
        // stops at b, so a key exactly at t becomes both ends.
        var a: Key = keys.first()
        var b: Key = keys.first()
        for (k in keys) {
            if (k.t <= t) a = k
            if (k.t >= t) { b = k; break }
        }
        // Between two keys f is the fraction of the gap elapsed; at t = 2.5 between keys at 2 and
        // 4, f = 0.25. Before the first key a and b are both the first key, so f is 0 and the
        // first key holds; past the last key a is the last key and b stays the first, so b.t > a.t
        // fails and the last key holds.
        val f = if (b.t > a.t) ((t - a.t) / (b.t - a.t)).coerceIn(0.0, 1.0) else 0.0
        val mx = a.look[0] + (b.look[0] - a.look[0]) * f
        val mz = a.look[1] + (b.look[1] - a.look[1]) * f
        val px = LookSpace.sceneX(mx)
        val pz = LookSpace.sceneZ(mz)
        lookPoint[0] = px
        // Height comes from the scene at the interpolated point on the shot's plane, so the
        // authored look keys need only x and z.
        lookPoint[1] = LookSpace.sceneY(px, pz, shot.plane, 0.0)
        lookPoint[2] = pz
        return lookPoint
    }

    override fun end() {
        if (!playing) return
        restore()
        System.err.println("[CinematicLook] end: look, roofs and settings restored")
    }

    /**
     * Per-frame service: reads the `render.*` launch properties once the scene is ready, drives the active preview and
     * updates [LookTour] and [ShotCamera].
     */
    fun tick() {
        if (!startupChecked && LookSpace.ready() && Client.gameState == GameState.LOGGED_INGAME) {
            startupChecked = true
            // Accept a preset name or its one-based number.
            System.getProperty("render.look")?.let { requested ->
                val named = presetNames().indexOf(requested) + 1
                // A name match wins over a number, so a preset named with digits is found by name
                // first; anything else gives 0 and no look is held.
                val look = if (named > 0) named else requested.toIntOrNull() ?: 0
                if (look > 0) previewLook(look)
            }
            System.getProperty("render.film")?.toDoubleOrNull()?.let { previewFilm(it) }
            // Accept `film`, or a shot id or one-based shot number, optionally followed by `@offset` in seconds.
            System.getProperty("render.shotcam")?.let { requested ->
                ensureData()
                if (requested.equals("film", ignoreCase = true)) ShotCamera.followFilm() else {
                    val id = requested.substringBefore('@')
                    val named = shots.indexOfFirst { it.id.equals(id, ignoreCase = true) } + 1
                    // An unknown id that is not a number gives index 0.
                    val index = if (named > 0) named else id.toIntOrNull() ?: 0
                    // With no '@' the offset defaults to "0", so the camera sits at the shot's
                    // start.
                    ShotCamera.offset = requested.substringAfter('@', "0").toDoubleOrNull() ?: 0.0
                    ShotCamera.hold(index)
                }
            }
        }
        // Real playback takes priority: any preview stops when the cinematic itself starts
        // playing, without calling end.
        if (previewMode != PREVIEW_OFF && CinematicSpace.playing) previewMode = PREVIEW_OFF
        when (previewMode) {
            PREVIEW_LOOK -> {
                val name = presetNames().getOrNull(previewIndex - 1)
                // A held shot camera sets the time; otherwise the middle of the first shot using this look.
                val heldShot = if (ShotCamera.active) shots.getOrNull(ShotCamera.shotIndex - 1) else null
                // ShotCamera.shotIndex is one-based, hence the minus one.
                val t = heldShot?.let { it.t0 + ShotCamera.offset }
                     ?: shots.firstOrNull { it.look == name }?.let { (it.t0 + it.t1) / 2 } ?: 0.0
                val preset = name?.let { presets[it] }
                frameWith(t, held = preset)
                // Preview emitters run on the wall clock and without a time window.
                val samplePhase = wallSeconds()
                EmberField.now = samplePhase
                // place has just rebuilt the emitter list for t; each entry is copied into one
                // with an effectively endless time window, so authored emitters stay lit while the
                // look is held even if t is outside their window.
                val source = ArrayList(EmberField.emitters)
                EmberField.emitters.clear()
                source.forEach { emitter ->
                    EmberField.emitters.add(unbounded(emitter))
                }
            }
            // The film preview wraps on runtime, so starting at 40 with a runtime of 31.2 shows
            // 8.8 seconds in.
            PREVIEW_FILM -> frame(((previewStart + (System.nanoTime() - previewWall) / 1_000_000_000.0) % runtime))
            else -> {}
        }
        LookTour.tick()
        ShotCamera.update()
    }

    /** The held look's one-based index, or 0 when no look is held. */
    fun previewLookIndex() = if (previewMode == PREVIEW_LOOK) previewIndex else 0

    /** Holds the named look; false when no preset has that name. [gameRoofs] keeps the player's roof setting. */
    fun holdLook(name: String, gameRoofs: Boolean = false): Boolean {
        ensureData()
        val i = presetNames().indexOf(name)
        if (i < 0) return false
        previewLook(i + 1)
        if (gameRoofs) releaseRoofs()
        return true
    }

    /** The film preview's current time, or -1 when no film preview runs. */
    fun previewFilmTime() = if (previewMode == PREVIEW_FILM)
        (previewStart + (System.nanoTime() - previewWall) / 1_000_000_000.0) % runtime else -1.0

    /** Holds look [index] (one-based, capped at the preset count); 0 or less ends the preview. */
    fun previewLook(index: Int) {
        if (index <= 0) {
            if (previewMode != PREVIEW_OFF) { previewMode = PREVIEW_OFF; end() }
            return
        }
        // A running preview only reloads the data so edits show without dropping the snapshot;
        // otherwise begin snapshots the live values first. A preview started during real playback
        // therefore also calls begin, which restores and re-snapshots.
        if (playing && previewMode != PREVIEW_OFF) load() else begin("lumbridge_intro")
        // An index above the preset count holds the last preset; with no presets it becomes 0 and
        // frameWith falls back to the first preset, else does nothing.
        previewIndex = index.coerceAtMost(presets.size)
        previewMode = PREVIEW_LOOK
    }

    /** Runs the authored film from [start] seconds; a negative start ends the preview. */
    fun previewFilm(start: Double) {
        if (start < 0.0) {
            if (previewMode != PREVIEW_OFF) { previewMode = PREVIEW_OFF; end() }
            return
        }
        if (playing && previewMode != PREVIEW_OFF) load() else begin("lumbridge_intro")
        previewStart = start
        previewWall = System.nanoTime()
        previewMode = PREVIEW_FILM
    }

    /** Loads the film data on first use. */
    fun ensureData() {
        if (!loaded) load()
    }

    /** The film's runtime in seconds; loads the film data on first use. */
    fun runtime(): Double {
        ensureData()
        return runtime
    }

    /** Number of authored shots. */
    fun shotCount() = shots.size

    /** One decoded shot, or null when [index] is out of range. */
    fun shot(index: Int) = shots.getOrNull(index)

    private fun presetNames(): List<String> {
        ensureData()
        return presets.keys.toList()
    }

    private fun wallSeconds() = (System.nanoTime() - clockStart) / 1_000_000_000.0

    /** The shot covering [t]: the last whose `t0` has passed, so a time before the first shot resolves to it. */
    private fun shotAt(t: Double): Int {
        // Shots are searched from the end, so they are assumed to be in t0 order; with no shots
        // this returns 0, which getOrNull turns into null.
        for (i in shots.size - 1 downTo 0) if (t >= shots[i].t0) return i
        return 0
    }

    /**
     * Smoothstep: 0 and 1 map to themselves and 0.5 to 0.5, with zero slope at both ends.
     */
    private fun smooth(x: Double) = x * x * (3 - 2 * x)

    /** Applies [cur], eased from [prev] by [blend], to the effect settings and the scene look. */
    private fun apply(cur: Preset, prev: Preset?, blend: Float) {
        // A value set by only one of the two presets is taken as is rather than eased from zero.
        fun mixed(a: Float?, b: Float?): Float? = if (b == null) a else if (a == null) b else a + (b - a) * blend

        // Reset each frame; tracks scale it afterwards.
        SceneLook.glowPulse = 1f
        for ((name, value) in cur.settings) {
            val setting = SceneEffectSettings.values[name] ?: continue
            // Commands in a look's settings are not run.
            if (name in COMMANDS) continue
            setting.set(mixed(prev?.settings?.get(name), value) ?: value)
        }
        for ((name, on) in cur.switches) SceneEffectSettings.switches[name]?.set(on)
        for ((name, value) in cur.scalars) {
            val channel = SceneLook.scalars[name] ?: continue
            channel.set(mixed(prev?.scalars?.get(name), value) ?: value)
        }
        for ((name, colour) in cur.colours) {
            val target = SceneLook.fields[name] ?: continue
            val before = prev?.colours?.get(name)
            for (i in 0..2) target[i] = if (before == null) colour[i] else before[i] + (colour[i] - before[i]) * blend
        }
    }

    /**
     * Multiplies each track's sample at [t] onto the scene-look scalar or effect setting of the same name. A track only
     * touches feeds that [cur] sets (scalars also `glow_pulse`), and never a command.
     */
    private fun applyTracks(t: Double, cur: Preset) {
        for ((name, keys) in tracks) {
            if (keys.isEmpty()) continue
            val m = sample(keys, t).toFloat()
            // A multiplier of exactly 1 would change nothing.
            if (m == 1f) continue
            val scalar = SceneLook.scalars[name]
            if (scalar != null) {
                // Scaling a feed the look does not set would compound every frame, since apply
                // never resets it; glow_pulse is the exception because it is reset above.
                if (name !in cur.scalars && name != "glow_pulse") continue
                scalar.set((scalar.get() as Number).toFloat() * m)
            } else if (name in cur.settings && name !in COMMANDS) {
                val setting = SceneEffectSettings.values[name] ?: continue
                setting.set((setting.get() as Number).toFloat() * m)
            }
        }
    }

    /** Piecewise-linear keyframe sample, holding the end values outside the keys' range. */
    private fun sample(keys: List<DoubleArray>, t: Double): Double {
        // Keys are sorted by time in load; for keys [0, 1] and [4, 3], t = 1 gives 1.5. Two keys
        // at the same time jump straight to the later value.
        if (t <= keys.first()[0]) return keys.first()[1]
        for (i in 1 until keys.size) {
            val k = keys[i]
            if (t <= k[0]) {
                val p = keys[i - 1]
                val f = if (k[0] > p[0]) (t - p[0]) / (k[0] - p[0]) else 1.0
                return p[1] + (k[1] - p[1]) * f
            }
        }
        return keys.last()[1]
    }

    /**
     * Moves the lights and ember clock to [t], then (once [LookSpace] is ready) sets the look bounds and wind and
     * rebuilds the ember emitters: the authored ones active around [t], plus the camera-following ones.
     */
    private fun place(t: Double, cur: Preset, prev: Preset?, blend: Float) {
        // A look's extra value, eased from the previous look's when that has one.
        fun extra(name: String, fallback: Float): Float {
            val b = cur.extra[name] ?: fallback
            val a = prev?.extra?.get(name) ?: return b
            return a + (b - a) * blend
        }

        CinematicLights.at(t)
        EmberField.now = t

        // Positions below need LookSpace to convert map units; until it is ready, last frame's
        // emitters and bounds stay as they were.
        if (!LookSpace.ready()) return

        SceneLook.bounds[0] = LookSpace.sceneX(bounds[0])
        SceneLook.bounds[1] = LookSpace.sceneZ(bounds[1])
        SceneLook.bounds[2] = LookSpace.sceneX(bounds[2])
        SceneLook.bounds[3] = LookSpace.sceneZ(bounds[3])
        SceneLook.boundsFade = boundsFade

        // The look's wind, plus the file's wind scaled by the look's `file_wind`.
        val windScale = extra("file_wind", 0f)
        EmberField.wind[0] = extra("wind_x", 60f) + fileWind[0] * windScale
        EmberField.wind[2] = extra("wind_z", 25f) + fileWind[1] * windScale

        // The emitter list is rebuilt from scratch each frame, so spent or out-of-window emitters
        // simply vanish.
        EmberField.emitters.clear()
        for (plant in emitterSpecs) {
            // An emitter is kept for one particle life either side of its window, so particles can
            // appear before it starts and finish after it ends.
            if (t < plant.from - plant.life || t > plant.until + plant.life) continue
            val ax = LookSpace.sceneX(plant.x0)
            val bx = LookSpace.sceneX(plant.x1)
            val az = LookSpace.sceneZ(plant.y0)
            val bz = LookSpace.sceneZ(plant.y1)
            val yTop = LookSpace.sceneY((ax + bx) / 2, (az + bz) / 2, plant.plane, plant.h1)
            val yBase = LookSpace.sceneY((ax + bx) / 2, (az + bz) / 2, plant.plane, plant.h0)
            // One tile is 512 scene units; per-tile velocities and rise are scaled by it.
            val tile = 512f
            // min/max order the corners, so a mirrored box is still valid.
            EmberField.emitters.add(
                EmberEmitter(
                    minOf(ax, bx), minOf(yTop, yBase), minOf(az, bz),
                    maxOf(ax, bx), maxOf(yTop, yBase), maxOf(az, bz),
                    plant.ash, plant.rate, plant.life,
                    plant.from, plant.until,
                    (plant.vx * tile).toFloat(), (-plant.vh * tile).toFloat(), (plant.vy * tile).toFloat(),
                    plant.drag,
                    (plant.rise * tile).toFloat(),
                    size = plant.size)
            )
        }

        // Camera-following emitters in a box around the camera, sized in tiles by the look's `camera_*` extras.
        val box = extra("camera_box", 6f) * 512f
        val above = extra("camera_above", 3f) * 512f
        val below = extra("camera_below", 1.5f) * 512f
        if (SceneLook.cameraEmbers > 0f) {
            EmberField.emitters.add(EmberEmitter(-box, -above, -box, box, below, box,
                false, SceneLook.cameraEmbers, 4.5f,
                rise = 110f, followCamera = true))
        }
        if (SceneLook.cameraAsh > 0f) {
            // Ash keeps to half the depth below the camera that embers reach.
            EmberField.emitters.add(EmberEmitter(-box, -above, -box, box, below * 0.5f, box,
                true, SceneLook.cameraAsh, 8f,
                rise = -55f, followCamera = true))
        }
    }

    private fun unbounded(e: EmberEmitter) = EmberEmitter(
        e.minX, e.minY, e.minZ, e.maxX, e.maxY, e.maxZ, e.ash, e.rate, e.life,
        -1e9f, 1e9f,
        e.velocityX, e.velocityY, e.velocityZ, e.drag, e.rise, e.followCamera, e.size)

    private fun forceRoofs() {
        if (!roofsForced) return
        // No preferences or no loaded scene means nothing is forced yet; a later frame tries
        // again.
        val roofs = PreferenceManager.preferences?.removeRoofsOptionOverride ?: return
        if (Resource.mapRegion?.scene == null) return
        // setRoofOverride runs only on a real change, not every frame.
        if (roofs.value != ROOFS_SHOWN) {
            roofs.value = ROOFS_SHOWN
            Scene.setRoofOverride()
        }
    }

    private fun releaseRoofs() {
        roofsForced = false
        val roofs = PreferenceManager.preferences?.removeRoofsOptionOverride ?: return
        // roofSnapshot is -1 when preferences were missing at begin, and then nothing is restored.
        if (roofSnapshot >= 0 && roofs.value != roofSnapshot) {
            roofs.value = roofSnapshot
            if (Resource.mapRegion?.scene != null) Scene.setRoofOverride()
        }
        System.err.println("[CinematicLook] held look keeps the player's roof setting ($roofSnapshot)")
    }

    /** Recalculates the region's fog; a failure is only logged. */
    private fun refog() {
        try { Resource.mapRegion?.environmentManager?.calculateFog() } catch (e: RuntimeException) {
            System.err.println("[CinematicLook] fog refresh failed: $e")
        }
    }

    /** Captures every value a look may change, for [restore]. */
    private fun snapshot() {
        // Commands are left out so restore never re-runs them.
        settingsSnapshot = SceneEffectSettings.values.filterKeys { it !in COMMANDS }.mapValues { (it.value.get() as Number).toFloat() }
        switchSnapshot = SceneEffectSettings.switches.mapValues { it.value.get() as Boolean }
        lookScalars = SceneLook.scalars.mapValues { (it.value.get() as Number).toFloat() }
        // Colours are copied, because the look writes into the same arrays in place.
        lookColours = SceneLook.fields.mapValues { it.value.copyOf() }
        SceneLook.bounds.copyInto(lookBounds)
        lookBoundsFade = SceneLook.boundsFade
        roofSnapshot = PreferenceManager.preferences?.removeRoofsOptionOverride?.value ?: -1
    }

    /** Stops playback and restores every value that [begin] may have changed. */
    private fun restore() {
        // playing is cleared first so frameWith and placeFrameRig stop at once.
        playing = false
        settingsSnapshot.forEach { (name, value) -> SceneEffectSettings.values[name]?.set(value) }
        switchSnapshot.forEach { (name, value) -> SceneEffectSettings.switches[name]?.set(value) }
        lookScalars.forEach { (name, value) -> SceneLook.scalars[name]?.set(value) }
        lookColours.forEach { (name, value) -> SceneLook.fields[name]?.let { value.copyInto(it) } }
        lookBounds.copyInto(SceneLook.bounds)
        SceneLook.boundsFade = lookBoundsFade
        SceneLook.active = false
        EmberField.emitters.clear()
        CinematicLights.clear()
        LightRig.clear()
        frameRig = emptyMap()
        frameRigLook = null
        lastShot = -1
        val roofs = PreferenceManager.preferences?.removeRoofsOptionOverride
        // When releaseRoofs has run the player's setting is already back, so it is not touched
        // again.
        if (roofsForced && roofs != null && roofSnapshot >= 0 && roofs.value != roofSnapshot) {
            roofs.value = roofSnapshot
            if (Resource.mapRegion?.scene != null) Scene.setRoofOverride()
        }
        // The next begin forces roofs again by default.
        roofsForced = true
        refog()
    }

    /**
     * Reads `look.json` and its `lights.json` / `emitters.json` sidecars; a sidecar, when present, replaces
     * `look.json`'s `test_lights` / `test_emitters`. Unreadable sidecars fall back the same way.
     */
    private fun load() {
        // loaded is set before reading, so a missing or broken file is not retried on every
        // ensureData call; the earlier data then stays.
        loaded = true
        val text = CinematicData.text(MOVIE, "look.json") ?: run {
            System.err.println("[CinematicLook] look.json missing")
            return
        }
        val root = try { json.parseToJsonElement(text) as JsonObject } catch (e: Exception) {
            System.err.println("[CinematicLook] look.json unreadable: ${e.message}")
            return
        }

        runtime = root.num("runtime", 31.2)
        // Fewer than four bounds values keep the current bounds.
        root["bounds"].floats()?.takeIf { it.size >= 4 }?.let { v -> for (i in 0..3) bounds[i] = v[i].toDouble() }
        boundsFade = root.num("bounds_fade", 6.0).toFloat()

        presets.clear()
        (root["presets"] as? JsonObject)?.forEach { (name, el) ->
            (el as? JsonObject)?.let { presets[name] = preset(it) }
        }
        shots = (root["shots"] as? JsonArray)?.mapNotNull { shot(it as? JsonObject) } ?: emptyList()
        // A shot's rig is parsed over its look's rig, so it needs only what differs; an unknown
        // look gives it no base.
        shotRigs = shots.map { sh -> LightRig.parse(sh.rig, presets[sh.look]?.rig) }
        tracks.clear()
        (root["tracks"] as? JsonObject)?.forEach { (name, el) ->
            val keys = (el as? JsonArray)?.mapNotNull { k -> k.floats()?.takeIf { it.size >= 2 }?.let { doubleArrayOf(it[0].toDouble(), it[1].toDouble()) } }
                ?.sortedBy { it[0] } ?: emptyList()
            tracks[name] = keys
        }

        val lights = CinematicData.text(MOVIE, "lights.json")?.let { parse(it) }?.let { CinematicLights.parse(it) }
        CinematicLights.set((lights ?: CinematicLights.parse(root["test_lights"])) +
            CinematicLights.parse(root["pulses"], 5000, lights != null))

        val emitText = CinematicData.text(MOVIE, "emitters.json")
        val emitRoot = emitText?.let { parse(it) }
        val fileSpecs = emitRoot?.let { emitters(it) }
        // `wind` is one shared vector for every emitter, in tiles.
        val dir = ((emitRoot as? JsonObject)?.get("wind")).floats()
        // The wind is given in tiles and stored in scene units: 0.5 becomes 256.
        fileWind[0] = (dir?.getOrNull(0) ?: 0f) * 512f
        fileWind[1] = (dir?.getOrNull(1) ?: 0f) * 512f
        // look.json emitters are always added on top of either source.
        emitterSpecs = (fileSpecs ?: emitters(root["test_emitters"])) + emitters(root["emitters"])
        System.err.println("[CinematicLook] loaded: lights from ${if (lights != null) "lights.json" else "look.json test_lights"}, emitters from ${if (fileSpecs != null) "emitters.json" else "look.json test_emitters"}")
    }

    private fun parse(text: String): JsonElement? =
        try { json.parseToJsonElement(text) } catch (e: Exception) {
            System.err.println("[CinematicLook] unreadable data: ${e.message}"); null
        }

    private fun preset(o: JsonObject): Preset {
        val settings = HashMap<String, Float>()
        val switches = HashMap<String, Boolean>()
        (o["settings"] as? JsonObject)?.forEach { (k, v) ->
            val p = v as? JsonPrimitive ?: return@forEach
            // In settings a boolean is a switch and a number a setting; other values are ignored.
            val b = p.booleanOrNull
            if (b != null) switches[k] = b
            else p.floatOrNull?.let { settings[k] = it }
        }
        (o["switches"] as? JsonObject)?.forEach { (k, v) -> (v as? JsonPrimitive)?.booleanOrNull?.let { switches[k] = it } }

        val scalars = HashMap<String, Float>()
        val colours = HashMap<String, FloatArray>()
        // `look` holds colours (arrays or strings) and numbers: scene-look scalars, anything else goes to extra.
        val extra = HashMap<String, Float>()
        (o["look"] as? JsonObject)?.forEach { (k, v) ->
            if (v is JsonArray || v is JsonPrimitive && v.isString) {
                v.lookVector(k)?.let { colours[k] = it }
            } else (v as? JsonPrimitive)?.floatOrNull?.let {
                if (k in SceneLook.scalars) scalars[k] = it else extra[k] = it
            }
        }
        (o["embers"] as? JsonObject)?.forEach { (k, v) -> (v as? JsonPrimitive)?.floatOrNull?.let { extra[k] = it } }
        return Preset(settings, switches, scalars, colours, extra, LightRig.parse(o["rig"] as? JsonObject))
    }

    private fun shot(o: JsonObject?): Shot? {
        if (o == null) return null
        val camera = o["camera"] as? JsonObject
        val keys = (camera?.get("keys") as? JsonArray)?.mapNotNull { k ->
            val key = k as? JsonObject ?: return@mapNotNull null
            val pos = key["pos"].floats() ?: return@mapNotNull null
            val look = key["look"].floats() ?: return@mapNotNull null
            // pos and look must each have at least three numbers.
            Key(key.num("t"), DoubleArray(3) { pos[it].toDouble() }, DoubleArray(3) { look[it].toDouble() })
        } ?: emptyList()
        return Shot(
            id = o.str("id") ?: "?",
            t0 = o.num("t0"), t1 = o.num("t1"),
            look = o.str("look") ?: "",
            plane = o.num("plane").toInt(),
            lens = camera?.let { it.num("lens_mm", 0.0) } ?: 0.0,
            ease = o.num("ease"),
            keys = keys,
            rig = o["rig"] as? JsonObject)
    }

    /** Decodes emitters from an array, or from an object's `emitters` array. */
    private fun emitters(element: JsonElement?): List<EmitterSpec> {
        val array = element as? JsonArray ?: (element as? JsonObject)?.get("emitters") as? JsonArray ?: return emptyList()
        return array.mapNotNull { entry ->
            val o = entry as? JsonObject ?: return@mapNotNull null
            val hull = o["box"].floats() ?: return@mapNotNull null
            // Seven values: x0, y0, x1, y1, plane, h0, h1; six: x0, y0, h0, x1, y1, h1; fewer: a corner pair, with a
            // missing second corner taken from the first.
            val h = o["h"].floats()
            val hasPlane = hull.size >= 7
            // In the seven-value form the plane is the fifth value; an explicit plane key
            // overrides it.
            val hx = if (hasPlane) listOf(hull[0], hull[1], hull[2], hull[3])
                else if (hull.size >= 6) listOf(hull[0], hull[1], hull[3], hull[4])
                else listOf(hull[0], hull[1], hull.getOrElse(2) { hull[0] }, hull.getOrElse(3) { hull[1] })
            val hy = h?.getOrNull(0) ?: if (hasPlane) hull[5] else if (hull.size >= 6) hull[2] else 0f
            // Without heights the box spans 0 to 1.
            val hh = h?.getOrNull(1) ?: if (hasPlane) hull[6] else if (hull.size >= 6) hull[5] else hy + 1f
            val plane = if (hasPlane && o["plane"] == null) hull[4].toInt() else o.num("plane").toInt()
            val t = o["t"].floats()
            val kind = o.str("kind") ?: "ember"
            val ash = kind.equals("ash", ignoreCase = true)
            val v = o["vel"].floats()
            val rate = o.num("rate", 20.0).toFloat()
            val life = o.num("life", if (ash) 7.0 else 3.5).toFloat()
            // Without a time window an emitter runs at every time.
            val from = t?.getOrNull(0) ?: o.num("t0", -1e9).toFloat()
            val until = t?.getOrNull(1) ?: o.num("t1", 1e9).toFloat()
            val vx = v?.getOrNull(0)?.toDouble() ?: 0.0; val vy = v?.getOrNull(1)?.toDouble() ?: 0.0; val vh = v?.getOrNull(2)?.toDouble() ?: 0.0
            EmitterSpec(hx[0].toDouble(), hx[1].toDouble(), hx[2].toDouble(), hx[3].toDouble(), plane,
                hy.toDouble(), hh.toDouble(), ash, rate, life, from, until, vx, vy, vh,
                o.num("drag").toFloat(),
                o.num("rise", if (ash) -0.1 else 0.45), o.num("size", 1.0).toFloat())
        }
    }

    /** An authored emitter: map-unit box + the settings [place] feeds the field each frame. */
    private class EmitterSpec(
        val x0: Double, val y0: Double, val x1: Double, val y1: Double, val plane: Int,
        val h0: Double, val h1: Double,
        val ash: Boolean, val rate: Float, val life: Float,
        val from: Float, val until: Float,
        val vx: Double, val vy: Double, val vh: Double, val drag: Float, val rise: Double,
        val size: Float,
    )

    /** One shot of the authored film, decoded. [look] names the preset governing it; [keys] are the authored camera path. */
    class Shot(
        val id: String,
        val t0: Double, val t1: Double,
        val look: String,
        val plane: Int,
        val lens: Double,
        val ease: Double,
        val keys: List<Key>,
        /** The shot's own rig, parsed over its look's rig in [load]. */
        val rig: JsonObject? = null,
    )

    /** One authored camera key: time, position and look point. */
    class Key(val t: Double, val pos: DoubleArray, val look: DoubleArray)

    /** One look preset. [extra] carries values that are neither effect settings nor scene-look scalars. */
    private class Preset(
        val settings: Map<String, Float>,
        val switches: Map<String, Boolean>,
        val scalars: Map<String, Float>,
        val colours: Map<String, FloatArray>,
        val extra: Map<String, Float>,
        /** The rig carried by this preset's `rig` key, decoded for [LightRig]. */
        val rig: Map<String, LightRig.Spec> = emptyMap(),
    )
}
