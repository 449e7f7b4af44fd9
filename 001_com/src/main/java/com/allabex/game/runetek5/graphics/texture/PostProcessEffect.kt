/*
 * Base for effects a toolkit can keep in a node list: subclasses supply drawing, shader setup and
 * teardown, while defaults report one textured face, no loaded texture and the pixel action
 * format.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat

abstract class PostProcessEffect(@JvmField val activeToolkit: OpenGlToolkit) : Node<PostProcessEffect>() {

	@JvmField
	var isActive = false

	abstract fun draw(texture: OpenGl2DTexture)

	abstract fun destroy()

	abstract fun resetTexture()

	abstract fun calculateMipmaps(s: Int, t: Int)

	open fun getTexturedFaces(): Int = 1

	open fun loadTexture(): Boolean = false

	open fun getFormat(): GLActionFormat = GLActionFormat.PIXEL_FORMAT

	/**
	 * JvmName avoids a JVM signature clash with the isActive property's getter.
	 */
	@JvmName("isActiveNow")
	fun isActive(): Boolean = isActive

	abstract fun createShaders(): Boolean

	abstract fun displayPresent(): Boolean
}
