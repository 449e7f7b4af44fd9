/*
 * Holds one identity kit definition decoded from an opcode stream, and builds its body and head
 * meshes from a shared model resource. decode(Packet) fills the model ids and the recolor and
 * retexture pairs. identityTypeList must be set before any cached check or mesh build, because
 * each reaches modelResource through it and locks on it.
 */
package com.allabex.game.runetek5.config.identitykit

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.graphics.model.Mesh

class IdkType {

	@JvmField var bodyModels: IntArray? = null

	@JvmField val headModels = intArrayOf(-1, -1, -1, -1, -1)

	@JvmField var recolorSrc: ShortArray? = null

	@JvmField var recolorDst: ShortArray? = null

	@JvmField var retexSrc: ShortArray? = null

	@JvmField var retexDst: ShortArray? = null

	@JvmField var identityTypeList: IdkTypeList? = null

	/**
	 * Reads opcodes until a zero terminator, passing each one to the two-argument decode.
	 */
	internal fun decode(stream: Packet) {
		while (true) {
			val opcode = stream.readUByte()
			if (opcode == 0) break
			decode(stream, opcode)
		}
	}

	fun decode(buffer: Packet, opcode: Int) {
		when {
			// The byte is read to keep the stream aligned, and its value is discarded.
			opcode == 1 -> buffer.readUByte()
			opcode == 2 -> {
				// A count of 0 leaves bodyModels as an empty array rather than null.
				val count = buffer.readUByte()
				bodyModels = IntArray(count)
				for (i in 0 until count) {
					bodyModels!![i] = buffer.readBigSmart()
				}
			}
			opcode == 40 -> {
				val count = buffer.readUByte()
				recolorSrc = ShortArray(count)
				recolorDst = ShortArray(count)
				// Source and destination values are interleaved, so a count of 2 reads src0, dst0,
				// src1, dst1.
				for (i in 0 until count) {
					recolorSrc!![i] = buffer.readUShort().toShort()
					recolorDst!![i] = buffer.readUShort().toShort()
				}
			}
			opcode == 41 -> {
				val count = buffer.readUByte()
				retexSrc = ShortArray(count)
				retexDst = ShortArray(count)
				for (i in 0 until count) {
					retexSrc!![i] = buffer.readUShort().toShort()
					retexDst!![i] = buffer.readUShort().toShort()
				}
			}
			// Opcode 62, for example, sets head slot 2.
			opcode in 60..69 -> headModels[opcode - 60] = buffer.readBigSmart()
			else -> {}
		}
	}

	/**
	 * A null bodyModels counts as cached. Otherwise every id is checked, and the loop does not
	 * stop at the first miss.
	 */
	val isBodyCached: Boolean get() {
		bodyModels ?: return true
		synchronized(identityTypeList!!.modelResource) {
			var cached = true
			for (i in bodyModels!!.indices) {
				if (!identityTypeList!!.modelResource.isCached(bodyModels!![i], 0)) {
					cached = false
				}
			}
			return cached
		}
	}

	fun getBodyMesh(): Mesh? {
		bodyModels ?: return null

		val meshes = arrayOfNulls<Mesh>(bodyModels!!.size)

		synchronized(identityTypeList!!.modelResource) {
			for (i in bodyModels!!.indices) {
				meshes[i] = Mesh.fromResource(identityTypeList!!.modelResource, bodyModels!![i])
			}
		}

		for (modelIndex in bodyModels!!.indices) {
			// Only meshes below version 13 are upscaled, and this happens before they are merged.
			if (meshes[modelIndex]!!.version < 13) {
				meshes[modelIndex]!!.upscale()
			}
		}

		// A single part is used directly instead of being wrapped in a merged Mesh.
		val mesh: Mesh = if (meshes.size == 1) meshes[0]!! else Mesh(meshes, meshes.size)

		if (recolorSrc != null) {
			for (i in recolorSrc!!.indices) {
				mesh.recolor(recolorSrc!![i], recolorDst!![i])
			}
		}

		if (retexSrc != null) {
			for (i in retexSrc!!.indices) {
				mesh.retexture(retexSrc!![i], retexDst!![i])
			}
		}

		return mesh
	}

	val isHeadCached: Boolean get() {
		synchronized(identityTypeList!!.modelResource) {
			var cached = true
			for (i in 0..4) {
				if (headModels[i] != -1) {
					if (!identityTypeList!!.modelResource.isCached(headModels[i], 0)) {
						cached = false
					}
				}
			}
			return cached
		}
	}

	fun getHeadMesh(): Mesh {
		val meshes = arrayOfNulls<Mesh>(5)
		var i = 0

		synchronized(identityTypeList!!.modelResource) {
			for (modelIndex in 0..4) {
				// Present head parts are packed to the front. For example, headModels of [-1, 7,
				// -1, 9, -1] fills slots 0 and 1, leaving i at 2.
				if (headModels[modelIndex] != -1) {
					meshes[i++] = Mesh.fromResource(identityTypeList!!.modelResource, headModels[modelIndex])
				}
			}
		}

		for (meshIndex in 0..4) {
			if (meshes[meshIndex] != null && meshes[meshIndex]!!.version < 13) {
				meshes[meshIndex]!!.upscale()
			}
		}

		// Only the first i slots are merged.
		val mesh = Mesh(meshes, i)

		if (recolorSrc != null) {
			for (colorIndex in recolorSrc!!.indices) {
				mesh.recolor(recolorSrc!![colorIndex], recolorDst!![colorIndex])
			}
		}

		if (retexSrc != null) {
			for (textureIndex in retexSrc!!.indices) {
				mesh.retexture(retexSrc!![textureIndex], retexDst!![textureIndex])
			}
		}

		return mesh
	}
}
