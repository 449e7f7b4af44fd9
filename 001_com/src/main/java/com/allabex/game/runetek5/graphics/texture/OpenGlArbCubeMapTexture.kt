package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import prinevio.OpenGL
import kotlin.jvm.JvmField

/**
 * Represents a cube map texture.
 */
public class OpenGlArbCubeMapTexture : OpenGlTexture {

	/* Instance variables */

	@JvmField
	public val largestMaterialSize: Int

	/* Constructors */

	// 34067 = GL_TEXTURE_CUBE_MAP, 34069 = GL_TEXTURE_CUBE_MAP_POSITIVE_X, 5121 = GL_UNSIGNED_BYTE
	public constructor(toolkit: OpenGlToolkit, format: GLFormat, actionFormat: GLActionFormat, largestMaterialSize: Int) : super(toolkit, 34067, format, actionFormat, largestMaterialSize * largestMaterialSize * 6, false) {
		// Each face is largestMaterialSize squared, so the super call counts six faces' worth of
		// texels.
		this.largestMaterialSize = largestMaterialSize
		activeToolkit.bindTextureForMutation(this)
		// The six face targets follow each other, starting at GL_TEXTURE_CUBE_MAP_POSITIVE_X, so
		// index + 34069 walks all of them.
		for (index in 0..5) {
			OpenGL.glTexImage2Dub(index + 34069, 0, OpenGlToolkit.getInternalTextureFormat(internalFormat, actionFormat), largestMaterialSize, largestMaterialSize, 0, OpenGlToolkit.format(internalFormat), 5121, null, 0)
		}
		setLinearTextureFilter(true)
	}

	/**
	 * pixelsForTextures needs at least six arrays, one per face in face-target order, each
	 * largestMaterialSize squared in size.
	 */
	public constructor(toolkit: OpenGlToolkit, format: GLFormat, actionFormat: GLActionFormat, largestMaterialSize: Int, mipmapping: Boolean, pixelsForTextures: Array<IntArray>) : super(toolkit, 34067, format, actionFormat, largestMaterialSize * largestMaterialSize * 6, mipmapping) {
		this.largestMaterialSize = largestMaterialSize
		activeToolkit.bindTextureForMutation(this)
		if (mipmapping) {
			for (index in 0..5) {
				OpenGlTexture.createMipmappedCubeTexture(index + 34069, OpenGlToolkit.getInternalTextureFormat(internalFormat, actionFormat), largestMaterialSize, largestMaterialSize, activeToolkit.pixelType, pixelsForTextures[index])
			}
		} else {
			for (index in 0..5) {
				// 32993 = GL_BGRA
				OpenGL.glTexImage2Di(index + 34069, 0, OpenGlToolkit.getInternalTextureFormat(internalFormat, actionFormat), largestMaterialSize, largestMaterialSize, 0, 32993, activeToolkit.pixelType, pixelsForTextures[index], 0)
			}
		}
		setLinearTextureFilter(true)
	}

	/**
	 * Create byte cube map texture

	 * @param toolkit The active opengl toolkit.
	 * @param format The OpenGlTexture format.
	 * @param actionFormat The opengl texture action format.
	 * @param data The byte data for each of the six faces.
	 * @param formatB The current pixel format.
	 */
	public constructor(toolkit: OpenGlToolkit, format: GLFormat, actionFormat: GLActionFormat, data: Array<ByteArray>, formatB: GLFormat) : super(toolkit, 34067, format, actionFormat, 64 * 64 * 6, false) {
		// This constructor is fixed at 64 x 64 faces; each of the six byte arrays in data must
		// match that size in formatB.
		this.largestMaterialSize = 64
		activeToolkit.bindTextureForMutation(this)
		for (index in 0..5) {
			OpenGL.glTexImage2Dub(index + 34069, 0, OpenGlToolkit.getInternalTextureFormat(internalFormat, actionFormat), 64, 64, 0, OpenGlToolkit.format(formatB), 5121, data[index], 0)
		}
		setLinearTextureFilter(true)
	}

	/* Instance methods */

	/**
	 * Gets an attachable texture for one face, so that it can be rendered to.
	 *
	 * @param faceIndex The index of the face.
	 * @return The attachable face.
	 */
	public fun getAttachableTexture(faceIndex: Int): FrameBuffer {
		// faceIndex is stored as the cube face target and handed straight to
		// glFramebufferTexture2DEXT, so it must be a GL cube face target constant rather than a
		// 0-5 index.
		return OpenGlAttachableCubeMapTexture(this, faceIndex)
	}

}
