/*
 * Turns entity movement into footstep sounds. The engine calls afterMove for each move. It filters
 * out entities that should not be heard, starts a background load of the surface table and sample
 * banks if needed, and hands each tracked entity's position, heading and leg pose to a
 * StepTracker. For each step event that tracker returns, play works out the foot's position,
 * classifies the ground there and sends a sample with a computed volume and pan to the game-sound
 * mixer. Input, event, result and played records are singletons reused on every call, so the entry
 * points expect to be called from one thread. Nothing plays until init has seen the load finish.
 * The console can change settings, reload everything, write a debug map or capture the mix to a
 * wav file.
 */
package com.allabex.game.runetek5.sound.footsteps

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.enemy.PlayerReactions
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.motion.Legs
import com.allabex.game.runetek5.movement.motion.SequenceFrames
import com.allabex.game.runetek5.movement.motion.SwapContinuity
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.sound.Resampler
import com.allabex.game.runetek5.sound.pridalix.AudioBuffer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.WeakHashMap

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.hypot

/**
 * Footstep sounds for the ground under each foot: [StepTracker] finds the steps, [GroundSampler]
 * reads the surface there and [StepSounds] plays them through the game-sound mixer.
 */
object Footsteps {

    /** Settings, read once from system properties and changed later from the console. */
    object Config {
        /**
         * Master switch, checked first in afterMove and warm. The console `on` also clears the
         * failed flag.
         */
        @JvmField
        var enabled: Boolean = flag("obnoria.footsteps", true)
        /**
         * Covers other players only. Our own steps pass this check whatever it is set to.
         */
        @JvmField
        var others: Boolean = flag("obnoria.footsteps.others", true)
        /**
         * Even when on, only NPCs that humanNpc accepts produce steps.
         */
        @JvmField
        var npcs: Boolean = flag("obnoria.footsteps.npcs", false)
        /**
         * Turns on the per-step trace line and the periodic cost report, both written to stderr.
         */
        @JvmField
        var debug: Boolean = flag("obnoria.footsteps.debug", false)
        /**
         * Read through StepSounds.master on every step, so a console change applies from the next
         * step on.
         */
        @JvmField
        var gainDb: Double = number("obnoria.footsteps.gain", DEFAULT_GAIN_DB)
        /**
         * Copied into trackerConfig.audioLead at init and again by the console `lead` command.
         */
        @JvmField
        var lead: Double = number("obnoria.footsteps.lead", 0.08)
        /**
         * Hearing radius in tiles. The audible test adds one more tile, so 10 tiles means
         * 10*512+512 = 5632 world units.
         */
        @JvmField
        var rangeTiles: Double = number("obnoria.footsteps.range", 10.0)
        /**
         * Parsed as a double and truncated, so "8.9" gives 8. It sets StepSounds.maxVoices and is
         * the base for the fight-cue reservation.
         */
        @JvmField
        var voices: Int = number("obnoria.footsteps.voices", 8.0).toInt()
        /**
         * The value is 1 only when the property equals "corners", ignoring case. An absent or any
         * other value gives 0, the exact model.
         */
        @JvmField
        var blendModel: Int = if (System.getProperty("obnoria.footsteps.blendmodel").equals("corners", true)) 1 else 0

        /**
         * Capture the game-sound mix to this wav file. The file is complete only after console
         * `footsteps capture stop` or exit.
         */
        @JvmField
        var captureFile: String? = System.getProperty("obnoria.footsteps.capture")

        /** Mute the live output while capturing. */
        @JvmField
        var captureMute: Boolean = flag("obnoria.footsteps.capture.mute", false)

        /**
         * toBooleanStrictOrNull accepts only the exact strings "true" and "false", so "TRUE" or
         * "yes" falls back to the default.
         */
        private fun flag(name: String, default: Boolean): Boolean =
            System.getProperty(name)?.toBooleanStrictOrNull() ?: default

        /**
         * A missing or unparsable value falls back to the default.
         */
        private fun number(name: String, default: Double): Double =
            System.getProperty(name)?.toDoubleOrNull() ?: default

        const val DEFAULT_GAIN_DB: Double = -4.0
    }

    /**
     * Set when the background load is launched, so later calls poll for the result instead of
     * starting another load. Only reload clears it.
     */
    private var initialised = false

    /**
     * Once set, afterMove and warm do nothing. The console `on`, `off` and `reload` commands clear
     * it.
     */
    private var failed = false

    /**
     * Non-null only after init has taken in a successful load. A non-null value is init's fast
     * path.
     */
    private var table: SurfaceTable? = null

    private var sampler: GroundSampler? = null

    private var sounds: StepSounds? = null

    /**
     * One config object is shared by every tracker, so changing audioLead reaches all of them at
     * once.
     */
    private val trackerConfig = StepTracker.Config()

    /** Per entity step state; the legs pose is filled for players only and left empty for NPCs. */
    private class Tracked(@JvmField val tracker: StepTracker) {
        @JvmField
        val legs: Legs = Legs()
    }

    /**
     * Weak keys drop an entity's step state once the engine no longer holds the entity, with no
     * explicit removal.
     */
    private val trackers = WeakHashMap<PathingEntity, Tracked>()

    /** Whether each NPC walks like a human, looked up once. WeakHashMap drops it when the NPC goes. */
    private val humanNpcs = WeakHashMap<NpcEntity, Boolean>()

