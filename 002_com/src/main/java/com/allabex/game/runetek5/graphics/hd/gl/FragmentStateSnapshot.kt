package com.allabex.game.runetek5.graphics.hd.gl

/*
 * Captures the fixed-function fragment state of a [GlState] so it can be compared against, or
 * exchanged with, the live state.
 */

internal class FragmentStateSnapshot {

    /* Every restorable scalar, packed into three typed arrays: 16 ints per texture unit plus the
     * alpha func; 6 floats per unit plus alpha ref and fog; the alpha-test and fog flags. */

    private val ints = IntArray(49)

    /**
     * The layout is 6 floats per unit (rgb scale, alpha scale, env colour rgba) in 0..17, then
     * alphaRef 18, fogStart 19, fogEnd 20 and fogColor 21..24.
     */
    private val floats = FloatArray(25)

    /**
     * Only slots 0 and 1 (alpha test and fog) are written. The rest stay false in both copies, so
     * they never break a match.
     */
    private val flags = BooleanArray(5)

    /**
     * Three slots per unit, in the order 2D, 3D, cube map.
     */
    private val textures = arrayOfNulls<WebGLTexture>(9)

    /**
     * Before the first save, matches compares the live projection version against -1.
     */
    private var projectionVersion = -1

    private val textureVersions = IntArray(3)

    /**
     * The slot order here must mirror setUnitInts exactly, or a swap scrambles the state.
     */
    private fun GlState.unitInts(unit: Int, out: IntArray, at: Int) {
        out[at] = textureTarget[unit]
        out[at + 1] = combineRgb[unit]
        out[at + 2] = combineAlpha[unit]
        out[at + 3] = source0Rgb[unit]
        out[at + 4] = source1Rgb[unit]
        out[at + 5] = source2Rgb[unit]
        out[at + 6] = operand0Rgb[unit]
        out[at + 7] = operand1Rgb[unit]
        out[at + 8] = operand2Rgb[unit]
        out[at + 9] = source0Alpha[unit]
        out[at + 10] = source1Alpha[unit]
        out[at + 11] = source2Alpha[unit]
        out[at + 12] = operand0Alpha[unit]
        out[at + 13] = operand1Alpha[unit]
        out[at + 14] = operand2Alpha[unit]
        out[at + 15] = if (texturingEnabled[unit]) 1 else 0
    }

    private fun GlState.setUnitInts(unit: Int, from: IntArray, at: Int) {
        textureTarget[unit] = from[at]
        combineRgb[unit] = from[at + 1]
        combineAlpha[unit] = from[at + 2]
        source0Rgb[unit] = from[at + 3]
        source1Rgb[unit] = from[at + 4]
        source2Rgb[unit] = from[at + 5]
        operand0Rgb[unit] = from[at + 6]
        operand1Rgb[unit] = from[at + 7]
        operand2Rgb[unit] = from[at + 8]
        source0Alpha[unit] = from[at + 9]
        source1Alpha[unit] = from[at + 10]
        source2Alpha[unit] = from[at + 11]
        operand0Alpha[unit] = from[at + 12]
        operand1Alpha[unit] = from[at + 13]
        operand2Alpha[unit] = from[at + 14]
        texturingEnabled[unit] = from[at + 15] != 0
    }

// Scratch buffers for reading the live state without allocating.

    private val scratchInts = IntArray(ints.size)

    private val scratchFloats = FloatArray(floats.size)

    private val scratchFlags = BooleanArray(flags.size)

    private fun GlState.read(i: IntArray, f: FloatArray, b: BooleanArray) {
        for (unit in 0..2) {
            unitInts(unit, i, unit * 16)
            f[unit * 6] = rgbScale[unit]
            f[unit * 6 + 1] = alphaScale[unit]
            // The colour is copied element by element, so no array reference to the live state is
            // held.
            textureEnvColor[unit].let { f[unit * 6 + 2] = it[0]; f[unit * 6 + 3] = it[1]; f[unit * 6 + 4] = it[2]; f[unit * 6 + 5] = it[3] }
        }
        i[48] = alphaFunc
        f[18] = alphaRef
        f[19] = fogStart
        f[20] = fogEnd
        f[21] = fogColor[0]
        f[22] = fogColor[1]
        f[23] = fogColor[2]
        f[24] = fogColor[3]
        b[0] = alphaTestEnabled
        b[1] = fogEnabled
    }

