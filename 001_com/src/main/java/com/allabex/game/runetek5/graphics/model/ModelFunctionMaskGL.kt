/*
 * Turns a model function mask of ModelFunctionMask bits into yes/no answers about what geometry a
 * model changes or must keep. Some methods also take a second preferenceFlags mask, tested against
 * the same vertex bits. The simple predicates test one bit or a small group of bits. The
 * requires...Rebuild and retains... predicates combine them: retainsNormals calls
 * requiresNormalsBufferRebuild and requiresColorBufferRebuild, which in turn call altersLight,
 * altersShading, altersColor and altersAlpha. Every method is stateless, and @JvmStatic lets Java
 * call them as static methods.
 */
package com.allabex.game.runetek5.graphics.model

object ModelFunctionMaskGL {
    /**
     * These GL flags form a separate bit set that none of the methods below read.
     */
    const val EMPTY: Int = 0x0
    const val SMOOTH_EDGES: Int = 0x1
    const val WIREFRAME_MODE: Int = 0x2
    const val TRANSPARENT: Int = 0x4

    /**
     * Tests the vertex group FULL_DISPLACEMENT, INVERT and ALTERS_VERTICES (0x37). hasNormals,
     * requiresColorBufferRebuild and retainsNormals test the same 0x37 group against
     * preferenceFlags.
     */
    @JvmStatic
    fun altersVerticePosition(functionMask: Int): Boolean {
        return functionMask and (ModelFunctionMask.FULL_DISPLACEMENT or ModelFunctionMask.INVERT
                or ModelFunctionMask.ALTERS_VERTICES) != 0
    }

    /**
     * Any one of ALTERS_COLOR, RECOLOR or TINT is enough, so a tint-only mask of 0x80000 returns
     * true.
     */
    @JvmStatic
    fun altersColor(functionMask: Int): Boolean {
        return functionMask and (ModelFunctionMask.ALTERS_COLOR or ModelFunctionMask.RECOLOR
                or ModelFunctionMask.TINT) != 0
    }

    @JvmStatic
    fun altersAlpha(functionMask: Int): Boolean {
        return functionMask and (ModelFunctionMask.ALTERS_ALPHA or ModelFunctionMask.ALTERS_LIGHT_ALPHA) != 0
    }

    @JvmStatic
    fun altersFacing(functionMask: Int): Boolean {
        return functionMask and ModelFunctionMask.INVERT != 0
    }

    @JvmStatic
    fun altersTextures(functionMask: Int): Boolean {
        return functionMask and ModelFunctionMask.RETEXTURE != 0
    }

    /**
     * Broader than altersBillboards. For example, ALTERS_COLOR alone (0x80) returns true here but
     * false from altersBillboards.
     */
    @JvmStatic
    fun copyBillboards(functionMask: Int): Boolean {
        return (functionMask and (ModelFunctionMask.ALTERS_COLOR or ModelFunctionMask.ALTERS_ALPHA
                or ModelFunctionMask.ALTERS_BILLBOARDS or ModelFunctionMask.RECOLOR
                or ModelFunctionMask.RETEXTURE)) != 0
    }

    @JvmStatic
    fun altersShading(functionMask: Int): Boolean {
        return functionMask and ModelFunctionMask.SHADED != 0
    }

    /**
     * hasVertices, hasColors, hasElementsBuffer and hasTextureCoordinates all test only
     * HAS_TEXTURE_COORDS, so they always return the same answer.
     */
    @JvmStatic
    fun hasVertices(functionMask: Int): Boolean {
        return functionMask and ModelFunctionMask.HAS_TEXTURE_COORDS != 0
    }

    /**
     * Needs both masks: HAS_TEXTURE_COORDS in functionMask and any 0x37 vertex bit in
     * preferenceFlags. For example, (0x800, 0) gives false and (0x800, 0x20) gives true.
     */
    @JvmStatic
    fun hasNormals(functionMask: Int, preferenceFlags: Int): Boolean {
        return functionMask and ModelFunctionMask.HAS_TEXTURE_COORDS != 0 && preferenceFlags and (ModelFunctionMask.FULL_DISPLACEMENT
                or ModelFunctionMask.INVERT or ModelFunctionMask.ALTERS_VERTICES) != 0
    }