    /**
     * Scratch input filled in before each tracker update.
     */
    private val input = StepInput()
    /**
     * The tracker appends step events here. They are handed back to the pool once played.
     */
    private val events = ArrayList<StepEvent>()
    private val pool = StepPool()
    /**
     * Filled in by classify, or by hand when there is no snapshot. It is read by play, trace and
     * probe.
     */
    private val result = GroundResult()
    private val played = StepSounds.Played()
    /**
     * Overlay and underlay ids already reported as unclassified, so each is printed once per
     * session.
     */
    private val reportedUnknown = HashSet<String>()

    /** Which live scene the current token stands for; a new scene gets a new token. */
    private var tokenScene: java.lang.ref.WeakReference<Scene?> = java.lang.ref.WeakReference<Scene?>(null)
    /**
     * Compared by identity in the tracker input, so a new object signals a different scene.
     */
    private var sceneToken: Any = Any()

    private var capture: FootstepDebug.Capture? = null
    private var captureHook: Thread? = null
    /**
     * Ensures the capture named by the startup property is attempted at most once per session,
     * even if it fails.
     */
    private var captureTried = false
    /**
     * Length cap for a capture. At 22050 Hz the tap stops after 22050*300 = 6,615,000 frames.
     */
    private const val CAPTURE_SECONDS = 300L

    /** World units per tile. */
    private const val TILE = 512

    /** Volume factor for other entities' steps while a fight cue plays. */
    const val CUE_DUCK = 0.5

    /** Voices kept clear for a fight cue: other entities' steps are dropped once fewer remain. */
    const val CUE_VOICES = 4

    /**
     * The client cycle whose cost is being summed. MIN_VALUE means no cycle has started, so the
     * first change books nothing.
     */
    private var cycleOfCost = Int.MIN_VALUE
    private var nanosThisCycle = 0L
    private var costCycles = 0L
    private var costNanos = 0L
    private var costWorst = 0L
    /**
     * Ring of the last 1500 per-cycle totals, sized to match COST_REPORT_CYCLES so a report always
     * sees a full ring.
     */
    private val recentCosts = LongArray(1500)
    private var steps = 0L
    private const val COST_REPORT_CYCLES = 1500L

    /**
     * Turns footsteps off for the session, until a console command clears the flag, and drops the
     * sampling caches.
     */
    private fun fail(exception: Exception) {
        failed = true
        System.err.println("[Footsteps] failed, footsteps are off for this session")
        exception.printStackTrace()
        release()
    }

    /**
     * Clears the loc floor data and the sampler's cache but keeps the table and sounds, so a later
     * `on` reuses them.
     */
    private fun release() {
        LocFloors.clear()
        sampler?.clearCache()
    }

    /**
     * Compares scenes by identity. The same Scene returns the same token, while a different Scene,
     * or null after a scene, makes a fresh token.
     */
    private fun sceneToken(scene: Scene?): Any {
        if (tokenScene.get() !== scene) {
            tokenScene = java.lang.ref.WeakReference<Scene?>(scene)
            sceneToken = Any()
        }
        return sceneToken
    }

    /**
     * Result handed over by the loader thread. Either table is set, or table is null and error
     * holds the cause.
     */
    private class Prepared(
        val table: SurfaceTable?,
        val banks: List<Bank>,
        val nanos: Long,
        val error: Throwable?
    )

    /**
     * Volatile so the game thread sees the Prepared that the loader thread wrote.
     */
    @Volatile
    private var prepared: Prepared? = null

    /** Read the table and the bank files on a background thread, and say how long the load took. */
    private fun init(): Boolean {
        // Fast path: once table is set, everything else in init has already been set up.
        if (table != null) return true
        // The first call only launches the loader and reports not ready. Later calls poll prepared
        // until it arrives.
        if (!initialised) {
            initialised = true
            prepared = null
            val started = System.nanoTime()
            val loader = Thread({
                val prepared = try {
                    val loaded = SurfaceTable.load()
                    // Only folders with at least one sample file get a bank loaded and decoded.
                    val banks = loaded.allFolders().filter { RuntimeBanks.hasFiles(it) }.map(RuntimeBanks::load)
                    Prepared(loaded, banks, System.nanoTime() - started, null)
                } catch (exception: Exception) {
                    Prepared(null, emptyList<Bank>(), System.nanoTime() - started, exception)
                }
                // Published only after the table and every bank are loaded, so the game thread
                // never sees a partial load.
                this.prepared = prepared
            }, "footsteps-init")
            // As a daemon thread, the loader does not keep the JVM alive at exit.
            loader.isDaemon = true
            loader.priority = Thread.NORM_PRIORITY
            loader.start()
            return false
        }

        // While the loader is still running, steps are dropped silently and init is tried again on
        // the next move.
        val ready = prepared ?: return false
        val loaded = ready.table
        // A failed load is reported and released once. Later calls just return false.
        if (loaded == null) {
            if (!failed) {
                failed = true
                System.err.println("[Footsteps] could not load the ground table, footsteps are off: ${ready.error}")
                release()
            }
            return false
        }

        val sampler = GroundSampler(FloorDefs.Runtime, loaded)
        sampler.blendModel = Config.blendModel
        this.sampler = sampler
        LocFloors.table = loaded

        val sounds = StepSounds(MixerSink, RuntimeBanks)
        sounds.maxVoices = Config.voices
        // Hands the banks decoded in the background to StepSounds, so no decoding happens when a
        // step plays.
        ready.banks.forEach(sounds::preload)
        this.sounds = sounds

        trackerConfig.audioLead = Config.lead
        // Sprint stop clip diagnostics go to stderr under debug only.
        trackerConfig.stopContacts = SprintStopContacts.fromClips { clip ->
            if (Config.debug) System.err.println(clip)
        }
        // Assigned last, so the fast path succeeds only after the sampler, sounds and tracker
        // config are in place.
        table = loaded
        val size = loaded.kinds.size
        val folders = ready.banks.filter { it.size > 0 }.map(Bank::folder)
        val message = "[Footsteps] on: $size kinds, sounds for $folders (loaded in the background in %.1f ms)"
        System.err.println(String.format(message, ready.nanos / 1e6))
        return true
    }

