package com.allabex.game.runetek5.sound.combat

import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.combat.CombatTable
import com.allabex.game.runetek5.movement.combat.WeaponFamily
import com.allabex.game.runetek5.sound.Resampler
import com.allabex.game.runetek5.sound.footsteps.Bank
import com.allabex.game.runetek5.sound.footsteps.BankLoader
import com.allabex.game.runetek5.sound.footsteps.ShuffleBag
import com.allabex.game.runetek5.sound.footsteps.StepSounds
import com.allabex.game.runetek5.sound.footsteps.Voice
import com.allabex.game.runetek5.sound.footsteps.VoiceSink
import com.allabex.game.runetek5.sound.footsteps.WavReader
import com.allabex.game.runetek5.sound.pridalix.AudioBuffer
import com.allabex.game.runetek5.sound.pridalix.PcmStreamMixer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import java.io.File
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Free-combat sound effects: swings, hit and block thuds, jump and landing thumps.
 * Loudness, ranging and stereo placement are shared with the footsteps path through
 * [StepSounds]. Any unexpected failure switches the feature off for the session.
 *
 * The sound table and files come from the jar, or from the directory named by the
 * `obnoria.combatsfx.sounds` property.
 */
public object CombatSfx {
	public const val TABLE = "/sounds/combat/sfx.txt"
	private val OVERRIDE: String? = System.getProperty("obnoria.combatsfx.sounds")

	/** Constant gain applied to every combat sound. */
	public const val MASTER = 0.7

	public object Config {
		private fun flag(name: String, z: Boolean) = System.getProperty(name)?.toBooleanStrictOrNull() ?: z
		private fun number(name: String, d: Double) = System.getProperty(name)?.toDoubleOrNull() ?: d

		/** Master switch; off, nothing runs. */
		@JvmField
		public var enabled: Boolean = flag("obnoria.combatsfx", true)

		/** Sounds for other players' swings and hits. */
		@JvmField
		public var others: Boolean = flag("obnoria.combatsfx.others", true)

		/** Hit and block thuds on the hitsplat event. */
		@JvmField
		public var hits: Boolean = flag("obnoria.combatsfx.hits", true)

		/** Landing and jumping thumps when a player leaves or touches the ground. */
		@JvmField
		public var jumps: Boolean = flag("obnoria.combatsfx.jumps", true)

		/** Keep RuneScape's own weapon attack sounds under free-combat swings; off mutes
		 * them near someone who swung recently. */
		@JvmField
		public var classic: Boolean = flag("obnoria.combatsfx.classic", false)

		/** Stderr trace of every decision, with the chosen file, rate and clip phase. */
		@JvmField
		public var debug: Boolean = flag("obnoria.combatsfx.debug", false)

		/** Master gain in dB on top of [MASTER] */
		@JvmField
		public var gainDb: Double = number("obnoria.combatsfx.gain", 0.0)

		/** Hearing reach in tiles. */
		@JvmField
		public var rangeTiles: Double = number("obnoria.combatsfx.range", 14.0)

		/** Most combat voices playing at once. */
		@JvmField
		public var voices: Int = number("obnoria.combatsfx.voices", 12.0).toInt()
	}

	/** Centre pan position. */
	private const val CENTRE = 8192

	private fun startOn(mixer: PcmStreamMixer, bank: Bank, index: Int, rate: Int, volume: Int, pan: Int): Voice? {
		// An index outside the bank or a buffer of another type starts no voice.
		val buffer = bank.buffers.getOrNull(index) as? AudioBuffer ?: return null
		val stream = buffer.getStream(rate, volume, pan)
		// Zero loops means the clip plays once.
		stream.setNumLoops(0)
		mixer.addSubStream(stream)
		return CombatSfxStartOnClosure(stream)
	}

	/** Voices on the confirmation line's mixer. */
	private object ConfirmSink : VoiceSink {
		override fun start(bank: Bank, index: Int, rate: Int, volume: Int, pan: Int): Voice? {
			return startOn(ConfirmLine.mixer, bank, index, rate, volume, pan)
		}
	}

