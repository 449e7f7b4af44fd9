/*
 * Wraps a framebuffer's integer name in its own type, apart from other GL names.
 */
package com.allabex.game.runetek5.graphics.hd.gl

class WebGLFramebuffer(@JvmField val id: Int)