    /** Start the background load now, so the bank decode does not land on the first visible footstep. */
    @JvmStatic
    fun warm() {
        // Only starts the load. A repeat call or a call after failure does nothing.
        if (Config.enabled && !failed && !initialised) {
            init()
        }
    }

    /** The engine's afterMove hook: safe to call unconditionally. */
    @JvmStatic
    fun afterMove(entity: PathingEntity, moveType: Int, cutscene: Boolean) {
        // Moves during cutscenes never make footsteps.
        if (!Config.enabled || failed || cutscene) return
        // A cheap filter before the timed work. step repeats the NPC check in more detail.
        if (entity !is PlayerEntity && !Config.npcs) return

        val started = System.nanoTime()
        // Two separate try blocks, so the cost is still booked when step throws.
        try {
            step(entity, moveType)
        } catch (exception: Exception) {
            fail(exception)
        }
        try {
            account(System.nanoTime() - started)
        } catch (exception: Exception) {
            fail(exception)
        }
    }

    /** An NPC counts as human when its walk animation's frame base is 0. */
    private fun humanNpc(npc: NpcEntity): Boolean = humanNpcs.getOrPut(npc) {
        // The result is cached per NPC, false included. If SequenceFrames.of returns null, the
        // comparison with 0 is false and the NPC counts as not human.
        SequenceFrames.of(npc.getBastype().walkSequence)?.base?.id == 0
    }

    private fun step(entity: PathingEntity, moveType: Int) {
        val isPlayer = entity is PlayerEntity
        // A non-player passes only if NPC steps are on, it is an NpcEntity and it walks like a
        // human.
        if (!isPlayer && (!Config.npcs || entity !is NpcEntity || !humanNpc(entity))) return
        // Without a local player there is no listener to measure distance and pan against, so
        // nothing is tracked.
        val me = PlayerUpdate.MY_PLAYER ?: return
        val own = entity === me
        if (!own && isPlayer && !Config.others) return
        // Moves made before the load finishes are not given to any tracker.
        if (!init()) return

        val tracked = trackers.getOrPut(entity) { Tracked(StepTracker(trackerConfig)) }
        val tracker = tracked.tracker

        // These are world units. With a range of 10 tiles, an entity at dx 3000 and dz 4000 is
        // 5000 units away, under 5632, and so audible.
        val coords = entity.absolutePosition.coords
        val mine = me.absolutePosition.coords
        // Heard only on our own plane and within range, plus a tile.
        val audible = own ||
                (entity.plane == me.plane && hypot((coords.x - mine.x).toDouble(), (coords.z - mine.z).toDouble()) <=
                        Config.rangeTiles * TILE + TILE)

        input.cycle = Client.cycles
        input.nanos = System.nanoTime()
        input.x = coords.x.toDouble()
        input.z = coords.z.toDouble()
        input.plane = entity.plane.toInt()
        input.scene = sceneToken(Resource.mapRegion?.scene)
        // Map origin in world units: the base tile from SwapContinuity times 512.
        input.originX = (SwapContinuity.baseX() * TILE).toDouble()
        input.originZ = (SwapContinuity.baseY() * TILE).toDouble()
        input.stationary = moveType == MovementType.STATIONARY.id.toInt()
        // True inside a forced-movement window. The first delay is compared strictly and the
        // second inclusively.
        input.forced = entity.forceMovementT1Delay > Client.cycles || entity.forceMovementT2Delay >= Client.cycles
        input.yaw = entity.yaw.rotation
        // Non-players have no leg pose, so the tracker is told to find steps from distance alone.
        input.distanceOnly = !isPlayer
        input.legs = tracked.legs
        // Only players get a leg pose; for anything else it is left empty.
        if (entity is PlayerEntity) entity.motion.legs(input.legs, audible) else input.legs.clear()

        // Reads the input and appends any step events, taken from the pool, to events.
        tracker.update(input, events, pool)

        // Our own steps keep the sampler's cache to the live snapshot and warm the loc floors around us.
        if (own) {
            // Only our own moves prune the sampler cache and warm the loc floors, so other
            // entities do not shift what is cached.
            sampler?.forgetOtherThan(GroundSnapshot.live())
            LocFloors.warm(input.plane, coords.x.toInt(), coords.z.toInt())
        }

        if (events.isEmpty()) return

        // Inaudible entities are still tracked, and their events are still handed back to the
        // pool, so their step state stays current for when they come into range.
        if (audible) {
            for (i in events.indices) {
                play(entity, tracker, events[i], own, isPlayer, me)
            }
        }
        pool.giveAll(events)
    }

