package com.obnoria.onboarding.mossfists

import kotlin.math.PI
import kotlin.math.sin

/** How strongly the red warning vignette shows while the sergeant winds up an attack. */
object MossfistsTelegraph {
    private const val FADE_IN_SECONDS = 0.15
    private const val FADE_OUT_SECONDS = 0.2
    private const val PULSES_PER_SECOND = 2.5

    /**
     * The vignette's alpha [age] seconds into a telegraph that lasts [seconds]: it fades in, pulses
     * faster as the blow nears, and fades out as it lands. Zero outside the telegraph.
     */
    fun alpha(age: Double, seconds: Double): Double {
        // Age equal to seconds counts as outside, so the last instant is already 0.
        if (seconds <= 0.0 || age < 0.0 || age >= seconds) return 0.0
        val fadeIn = (age / FADE_IN_SECONDS).coerceAtMost(1.0)
        val fadeOut = ((seconds - age) / FADE_OUT_SECONDS).coerceAtMost(1.0)
        val progress = age / seconds
        // The phase speeds up with progress, so the pulse runs near 2.5 per second at the start
        // and faster toward the end.
        val pulse = 0.5 + 0.5 * sin(2.0 * PI * PULSES_PER_SECOND * age * (1.0 + progress))
        // The base rises from 0.35 to 0.65 over the telegraph, and the pulse adds up to 0.25 more.
        return (fadeIn * fadeOut * (0.35 + 0.3 * progress + 0.25 * pulse)).coerceIn(0.0, 1.0)
    }
}