	/** Voices on the game sound mixer; none while audio is off. */
	private object MixerSink : VoiceSink {
		override fun start(bank: Bank, index: Int, rate: Int, volume: Int, pan: Int): Voice? {
			val mixer = AmbientSound.gameSounds ?: return null
			return startOn(mixer, bank, index, rate, volume, pan)
		}
	}

	/**
	 * Where combat files come from: the override directory when it holds the set,
	 * otherwise the jar.
	 */
	private object RuntimeBanks : BankLoader {
		private const val MAX_FILES = 16
		private val counts = HashMap<String, Int>()

		fun forget() = synchronized(counts) { counts.clear() }

		fun fileCount(set: String): Int {
			// The count is cached per set; a set counted before loading is overwritten by the
			// number of files that actually decoded.
			synchronized(counts) { counts[set]?.let { return it } }
			val n = files(set, read = false).size
			synchronized(counts) { counts[set] = n }
			return n
		}

		/**
		 * The set's WAV files as name and bytes, at most [MAX_FILES]; the bytes stay
		 * empty unless [read] is set.
		 */
		private fun files(set: String, read: Boolean): List<Pair<String, ByteArray>> {
			val override = OVERRIDE
			if (!override.isNullOrBlank() && File(override, set).isDirectory) {
				val files = File(override, set)
					.listFiles { f -> f.isFile && f.name.endsWith(".wav", ignoreCase = true) } ?: return emptyList()
				// Files are sorted before taking the first MAX_FILES, so the chosen subset does
				// not depend on the directory listing order.
				return files.sortedWith(CombatSfxRuntimeBanksFilesInlinedSortedByClosure()).take(MAX_FILES).map { it.nameWithoutExtension to if (read) it.readBytes() else ByteArray(0) }
			}
			val files = ArrayList<Pair<String, ByteArray>>()
			// Jar sets are numbered 01.wav upward; the first missing number ends the set, so a gap
			// hides every later file.
			for (n in 1..MAX_FILES) {
				val name = "%02d".format(n)
				val bytes = CombatSfx::class.java.getResourceAsStream("/sounds/combat/$set/$name.wav")?.use { if (read) it.readBytes() else ByteArray(0) } ?: break
				files.add(name to bytes)
			}
			return files
		}

		override fun load(folder: String): Bank {
			// Banks are resampled to the player's output rate, or 22050 Hz before the player
			// reports one.
			val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050
			val names = ArrayList<String>()
			val buffers = ArrayList<AudioBuffer>()
			for ((name, bytes) in files(folder, read = true)) {
				val pcm = WavReader.read(bytes)
				if (pcm == null) {
					System.err.println("[CombatSfx] sounds/combat/$folder/$name.wav is not 16-bit PCM, skipped")
					continue
				}
				val resampled = Resampler(pcm.sampleRate, rate).resample(pcm.samples)
				// 16-bit samples are scaled into about -1 to 1 by dividing by 32768.
				buffers.add(AudioBuffer(rate, FloatArray(resampled.size) { resampled[it] / 32768f }, 0, 0, false))
				names.add(name)
			}
			synchronized(counts) { counts[folder] = buffers.size }
			return Bank(folder, names, buffers)
		}
	}

	/** World units per tile. */
	private const val TILE = 512

	/** Hitsplat of a miss */
	private const val MISSED = 8

	/**
	 * Damage hitsplat ids by style; ids from [OTHERS_HITSPLATS] on are hits by other players.
	 */
	private val MELEE_HITS = intArrayOf(0, 10, 14, 24)
	private val RANGED_HITS = intArrayOf(1, 11, 15, 25)
	private val MAGIC_HITS = intArrayOf(2, 12, 16, 26)

	/** Typeless damage hitsplat ids */
	private val TRUE_HITS = intArrayOf(3, 17)

	/** Element of your own latest attack swing, if it had one. */
	@JvmField
	public var ownElement: String? = null

	/** True while the map loads for a cutscene or a cinematic plays; combat stays quiet then. */
	private fun filming(): Boolean = Client.MAP_LOADING_STAGE == CUTSCENE_STAGE || CinematicDirector.active()

	/** Per-entity combat state */
	private val actors = WeakHashMap<PathingEntity, Actor>()

	/** What is tracked for one entity */
	private class Actor {
		val watch = ClipWatch()

