package com.allabex.game.runetek5.sound.footsteps

import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * The footstep sound engine. Pure logic: the [sink] produces voices, the
 * [loader] yields variant [Bank]s, and the [random] source is injected so
 * every policy below is deterministic under a seeded test.
 *
 * Each step picks a clip from its folder's [Bank] through a per-folder
 * [ShuffleBag], applies a small volume jitter and pitch wobble, and starts it
 * on the [sink] under a per-owner cap and a total voice cap.
 */
class StepSounds(
  private val sink: VoiceSink,
  private val loader: BankLoader,
  private val random: Random = Random.Default,
) {
  companion object {
    /** The mixer's linear unity (gains multiply from here). */
    const val UNITY = 16384

    /** Mixer volume at full preference, before the other gains. */
    const val RS_MAX = 8096

    /** The preference volume maximum. */
    const val PREF_MAX = 127

    /** Playback rate at the clip's natural pitch. */
    const val NATIVE_RATE = 256

    /** Pitch wobble in cents, each side of natural. */
    const val PITCH_CENTS = 50.0

    /** Per-step volume jitter, each side, in dB. */
    const val JITTER_DB = 1.5

    /** Voices tolerated per owner before a new one supersedes the oldest. */
    const val PER_ENTITY = 2

    const val MIN_DISTANCE_GAIN = 0.02

    const val FADE_SAMPLES = 441

    /** Who-gain for the local player's own steps. */
    const val WHO_OWN = 1.0

    /** Who-gain for other players' steps. */
    const val WHO_OTHER = 0.8

    /** Who-gain for NPC steps. */
    const val WHO_NPC = 0.7

    const val CLIP_GAIN = 0.85

    /** dB to linear amplitude: the standard `10^(dB/20)` law. */
    fun dbToGain(db: Double): Double = 10.0.pow(db / 20.0)

    /** The master gain: half of the linear value of [gainDb]. */
    fun master(gainDb: Double): Double = 0.5 * dbToGain(gainDb)

    /**
     * Per-gait gain. Types 1 to 5 have fixed gains; any other type blends
     * from walk (0.7) towards run by [runWeight], the run side rising with [fast].
     */
    fun gaitGain(
      type: Int,
      runWeight: Double,
      fast: Double,
    ): Double =
      when (type) {
        1 -> 1.0
        2, 3 -> dbToGain(1.0)
        4 -> 0.8
        5 -> 0.85
        else -> {
          val walkSide = 0.7
          // For example fast 0.5 gives a run side of 0.925; at runWeight 0.5 the gain is 0.8125.
          val runSide = 0.85 + (1.0 - 0.85) * fast.coerceIn(0.0, 1.0)
          walkSide + (runSide - walkSide) * runWeight.coerceIn(0.0, 1.0)
        }
      }

    /**
     * Distance falloff. [rangeTiles] is in 512-unit world tiles: full volume
     * within 256 units, then squared down to silence at the range.
     */
    fun distanceGain(
      distance: Double,
      rangeTiles: Double,
    ): Double {
      val far = rangeTiles * 512
      // A range of half a tile or less leaves no span past the near radius, and it would divide by
      // zero or go negative, so it is silent.
      if (far <= 256.0) return 0.0
      val near = 256
      // For example range 2 tiles gives far 1024; at distance 640 the cursor is 0.5 and the gain
      // is 0.25.
      val cursor = ((distance - near) / (far - near)).coerceIn(0.0, 1.0)
      return (1 - cursor) * (1 - cursor)
    }

    /**
     * The mixer volume rule: the preference scaled onto [RS_MAX], times the
     * master, gait, kind loudness, who and distance gains, clamped to [0, UNITY].
     */
    fun volume(
      pref: Int,
      master: Double,
      gait: Double,
      kindDb: Double,
      who: Double,
      distance: Double,
    ): Int {
      if (pref <= 0) return 0
      // For example pref 127 gives 8096 before the other gains; preferences above 127 push past it
      // until the final clamp.
      val relative = RS_MAX * (pref / PREF_MAX.toDouble())
      val value = relative * master * gait * dbToGain(kindDb) * who * distance
      return value.roundToInt().coerceIn(0, UNITY)
    }

    /** Own-step panning: a slight offset left or right of center. */
    fun ownPan(left: Boolean): Int = if (left) 7936 else 8448

    /**
     * Positional pan for a source at grid delta ([dx], [dz]) from the
     * listener, given the camera roll. Centered when on top of the listener;
     * the stereo width grows with distance up to full width.
     */
    fun positionalPan(
      dx: Int,
      dz: Int,
      cameraRoll: Int,
    ): Int {
      if (dx == 0 && dz == 0) return UNITY / 2
      // Distances are taxicab; within 512 units the width stays at its narrowest.
      val length = (kotlin.math.abs(dx) + kotlin.math.abs(dz) - 512).coerceAtLeast(0)
      // 2607.59... = 8192/pi, mapping radians onto the 14-bit angle range.
      var angle = (-cameraRoll - (atan2(dx.toDouble(), dz.toDouble()) * 2607.5945876176133).toInt() - 0x1000) and 0x3FFF
      if (angle > 8192) angle = 16384 - angle
      val radius = when {
        length <= 0 -> 0x2000
        length >= 4096 -> 0x4000
        else -> 0x2000 + length * 0x2000 / 4096
      }
      // At radius 0x2000 the pan spans 4096 to 12288; at 0x4000 it spans 0 to 16384. For example
      // angle 4096 with radius 0x2000 gives 4096 + 4096 = 8192, the center.
      return ((0x4000 - radius) shr 1) + angle * radius / 0x2000
    }
  }

  private val banks = HashMap<String, Bank>()
  private val bags = HashMap<String, ShuffleBag>()
  private val live = ArrayList<Live>()

  /** Total concurrent cap. Own steps outrank spectators. */
  @JvmField
  var maxVoices = 8

  private class Live(
    val voice: Voice,
    val owner: Any,
    val own: Boolean,
    val volume: Int,
  )

  /** One played step. Reused across calls. */
  class Played {
    /** Whether a voice actually started (else [reason] says why not). */
    @JvmField
    var started = false

    /** Why no voice started: cap, silence, empty folder, or a missing mixer. */
    @JvmField
    var reason = ""

    /** The clip that played (`<folder>/<name>`). */
    @JvmField
    var file = ""

    /** The final [0, 16384] volume after jitter. */
    @JvmField
    var volume = 0

    /** The pan as given. */
    @JvmField
    var pan = 0

    /** The pitched rate, native 256 = natural pitch. */
    @JvmField
    var rate = 0

    /** Live voice count after this step. */
    @JvmField
    var voices = 0
  }

  /** The bank for [folder], loading through [loader] on first use, memoized. */
  fun bank(folder: String): Bank {
    var loaded: Bank? = banks[folder]
    if (loaded == null) {
      loaded = try {
        loader.load(folder)
      } catch (failure: RuntimeException) {
        // a malformed file must not wedge the game loop; degrade to an empty
        // folder, which plays nothing.
        System.err.println("[Footsteps] could not load sounds/footsteps/$folder: $failure")
        // The empty bank is memoized, so the folder is not retried until reload.
        Bank(folder, emptyList(), emptyList())
      }
      banks[folder] = loaded
    }
    return loaded
  }

  /** Preload a bank, bypassing the loader. */
  fun preload(bank: Bank) {
    banks[bank.folder] = bank
  }

  /** Drop the banks and shuffle bags so the next step reloads. */
  fun reload() {
    banks.clear()
    bags.clear()
  }

  /** Live (pruned) voice count. */
  fun liveVoices(): Int {
    prune()
    return live.size
  }

  /**
   * Play one step from [folder] for [owner]. [own] marks the local player's
   * step, which outranks spectators at the voice cap; [volume] is a mixer
   * domain volume; [pan] is a mixer pan [0, 16384]. Writes the outcome into [result].
   */
  fun play(
    folder: String,
    owner: Any,
    own: Boolean,
    volume: Int,
    pan: Int,
    result: Played,
  ): Played {
    result.started = false
    result.file = ""
    result.volume = 0
    result.pan = pan
    result.rate = 0
    val bank = bank(folder)
    if (bank.size == 0) {
      result.reason = "$folder(empty)"
      // liveVoices prunes, so the count excludes voices that have finished.
      result.voices = liveVoices()
      return result
    }
    // Jitter is uniform in dB over plus or minus 1.5, so the gain lies between about 0.84 and
    // 1.19.
    val jitter = dbToGain((random.nextDouble() * 2 - 1) * JITTER_DB)
    val final = (volume * jitter).roundToInt().coerceIn(0, UNITY)
    // Rounding can bring a tiny volume to zero; no voice is started for it.
    if (final <= 0) {
      result.reason = "silent"
      result.voices = liveVoices()
      return result
    }
    prune()
    // Owner identity is by reference, so two equal but distinct owner objects keep separate
    // per-owner caps.
    val mine = live.filter { it.owner === owner }
    if (mine.size >= PER_ENTITY) {
      // The oldest of this owner's voices goes first, since live keeps start order; this runs
      // before the total cap check so it may free the needed slot.
      evict(mine.first())
    }
    if (live.size >= maxVoices) {
      // an own step outranks a spectator; a spectator never evicts an own step.
      val spectator = live.filter { !it.own }
      val quietest = spectator.minByOrNull { it.volume }
      if (!own) {
        if (quietest == null) {
          result.reason = "voice cap"
          result.voices = live.size
          return result
        }
        // Only a spectator quieter than every live voice may enter at the cap; at or below the
        // quietest live volume it is refused, even if that quietest voice is an own step.
        val floor = live.minOf { it.volume }
        if (final <= floor) {
          result.reason = "voice cap"
          result.voices = live.size
          return result
        }
        evict(quietest)
      } else {
        // An own step evicts the quietest spectator, or when every live voice is own, the oldest
        // live voice, so it always gets a slot.
        evict(quietest ?: live.first())
      }
    }
    // One bag per folder, created on first draw with the bank's size; reload clears bags so a
    // changed bank size gets a new bag.
    val index = bags.getOrPut(folder) { ShuffleBag(bank.size, random) }.draw()
    // pitch wobble: NATIVE_RATE is the clip's natural pitch.
    val cents = (random.nextDouble() * 2 - 1) * PITCH_CENTS
    // 50 cents either side gives a rate from about 249 to 263.
    val rate = (NATIVE_RATE * 2.0.pow(cents / 1200.0)).roundToInt()
    val voice = sink.start(bank, index, rate, final, pan)
    // The eviction above has already taken place even though no voice starts.
    if (voice == null) {
      result.reason = "no mixer"
      result.voices = live.size
      return result
    }
    live.add(Live(voice, owner, own, final))
    result.started = true
    result.reason = ""
    // Falls back to the index when the bank has fewer names than clips.
    result.file = "$folder/${bank.names.getOrElse(index) { "#$index" }}"
    result.volume = final
    result.rate = rate
    result.voices = live.size
    return result
  }

  /** Supersede [victim]: fade it out and drop it from the live voices. */
  private fun evict(victim: Live) {
    victim.voice.fadeOut()
    live.remove(victim)
  }

  private fun prune() {
    // Finished voices leave the live list here, not by callback, so counts are only current after
    // a prune.
    live.removeAll { !it.voice.playing() }
  }
}
