package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Integer name standing in for a WebGL buffer object.
 */
class WebGLBuffer(@JvmField val id: Int)