    @JvmStatic
    fun hasColors(functionMask: Int): Boolean {
        return functionMask and ModelFunctionMask.HAS_TEXTURE_COORDS != 0
    }

    /**
     * True when ALTERS_VERTICES and ALTERS_LIGHT are both set, or when either INVERT or
     * DISPLACE_NORMALS is set. For example, 0x20 alone gives false, 0x220 gives true, and 0x8
     * gives true.
     */
    @JvmStatic
    fun altersLight(functionMask: Int): Boolean {
        return ((functionMask and (ModelFunctionMask.ALTERS_VERTICES or ModelFunctionMask.ALTERS_LIGHT))
                == (ModelFunctionMask.ALTERS_VERTICES
                or ModelFunctionMask.ALTERS_LIGHT)) or (functionMask and (ModelFunctionMask.INVERT
                or ModelFunctionMask.DISPLACE_NORMALS) != 0)
    }

    @JvmStatic
    fun hasElementsBuffer(functionMask: Int): Boolean {
        return functionMask and ModelFunctionMask.HAS_TEXTURE_COORDS != 0
    }

    /**
     * Always false without HAS_TEXTURE_COORDS. Otherwise it is true for ambient, contrast,
     * retexture, colour or alpha changes. A light or shading change counts only when
     * preferenceFlags has no 0x37 bit: for functionMask 0x10800 (SHADED plus HAS_TEXTURE_COORDS),
     * preferenceFlags 0 gives true but 0x20 gives false.
     */
    @JvmStatic
    fun requiresColorBufferRebuild(functionMask: Int, preferenceFlags: Int): Boolean {
        return hasColors(functionMask) && ((functionMask and (ModelFunctionMask.ALTERS_AMBIENT
                or ModelFunctionMask.ALTERS_CONTRAST or ModelFunctionMask.RETEXTURE) != 0)
                or altersColor(functionMask)
                or altersAlpha(functionMask)
                || ((preferenceFlags and (ModelFunctionMask.FULL_DISPLACEMENT or ModelFunctionMask.INVERT
                or ModelFunctionMask.ALTERS_VERTICES) == 0)
                and (altersLight(functionMask) or altersShading(functionMask))))
    }

    /**
     * Returns false for every call; altersTextureUV forwards to it.
     */
    @JvmStatic
    fun altersTextureCoordinates(): Boolean {
        return false
    }

    @JvmStatic
    fun hasTextureCoordinates(functionMask: Int): Boolean {
        return functionMask and ModelFunctionMask.HAS_TEXTURE_COORDS != 0
    }

    /**
     * Keeps X if any TST bit is set, X itself is altered, or any axis is altered with
     * HAS_TEXTURE_COORDS. For example, INVERT alone (0x10) gives false, but 0x810 gives true,
     * because INVERT alters Z.
     */
    @JvmStatic
    fun retainsVerticesX(functionMask: Int): Boolean {
        return (functionMask and ModelFunctionMask.TST != 0) or altersVerticesX(functionMask)
                || altersAnyVerticeType(
            functionMask
        )
    }

    /**
     * The last clause repeats the 0x37 preferenceFlags test, so a colour rebuild only forces
     * normals to be kept when preferenceFlags has none of the vertex bits.
     */
    @JvmStatic
    fun retainsNormals(functionMask: Int, preferenceFlags: Int): Boolean {
        return (functionMask and ModelFunctionMask.SHADED != 0) or altersLight(functionMask)
                || requiresNormalsBufferRebuild(functionMask, preferenceFlags)
                || (preferenceFlags and (ModelFunctionMask.FULL_DISPLACEMENT or ModelFunctionMask.INVERT
                or ModelFunctionMask.ALTERS_VERTICES) == 0
                && requiresColorBufferRebuild(functionMask, preferenceFlags))
    }

    @JvmStatic
    fun retainsFaceColors(functionMask: Int, preferenceFlags: Int): Boolean {
        return altersColor(functionMask) || requiresColorBufferRebuild(functionMask, preferenceFlags)
    }

    @JvmStatic
    fun retainsFaceAlphas(functionMask: Int, preferenceFlags: Int): Boolean {
        return (functionMask and ModelFunctionMask.SHADOWED != 0) or altersAlpha(functionMask)
                || requiresColorBufferRebuild(functionMask, preferenceFlags)
    }

