package com.allabex.game.runetek5.graphics.modern.postprocess

import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper

/**
 * Modern per-pixel dynamic lights.
 *
 * Packs the registered light sources into flat arrays uploaded as
 * `uFilmLightCount` / `uFilmLightPos` / `uFilmLightColor`.
 *
 * Capped at [MAX] lights.
 */
object FilmLighting {
    /** Maximum number of lights uploaded per frame. */
    const val MAX = 64

    /** Per-pixel lighting switch; can be disabled through the `render.filmpixel` property. */
    @JvmField
    var perPixel: Boolean = System.getProperty("render.filmpixel")?.toBooleanStrictOrNull() ?: true

    /** Lights packed this frame. */
    @JvmField
    var count: Int = 0

    // Scratch, four floats per light for position and colour.
    @JvmField val position = FloatArray(MAX * 4)
    @JvmField val colour = FloatArray(MAX * 4)

    /** Uploads the film-light uniforms onto a freshly-bound [program]. */
    fun upload(program: ShaderProgram) {
        val countAt = program.getUniformLocation("uFilmLightCount")
        if (countAt < 0) return // shader has no film lights
        // With per-pixel lighting off, a count of 0 is uploaded, so the shader sees no lights
        // whatever [count] holds.
        val n = if (perPixel) count else 0
        GLWrapper.uniform1i(countAt, n)
        // With no lights, the position and colour arrays are never sent.
        if (n <= 0) return
        val posAt = program.getArrayUniformLocation("uFilmLightPos")
        val colAt = program.getArrayUniformLocation("uFilmLightColor")
        // n vec4 values are read from each array, so n must not exceed MAX or the read runs past
        // the 64-light scratch.
        if (posAt >= 0) GLWrapper.uniform4fv(posAt, position, n)
        if (colAt >= 0) GLWrapper.uniform4fv(colAt, colour, n)

        val hot = program.getUniformLocation("uFilmLightHot")
        // A negative filmHot is uploaded as 0.
        if (hot >= 0) GLWrapper.uniform1f(hot, SceneLook.filmHot.coerceAtLeast(0f))
    }
}
