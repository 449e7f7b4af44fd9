package com.allabex.game.runetek5.graphics.hd.gl

// Minimal vertex shader that passes both texture coordinate sets through.
private val SYNTHETIC_VERTEX_SOURCE = """
void main() {
    gl_TexCoord[0] = gl_MultiTexCoord0;
    gl_TexCoord[1] = gl_MultiTexCoord1;
    gl_Position = ftransform();
}
"""

const val CUBE_SAMPLER_UNIT = 5

// Default texture-generation planes: S from x, T from y, R and Q zero.
private fun defaultTexGenPlanes(): Array<FloatArray> = arrayOf(
    floatArrayOf(1f, 0f, 0f, 0f),
    floatArrayOf(0f, 1f, 0f, 0f),
    FloatArray(4),
    FloatArray(4),
)