		/** Airborne, from motion.airborne() */
		var airborne = false

		/** Current combat kit */
		var kit = "unarmed"

		/** Last cycle this swung, for classic-sound suppression */
		var lastAttack = -1073741824
	}

	private class PendingHit(val victim: WeakReference<PathingEntity>, val hitsplat: Int, val amount: Int, val at: Int)

	private class Prepared(val table: SfxTable?, val banks: List<Bank>, val error: Throwable?)

	/** The parsed table, null until loaded. */
	private var table: SfxTable? = null

	/** Combat clip marks by clip name */
	private var clips: Map<String, ClipInfo> = emptyMap()

	/** Voice playback, the footsteps mechanism */
	private var sounds: StepSounds? = null

	/** Hits waiting for their cycle */
	private val pending = ArrayList<PendingHit>()

	/** Result of the latest play, reused */
	private val played = StepSounds.Played()

	/** True once a failure disables the feature */
	private var failed = false

	private var initialised = false

	/** Filled by the loader thread, consumed on the game thread */
	@Volatile
	private var prepared: Prepared? = null

	/** Last cycle the per-cycle work ran */
	private var lastCycle = Int.MIN_VALUE

	/** Appearance values with this bit hold an item id. */
	private const val ITEM_BIT = 0x40000000
	private const val ITEM_MASK = ITEM_BIT - 1

	/** Appearance slot of the shield */
	private const val SHIELD_SLOT = 5

	/** Appearance slot of the body armour */
	private const val BODY_SLOT = 4

	/** Shuffle bags for confirmation sounds, by set */
	private val confirmBags = HashMap<String, ShuffleBag>()

	@JvmStatic
	public fun warm() {
		if (!Config.enabled || failed) return
		HitConfirm.register()
		ConfirmLine.start()
		if (!initialised) init()
	}

	@JvmStatic
	public fun console(arguments: String) {
		val tokens = arguments.split(Regex("\\s+")).filter { it.isNotEmpty() }
		val command = tokens.getOrNull(0)?.lowercase()
		val argument = tokens.getOrNull(1)
		// Any argument other than on, including none, switches the option off.
		val on = argument.equals("on", true)
		when (command) {
			"on", "off" -> {
				// Turning on or off also clears failed, so this is the way to retry after a
				// failure.
				Config.enabled = command == "on"; failed = false
				Console.writeLine("Combat sounds ${if (Config.enabled) "on" else "off"}")
			}
			"others" -> {
				Config.others = on
				Console.writeLine("Other players' combat sounds ${if (on) "on" else "off"}")
			}
			"hits" -> {
				Config.hits = on
				Console.writeLine("Hit sounds ${if (on) "on" else "off"}")
			}
			"jumps" -> {
				Config.jumps = on
				Console.writeLine("Jump sounds ${if (on) "on" else "off"}")
			}
			"classic" -> {
				Config.classic = on
				Console.writeLine("RuneScape's own weapon attack sounds ${if (on) "kept under free-combat swings" else "replaced by free-combat swings"}")
			}
			"debug" -> {
				Config.debug = on
				Console.writeLine("Combat sound trace ${if (on) "on (stderr)" else "off"}")
			}
			"gain" -> {
				val db = argument?.toDoubleOrNull()
				if (db == null) {
					Console.writeLine("Usage: combatsfx gain <dB> (now ${Config.gainDb})")
					return
				}
				Config.gainDb = db
				Console.writeLine("Combat sound gain $db dB")
			}
			"play" -> {
				val entity = PlayerUpdate.MY_PLAYER
				if (argument != null && entity != null) {
					Console.writeLine(if (play(entity, argument)) "Played $argument" else "Could not play $argument (no such set, or still loading)")
					return
				}
				Console.writeLine("Usage: combatsfx play <set>")
			}
			"reload" -> {
				reload()
				Console.writeLine("Combat sounds reloading (see stderr)")
			}
			"confirm" -> Console.writeLine(HitConfirm.console(arguments.trim().substringAfter(' ', "")))
			"status", null -> {
				val state = if (Config.enabled && !failed) "on" else if (failed) "off (failed)" else "off"
				val sets = table?.sets?.size ?: 0
				val varied = clips.size
				val voices = sounds?.liveVoices() ?: 0
				val kit = PlayerUpdate.MY_PLAYER?.let { actors[it]?.kit } ?: "-"
				Console.writeLine("Combat sounds $state; others ${Config.others}, hits ${Config.hits}, jumps ${Config.jumps}, classic ${Config.classic}, debug ${Config.debug}, gain ${Config.gainDb} dB, range ${Config.rangeTiles} tiles; $sets sets, $varied clips, $voices voices; your kit $kit")
			}
			else -> Console.writeLine("Usage: combatsfx [on|off|others on|off|hits on|off|jumps on|off|classic on|off|debug on|off|gain <dB>|play <set>|reload]")
		}
	}

