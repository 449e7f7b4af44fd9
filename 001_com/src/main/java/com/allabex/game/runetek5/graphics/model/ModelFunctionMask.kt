/*
 * Bit flags for a model function mask, one bit per flag from 0x1 to 0x100000, plus composite masks
 * built by or-ing them. Callers test a mask against these values with bitwise and, as
 * ModelFunctionMaskGL does.
 */
package com.allabex.game.runetek5.graphics.model

object ModelFunctionMask {
    const val DISPLACE_X: Int = 0x1
    const val DISPLACE_Y: Int = 0x2
    const val DISPLACE_Z: Int = 0x4
    const val DISPLACE_NORMALS: Int = 0x8
    const val INVERT: Int = 0x10
    const val ALTERS_VERTICES: Int = 0x20
    const val DISABLE_TEXTURES: Int = 0x40
    const val ALTERS_COLOR: Int = 0x80
    const val ALTERS_ALPHA: Int = 0x100
    const val ALTERS_LIGHT: Int = 0x200
    const val ALTERS_BILLBOARDS: Int = 0x400
    const val HAS_TEXTURE_COORDS: Int = 0x800
    const val ALTERS_AMBIENT: Int = 0x1000
    const val ALTERS_CONTRAST: Int = 0x2000
    const val RECOLOR: Int = 0x4000
    const val RETEXTURE: Int = 0x8000
    const val SHADED: Int = 0x10000
    const val PROJECTION: Int = 0x20000
    const val SHADOWED: Int = 0x40000
    const val TINT: Int = 0x80000
    const val ALTERS_LIGHT_ALPHA: Int = 0x100000
    /**
     * TST is 0x70000, which is SHADED, PROJECTION and SHADOWED together. The retainsVertices
     * predicates test it as a group.
     */
    const val TST: Int = SHADED or PROJECTION or SHADOWED
    const val FULL_DISPLACEMENT: Int = DISPLACE_X or DISPLACE_Y or DISPLACE_Z
    /**
     * Leaves out DISPLACE_Y, so it covers the X and Z axes plus the normals.
     */
    const val ROTATE_WITH_NORMALS: Int = DISPLACE_X or DISPLACE_Z or DISPLACE_NORMALS
    const val ALTERS_FACES: Int = ALTERS_COLOR or ALTERS_ALPHA
    const val RESET_COLOR: Int = 0x97098
}