    private fun GlState.write(i: IntArray, f: FloatArray, b: BooleanArray) {
        for (unit in 0..2) {
            setUnitInts(unit, i, unit * 16)
            rgbScale[unit] = f[unit * 6]
            alphaScale[unit] = f[unit * 6 + 1]
            // Writing into the existing colour array keeps any reference to it elsewhere valid.
            textureEnvColor[unit].let { it[0] = f[unit * 6 + 2]; it[1] = f[unit * 6 + 3]; it[2] = f[unit * 6 + 4]; it[3] = f[unit * 6 + 5] }
            // The unit is marked dirty because its env state was replaced underneath the uniform
            // shadow. The next upload then re-sends it.
            texEnvDirty[unit] = true
        }
        alphaFunc = i[48]
        alphaRef = f[18]
        fogStart = f[19]
        fogEnd = f[20]
        fogColor[0] = f[21]
        fogColor[1] = f[22]
        fogColor[2] = f[23]
        fogColor[3] = f[24]
        alphaTestEnabled = b[0]
        fogEnabled = b[1]
        // The alpha and fog values were replaced as well, and this flag records that.
        ffpStateDirty = true
    }

    /** Capture the live fixed-function state, the bound textures and the matrix versions. */
    fun save(state: GlState) {
        state.read(ints, floats, flags)

        // Textures and matrix versions are captured only for comparison. swap exchanges neither.
        for (unit in 0..2) {
            textures[unit * 3] = state.boundTexture2D[unit]
            textures[unit * 3 + 1] = state.boundTexture3D[unit]
            textures[unit * 3 + 2] = state.boundTextureCubeMap[unit]
            textureVersions[unit] = state.matrixStack.version(GlEnum.GL_TEXTURE, unit)
        }
        projectionVersion = state.matrixStack.version(GlEnum.GL_PROJECTION)
    }

    /**
     * True when the live fixed-function state, bound textures and projection/texture matrix
     * versions equal this snapshot. Reuses the scratch buffers, so it allocates nothing.
     */
    fun matches(state: GlState): Boolean {
        // The cheap reference and version checks run first, so the full state is read only when
        // they all pass.
        if (projectionVersion != state.matrixStack.version(GlEnum.GL_PROJECTION)) return false
        for (unit in 0..2) {
            if (textures[unit * 3] !== state.boundTexture2D[unit] ||
                textures[unit * 3 + 1] !== state.boundTexture3D[unit] ||
                textures[unit * 3 + 2] !== state.boundTextureCubeMap[unit]) return false
            if (textureVersions[unit] != state.matrixStack.version(GlEnum.GL_TEXTURE, unit)) return false
        }
        state.read(scratchInts, scratchFloats, scratchFlags)
        for (k in ints.indices) if (ints[k] != scratchInts[k]) return false
        for (k in floats.indices) if (floats[k] != scratchFloats[k]) return false
        for (k in flags.indices) if (flags[k] != scratchFlags[k]) return false
        return true
    }

    /**
     * Exchange the captured fixed-function state with the live state: [state] takes the
     * snapshot's values and the snapshot keeps the displaced live values for the next [swap].
     */
    fun swap(state: GlState) {
        // The live values must be read into scratch before write overwrites them. Otherwise the
        // displaced state would be lost.
        state.read(scratchInts, scratchFloats, scratchFlags)

        state.write(ints, floats, flags)

        // The arrays are copied rather than swapped, so ints, floats and flags keep their
        // identity, and the scratch buffers stay free for matches.
        scratchInts.copyInto(ints)
        scratchFloats.copyInto(floats)
        scratchFlags.copyInto(flags)
    }
}