	/**
	 * Called after an entity moves: once a cycle fires the due hits and pumps hit
	 * confirmations, then watches a player's clips.
	 */
	@JvmStatic
	public fun afterMove(entity: PathingEntity, cutscene: Boolean) {
		// Nothing is watched or fired during cutscenes or cinematics, and hits due then are fired
		// late or dropped as stale afterwards.
		if (!Config.enabled || failed || cutscene || filming()) return
		try {
			// The hit queue and confirmations run once per client cycle even though this is called
			// for every moving entity; lastCycle is the guard.
			if (Client.cycles != lastCycle) {
				lastCycle = Client.cycles
				firePendingHits()
				HitConfirm.pump()
			}
			if (entity is PlayerEntity) watch(entity)
		} catch (e: Exception) {
			fail(e)
		}
	}

	/** Queues a hitsplat on [victim] to sound at cycle [at]. */
	@JvmStatic
	public fun onHit(victim: PathingEntity, hitsplat: Int, amount: Int, at: Int) {
		if (!Config.enabled || !Config.hits || failed || hitsplat < 0 || filming()) return
		try {
			// The queue is capped at MAX_PENDING; hits arriving while it is full are dropped, not
			// sounded.
			if (pending.size < MAX_PENDING) pending.add(PendingHit(WeakReference(victim), hitsplat, amount, at))
		} catch (e: Exception) {
			fail(e)
		}
	}

	/**
	 * Play a named set as coming from an entity. Returns whether it sounded; false when
	 * off, failed, still loading or the set is unknown.
	 */
	@JvmStatic
	public fun play(entity: PathingEntity, setName: String, gainDb: Double = 0.0): Boolean {
		if (!Config.enabled || failed || !init()) return false
		val set = table?.sets?.get(setName) ?: return false
		return try {
			emit(entity, set, "custom", gainDb, own = entity === PlayerUpdate.MY_PLAYER)
		} catch (e: Exception) {
			fail(e)
			false
		}
	}

	/**
	 * True when a classic attack sound should be muted because a free-combat swing plays
	 * for it: one sent to you after your own recent swing, or one at a tile near someone
	 * who swung recently.
	 */
	@JvmStatic
	public fun mutesClassic(soundId: Int, position: Int): Boolean {
		if (!Config.enabled || Config.classic || failed) return false
		val map = table ?: return false
		if (soundId !in map.classic) return false

		return try {
			val cycles = Client.cycles
			val muted = if (position < 0) {
				// Unpositioned: it plays to you, so it counts as yours if you swung recently.
				val mine = PlayerUpdate.MY_PLAYER
				val actor = mine?.let { actors[it] }
				// Cycles since the last swing, compared against CLASSIC_CYCLES; lastAttack starts
				// far in the past so a fresh actor never counts.
				actor != null && cycles - actor.lastAttack <= CLASSIC_CYCLES
			} else {
				// Positioned at a tile: muted if someone who swung recently stands near it.
				val tx = (position shr 16) and 0xff
				val tz = (position shr 8) and 0xff
				actors.any { (entity, actor) ->
					if (cycles - actor.lastAttack > CLASSIC_CYCLES) return@any false
					val pos = entity.absolutePosition.coords
					// Shifting by 9 turns world units into tiles, since TILE is 512 (2^9).
					val x = pos.x.toInt() shr 9
					val z = pos.z.toInt() shr 9
					// Matches within a square of CLASSIC_TILES each way, so a 5 by 5 tile area,
					// not a circle.
					abs(x - tx) <= CLASSIC_TILES && abs(z - tz) <= CLASSIC_TILES
				}
			}
			if (muted && Config.debug) System.err.println("[CombatSfx] c=$cycles muted classic sound $soundId (${if (position < 0) "to you" else "at its tile"})")
			muted
		} catch (e: Exception) {
			fail(e)
			false
		}
	}