    /**
     * Face indices are kept for projection, shadowing, inversion or a colour rebuild.
     * copyElementsBuffer adds nothing beyond INVERT here, since it also requires INVERT.
     */
    @JvmStatic
    fun retainsFaceIndices(functionMask: Int, preferenceFlags: Int): Boolean {
        return (functionMask and (ModelFunctionMask.PROJECTION or ModelFunctionMask.SHADOWED) != 0) or altersFacing(functionMask)
                || requiresColorBufferRebuild(functionMask, preferenceFlags) || copyElementsBuffer(
            functionMask
        )
    }

    @JvmStatic
    fun retainsFaceMaterials(functionMask: Int, preferenceFlags: Int): Boolean {
        return (functionMask and ModelFunctionMask.HAS_TEXTURE_COORDS != 0) or altersTextures(functionMask)
                || requiresColorBufferRebuild(functionMask, preferenceFlags)
    }

    @JvmStatic
    fun retainsVerticesY(functionMask: Int): Boolean {
        return (functionMask and ModelFunctionMask.TST != 0) or altersVerticesY(functionMask)
                || altersAnyVerticeType(
            functionMask
        )
    }

    @JvmStatic
    fun altersTextureUV(): Boolean {
        return altersTextureCoordinates()
    }

    /**
     * Contrast, light or shading changes only count when hasNormals holds. For example,
     * ALTERS_CONTRAST with no HAS_TEXTURE_COORDS gives false.
     */
    @JvmStatic
    fun requiresNormalsBufferRebuild(functionMask: Int, preferenceFlags: Int): Boolean {
        return ((functionMask and ModelFunctionMask.ALTERS_CONTRAST != 0) or altersLight(functionMask)
                or altersShading(
            functionMask
        )) and hasNormals(functionMask, preferenceFlags)
    }

    @JvmStatic
    fun altersBillboards(functionMask: Int): Boolean {
        return functionMask and ModelFunctionMask.ALTERS_BILLBOARDS != 0
    }

    @JvmStatic
    fun altersFaces(functionMask: Int): Boolean {
        return functionMask and ModelFunctionMask.ALTERS_FACES != 0
    }

    /**
     * Needs INVERT together with HAS_TEXTURE_COORDS; for example, 0x10 gives false and 0x810 gives
     * true.
     */
    @JvmStatic
    fun copyElementsBuffer(functionMask: Int): Boolean {
        return altersFacing(functionMask) and hasElementsBuffer(functionMask)
    }

    @JvmStatic
    fun retainsVerticesZ(functionMask: Int): Boolean {
        return (functionMask and ModelFunctionMask.TST != 0) or altersVerticesZ(functionMask)
                || altersAnyVerticeType(
            functionMask
        )
    }

    /**
     * Requires HAS_TEXTURE_COORDS, so without that bit the retainsVertices predicates depend only
     * on TST and on their own axis bits.
     */
    @JvmStatic
    fun altersAnyVerticeType(functionMask: Int): Boolean {
        return (altersVerticesX(functionMask) or altersVerticesY(functionMask) or altersVerticesZ(functionMask)) and hasVertices(
            functionMask
        )
    }

    @JvmStatic
    fun altersVertices(functionMask: Int): Boolean {
        return functionMask and ModelFunctionMask.ALTERS_VERTICES != 0
    }

    @JvmStatic
    fun altersVerticesX(functionMask: Int): Boolean {
        return functionMask and (ModelFunctionMask.DISPLACE_X or ModelFunctionMask.ALTERS_VERTICES) != 0
    }

    @JvmStatic
    fun altersVerticesY(functionMask: Int): Boolean {
        return functionMask and (ModelFunctionMask.DISPLACE_Y or ModelFunctionMask.ALTERS_VERTICES) != 0
    }

    /**
     * Unlike X and Y, the Z axis also counts INVERT as an alteration.
     */
    @JvmStatic
    fun altersVerticesZ(functionMask: Int): Boolean {
        return functionMask and (ModelFunctionMask.DISPLACE_Z or ModelFunctionMask.INVERT
                or ModelFunctionMask.ALTERS_VERTICES) != 0
    }
}
