package com.allabex.game.runetek5.sound.combat

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.entity.pathingentity.EntityHitbarDisplayDetails
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.combat.WeaponFamily
import com.allabex.game.runetek5.movement.combat.powers.fx.VfxConsole
import com.allabex.game.runetek5.sound.footsteps.ShuffleBag
import com.allabex.game.runetek5.sound.footsteps.StepSounds
import com.allabex.game.runetek5.sound.pridalix.AudioBuffer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.area.AmbientSound

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * The in-world sound of combat powers. Every power sound goes through [play], swings at attack
 * contact go through [contact].
 *
 * The edge logic (failure isolation, missing-set warnings, debug traces) lives here so the hooks
 * at combat sites stay one-liners.
 */
object PowerAudio {
    /** added to a player's index so player keys never collide with npc indices. */
    const val PLAYER_KEY = 0x8000

    /** a point play this many tiles from you counts as your own while [OWN_WINDOW_MS] runs. */
    const val OWN_POINT_TILES = 12

    /** how long after your own entity play nearby point plays still count as yours. */
    const val OWN_WINDOW_MS = 3000L

    /** lead-in kept before a swing's peak when its take is trimmed, in seconds. */
    const val SWING_LEAD_S = 0.03

    /** extra gain of contact swings, in dB. */
    const val CONTACT_DB = 1.0

    private const val TILE = 512
    private const val CENTRE = 8192
    private const val PITCH_CENTS = 25.0
    private const val JITTER_DB = 1.0
    private const val IMPACT_TILES = 1.5

    /** a set name with this prefix stops that loop of the owner instead of starting anything. */
    const val STOP = "-"

    /** loops are expired after this long even without a stop. */
    const val MAX_LOOP_MS = 20_000L

    /** latches on any failure, power sounds stay off so the rest of the client keeps running. */
    private var failed = false
    private var bank: PowerSfxBank? = null
    private var tableTried = false
    private var swingTable: SfxTable? = null

    /** loaded takes by set name. Preload fills it off the game thread; a miss loads on the game
     *  thread (a warning names the set that missed its preload). */
    private val takes = ConcurrentHashMap<String, PowerTakes>()

    /** preload requests in flight or done. */
    private val queued = ConcurrentHashMap.newKeySet<String>()

    /** shuffle bags by set name. */
    private val bags = HashMap<String, ShuffleBag>()

    /** warnings about a missing set fire once per name per session. */
    private val missing = OnceLog {
        System.err.println(it)
    }
    private var pool: PowerVoicePool? = null
    private val impacts = ImpactLog()
    private var ownUntil = 0L
    private val random = Random.Default
    private val demo = DemoQueue()
    private var demoLoop: String? = null

    // worst wall time of a play() call, and the counters the console status prints
    @JvmField var maxPlayNanos = 0L
    @JvmField var plays = 0
    @JvmField var drops = 0