	/** Plays a player's jump and landing thumps and the marks of its current combat clip. */
	private fun watch(player: PlayerEntity) {
		val mine = PlayerUpdate.MY_PLAYER ?: return
		val own = player === mine
		if (!own && !Config.others) return
		if (!init()) return
		val sfxTable = table ?: return
		val actor = actors.getOrPut(player) { Actor() }
		val motion = player.motion

		// Edge-detected against the per-entity flag so each transition sounds once.
		if (Config.jumps) {
			val airborne = motion.airborne()
			// Only a change in the airborne state sounds, so one jump gives one jump thump and one
			// landing thump.
			if (airborne != actor.airborne) {
				actor.airborne = airborne
				val kit = kitOf(player, actor)
				val set = sfxTable.setFor(kit, if (airborne) "jump" else "land")
				if (set != null) emit(player, set, if (airborne) "jump" else "land", own = own)
			}
		}

		// A combat clip, or else a partial sequence, is what gets watched.
		val action = motion.action
		val clip = action.clip
		val sequence = action.sequence
		// A plain sequence is only watched when it is partial; a full non-clip sequence produces
		// no marks.
		val active: Any? = clip ?: sequence?.takeIf { action.partial }
		val info = when {
			// A clip marked rsTimed uses marks derived from the sequence length instead of its own
			// stored marks.
			clip != null -> clips[clip.name]?.let { if (it.rsTimed) ClipMarks.sequenceInfo(action.length()) else it }
			active != null -> ClipMarks.sequenceInfo(action.length())
			else -> null
		}
		if (info == null) {
			// With nothing to watch the watcher is reset with an empty plan, so the next clip
			// starts from a clean state.
			actor.watch.update(null, 0.0, 0.0, { emptyList() }) { }
			return
		}

		actor.watch.update(
			active,
			action.time,
			action.previousTime,
			{ startAt ->
				val kit = kitOf(player, actor)
				val windup = sfxTable.kits[kit]?.containsKey("windup") == true
				ClipMarks.plan(info, startAt, action.rate, windup, action.warp) { event, element -> peakOf(sfxTable, actor.kit, event, element) }
			},
		) { mark ->
			// An attack with an element uses the element's set before the kit's.
			val set = (if (mark.event == "attack") mark.element?.let { sfxTable.elementSet(it) } else null) ?: sfxTable.setFor(actor.kit, mark.event)
			if (set != null) {
				if (mark.event == "attack") {
					// lastAttack is stamped only when an attack set exists, so swings without a
					// sound never mute classic sounds.
					actor.lastAttack = Client.cycles
					if (own) ownElement = mark.element
				}
				emit(player, set, mark.event, own = own)
			}
		}
	}

	/** Peak of the event's set, or 0 for events without one */
	private fun peakOf(table: SfxTable, kit: String, event: String, element: String?): Double = when (event) {
		"attack" -> (element?.let { table.elementSet(it) } ?: table.setFor(kit, event))?.peak ?: 0.0
		"rollland" -> table.setFor(kit, event)?.peak ?: 0.0
		else -> 0.0
	}

	private fun kitOf(player: PlayerEntity, actor: Actor): String {
		val table = table ?: return actor.kit
		val equipment = WeaponFamily.equipment(player.playerAppearance)
		actor.kit = table.kitFor(WeaponFamily.familyOf(equipment), if (equipment.weapon == -1) null else TypeLists.OBJ?.list(equipment.weapon)?.name, equipment.weaponClass)
		return actor.kit
	}