    private fun play(
        entity: PathingEntity,
        tracker: StepTracker,
        event: StepEvent,
        own: Boolean,
        isPlayer: Boolean,
        me: PlayerEntity
    ) {
        val table = table ?: return
        val sampler = sampler ?: return
        steps++

        val coords = entity.absolutePosition.coords
        // side is +1 for the left foot and -1 for the right. It flips the sign of the lateral
        // offset.
        val side = if (event.left) 1.0 else -1.0
        val hx = tracker.headingX
        val hz = tracker.headingZ
        // The foot is placed `ahead` along the heading and `lateral` across it. With heading
        // (0,1), ahead 10, lateral 30 and the left foot, it lands at x-30, z+10.
        val footX = coords.x + hx * event.ahead - hz * event.lateral * side
        val footZ = coords.z + hz * event.ahead + hx * event.lateral * side

        val snapshot = GroundSnapshot.live()
        if (snapshot == null) {
            // Status 6: no ground snapshot for this region yet.
            result.reset()
            result.status = 6
            result.x = footX.toInt()
            result.z = footZ.toInt()
            result.plane = entity.plane.toInt()
        } else {
            // classify writes into the shared result object. Nothing else is returned.
            sampler.classify(snapshot, entity.plane.toInt(), footX.toInt(), footZ.toInt(), LocFloors, result)
        }
        val kind = result.kind
        // folder is null when the ground is not audible or the table has no folder for the kind.
        val folder = if (result.audible()) table.folder(kind) else null

        val mine = me.absolutePosition.coords
        // Truncated offsets from our own position, used for distance gain and for positional pan.
        val dx = (footX - mine.x).toInt()
        val dz = (footZ - mine.z).toInt()
        // Weight by source: 1.0 for our own steps, 0.8 for other players and 0.7 for NPCs.
        val who = if (own) 1.0 else if (isPlayer) 0.8 else 0.7

        // Own feet are never attenuated by distance or panned by position; everyone else's are.
        val distanceGain = if (own) 1.0 else StepSounds.distanceGain(hypot(dx.toDouble(), dz.toDouble()), Config.rangeTiles)

        // The sound effect volume for our own feet, the ambient sound volume for anyone else's.
        val prefs = PreferenceManager.preferences
        // With no preferences loaded, the preference is 0, so the step ends up muted.
        val pref = (if (own) prefs?.soundEffectVolume else prefs?.ambientSoundVolume)?.value ?: 0

        // Below a distance gain of 0.02 the step is given volume 0 and the full volume formula is
        // skipped.
        val volume = if (distanceGain < 0.02) {
            0
        } else {
            StepSounds.volume(
                pref,
                StepSounds.master(Config.gainDb),
                StepSounds.gaitGain(event.type, event.runWeight, event.fast) * event.gain,
                if (kind >= 0) table.gainDb(kind) else 0.0,
                who,
                distanceGain
            )
        }
        val pan = if (own) StepSounds.ownPan(event.left) else StepSounds.positionalPan(dx, dz, Camera.cameraRoll)

        // Reset so a silent step does not report the previous step's file or reason. sounds.play
        // fills these in when it runs.
        played.started = false
        played.reason = ""
        played.file = ""
        // A local copy so the null check below smart-casts.
        val sounds = sounds

        // An unclassified surface stays silent rather than borrowing a neighbour's sound.
        //
        // While a fight cue plays, other entities' steps are ducked, and dropped when they would
        // take the voices kept for the cue.
        val cue = !own && PlayerReactions.cueActive()
        // The first matching branch wins. A muted step on an unlisted surface reports the surface
        // reason, not "muted".
        when {
            folder == null -> played.reason =
                if (result.audible()) "${table.kindName(kind)}(never)" else "silent"
            volume <= 0 -> played.reason = if (pref == 0) "muted" else "far"
            sounds == null -> played.reason = "no sounds"
            AmbientSound.gameSounds == null -> played.reason = "no mixer"
            // With 8 voices and CUE_VOICES of 4, another entity's step is dropped once 4 or more
            // voices are live.
            cue && sounds.liveVoices() >= Config.voices - CUE_VOICES -> played.reason = "cue"
            // The ducked volume is halved and truncated, so a volume of 201 becomes 100.
            cue -> sounds.play(folder, entity, own, (volume * CUE_DUCK).toInt(), pan, played)
            else -> sounds.play(folder, entity, own, volume, pan, played)
        }

        // Once per unknown surface (status 4), not per step: this is the diagnostic for a table that needs a row.
        if (result.status == 4) {
            // The id is a prefix letter for overlay or underlay followed by the number, so the two
            // id spaces never collide in reportedUnknown.
            val id = if (result.inOverlay) "o${result.overlay}" else "u${result.underlay}"
            if (reportedUnknown.add(id)) {
                System.err.println(
                    "[Footsteps] unclassified ground $id at ${result.x shr 9},${result.z shr 9} plane " +
                            "${result.dataPlane}: silent until surfaces.txt lists it"
                )
            }
        }

        // Every step is marked in a running capture, silent ones too.
        val name = when {
            // The same label is used for the capture mark and for the trace.
            own -> "me"
            entity is PlayerEntity -> entity.displayName ?: "player"
            else -> "npc"
        }
        // A capture marks every step, silent ones included, with "-" standing in for an empty file
        // name.
        capture?.let { running ->
            running.mark(
                Client.cycles, name, table.kindName(kind),
                played.file.ifEmpty { "-" }, played.volume, played.pan, played.rate
            )
        }

        // The trace string is only built when debug is on.
        if (Config.debug) System.err.println(trace(name, event, tracker, footX, footZ, folder, volume, pan, table))
    }

