/*
 * Wraps a program's integer name in its own type, apart from shader or buffer names.
 */
package com.allabex.game.runetek5.graphics.hd.gl

class WebGLProgram(@JvmField val id: Int)
