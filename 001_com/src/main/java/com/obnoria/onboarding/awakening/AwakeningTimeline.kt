package com.obnoria.onboarding.awakening

/**
 * The awakening's timing: raw movie seconds -> the white-out schedule, the unfade, and the unveil rule.
 *
 * Two numbers come off the clock, both applied to a full-screen quad:
 *
 *  - whiteness: 0 before [WHITE_FROM], climbing to full white at [WHITE_FULL].
 *  - the unfade: the white overlay's remaining strength, going from full to nothing over [UNFADE_SECONDS].
 */
object AwakeningTimeline {
    /** The packaged movie's folder and file name. */
    const val FOLDER = "guthix_awakening"
    /**
     * Loaded via RecordedMovie.packaged with FOLDER.
     */
    const val FILE = "awakening.mp4"

    /** The fade to white begins. */
    const val WHITE_FROM = 26.0

    /** Movie second at which the screen is full white. */
    const val WHITE_FULL = 27.0

    /** The movie's audio ends here; the movie is closed after it. */
    const val AUDIO_END = 30.5

    /** Seconds of loading after which the movie is treated as failed. */
    const val LOAD_TIMEOUT = 20.0

    /** Minimum seconds of full white before the server's go may lift it. */
    const val MIN_WHITE_HOLD = 0.6

    /** Seconds the studio scene must have been on screen before the white may lift. */
    const val STUDIO_SETTLE = 0.3

    /** The safety ceiling on the white hold: past this the unveil happens regardless, so a lost go cannot
     *  wedge the awakening. */
    const val VEIL_TIMEOUT = 12.0

    /** The fade from white back to the scene. */
    const val UNFADE_SECONDS = 1.0

    /** Below this the overlay counts as clear. */
    private const val CLEAR = 0.002

    /** Full-screen white-out progress at [t] (0 before 26 s, full white at 27 s and after). */
    fun whiteness(t: Double): Double = smooth((t - WHITE_FROM) / (WHITE_FULL - WHITE_FROM))

    /** Remaining white strength [seconds] into the unfade: 1.0 at its start, 0.0 once the scene is fully
     *  back. */
    fun unfade(seconds: Double): Double = 1.0 - smooth(seconds / UNFADE_SECONDS)

    /** Whether the awakening may unveil. [heldWhite] is how long the full white has been held,
     *  [serverMovedOn] whether the server sent its go, [studioShown] how long the studio scene has been
     *  on screen, [curtain] the curtain's strength. */
    fun canUnveil(heldWhite: Double, serverMovedOn: Boolean, studioShown: Double, curtain: Double): Boolean =
        // Either the safety ceiling has passed, or every condition for a normal reveal holds.
        heldWhite >= AwakeningTimeline.VEIL_TIMEOUT ||
            heldWhite >= AwakeningTimeline.MIN_WHITE_HOLD &&
            serverMovedOn && studioShown >= AwakeningTimeline.STUDIO_SETTLE && curtain <= CLEAR

    /**
     * Smoothstep: the clamped input 0..1 maps to 3u^2-2u^3, easing in and out; e.g. 0.5 gives 0.5,
     * 0.25 gives 0.15625.
     */
    private fun smooth(x: Double): Double {
        // Clamping keeps whiteness at 0 before WHITE_FROM and 1 after WHITE_FULL, and unfade at 0
        // once UNFADE_SECONDS have passed.
        val u = x.coerceIn(0.0, 1.0)
        return u * u * (3 - 2 * u)
    }
}
