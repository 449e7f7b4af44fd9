package com.allabex.game.runetek5.graphics.hd.gl

/**
 * These mode values match the OpenGL primitive constants so callers can pass GL modes directly.
 */
const val GL_QUADS = 0x7
const val GL_QUAD_STRIP = 0x8
const val GL_POLYGON = 0x9

private const val GL_LINES = 0x1
private const val GL_LINE_LOOP = 0x2
private const val GL_LINE_STRIP = 0x3

// -- Vertex layout --------------------------------------------------------------------------------------------------

// Vertex layout in the float buffer (16 floats per vertex):
//   0-2   position (x, y, z)
//   3-6   color    (r, g, b, a)
//   7-9   tex0     (u0, v0, r0)
//  10-12  normal   (nx, ny, nz)
//  13-15  tex1     (u1, v1, r1)
private const val FLOATS_PER_VERTEX = 16

/**
 * Offsets index floats within one vertex; vertex n's color starts at n * 16 + 3, e.g. vertex 2 at
 * 35.
 */
private const val OFFSET_COLOR = 3
private const val OFFSET_TEXCOORD0 = 7
private const val OFFSET_NORMAL = 10
private const val OFFSET_TEXCOORD1 = 13

// -- Capacity -------------------------------------------------------------------------------------------------------

private const val INITIAL_VERTEX_CAPACITY = 4096
/**
 * Index buffer capacity is sized in vertices spanned, grown independently of the vertex float
 * buffer.
 */
private const val INITIAL_INDEX_VERTEX_SPAN = 256

// -- Synthetic index tables ----------------------------------------------------------------------------------------

/**
 * The two triangles covering a quad with vertices `0, 1, 2, 3`.
 */
private val QUAD_TRIANGLES = intArrayOf(0, 1, 2, 0, 2, 3)
