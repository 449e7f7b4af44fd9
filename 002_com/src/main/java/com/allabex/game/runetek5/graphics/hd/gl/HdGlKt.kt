/*
 * Holds shared constants and helpers for the GL emulation: target and program enum values, the
 * extension names reported as supported or unsupported, folding of 1D texture targets onto 2D, and
 * array slicing.
 */
package com.allabex.game.runetek5.graphics.hd.gl

/**
 * These values match the standard OpenGL enums for these targets and capabilities.
 */
internal const val GL_TEXTURE_1D = 0x0DE0
internal const val GL_TEXTURE_3D = 0x806F
internal const val GL_MULTISAMPLE = 0x809D

/**
 * ARB program enums with their standard OpenGL values.
 */
private const val GL_VERTEX_PROGRAM_ARB = 0x8620
private const val GL_FRAGMENT_PROGRAM_ARB = 0x8804
private const val GL_PROGRAM_ERROR_POSITION_ARB = 0x864B
internal const val GL_PROGRAM_FORMAT_ASCII_ARB = 0x8875

/** Fake extension gating: enabled GL-emulation features. */
internal val CORE_EXTENSIONS: Set<String> =
    setOf(
        "GL_ARB_multitexture",
        "GL_ARB_texture_env_combine",
        "GL_ARB_vertex_buffer_object",
        "GL_ARB_vertex_shader",
        "GL_ARB_fragment_shader",
        "GL_ARB_texture_cube_map",
        "GL_EXT_texture3D",
        "GL_EXT_framebuffer_object",
        "GL_EXT_framebuffer_blit",
        "GL_EXT_framebuffer_multisample",
        "GL_ARB_multisample",
        "GL_ARB_texture_float",
        "GL_ARB_half_float_pixel",
        "GL_ARB_shader_objects",
        "GL_ARB_shading_language_100",
        "GL_ARB_vertex_program",
    )

/** Extensions reported as unsupported. */
internal val UNSUPPORTED_EXTENSIONS: Set<String> =
    setOf(
        "GL_ARB_fragment_program",
        "GL_ARB_texture_rectangle",
    )

/** GL_TEXTURE_1D collapses onto a 2D texture internally. */
internal fun fixTarget(target: Int): Int = if (target == GL_TEXTURE_1D) GlConstants.GL_TEXTURE_2D else target

/**
 * Copies count ints starting at offset into a new array. A null source yields count zeros, and an
 * offset plus count past the source's size throws.
 */
internal fun slice(
    data: IntArray?,
    offset: Int,
    count: Int,
): IntArray {
    if (data == null) return IntArray(count)
    val r = IntArray(count)
    for (i in 0 until count) r[i] = data[offset + i]
    return r
}

/**
 * Float counterpart of the int slice, with the same null and bounds behaviour.
 */
internal fun slice(
    data: FloatArray?,
    offset: Int,
    count: Int,
): FloatArray {
    if (data == null) return FloatArray(count)
    val r = FloatArray(count)
    for (i in 0 until count) r[i] = data[offset + i]
    return r
}
