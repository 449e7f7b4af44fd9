/*
 * Exposes one face of a cube map texture as a render target: both reported sizes come from the
 * cube map's largestMaterialSize, and getFrameRenderBuffer attaches that face at mipmapLevel to
 * the bound framebuffer.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.framebuffer.NativeRenderBuffer
import prinevio.OpenGL
import kotlin.jvm.JvmField

/**
 * Allows a Cube Face to be rendered to.
 */
public class OpenGlAttachableCubeMapTexture(
	@JvmField
	public val cubeMapTexture: OpenGlArbCubeMapTexture,
	@JvmField
	public val cubeFaceTarget: Int
) : NativeRenderBuffer {
	/* Instance variables */

	@JvmField
	public var mipmapLevel: Int = 0

	/* NativeRenderBuffer implementation */

	public override fun getUseWidth(): Int {
		// Cube faces are square, each created as largestMaterialSize by largestMaterialSize.
		return cubeMapTexture.largestMaterialSize
	}

	public override fun getUseHeight(): Int {
		return cubeMapTexture.largestMaterialSize
	}

	public override fun deallocate() {
	}

	/**
	 * mipmapLevel is read on each call, so changes must precede attaching.
	 */
	public override fun getFrameRenderBuffer(attachment: Int) {
		// 36160 = GL_FRAMEBUFFER_EXT
		OpenGL.glFramebufferTexture2DEXT(36160, attachment, cubeFaceTarget, cubeMapTexture.activeHandle, mipmapLevel)
	}

}
