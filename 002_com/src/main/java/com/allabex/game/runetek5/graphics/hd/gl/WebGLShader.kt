/*
 * Wraps a shader's integer name in its own type, apart from program names.
 */
package com.allabex.game.runetek5.graphics.hd.gl

class WebGLShader(@JvmField val id: Int)
