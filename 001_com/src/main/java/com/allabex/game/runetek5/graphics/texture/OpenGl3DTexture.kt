package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import prinevio.OpenGL
import kotlin.jvm.JvmField

/**
 * A 3D texture.
 */
public class OpenGl3DTexture : OpenGlTexture {

	/* Instance variables */

	@JvmField
	public val width: Int

	/**
	 * Every texture of this class is 128 x 128 x 16, which is the 262144 texel count passed to the
	 * super constructor.
	 */
	@JvmField
	public val height: Int

	@JvmField
	public val depth: Int

	/* Constructors */

	/**
	 * Create an empty 3D texture.

	 * @param toolkit The active opengl toolkit.
	 * @param internalFormat The OpenGlTexture format.
	 * @param actionFormat The opengl texture action format.
	 */
	public constructor(toolkit: OpenGlToolkit, internalFormat: GLFormat, actionFormat: GLActionFormat)
		: super(toolkit, 32879 /* GL_TEXTURE_3D */, internalFormat, actionFormat, 262144, false) {
		this.width = 128
		this.height = 128
		this.depth = 16
		activeToolkit.bindTextureForMutation(this)
		// A null pointer allocates the full 128 x 128 x 16 volume with undefined contents.
		val dataPtr = null
		// 5121 = GL_UNSIGNED_BYTE
		OpenGL.glTexImage3Dub(textureTarget, 0, OpenGlToolkit.getInternalTextureFormat(this.internalFormat, this.actionFormat), width, height, depth, 0, OpenGlToolkit.format(this.internalFormat), 5121, dataPtr, 0)
		setLinearTextureFilter(true)
	}

	/**
	 * Create 3D texture.

	 * @param toolkit The active opengl toolkit.
	 * @param internalFormat The OpenGlTexture format.
	 * @param actionFormat The opengl texture action format.
	 * @param data The byte data to add to the texture.
	 * @param pixelFormat The current pixel format.
	 */
	public constructor(toolkit: OpenGlToolkit, internalFormat: GLFormat, actionFormat: GLActionFormat, data: ByteArray, pixelFormat: GLFormat)
		: super(toolkit, 32879, internalFormat, actionFormat, 262144, false) {
		this.width = 128
		this.height = 128
		this.depth = 16
		activeToolkit.bindTextureForMutation(this)
		// 3317 = GL_UNPACK_ALIGNMENT
		OpenGL.glPixelStorei(3317, 1)
		// data must hold 262144 texels in pixelFormat, ordered one slice after another.
		OpenGL.glTexImage3Dub(textureTarget, 0, OpenGlToolkit.getInternalTextureFormat(this.internalFormat, this.actionFormat), width, height, depth, 0, OpenGlToolkit.format(pixelFormat), 5121, data, 0)
		OpenGL.glPixelStorei(3317, 4)
		setLinearTextureFilter(true)
	}

	/**
	 * Copies a region of the framebuffer into one depth slice of this texture.
	 *
	 * @param depth the depth slice.
	 * @param width the width.
	 * @param height the height.
	 */
	public fun copy(depth: Int, width: Int, height: Int) {
		activeToolkit.bindTextureForMutation(this)
		// Copies from the framebuffer's lower-left corner (0, 0) into slice depth, at the slice's
		// own origin.
		OpenGL.glCopyTexSubImage3D(textureTarget, 0, 0, 0, depth, 0, 0, width, height)
		OpenGL.glFlush()
	}

}