	/** Sounds the queued hits whose cycle has come; ones more than [STALE_CYCLES] late are dropped. */
	private fun firePendingHits() {
		if (pending.isEmpty() || !init()) return
		val cycles = Client.cycles
		val iterator = pending.iterator()
		while (iterator.hasNext()) {
			val hit = iterator.next()
			// Hits not yet due stay queued; due ones are removed before the victim and staleness
			// checks, so a collected or late hit is never retried.
			if (hit.at > cycles) continue
			iterator.remove()
			val victim = hit.victim.get() ?: continue // gone; drop
			// A hit more than STALE_CYCLES past its cycle, e.g. due at 100 and reached at 126, is
			// dropped silently.
			if (cycles - hit.at > STALE_CYCLES) continue
			hit(victim, hit.hitsplat, hit.amount)
		}
	}

	/** Picks and plays the sound for one hitsplat on [victim]. */
	private fun hit(victim: PathingEntity, hitsplat: Int, amount: Int) {
		val sfxTable = table ?: return
		val mine = PlayerUpdate.MY_PLAYER ?: return
		val own = victim === mine

		if (hitsplat == MISSED) {
			// A miss on a player with a shield plays a block.
			if (victim is PlayerEntity && wornItem(victim, SHIELD_SLOT) != null) {
				sfxTable.setFor("default", "block")?.let { emit(victim, it, "block", own = own) }
			}
			return
		}

		val melee = hitsplat in MELEE_HITS
		val ranged = hitsplat in RANGED_HITS
		val damaging = melee || ranged || hitsplat in MAGIC_HITS || hitsplat in TRUE_HITS
		if (!damaging || amount <= 0) return

		if (own) {
			sfxTable.setFor("default", "hurt")?.let { emit(victim, it, "hurt", own = true) }
			return
		}

		// Magic hits on others make no thud; only your own hurt sound reacts to them.
		if (!melee && !ranged && hitsplat !in TRUE_HITS) return
		// Ids from OTHERS_HITSPLATS up are other players' hits and follow the others switch.
		if (hitsplat >= 14 && !Config.others) return

		// Below OTHERS_HITSPLATS the hit is yours, which both allows skipping a thud already
		// played on contact and plays it at your own sound volume.
		val mine0 = hitsplat < 14
		if (mine0 && HitConfirm.skipsThud(victim)) {
			trace(victim, "hit", "-", "skipped: a contact thud already played")
			return
		}

		val target = when {
			ranged -> "arrow"
			armoured(sfxTable, victim) -> "armour"
			else -> "hit"
		}
		// Only a plain hit of yours uses your current kit's set; arrows, armour and others' hits
		// use the default kit.
		val kit = if (mine0 && target == "hit") actors[mine]?.kit ?: "default" else "default"
		sfxTable.setFor(kit, target)?.let { emit(victim, it, target, own = mine0) }
	}

	/** Whether the victim counts as armoured: an NPC by name, a player by body item. */
	private fun armoured(sfxTable: SfxTable, victim: PathingEntity): Boolean = when (victim) {
		is NpcEntity -> sfxTable.armoured(victim.definitions?.name)
		is PlayerEntity -> sfxTable.armoured(wornItem(victim, BODY_SLOT))
		else -> false
	}

	/** Name of the item worn in an appearance slot, or null. */
	private fun wornItem(player: PlayerEntity, slot: Int): String? {
		val values = player.playerAppearance?.appearance ?: return null
		val value = values.getOrNull(slot) ?: return null
		// Without ITEM_BIT the slot holds no item and counts as empty; the low bits are the item
		// id.
		if (value and ITEM_BIT == 0) return null
		return TypeLists.OBJ?.list(value and ITEM_MASK)?.name
	}

	/** Plays a contact thud on [victim] as your own melee hit. */
	internal fun contactThud(victim: PathingEntity) {
		if (!Config.enabled || !Config.hits || failed || filming() || !init()) return
		try {
			// Hitsplat 0 is the first melee id and amount 1 passes the damage check, so this goes
			// down the own-melee path.
			hit(victim, 0, 1)
		} catch (e: Exception) {
			fail(e)
		}
	}

