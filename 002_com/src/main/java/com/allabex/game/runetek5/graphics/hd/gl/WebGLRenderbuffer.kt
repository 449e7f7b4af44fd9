/*
 * Wraps a renderbuffer's integer name in its own type, apart from other GL names.
 */
package com.allabex.game.runetek5.graphics.hd.gl

class WebGLRenderbuffer(@JvmField val id: Int)
