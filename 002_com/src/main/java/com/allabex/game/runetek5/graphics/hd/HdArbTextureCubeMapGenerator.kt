/*
 * Lazily builds one cube texture from six face materials and keeps it for later reads. Until every
 * face material is cached by the toolkit's material provider, the getter returns null and stores
 * nothing, so callers must keep asking. Face ids and pixels are staged in companion arrays that
 * all instances share.
 */
package com.allabex.game.runetek5.graphics.hd

import kotlin.jvm.JvmField

class HdArbTextureCubeMapGenerator(private val glToolkit: HdToolkit?, private val material1: Int, private val material2: Int, private val material3: Int, private val material4: Int, private val material5: Int, private val material6: Int) : HdEnvironmentSampler() {
	private var builtCubeTexture: HdCubeTexture? = null

	override val cubeTexture: HdCubeTexture? get() {
		if (this.builtCubeTexture == null) {
			val textureSource = this.glToolkit!!.materialProvider
			faceMaterialIds[3] = material4
			faceMaterialIds[4] = material5
			faceMaterialIds[2] = material3
			faceMaterialIds[5] = material6
			faceMaterialIds[1] = material2
			faceMaterialIds[0] = material1
			var mipmapping = false
			var _size = 0

			// All faces use the largest size among the six. One non-small face among five small
			// ones gives 128 for every face. Mipmapping is on if any face asks for it.
			for (k in 0..5) {
				if (!textureSource!!.isCached(faceMaterialIds[k])) {
					// Nothing is stored here, so a later read tries the build again.
					return null
				}

				val type = textureSource.getMaterial(faceMaterialIds[k])!!
				var size = if (type.isSmall) 64 else 128
				if (_size < size) {
					_size = size
				}
				if (type.mipmapping > 0) {
					mipmapping = true
				}
			}

			for (i: Int in 0..5) {
				// Each face is resampled to the common square size.
				faceTexturePixels[i] = textureSource!!.getPixels(faceMaterialIds[i], 1.0F, _size, _size, false)
			}

			this.builtCubeTexture = HdCubeTexture(this.glToolkit, 6407, _size, mipmapping, faceTexturePixels)
		}
		return this.builtCubeTexture
	}

	companion object {
		@JvmField
		val faceTexturePixels: Array<IntArray?> = arrayOfNulls<IntArray>(6)
		@JvmField
		val faceMaterialIds: IntArray = IntArray(6)
	}

}