	/** Plays one sound of [setName] centred, pitched by [cents]; returns its voice. */
	internal fun playConfirm(setName: String, gainDb: Double, cents: Double): Voice? {
		if (!Config.enabled || failed || filming() || !init()) return null
		return try {
			val sfxTable = table ?: return null
			val set = sfxTable.sets?.get(setName) ?: return null
			val bank = sounds?.bank(setName) ?: return null
			// An empty bank plays nothing, which also keeps the shuffle bag from being built with
			// size zero.
			if (bank.size <= 0) return null
			val preferredSound = PreferenceManager.preferences?.soundEffectVolume?.value ?: 0
			val volume = StepSounds.volume(preferredSound, MASTER * StepSounds.dbToGain(Config.gainDb), 1.0, set.gainDb + gainDb, 1.0, 1.0)
			if (volume <= 0) return null
			// A shuffle bag per set is made on first use with that bank's size and is not rebuilt
			// if the bank changes size.
			val index = confirmBags.getOrPut(setName) { ShuffleBag(bank.size, Random.Default) }.draw()
			// Playback rate in 1/256 units scaled by cents: 0 cents gives 256 (unchanged), +1200
			// gives 512 (an octave up), -1200 gives 128.
			val rate = (256 * 2.0.pow(cents / 1200)).roundToInt()
			// Prefer the confirmation line once it is running.
			val sink: VoiceSink = if (ConfirmLine.ready()) ConfirmSink else MixerSink
			sink.start(bank, index, rate, volume, CENTRE)
		} catch (e: Exception) {
			fail(e)
			null
		}
	}

	/** Plays [set] positioned at [entity]; returns whether a voice started. */
	private fun emit(entity: PathingEntity, set: SfxTable.SoundSet, event: String, extraDb: Double = 0.0, own: Boolean): Boolean {
		val sounds = sounds ?: return false
		val sfxTable = table ?: return false
		val mine = PlayerUpdate.MY_PLAYER ?: return false
		if (AmbientSound.gameSounds == null) return false // audio off

		val position = entity.absolutePosition.coords
		val playerPos = mine.absolutePosition.coords
		val deltaX = (position.x - playerPos.x).toInt()
		val deltaZ = (position.z - playerPos.z).toInt()

		// Sounds on yourself play at full distance weight, centred.
		val mine2 = entity === mine
		// Sounds from another plane are never heard; your own sounds skip the plane and distance
		// checks.
		if (!mine2 && entity.plane != mine.plane) return false
		val range = if (mine2) 1.0 else StepSounds.distanceGain(hypot(deltaX.toDouble(), deltaZ.toDouble()), Config.rangeTiles)
		// Below 2% distance weight nothing starts, so far sounds do not take voices.
		if (range < 0.02) return false

		val prefs = PreferenceManager.preferences
		// Your own sounds follow the sound effect slider, everyone else's the ambient slider.
		val slider = (if (own) prefs?.soundEffectVolume else prefs?.ambientSoundVolume)?.value ?: 0
		// Others are quieter than you: players at 0.8, NPCs and other entities at 0.7.
		val masterGain = if (own) 1.0 else if (entity is PlayerEntity) 0.8 else 0.7
		val volume = StepSounds.volume(slider, MASTER * StepSounds.dbToGain(Config.gainDb), 1.0, set.gainDb + sfxTable.gainDb(event) + extraDb, masterGain, range)
		val pan = if (mine2) CENTRE else StepSounds.positionalPan(deltaX, deltaZ, Camera.cameraRoll)
		if (volume <= 0) {
			trace(entity, event, set.name, "silent ${if (slider == 0) "muted" else "far"}")
			return false
		}
		sounds.play(set.name, entity, own, volume, pan, played)
		if (played.started) ConfirmCapture.mark(event, set.name)
		trace(entity, event, set.name, if (played.started) "${played.file} vol=${played.volume} pan=${played.pan} rate=${played.rate} voices=${played.voices}" else "silent ${played.reason}")
		return played.started
	}

	/** Debug trace line for one sound decision. */
	private fun trace(entity: PathingEntity, event: String, set: String, what: String) {
		if (!Config.debug) return
		val who = when {
			entity === PlayerUpdate.MY_PLAYER -> "me"
			entity is PlayerEntity -> entity.displayName ?: "player"
			entity is NpcEntity -> entity.definitions?.name ?: "npc"
			else -> "entity"
		}
		val action = (entity as? PlayerEntity)?.motion?.action
		val clip = action?.let { it.clip?.name ?: if (it.sequence != null) "seq" else "-" } ?: "-"
		System.err.println("[CombatSfx] c=${Client.cycles} who=$who event=$event set=$set clip=$clip t=${"%.3f".format(action?.time ?: 0.0)} $what")
	}