    /** One debug line per step: who, which foot, where the ground was read and what played. */
    private fun trace(
        who: String,
        event: StepEvent,
        tracker: StepTracker,
        footX: Double,
        footZ: Double,
        folder: String?,
        volume: Int,
        pan: Int,
        table: SurfaceTable
    ): String = buildString {
        append("[Footsteps] c=").append(Client.cycles).append(" who=").append(who)
        append(" foot=").append(if (event.left) 'L' else 'R')
        append(" src=").append(StepEvent.typeName(event.type))
        // Where in its animation cycle the event fired, when it came from one.
        if (!event.phase.isNaN()) append(" ph=").append(String.format("%.3f", event.phase))
        append(" lead=").append(String.format("%.2f", event.lead))
        append(" gait=").append(gaitName(event))
        append(" spd=").append(tracker.measuredSpeed.toInt())
        // Where the foot read, in world tiles.
        val base = Resource.mapRegion?.baseCoordinates
        // World tile = local units / 512 + region base. A foot at x 3200 in a region based at tile
        // 3200 reads as 3206.25.
        val wx = footX / TILE + (base?.x ?: 0)
        val wz = footZ / TILE + (base?.y ?: 0)
        append(" at=").append(String.format("%.2f,%.2f", wx, wz)).append(' ')
        // Uses the shared result, so it describes the ground read for this step.
        append(result.describe(table, FloorDefs.Runtime))
        // Status 6 is a missing snapshot; status 2 with ground decorations turned off hints at the cause.
        if (result.status == 6) append(" (no ground snapshot)")
        if (result.status == 2) {
            if (PreferenceManager.preferences?.groundDecoration?.value == 0) {
                append(" (decorations off?)")
            }
        }
        append(" folder=").append(folder ?: "-")
        // A started step shows what actually played. Otherwise the line shows the reason and the
        // volume and pan that were computed.
        if (played.started) append(" file=").append(played.file)
                .append(" vol=").append(played.volume)
                .append(" pan=").append(played.pan)
                .append(" rate=").append(played.rate)
                .append(" voices=").append(played.voices)
        else append(" silent ").append(played.reason).append(" vol=").append(volume).append(" pan=").append(pan)
    }

    /** The gait a step came from, for the trace. Landings and sprint stops keep their own names. */
    private fun gaitName(event: StepEvent): String = when {
        // Checked in order, so the type checks come first: a landing with runWeight 0.9 is still
        // "landing". runWeight 0.7 with fast 0.3 gives "jog".
        event.type == 2 || event.type == 3 -> "landing"
        event.type == 1 -> "sprintstop"
        event.type == 5 -> "clip"
        event.runWeight < 0.5 -> "walk"
        event.fast < 0.5 -> "jog"
        else -> "sprint"
    }

    /**
     * Per cycle cost bookkeeping, reported every [COST_REPORT_CYCLES] cycles under debug. Also starts
     * the capture named by the startup property and stops a capture that has reached its length.
     */
    private fun account(nanos: Long) {
        // The first call in a new cycle books the previous cycle's total. The current cycle is
        // only booked once a later cycle arrives.
        if (Client.cycles != cycleOfCost) {
            if (cycleOfCost != Int.MIN_VALUE) {
                costCycles++
                costNanos += nanosThisCycle
                costWorst = maxOf(costWorst, nanosThisCycle)
                // Ring slot for the booked cycle. Cycle 1 goes to slot 0, and cycle 1501
                // overwrites slot 0.
                recentCosts[((costCycles - 1L) % COST_REPORT_CYCLES).toInt()] = nanosThisCycle
                // Reports when a booked-cycle count is a multiple of 1500, that is, each time the
                // ring has been refilled.
                if (Config.debug && costCycles % COST_REPORT_CYCLES == 0L) {
                    // With 1500 entries, the median, p99 and max are indexes 750, 1485 and 1499 of
                    // a sorted copy.
                    val sorted = recentCosts.sortedArray()
                    System.err.println(
                        ("[Footsteps] cost over the last %d cycles: median %.1f us, p99 %.1f us, max %.2f ms " +
                                "(all session: %.1f us average, %.2f ms worst); %d steps; %d loc models sampled " +
                                "(%.1f ms building them, worst %.2f ms, loc %d)").format(
                            sorted.size,
                            sorted[sorted.size / 2] / 1000.0,
                            sorted[sorted.size * 99 / 100] / 1000.0,
                            sorted[sorted.size - 1] / 1e6,
                            costNanos / costCycles / 1000.0,
                            costWorst / 1e6,
                            steps,
                            LocFloors.sampled,
                            LocFloors.sampleNanos / 1e6,
                            LocFloors.sampleWorstNanos / 1e6,
                            LocFloors.sampleWorstLoc
                        )
                    )
                }
            }
            cycleOfCost = Client.cycles
            nanosThisCycle = 0L
            // Waits for the game-sound mixer to exist. captureTried stops a failing start from
            // being retried every cycle.
            if (!captureTried && Config.captureFile != null && AmbientSound.gameSounds != null) {
                captureTried = true
                try {
                    startCapture(File(Config.captureFile!!))
                } catch (exception: Exception) {
                    System.err.println("[Footsteps] capture not started: $exception")
                }
            }
            // Stops the capture once the tap has written its frame limit.
            capture?.let { running ->
                if (running.tap.frames >= running.tap.maxFrames) stopCapture()
            }
        }
        nanosThisCycle += nanos
    }