    private val loader: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { task ->
            Thread(task, "poweraudio-load").apply {
                // A daemon loader thread never keeps the client alive at exit.
                isDaemon = true
                priority = Thread.NORM_PRIORITY
            }
        }
    }
    private val takeLoader = PowerTakeLoader(
        rate = { if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22_050 },
    ) { samples, rate, loop -> AudioBuffer(rate, samples, 0, if (loop) samples.size else 0, false) }
    private var consoleRegistered = false

    // only referenced from the mixer sink's voices
    private const val LOOP_FADE_SAMPLES = 5512

    /**
     * Plays [set] on [entity], or at the point [x], [y] on [plane] when there is no entity.
     *
     * Loop sets need a [loopOwner] so they can be stopped later; a set name starting with [STOP]
     * stops that loop of [loopOwner] instead of starting anything.
     *
     * Returns whether anything started. Never throws: a failure turns power sounds off.
     */
    fun play(set: String, entity: PathingEntity?, x: Int, y: Int, plane: Int, gainDb: Double = 0.0, loopOwner: Int = -1): Boolean {
        if (!Config.enabled || failed) return false
        // A stop is handled before the enabled check would matter for loading, and without an
        // owner it does nothing.
        if (set.startsWith(STOP)) {
            // stop the owner's loop of the named set
            if (loopOwner >= 0) pool?.stopLoop(loopOwner, set.substring(STOP.length))
            return false
        }
        val t0 = System.nanoTime()
        try {
            val bank = bank() ?: return false
            val sound = bank.set(set) ?: run {
                missing.once(set, "[PowerAudio] no sound set '$set' in powers.txt, it stays silent")
                return false
            }
            val takes = takes(set, bank.folder(set), bank.loops(set), 0.0) ?: return false
            val setRank = bank.priority(set).rank
            // loops register for owner-stops only when there is an owner
            val emit = emit(set, takes, entity, x, y, plane, sound.gainDb + gainDb, setRank, bank.loops(set) && loopOwner >= 0, loopOwner, bank.hourly.contains(set), bank.voices.contains(set))
            // Only non-loop plays at IMPACT rank or above are logged, so recentImpact answers for
            // hits and not for lingering loops.
            if (emit && entity != null && setRank >= PowerSfxBank.Priority.IMPACT.rank && !bank.loops(set)) impacts.entity(key(entity), now())
            if (emit && entity == null && setRank >= PowerSfxBank.Priority.IMPACT.rank && !bank.loops(set)) impacts.point(x, y, plane, now())
            return emit
        } catch (e: Exception) {
            fail(e)
            return false
        } finally {
            cost(t0)
        }
    }

    /** stops every loop started for [owner]. No-op with nothing of theirs playing. */
    fun stopLoops(owner: Int) {
        if (failed) return
        pool?.stopLoops(owner)
    }

    /** whether an impact sound played on the entity, or at a point near it, within [withinMs]. */
    fun recentImpact(entityKey: Int, withinMs: Int): Boolean {
        if (failed) return false
        if (impacts.empty()) return false
        val now = now()
        if (impacts.entityWithin(entityKey, now, withinMs)) return true
        // The entity lookup is needed only for the point check, which counts impacts within 1.5
        // tiles, 768 units, of the entity.
        val entity = byKey(entityKey) ?: return false
        val base = Resource.mapRegion?.getBaseCoordinates() ?: return false
        val c = entity.absolutePosition.coords
        return impacts.pointWithin(
            base.x * TILE + c.x.toInt(), base.y * TILE + c.z.toInt(),
            entity.plane.toInt(), (TILE * IMPACT_TILES).toInt(), now, withinMs,
        )
    }

    /**
     * Decodes a god's sets and the swing sets on the loader thread before the first cast needs
     * them. No-op when disabled, already queued, or the table failed.
     */
    fun preload(god: String) {
        if (!Config.enabled || failed) return
        try {
            val bank = bank() ?: return
            // queued.add returns false for a name already requested, so each set is handed to the
            // loader at most once per session even across several preload calls.
            val sets = bank.setsFor(god).filter { !takes.containsKey(it) && queued.add(it) }
            val swings = swingSets().filter { !takes.containsKey("swing:$it") && queued.add("swing:$it") }
            if (sets.isEmpty() && swings.isEmpty()) return
            loader.execute {
                for (name in sets) loadInto(name, bank.folder(name), bank.loops(name), 0.0)
                for (name in swings) loadSwing(name)
            }
        } catch (e: Exception) {
            fail(e)
        }
    }

    /**
     * Plays the attack swing of [entity]'s weapon kit at contact, its take trimmed to start just
     * before the swing's peak. Returns whether anything started.
     */
    fun contact(entity: PathingEntity, powerId: Int, hitIndex: Int, clip: String): Boolean {
        if (!Config.enabled || failed) return false
        val t0 = System.nanoTime()
        try {
            val table = swings() ?: return false
            val sound = table.setFor(kitOf(table, entity), "attack") ?: return false
            val name = "swing:${sound.name}"
            // The take is trimmed to start 0.03 s before the swing's peak, but never before the
            // start of the file; a peak of 0.02 s gives a skip of 0.
            val takes = takes(name, "$SWING_DIR/${sound.name}", false, (sound.peak - SWING_LEAD_S).coerceAtLeast(0.0))
                ?: return false
            return emit(name, takes, entity, 0, 0, entity.plane.toInt(), sound.gainDb + CONTACT_DB, PowerSfxBank.Priority.IMPACT.rank, false, -1, false, false)
        } catch (e: Exception) {
            fail(e)
            return false
        } finally {
            cost(t0)
        }
    }

    /** npcs are keyed by their index; players carry [PLAYER_KEY], so both share one key space. */
    fun key(entity: PathingEntity): Int = if (entity is PlayerEntity) PLAYER_KEY + entity.playerIndex else entity.playerIndex

    // random gain jitter, none for voice sets
    private fun jitterDb(voice: Boolean) = if (voice) 0.0 else (random.nextDouble() * 2 - 1) * JITTER_DB

    /** Once per client cycle: registers the console, steps the demo, releases loops of owners
     *  that are gone or dying, expires loops past [MAX_LOOP_MS] and refreshes live voices'
     *  levels from their emitters. */
    @JvmStatic
    fun cycle() {
        // Registration waits for a logged-in player and then runs once; the gods' preloads ride on
        // the same flag.
        if (!consoleRegistered && PlayerUpdate.MY_PLAYER != null) {
            consoleRegistered = true
            VfxConsole.register("audio") { console(it) }
            // the gods' sets decode once here, so the first casts after login play at once
            GODS.forEach(::preload)
        }
        // Registration above runs even when disabled so the console can still report status.
        if (!Config.enabled || failed) return
        try {
            stepDemo()
            val pool = pool ?: return
            val base = Resource.mapRegion?.getBaseCoordinates()
            // Packs the region base into one key, x in the high 32 bits and y in the low 32, so
            // the pool can tell when the map base moved; no map gives Long.MIN_VALUE.
            val baseKey = if (base == null) Long.MIN_VALUE else base.x.toLong() shl 32 or (base.y.toLong() and 0xffffffffL)
            pool.guard(baseKey) { alive(it) }
            pool.expire(now(), MAX_LOOP_MS)
            if (pool.liveCount() > 0) {
                val me = PlayerUpdate.MY_PLAYER ?: return
                pool.refresh { live -> (live.tag as? Emitter)?.let { level(it, me) } }
            }
        } catch (e: Exception) {
            fail(e)
        }
    }

    /** plays the next demo set on you, stopping the previous demo loop first. */
    private fun stepDemo() {
        val me = PlayerUpdate.MY_PLAYER ?: return
        val step = demo.next(now()) { name -> bank()?.loops(name) == true } ?: return
        // The previous demo loop is stopped before every step, including Done, so no demo loop
        // outlives the demo.
        demoLoop?.let { pool?.stopLoop(PlayerUpdate.myPlayerIndex, it) }
        demoLoop = null
        when (step) {
            is DemoQueue.Step.Play -> {
                play(step.set, me, 0, 0, me.plane.toInt(), 0.0, if (step.loop) PlayerUpdate.myPlayerIndex else -1)
                if (step.loop) demoLoop = step.set
            }
            DemoQueue.Step.Done -> System.err.println(
                "[PowerAudio] demo done: worst play() ${"%.2f".format(maxPlayNanos / 1e6)} ms " +
                    "over $plays plays, $drops dropped",
            )
        }
    }

    private fun emit(
        set: String, takes: PowerTakes, entity: PathingEntity?, x: Int, y: Int, plane: Int,
        gainDb: Double, setRank: Int, loop: Boolean, loopOwner: Int, hourly: Boolean, voice: Boolean,
    ): Boolean {
        val me = PlayerUpdate.MY_PLAYER ?: return false
        if (AmbientSound.gameSounds == null || takes.size == 0) return false
        val pool = pool ?: PowerVoicePool(MixerSink, Config.voices).also { pool = it }
        pool.maxVoices = Config.voices

        val now = now()
        val own = when {
            entity != null -> entity === me
            loopOwner >= 0 -> loopOwner == PlayerUpdate.myPlayerIndex
            else -> now < ownUntil && pointTiles(x, y, me) <= OWN_POINT_TILES
        }
        // a play on you opens the window in which nearby point plays count as yours
        if (entity === me) ownUntil = now + OWN_WINDOW_MS

        // The jitter is drawn once here and fixed into the emitter, so later refreshes of the same
        // voice keep its level steady instead of re-rolling it.
        val emitter = Emitter(entity?.let { WeakReference(it) }, x, y, plane, own, gainDb + jitterDb(voice))
        val level = level(emitter, me) ?: return trace(set, entity, own, "silent (gone)")
        // level[2] tells the two silent cases apart: 1 means same plane but too far or muted, 0
        // means another plane.
        if (level[0] <= 0) return trace(set, entity, own, "silent (${if (level[2] == 1) "far or muted" else "other plane"})")

        val index = if (hourly) {
            // The hourly index comes from the clock, so every play in the same hour picks the same
            // take; floorMod keeps the index in range even for a negative hour index.
            Math.floorMod(PowerSfxBank.hourIndex(System.currentTimeMillis()), takes.size.toLong()).toInt()
        } else {
            // A shuffle bag per set keeps a take from repeating until the others have been drawn.
            bags.getOrPut(set) { ShuffleBag(takes.size, random) }.draw()
        }
        // 256 is the unshifted rate; a random shift of up to 25 cents either way gives roughly 252
        // to 260, while voice sets always play at 256.
        val rate = if (voice) 256 else (256 * 2.0.pow((random.nextDouble() * 2 - 1) * PITCH_CENTS / 1200)).roundToInt()

        // Rank 4 puts sounds that count as your own above every set rank, so voice stealing never
        // drops them for another source's sound.
        val rank = if (own) 4 else setRank
        val error = pool.start(
            set, takes.buffers[index], rate, level[0], level[1], rank, loop,
            loopOwner, entity ?: emitter, emitter, now,
        )
        plays++
        if (error != null) drops++
        return trace(set, entity, own, if (error == null) "${takes.names[index]} vol=${level[0]} pan=${level[1]} rank=$rank voices=${pool.liveCount()}/${pool.maxVoices}" else "dropped: $error", error == null)
    }

    /**
     * Volume and pan of an emitter as heard by [me], from the distance, the configured gain and
     * the player's sound preferences. The result is [volume, pan, audible]; null when the
     * emitter's entity is gone or there is no map.
     */
    private fun level(e: Emitter, me: PlayerEntity): IntArray? {
        val mine = me.absolutePosition.coords
        // an entity emitter follows its entity; a point emitter uses its map coordinates
        val entity: PathingEntity?
        val dx: Int; val dz: Int; val plane: Int
        if (e.entity != null) {
            entity = e.entity.get() ?: return null
            val at = entity.absolutePosition.coords
            dx = (at.x - mine.x).toInt(); dz = (at.z - mine.z).toInt(); plane = entity.plane.toInt()
        } else {
            entity = null
            val base = Resource.mapRegion?.getBaseCoordinates() ?: return null
            // Point coordinates are absolute, so the region base times 512 is subtracted to
            // compare them with your position in local units.
            dx = e.x - base.x * TILE - mine.x.toInt(); dz = e.y - base.y * TILE - mine.z.toInt(); plane = e.plane
        }
        // other planes are silent, except for sounds on you
        val own = entity === me
        // Volume 0 and centred pan with audible 0 mark a sound on another plane, which emit
        // reports as "other plane".
        if (!own && plane != me.plane.toInt()) return intArrayOf(0, CENTRE, 0)
        // sounds on you skip the distance curve
        val distance = if (own) 1.0 else StepSounds.distanceGain(hypot(dx.toDouble(), dz.toDouble()), Config.rangeTiles)
        val prefs = PreferenceManager.preferences
        // Your own sounds follow the sound effect volume and others' sounds the ambient volume;
        // with no preferences the volume is 0.
        val pref = (if (e.own) prefs?.soundEffectVolume else prefs?.ambientSoundVolume)?.value ?: 0
        // Sounds from others are weighted to 0.8 of your own before the distance gain applies.
        val who = if (e.own) 1.0 else 0.8
        // Below 0.02 of distance gain the sound is cut to zero instead of mixed in as an almost
        // inaudible voice.
        val volume = if (distance < 0.02) 0 else StepSounds.volume(
            pref, StepSounds.dbToGain(Config.gainDb) * 0.7, 1.0,
            e.gainDb, who, distance,
        )
        // sounds on you and at your position are centred
        val pan = if (own || dx == 0 && dz == 0) CENTRE
                  else StepSounds.positionalPan(dx, dz, Camera.cameraRoll)
        return intArrayOf(volume, pan, 1)
    }

    /** tiles from [me] to a point, or [Double.MAX_VALUE] without a map. */
    private fun pointTiles(x: Int, y: Int, me: PlayerEntity): Double {
        val base = Resource.mapRegion?.getBaseCoordinates() ?: return Double.MAX_VALUE
        val c = me.absolutePosition.coords
        return hypot((x - base.x * TILE - c.x.toInt()).toDouble(), (y - base.y * TILE - c.z.toInt()).toDouble()) / TILE
    }

    /** debug only: names the source, says whether it played, and why not. */
    private fun trace(set: String, entity: PathingEntity?, own: Boolean, what: String, started: Boolean = false): Boolean {
        if (Config.debug) {
            // c is the client cycle: grep by a cast's cycle to see its whole chain in order
            val who = when {
                entity == null -> "point"
                entity === PlayerUpdate.MY_PLAYER -> "me"
                entity is PlayerEntity -> entity.displayName ?: "player"
                entity is NpcEntity -> entity.definitions?.name ?: "npc"
                else -> "entity"
            }
            System.err.println("[PowerAudio] c=${Client.cycles} set=$set who=$who own=$own $what")
        }
        return started
    }

    /** whether a loop owner is still there and not dying. */
    private fun alive(owner: Int): Boolean {
        // Your own index is checked against MY_PLAYER first, falling back to the player list; an
        // owner found in neither counts as gone.
        val player = (if (owner == PlayerUpdate.myPlayerIndex) PlayerUpdate.MY_PLAYER else null)
            ?: PlayerUpdate.players.getOrNull(owner) ?: return false
        return !dying(player)
    }

    /** an entity is dying when the newest display of one of its hitbars reads zero. */
    private fun dying(entity: PathingEntity): Boolean {
        var bar = entity.entityHitbars.first
        while (bar != null) {
            // walk to the newest display of this bar
            var latest: EntityHitbarDisplayDetails? = null
            var note = bar.entityList.first
            while (note != null) {
                latest = note
                note = bar.entityList.next
            }
            val percent = latest?.toPercentage
            // A hitbar whose newest display reads zero percent marks the owner as dying, which
            // releases their loops.
            if (percent != null && percent == 0) return true
            bar = entity.entityHitbars.next
        }
        return false
    }

    /** a player by [PLAYER_KEY] key, otherwise a world npc by index. */
    private fun byKey(key: Int): PathingEntity? =
        if (key >= PLAYER_KEY) PlayerUpdate.players.getOrNull(key - PLAYER_KEY)
        else (Client.NPC_MAP[key.toLong()] as? ObjectNode)?.value as? NpcEntity

    /** the swing kit of [entity]'s weapon; anything but a player is unarmed. */
    private fun kitOf(table: SfxTable, entity: PathingEntity): String {
        // Non-players always get the unarmed kit.
        if (entity !is PlayerEntity) return "unarmed"
        val equipment = WeaponFamily.equipment(entity.playerAppearance)
        // A weapon of -1 means nothing wielded and passes a null name to the kit lookup.
        val name = if (equipment.weapon == -1) null else TypeLists.OBJ?.list(equipment.weapon)?.name
        return table.kitFor(WeaponFamily.familyOf(equipment), name, equipment.weaponClass)
    }

    /** where a voice is heard from; entities are held by weak reference so a voice never keeps
     *  one alive */
    private class Emitter(
        @JvmField val entity: WeakReference<PathingEntity>?, @JvmField val x: Int, @JvmField val y: Int,
        @JvmField val plane: Int, @JvmField val own: Boolean,
        @JvmField val gainDb: Double,
    )

    private fun bank(): PowerSfxBank? {
        bank?.let { return it }
        if (tableTried) return null
        /**
         * The table is tried once per session; after a failure bank() returns null without
         * retrying and power sounds latch off.
         */
        tableTried = true
        return try {
            val table = PowerTakeLoader.readTable() ?: error("$SWING_DIR/powers.txt missing")
            PowerSfxBank.parse(table).also { bank = it }.also {
                System.err.println("[PowerAudio] on: ${it.table.sets.size} sound sets, ${Config.voices} voices")
            }
        } catch (e: Exception) {
            failed = true
            System.err.println("[PowerAudio] could not load the power sound table, power sounds are off: $e")
            null
        }
    }

    /** the swing table, read once from the resources. */
    private fun swings(): SfxTable? {
        swingTable?.let { return it }
        // A missing swing table returns null and is looked up again on the next call, since
        // nothing is cached then.
        val text = PowerAudio::class.java.getResourceAsStream("$SWING_DIR/sfx.txt")?.use {
            String(it.readBytes(), Charsets.UTF_8)
        } ?: return null
        return SfxTable.parse(text).also { swingTable = it }
    }

    /** the attack sets of every kit, deduped. */
    private fun swingSets(): List<String> {
        val table = swings() ?: return emptyList()
        return table.kits.values.mapNotNull { it["attack"] }.distinct()
    }

    private fun loadSwing(name: String) {
        val peak = swings()?.sets?.get(name)?.peak ?: 0.0
        loadInto("swing:$name", "$SWING_DIR/$name", false, (peak - SWING_LEAD_S).coerceAtLeast(0.0))
    }

    /**
     * Decodes every take of a set on the calling thread and caches it under [key]. [skip] is
     * the lead-in trimmed off each take (see [PowerTakeLoader]).
     */
    private fun loadInto(key: String, folder: String, loop: Boolean, skip: Double): PowerTakes {
        return try {
            takeLoader.load(folder, key.removePrefix("swing:"), loop, skip)
        } catch (e: RuntimeException) {
            // a failed load is cached empty, so the set stays silent instead of being decoded again
            System.err.println("[PowerAudio] could not load $folder: $e")
            // Only RuntimeException is caught here; other failures reach the caller's catch and
            // turn power sounds off.
            PowerTakes(key, emptyList(), emptyList())
        }.also {
            takes[key] = it
            if (it.size == 0) missing.once(key, "[PowerAudio] no takes in $folder, '$key' stays silent")
        }
    }

    private fun takes(key: String, folder: String, loop: Boolean, skip: Double): PowerTakes? {
        // A cached empty set returns null here without reloading, so a set whose load failed stays
        // silent instead of being decoded again on every play.
        takes[key]?.let { return if (it.size > 0) it else null }
        // a set nobody preloaded is read here, on the game thread
        missing.once(
            "load:$key",
            "[PowerAudio] '$key' played before its preload: read on the game thread",
        )
        // Marks the key as queued so a later preload does not decode the same set a second time on
        // the loader thread.
        queued.add(key)
        return loadInto(key, folder, loop, skip).let { if (it.size > 0) it else null }
    }

    private fun cost(t0: Long) {
        val took = System.nanoTime() - t0
        if (took > maxPlayNanos) maxPlayNanos = took
    }

    private fun now() = System.currentTimeMillis()

    private fun fail(e: Exception) {
        // Only the first failure stops the voices and prints, later ones are ignored.
        if (failed) return
        failed = true
        pool?.stopAll()
        System.err.println("[PowerAudio] power sounds are off for this session: $e")
        e.printStackTrace()
    }

    /* ---- the "vfx audio" console command ---- */

    /** settings from system properties, read at startup and changeable from the console. */
    object Config {
        @JvmField var enabled = flag("obnoria.poweraudio", true)
        @JvmField var voices = number("obnoria.poweraudio.voices", 6.0).toInt()
        @JvmField var rangeTiles = number("obnoria.poweraudio.range", 14.0)
        @JvmField var gainDb = number("obnoria.poweraudio.gain", 0.0)
        @JvmField var debug = flag("obnoria.poweraudio.debug", false)

        private fun flag(name: String, on: Boolean) = System.getProperty(name)?.toBooleanStrictOrNull() ?: on
        private fun number(name: String, default: Double) = System.getProperty(name)?.toDoubleOrNull() ?: default
    }

    private fun console(tokens: List<String>): String {
        val me = PlayerUpdate.MY_PLAYER
        return when (tokens.firstOrNull()?.lowercase()) {
            "demo" -> {
                val bank = bank() ?: return "no table"
                val god = tokens.getOrNull(1)?.uppercase()
                val sets = if (god != null) bank.setsFor(god) else bank.table.sets.keys
                // The counters reset so the Done message reports only this demo run.
                maxPlayNanos = 0; plays = 0; drops = 0
                demo.start(sets, now())
                "playing ${sets.size} sets, one at a time"
            }
            "play" -> {
                val set = tokens.getOrNull(1) ?: return "vfx audio play <set> [player name]"
                val on = tokens.drop(2).joinToString(" ").takeIf { it.isNotBlank() }
                // without a name the target is you
                val target = on?.let { name ->
                    PlayerUpdate.players.firstOrNull { it?.displayName.equals(name, true) }
                        ?: return "no player $name in view"
                } ?: me ?: return "not logged in"
                if (play(set, target, 0, 0, target.plane.toInt())) "played $set on ${if (target === me) "you" else on}" else "$set did not play (see stderr with vfx audio debug on)"
            }
            "point" -> {
                val set = tokens.getOrNull(1) ?: return "vfx audio point <set> [east tiles] [north tiles]"
                val me2 = me ?: return "not logged in"
                val base = Resource.mapRegion?.getBaseCoordinates() ?: return "no map"
                val c = me2.absolutePosition.coords
                // Tile offsets are scaled by 512 and added to your absolute position; missing or
                // unreadable offsets count as 0.
                val x = base.x * TILE + c.x.toInt() + ((tokens.getOrNull(2)?.toDoubleOrNull() ?: 0.0) * TILE).toInt()
                val y = base.y * TILE + c.z.toInt() + ((tokens.getOrNull(3)?.toDoubleOrNull() ?: 0.0) * TILE).toInt()
                if (play(set, null, x, y, me2.plane.toInt())) "played $set at a point" else "$set did not play"
            }
            "loop" -> {
                val set = tokens.getOrNull(1) ?: return "vfx audio loop <set>"
                val me2 = me ?: return "not logged in"
                // the loop is owned by you, so stop can end it
                if (play(set, me2, 0, 0, me2.plane.toInt(), 0.0, PlayerUpdate.myPlayerIndex)) "looping $set on you (vfx audio stop)" else "$set did not play"
            }
            "stop" -> {
                demo.cancel()
                stopLoops(PlayerUpdate.myPlayerIndex)
                "stopped your loops"
            }
            "debug" -> { Config.debug = tokens.getOrNull(1)?.lowercase() != "off"; "power audio traces ${if (Config.debug) "on (stderr)" else "off"}" }
            null, "status" -> {
                val bank = bank()
                "power audio ${if (Config.enabled && !failed) "on" else "off"}: ${bank?.table?.sets?.size ?: 0} sets, ${takes.values.count { it.size > 0 }} loaded, voices ${pool?.liveCount() ?: 0}/${Config.voices}, plays $plays, dropped $drops, worst play ${"%.2f".format(maxPlayNanos / 1e6)} ms, debug ${Config.debug}"
            }
            else -> "vfx audio [status | play <set> [player] | point <set> [east] [north] | loop <set> | stop | demo [god] | debug on|off]"
        }
    }

    private const val SWING_DIR = "/sounds/combat"

    /** gods whose sets are preloaded once you are logged in */
    private val GODS = listOf("SARADOMIN", "ZAMORAK", "ARMADYL", "GUTHIX")

    /** starts voices in the game sound mixer */
    private object MixerSink : PowerVoicePool.Sink {
        override fun start(buffer: Any, rate: Int, volume: Int, pan: Int, loop: Boolean): PowerVoicePool.Voice? {
            val stream = AmbientSound.gameSounds ?: return null
            val take = buffer as? AudioBuffer ?: return null
            val voice = take.getStream(rate, volume, pan)
            // -1 loops until the voice is stopped, 0 plays once.
            voice.setNumLoops(if (loop) -1 else 0)
            stream.addSubStream(voice)
            return PowerAudioMixerSinkStartClosure(voice, loop)
        }
    }
}