	/**
	 * Starts loading the table and its banks on a background thread on the first call,
	 * and answers true once they are in place. A failed load turns the feature off.
	 */
	private fun init(): Boolean {
		if (table != null) return true
		if (!initialised) {
			initialised = true
			prepared = null
			// Parsing and bank loading run off the game thread; the result is published through
			// the volatile prepared field and only installed on the game thread by a later init
			// call.
			Thread({
				val result = try {
					val loaded = SfxTable.parse(readTable())
					val banks = loaded.usedSets().filter { RuntimeBanks.fileCount(it) > 0 }.map { RuntimeBanks.load(it) }
					Prepared(loaded, banks, null)
				} catch (e: Exception) {
					Prepared(null, emptyList(), e)
				}
				prepared = result
			}, "combatsfx-init").apply {
				isDaemon = true
				priority = Thread.NORM_PRIORITY
				start()
			}
			return false
		}
		// Until the loader thread has stored its result, every call answers false, so callers stay
		// silent rather than block.
		val ready = prepared ?: return false
		val loaded = ready.table
		// A load error is logged once; failed stays set until reload or the on/off console command
		// clears it.
		if (loaded == null) {
			if (!failed) {
				failed = true
				System.err.println("[CombatSfx] could not load the combat sound table, combat sounds are off: ${ready.error}")
			}
			return false
		}
		clips = ClipMarks.index(CombatTable.families)
		sounds = StepSounds(MixerSink, RuntimeBanks).also {
			it.maxVoices = Config.voices
			for (bank in ready.banks) it.preload(bank)
		}
		// The table is assigned last, after clips and sounds are in place, because a non-null
		// table is what makes later init calls return true at once.
		table = loaded
		// Sets the table uses that ended up with no loaded sounds, listed in the startup line
		// only; they stay in the table and simply play nothing.
		val missing = loaded.usedSets().filter { set -> ready.banks.none { it.folder == set && it.size > 0 } }
		System.err.println("[CombatSfx] on: ${loaded.kits.size} kits, ${ready.banks.sumOf { it.size }} sounds in ${ready.banks.count { it.size > 0 }} sets, ${clips.size} combat clips${if (missing.isEmpty()) "" else "; no sounds for $missing"}")
		return true
	}

	/** The table text: override directory first, then the jar resource. */
	private fun readTable(): String {
		val override = OVERRIDE
		if (!override.isNullOrBlank()) {
			val file = File(override, "sfx.txt")
			if (file.isFile) return file.readText()
		}
		return CombatSfx::class.java.getResourceAsStream(TABLE)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: error("$TABLE is missing")
	}

	/** Contain a failure: log, disable, drop state. */
	private fun fail(e: Exception) {
		failed = true
		System.err.println("[CombatSfx] failed, combat sounds are off for this session")
		e.printStackTrace()
		// Tracked actors and queued hits are dropped so nothing half-processed runs if the feature
		// is turned back on.
		actors.clear()
		pending.clear()
	}

	/** Forget the parsed data and start loading it again. */
	private fun reload() {
		// Clearing initialised and table makes the next init start a new loader thread; any thread
		// still running may later overwrite prepared.
		initialised = false
		prepared = null
		table = null
		sounds?.reload()
		sounds = null
		actors.clear(); pending.clear()
		RuntimeBanks.forget()
		failed = false
		init()
	}

	/** Hitsplat ids from here on are other players' hits. */
	private const val OTHERS_HITSPLATS = 14

	/** Hits this many cycles late are dropped. */
	private const val STALE_CYCLES = 25

	/** Most hits queued at once; later ones are dropped. */
	private const val MAX_PENDING = 64

	/** How close a classic attack sound is to someone swinging to count as theirs. */
	private const val CLASSIC_TILES = 2

	/** How recently, in cycles, they must have swung. */
	private const val CLASSIC_CYCLES = 80

	/** Map loading stage of a cutscene. */
	private const val CUTSCENE_STAGE = 4
}