    @JvmStatic
    fun console(arguments: String) {
        // Splits on runs of whitespace and drops empty words. Only the first word is lowercased.
        // Sub-arguments are compared ignoring case.
        val words = arguments.split(Regex("\\s+")).filter(String::isNotEmpty)
        val first = words.getOrNull(0)?.lowercase()
        val second = words.getOrNull(1)
        when (first) {
            "on" -> {
                Config.enabled = true
                // Clearing failed lets afterMove call init again on the next move.
                failed = false
                Console.writeLine("Footsteps on")
            }
            "off" -> {
                Config.enabled = false
                failed = false
                release()
                Console.writeLine("Footsteps off")
            }
            "others" -> {
                // Anything other than "on", including a missing word, turns this off. The same
                // holds for npcs and debug.
                Config.others = second.equals("on", true)
                Console.writeLine("Other players' footsteps ${if (Config.others) "on" else "off"}")
            }
            "npcs" -> {
                Config.npcs = second.equals("on", true)
                Console.writeLine("NPC footsteps ${if (Config.npcs) "on" else "off"}")
            }
            "debug" -> {
                Config.debug = second.equals("on", true)
                Console.writeLine("Footstep trace ${if (Config.debug) "on (stderr)" else "off"}")
            }
            "gain" -> {
                val db = second?.toDoubleOrNull()
                if (db == null) Console.writeLine("Usage: footsteps gain <dB> (now ${Config.gainDb})")
                else {
                    Config.gainDb = db
                    Console.writeLine("Footstep gain $db dB")
                }
            }
            "lead" -> {
                val seconds = second?.toDoubleOrNull()
                // Only a lead from 0 to 0.3 seconds is accepted.
                if (seconds == null || seconds < 0.0 || seconds > 0.30) {
                    Console.writeLine("Usage: footsteps lead <0..0.3 seconds> (now ${Config.lead})")
                } else {
                    Config.lead = seconds
                    // Takes effect for every tracker at once, since they all share trackerConfig.
                    trackerConfig.audioLead = seconds
                    Console.writeLine("Footstep lead $seconds s")
                }
            }
            "probe" -> probe()
            "blend" -> {
                // Any word other than "corners" selects the exact model. A loaded sampler is
                // switched straight away.
                Config.blendModel = if (second.equals("corners", true)) 1 else 0
                sampler?.blendModel = Config.blendModel
                Console.writeLine(
                    "Ground blend model: ${if (Config.blendModel == 1) "corners" else "exact"}"
                )
            }
            "map" -> map(second?.toIntOrNull() ?: 12)
            "reload" -> reload()
            "capture" -> when (second?.lowercase()) {
                "start" -> {
                    // The remaining words are joined with spaces, so paths containing spaces work.
                    // With no path, a timestamped file in the home folder is used.
                    val path = words.drop(2).joinToString(" ").ifBlank {
                        File(System.getProperty("user.home"), "footsteps-mix-${stamp()}.wav").path
                    }
                    startCapture(File(path))
                }
                "stop" -> stopCapture()
                else -> Console.writeLine("Usage: footsteps capture start <file.wav> | capture stop")
            }
            "status" -> status()
            // A bare `footsteps` with no words shows the status.
            null -> status()
            else -> Console.writeLine(
                "Usage: footsteps [on|off|others on|off|npcs on|off|debug on|off|gain <dB>|" +
                        "lead <s>|blend exact|corners|probe|map [radius]|reload|" +
                        "capture start < file>|capture stop]"
            )
        }
    }

    private fun status() {
        val table = table
        Console.writeLine(
            "Footsteps ${if (Config.enabled && !failed) "on" else if (failed) "off (failed)" else "off"}; " +
                    "others ${Config.others}, npcs ${Config.npcs}, debug ${Config.debug}, " +
                    "gain ${Config.gainDb} dB, lead ${Config.lead} s, range ${Config.rangeTiles} tiles"
        )
        if (table != null) {
            val folders = table.allFolders().joinToString(" ") { "$it:${RuntimeBanks.fileCount(it)}" }
            Console.writeLine("Kinds ${table.kinds.size}; sample files $folders")
        }
        // Average microseconds per booked cycle, or 0 before any cycle has been booked.
        val average = if (costCycles > 0L) costNanos / costCycles / 1000.0 else 0.0
        Console.writeLine(
            ("Cost %.1f us/cycle average, %.2f ms worst; %d steps; %d loc models sampled " +
                    "(%.1f ms, worst %.2f ms loc %d); %d voices; snapshot %s").format(
                average, costWorst / 1e6, steps, LocFloors.sampled, LocFloors.sampleNanos / 1e6,
                LocFloors.sampleWorstNanos / 1e6, LocFloors.sampleWorstLoc, sounds?.liveVoices() ?: 0,
                if (GroundSnapshot.live() != null) "yes" else "no"
            )
        )
    }

