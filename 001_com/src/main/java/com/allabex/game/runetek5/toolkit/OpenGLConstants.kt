/*
 * Defines OpenGL enumerant values as named compile-time constants, so code can use these names in
 * place of the raw numbers.
 */
package com.allabex.game.runetek5.toolkit

/**
 * The OpenGL enumerant values the OpenGL toolkit passes by name.
 */
object OpenGLConstants {
    /**
     * Each entry is a const val, so Kotlin copies the value into every use site. Callers must be
     * recompiled after a value here changes.
     */
    const val GL_TRIANGLES = 0x0004
    const val GL_QUADS = 0x0007
    const val GL_ONE = 1
    const val GL_SRC_COLOR = 0x0300
    const val GL_SRC_ALPHA = 0x0302
    const val GL_ONE_MINUS_SRC_ALPHA = 0x0303
    const val GL_DST_COLOR = 0x0306
    const val GL_UNSIGNED_SHORT = 0x1403
    const val GL_LIGHTING = 0x0B50
    const val GL_ALPHA_TEST = 0x0BC0
    const val GL_BLEND = 0x0BE2
    const val GL_DIFFUSE = 0x1201
    const val GL_POSITION = 0x1203
    const val GL_QUADRATIC_ATTENUATION = 0x1209
    const val GL_MODELVIEW = 0x1700
    const val GL_TEXTURE = 0x1702
    const val GL_REPLACE = 0x1E01
    const val GL_MODULATE = 0x2100
    const val GL_TEXTURE_ENV = 0x2300
    const val GL_TEXTURE_ENV_COLOR = 0x2201
    const val GL_LIGHT2 = 0x4002
    const val GL_ADD = 0x0104
    /**
     * Texture units are numbered from this value: unit n is GL_TEXTURE0 + n.
     */
    const val GL_TEXTURE0 = 0x84C0
    const val GL_SUBTRACT = 0x84E7
    const val GL_INTERPOLATE = 0x8575
    const val GL_PREVIOUS = 0x8578
    const val GL_SRC0_ALPHA = 0x8588
    const val GL_OPERAND0_ALPHA = 0x8598
    const val GL_ARRAY_BUFFER = 0x8892
}
