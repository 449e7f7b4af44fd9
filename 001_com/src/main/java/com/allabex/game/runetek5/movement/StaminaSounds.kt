package com.allabex.game.runetek5.movement

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.sound.combat.CombatSfx
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer

/**
 * StaminaSounds - the three moments stamina makes an audible sound. The cues are read from the
 * `obnoria.stamina.sound.*` properties. [play] resolves a cue in this order:
 *   1. `none`         - the moment is deliberately silent;
 *   2. all digits     - a legacy `soundsynth` id, played through [AreaSoundPlayer] at [VOLUME]
 *      and [SAMPLE_RATE];
 *   3. otherwise      - a named cue through [CombatSfx].
 *
 * Sounds are cosmetic and client-local.
 */
public object StaminaSounds {

    /**
     * The defaults for all three properties are read once, when the object is first used; changing
     * a property later has no effect.
     */
    private val WINDED = System.getProperty("obnoria.stamina.sound.winded", "hurt")

    /**
     * An all-digit default is played through the legacy soundsynth path, not through CombatSfx.
     */
    private val REFUSED = System.getProperty("obnoria.stamina.sound.refused", "2277")

    private val RECOVERED = System.getProperty("obnoria.stamina.sound.recovered", "6185")

    /** Legacy-path volume. Only used for a digit cue. */
    private const val VOLUME = 110

    /** Legacy-path sample rate. Only used for a digit cue. */
    private const val SAMPLE_RATE = 256

    /** Gain of the winded cue, in dB. */
    private const val EXHALE_DB = -8.0

    /** Pitch shift of the winded cue, in cents. */
    private const val EXHALE_CENTS = -250.0

    /** Played when the player is winded. */
    public fun winded(): Unit = play(WINDED, EXHALE_DB, EXHALE_CENTS)

    /** Played when a stamina spend is refused. */
    public fun refused(): Unit = play(REFUSED, 0.0, 0.0)

    /** Played when a pool has recovered. */
    public fun recovered(): Unit = play(RECOVERED, 0.0, 0.0)

    private fun play(cue: String, gainDb: Double, cents: Double) {
        // Only the exact lowercase "none" silences a moment; any other spelling is treated as a
        // named cue.
        if (cue == "none") return
        // No sound plays until the local player exists, so a cue fired before login is dropped.
        if (PlayerUpdate.MY_PLAYER == null) return

        try {
            // Any string that parses as an Int counts as a digit cue, including a signed one such
            // as "-5".
            val synth = cue.toIntOrNull()
            if (synth != null) {
                // Gain and pitch only apply to named cues; the legacy path uses its own volume and rate.
                AreaSoundPlayer.playSoundSynth(synth, 1, 0, VOLUME, SAMPLE_RATE)
            } else {
                // Gain and pitch only take effect here; with the defaults only the winded cue
                // passes non-zero values.
                CombatSfx.playConfirm(cue, gainDb, cents)
            }
        } catch (e: RuntimeException) {
            // Cosmetic only: a failing sound is logged and otherwise ignored.
            System.err.println("[Stamina] sound " + cue + " failed: " + e)
        }
    }
}