    // What the sampler reads under the centre and both feet, with the exact and the corner blend model.
    private fun probe() {
        // Reports whether the load failed or is still running, rather than probing.
        if (!init()) {
            Console.writeLine(
                if (failed) "Footsteps could not start (see stderr)"
                else "Footsteps are still starting; try again in a moment"
            )
            return
        }
        val me = PlayerUpdate.MY_PLAYER ?: return
        // init returning true means table and sampler are both set.
        val table = table!!
        val sampler = sampler!!
        val snapshot = GroundSnapshot.live()
        if (snapshot == null) {
            Console.writeLine("No ground snapshot for this region (it was built before footsteps started); move to another region")
            return
        }

        val track = trackers[me]?.tracker
        val hx = track?.headingX ?: 0.0
        // Without a tracker for our player, the heading defaults to +z.
        val hz = track?.headingZ ?: 1.0
        val coords = me.absolutePosition.coords
        val plane = me.plane.toInt()
        val previous = sampler.blendModel
        val points = listOf(Pair("centre", 0.0), Pair("left", 1.0), Pair("right", -1.0))

        for ((label, side) in points) {
            // Points 67 units to either side of the heading. With heading (0,1), left is x-67 and
            // right is x+67.
            val x = (coords.x - hz * 67.0 * side).toInt()
            val z = (coords.z + hx * 67.0 * side).toInt()
            // Each point is read with both blend models, 0 exact and 1 corners, into the shared
            // result.
            for (model in intArrayOf(0, 1)) {
                sampler.blendModel = model
                sampler.classify(snapshot, plane, x, z, LocFloors, result)
                val name = if (model == 0) "exact" else "corners"
                val folder = if (result.audible()) table.folder(result.kind) ?: "-" else "-"
                val line = "$label $name: ${result.describe(table, FloorDefs.Runtime)} folder=$folder"
                Console.writeLine(line)
                System.err.println("[Footsteps] probe $line")
            }
        }
        // Restores the model in use before the probe.
        sampler.blendModel = previous
    }

    // A colour map of what the sampler reads around us, written as a png to the home folder.
    private fun map(radius: Int) {
        if (!init()) {
            Console.writeLine(
                if (failed) "Footsteps could not start (see stderr)"
                else "Footsteps are still starting; try again in a moment"
            )
            return
        }
        val me = PlayerUpdate.MY_PLAYER ?: return
        val snapshot = GroundSnapshot.live()
        if (snapshot == null) {
            Console.writeLine("No ground snapshot for this region")
            return
        }

        val coords = me.absolutePosition.coords
        val out = File(System.getProperty("user.home"), "footsteps-map-${stamp()}.png")

        FootstepDebug.map(
            sampler!!, table!!, snapshot, FootstepsMapCachedOnlyClosure(), me.plane.toInt(),
            coords.x.toInt(), coords.z.toInt(), radius.coerceIn(1, 40), out
        )
        Console.writeLine("Footstep kind map written to ${out.path}")
    }

    private fun reload() {
        // Clearing these makes the following init call launch a fresh load, as on first start.
        initialised = false
        prepared = null
        table = null
        sampler = null
        sounds?.reload()
        sounds = null
        LocFloors.clear()
        FloorDefs.Runtime.reset()
        // Trackers are recreated on the next move, against the reloaded state.
        trackers.clear()
        RuntimeBanks.forget()
        failed = false
        // Starts the background load. Steps stay silent until it completes.
        init()
        Console.writeLine("Footsteps reloading (the table and sounds load in the background; see stderr)")
    }

    /**
     * Record the live game-sound mix to a wav file. A shutdown hook finishes the file if the client
     * exits before the capture is stopped.
     */
    private fun startCapture(file: File) {
        val player = SoundEffectPlayer.soundEffectPlayer
        val mixer = AmbientSound.gameSounds
        if (player == null || mixer == null) {
            Console.writeLine("No audio device: nothing to capture")
            System.err.println("[Footsteps] capture: no audio device")
            return
        }
        // Any running capture is finished first, so only one tap is ever installed.
        stopCapture()
        // Falls back to 22050 Hz when the player has reported no rate yet.
        val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050

        val tap = FootstepDebug.MixTap(mixer, Config.captureMute, rate * CAPTURE_SECONDS)
        val started = try {
            FootstepDebug.Capture(tap, file)
        } catch (exception: Exception) {
            Console.writeLine("Could not start the capture at ${file.path}: $exception")
            System.err.println("[Footsteps] capture not started: ${file.path}: $exception")
            return
        }

        // The tap replaces the mixer as the player's stream. Stop puts the mixer back.
        player.currentPcmStream = tap
        capture = started

        // Finishes the file if the client exits while capturing.
        val hook = Thread({ started.finish() }, "footsteps-capture")
        Runtime.getRuntime().addShutdownHook(hook)
        captureHook = hook

        Console.writeLine("Capturing the game-sound mix to ${file.path}")
        System.err.println("[Footsteps] capture started: ${file.path}")
    }

    private fun stopCapture() {
        val running = capture ?: return
        // Cleared before finishing, so a second stop call returns at once.
        capture = null
        captureHook?.let {
            try {
                // removeShutdownHook throws IllegalStateException once the JVM is already shutting
                // down.
                Runtime.getRuntime().removeShutdownHook(it)
            } catch (ignored: IllegalStateException) {
                // The client is already shutting down.
            }
        }
        captureHook = null
        val player = SoundEffectPlayer.soundEffectPlayer
        // The mixer is restored only if the tap is still the current stream, leaving any other
        // stream in place.
        if (player != null && player.currentPcmStream === running.tap) player.currentPcmStream = running.tap.mixer
        try {
            running.finish()
        } catch (exception: Exception) {
            Console.writeLine("Could not write the capture to ${running.file.path}: $exception")
            System.err.println("[Footsteps] capture not written: ${running.file.path}: $exception")
            return
        }
        Console.writeLine("Capture written to ${running.file.path}")
        System.err.println("[Footsteps] capture written: ${running.file.path}")
    }

    private fun stamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())

    /**
     * Loads each kind's step sounds, from the classpath or from a folder on disk.
     */
    private object RuntimeBanks : BankLoader {
        // Guarded by its own lock because the loader thread and the game thread both read and
        // write it.
        private val counts = HashMap<String, Int>()

        /** At most this many files per folder. */
        private const val MAX_FILES = 32

        /** Cleared on reload so swapped files recount. */
        fun forget() {
            synchronized(counts) { counts.clear() }
        }

        fun hasFiles(folder: String): Boolean = fileCount(folder) > 0

        /** Memoised; [forget] clears it on reload. */
        fun fileCount(folder: String): Int {
            // The lock is not held while counting, so two callers can both count and the later
            // write wins.
            synchronized(counts) { counts[folder] }?.let { return it }
            val count = countFiles(folder)
            synchronized(counts) { counts[folder] = count }
            return count
        }

        private fun countFiles(folder: String): Int {
            val dir = System.getProperty("obnoria.footsteps.sounds")
            if (dir.isNullOrBlank()) {
                // Resources are looked up one numbered name at a time, stopping at the first gap.
                return (1..MAX_FILES).takeWhile { index ->
                    val name = "/sounds/footsteps/$folder/step_%02d.wav".format(index)
                    Footsteps::class.java.getResource(name) != null
                }.size
            }
            // From disk, every .wav file counts regardless of name, capped at 32.
            return File(dir, folder).listFiles { file ->
                file.isFile && file.name.endsWith(".wav", ignoreCase = true)
            }?.size?.coerceAtMost(MAX_FILES) ?: 0
        }

        /**
         * The folder's wav files by name. -Ddarkan.footsteps.sounds=<dir> reads them from disk;
         * otherwise they come from the classpath, one numbered file at a time.
         */
        private fun files(folder: String): List<Pair<String, ByteArray>> {
            val dir = System.getProperty("obnoria.footsteps.sounds")
            if (!dir.isNullOrBlank()) {
                val listed = File(dir, folder).listFiles { file ->
                    file.isFile && file.name.endsWith(".wav", ignoreCase = true)
                } ?: return emptyList()
                // Sorted and capped at 32. The bank's names are the file names without the
                // extension.
                return listed.sortedWith(FootstepsRuntimeBanksFilesInlinedSortedByClosure()).take(MAX_FILES)
                    .map { it.nameWithoutExtension to it.readBytes() }
            }
            val found = mutableListOf<Pair<String, ByteArray>>()
            for (index in 1..MAX_FILES) {
                val name = "step_%02d".format(index)
                val stream = Footsteps::class.java
                    .getResourceAsStream("/sounds/footsteps/$folder/$name.wav") ?: break
                found += name to stream.use { it.readBytes() }
            }
            return found
        }

        override fun load(folder: String): Bank {
            val started = System.nanoTime()
            // Samples are converted to the output rate here, so playback needs no further rate
            // change for pitch.
            val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050
            val names = ArrayList<String>()
            val buffers = ArrayList<AudioBuffer>()
            for ((name, bytes) in files(folder)) {
                val pcm = WavReader.read(bytes)
                if (pcm == null) {
                    System.err.println("[Footsteps] sounds/footsteps/$folder/$name.wav is not 16-bit PCM, skipped")
                    continue
                }
                val samples = Resampler(pcm.sampleRate, rate).resample(pcm.samples)
                // 16-bit values are scaled to floats, so 16384 becomes 0.5 and -32768 becomes
                // -1.0.
                val samplesF = FloatArray(samples.size) { i -> samples[i] / 32768.0f }
                buffers += AudioBuffer(rate, samplesF, 0, 0, false)
                names += name
            }
            // Records how many files actually decoded, so skipped files lower the count that
            // status shows.
            synchronized(counts) { counts[folder] = buffers.size }
            if (Config.debug) System.err.println(
                "[Footsteps] loaded ${buffers.size} samples for $folder at $rate Hz in %.1f ms".format(
                    (System.nanoTime() - started) / 1e6
                )
            )
            return Bank(folder, names, buffers)
        }
    }

    /**
     * Plays our samples through the engine's game-sound mixer, the same mix a capture taps.
     */
    private object MixerSink : VoiceSink {
        override fun start(bank: Bank, index: Int, rate: Int, volume: Int, pan: Int): Voice? {
            // Returns no voice when there is no mixer, the index is out of range or the buffer is
            // not an AudioBuffer.
            val mixer = AmbientSound.gameSounds ?: return null
            val buffer = bank.buffers.getOrNull(index) as? AudioBuffer ?: return null
            val stream = buffer.getStream(rate, volume, pan)
            // A loop count of 0 plays the sample once.
            stream.setNumLoops(0)
            mixer.addSubStream(stream)
            return FootstepsMixerSinkStartClosure(stream)
        }
    }
}
