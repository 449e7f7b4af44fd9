/*
 * Holds one spot animation definition decoded from an opcode stream and turns it into a model
 * ready for rendering. decode reads opcodes until a zero byte, filling in the model id, sequence
 * id, scale, rotation, lighting, ground contouring and recolor/retexture tables. getAnimatedModel
 * builds a function mask from those fields and fetches or rebuilds a base model in the owning
 * list's model cache. It then copies that model and applies the sequence frame, scaling, rotation,
 * ground contouring and final shading to the copy. gfxTypeList must be set before use, because
 * both isModelLoaded and getAnimatedModel depend on it.
 */
package com.allabex.game.runetek5.config.sequence.spot

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import kotlin.jvm.JvmField

class SpotAnimType {
    /**
     * Owning list that supplies the model resource, the model cache and the preference mask; while
     * it is null, isModelLoaded is false and getAnimatedModel returns null.
     */
    @JvmField
    var gfxTypeList: SpotAnimTypeList? = null

    /**
     * Definition id set by the list; getAnimatedModel ORs toolkit.renderId shifted left by 29 into
     * it to form the model cache key, so the id occupies the low bits.
     */
    @JvmField
    var currentId = 0

    @JvmField
    var sequenceId = -1

    @JvmField
    var replay = false

    @JvmField
    var modelId = 0

    /**
     * 128 means unscaled: only other values add function mask bits and lead to a scale call.
     */
    @JvmField
    var scaleXZ = 128

    @JvmField
    var scaleY = 128

    /**
     * Only 90, 180 and 270 actually rotate the model, but any nonzero value still widens the
     * function mask.
     */
    @JvmField
    var rotation = 0

    @JvmField
    var brightness = 0

    @JvmField
    var contrast = 0

    /**
     * 0 disables ground contouring; opcodes 9 to 16 set it to 1 through 5, and type 3 requests
     * function mask 7 instead of 2.
     */
    @JvmField
    var contourType: Byte = 0

    /**
     * Passed to contourToGround; opcode 9 fixes it at 8224, while opcodes 14, 15 and 16 read it
     * from the stream.
     */
    @JvmField
    var contourModifier = -1

    @JvmField
    var recolorSrc: ShortArray? = null

    @JvmField
    var recolorDst: ShortArray? = null

    @JvmField
    var retextureSrc: ShortArray? = null

    @JvmField
    var retextureDst: ShortArray? = null

    /**
     * Reads opcode after opcode until a 0 byte, so a stream holding only 0 leaves every default in
     * place.
     */
    fun decode(stream: Packet) {
        while (true) {
            val opcode = stream.readUByte()
            if (opcode == 0) return
            decode(stream, opcode)
        }
    }

    fun decode(stream: Packet, opcode: Int) {
        when (opcode) {
            1 -> modelId = stream.readBigSmart()
            2 -> sequenceId = stream.readBigSmart()
            4 -> scaleXZ = stream.readUShort()
            5 -> scaleY = stream.readUShort()
            6 -> rotation = stream.readUShort()
            7 -> brightness = stream.readUByte()
            8 -> contrast = stream.readUByte()
            9 -> { contourType = 3; contourModifier = 8224 }
            10 -> replay = true
            11 -> contourType = 1
            12 -> contourType = 4
            13 -> contourType = 5
            // The byte is multiplied by 256, so a stored 3 gives a contourModifier of 768.
            14 -> { contourType = 2; contourModifier = stream.readUByte() * 256 }
            15 -> { contourType = 3; contourModifier = stream.readUShort() }
            16 -> { contourType = 3; contourModifier = stream.readInt() }
            40 -> {
                // The count is one unsigned byte (0 to 255 pairs); a count of 0 still leaves
                // non-null empty arrays, which later sets the 0x4000 mask bit. Each pair is read
                // as source then destination.
                val colorCount = stream.readUByte()
                val recolorSrc = ShortArray(colorCount)
                val recolorDst = ShortArray(colorCount)
                this.recolorSrc = recolorSrc
                this.recolorDst = recolorDst
                for (colorIndex in 0 until colorCount) {
                    recolorSrc[colorIndex] = stream.readUShort().toShort()
                    recolorDst[colorIndex] = stream.readUShort().toShort()
                }
            }
            41 -> {
                val textureCount = stream.readUByte()
                val retextureSrc = ShortArray(textureCount)
                val retextureDst = ShortArray(textureCount)
                this.retextureSrc = retextureSrc
                this.retextureDst = retextureDst
                for (textureIndex in 0 until textureCount) {
                    retextureSrc[textureIndex] = stream.readUShort().toShort()
                    retextureDst[textureIndex] = stream.readUShort().toShort()
                }
            }
        }
    }

    /**
     * A modelId of -1 counts as loaded without checking; otherwise file 0 of archive modelId must
     * be cached in the model resource.
     */
    val isModelLoaded: Boolean
        get() {
            val list = gfxTypeList ?: return false
            return modelId == -1 || list.modelResource.isCached(modelId, 0)
        }

    /**
     * Get an animated, positioned, shaded, SpotAnimType model that is ready to
     * be submitted for rendering.
     */
    fun getAnimatedModel(
        toolkit: AbstractToolkit,
        initialFunctionMask: Int,
        sequence: Sequence?,
        copyType: Byte
    ): Model? {
        return getAnimatedModel(toolkit, initialFunctionMask, false, null, null, 0, 0, 0, sequence, copyType)
    }

    /**
     * Get an animated, positioned, shaded, SpotAnimType model that is ready to
     * be submitted for rendering.
     */
    fun getAnimatedModel(
        toolkit: AbstractToolkit,
        initialFunctionMask: Int,
        requiresAdjustment: Boolean,
        groundCurrentLvl: Ground?,
        groundNextLvl: Ground?,
        sceneX: Int,
        averageHeight: Int,
        sceneY: Int,
        sequence: Sequence?,
        copyType: Byte
    ): Model? {
        val list = gfxTypeList ?: return null

        var adjustmentFunctionMask = initialFunctionMask

        // Example: with requiresAdjustment true, contourType 3, an initial mask of 0, no sequence
        // and default scale and rotation, the mask becomes 7; contourType 1 would give 2.
        val adjustment = requiresAdjustment && contourType != 0.toByte()
        if (adjustment) {
            adjustmentFunctionMask = adjustmentFunctionMask or if (contourType == 3.toByte()) 7 else 2
        }

        if (sequence != null) {
            adjustmentFunctionMask = adjustmentFunctionMask or sequence.functionMask
        }

        if (scaleY != 128) {
            adjustmentFunctionMask = adjustmentFunctionMask or 2
        }

        // A non-default Y scale adds bit 2; a horizontal scale or a rotation adds bits 1 and 4
        // (mask 5).
        if (scaleXZ != 128 || rotation != 0) {
            adjustmentFunctionMask = adjustmentFunctionMask or 5
        }

        // Get already existing SpotAnimType model from the LRU cache.
        var cachedModel: Model? = null
        // The cache is locked only for the lookup and for the later insert, so building the model
        // runs outside the lock.
        synchronized(list.modelCache) {
            currentId = currentId or (toolkit.renderId shl 29)
            val model = list.modelCache.get(currentId.toLong())
            cachedModel = if (model is Model) model else null
        }

        // Format model if it isn't ready for use.
        if (cachedModel == null || toolkit.mismatchingFunctionMask(cachedModel!!.getFunctionMask(), adjustmentFunctionMask) != 0) {
            if (cachedModel != null) {
                adjustmentFunctionMask = toolkit.mergeFunctionMasks(adjustmentFunctionMask, cachedModel!!.getFunctionMask())
            }
            // Mask used to create the model, including recolor/retexture flags.
            var modelFunctionMask = adjustmentFunctionMask
            if (this.recolorSrc != null) {
                modelFunctionMask = modelFunctionMask or 0x4000
            }
            if (this.retextureSrc != null) {
                modelFunctionMask = modelFunctionMask or 0x8000
            }

            // Returns null when the mesh for modelId cannot be obtained from the model resource.
            val mesh = Mesh.fromResource(list.modelResource, modelId) ?: return null

            if (mesh.version < 13) {
                mesh.upscale()
            }

            // Brightness and contrast are offsets: the defaults of 0 yield 64 and 850.
            cachedModel = toolkit.createModel(mesh, modelFunctionMask, list.preferenceMask, brightness + 64, contrast + 850)

            // Recolors and retextures are applied to the cached base model, so every later copy
            // inherits them.
            if (recolorSrc != null && recolorDst != null) {
                for (colorIndex in recolorSrc!!.indices) {
                    cachedModel!!.recolor(recolorSrc!![colorIndex], recolorDst!![colorIndex])
                }
            }

            if (retextureSrc != null && retextureDst != null) {
                for (textureIndex in retextureSrc!!.indices) {
                    cachedModel!!.rematerial(retextureSrc!![textureIndex], retextureDst!![textureIndex])
                }
            }

            cachedModel!!.applyShading(adjustmentFunctionMask)

            synchronized(list.modelCache) {
                currentId = currentId or (toolkit.renderId shl 29)
                list.modelCache.put(cachedModel, currentId.toLong())
            }
        }

        // All later per-call edits (animation, scale, rotation, contouring) go to this copy rather
        // than to the cached model.
        val model = cachedModel!!.copy(copyType, adjustmentFunctionMask, true)!!

        if (sequence != null) {
            sequence.animateRotatedModel(model, 0)
        }

        if (scaleXZ != 128 || scaleY != 128) {
            model.scale(scaleXZ, scaleY, scaleXZ)
        }

        // 4096 units per 90 degrees, so a rotation of 180 gives 8192.
        when (rotation) {
            90 -> model.yaxisRotateWithoutNormals(4096)
            180 -> model.yaxisRotateWithoutNormals(8192)
            270 -> model.yaxisRotateWithoutNormals(12288)
        }

        // Contouring happens only when the caller asked for adjustment and contourType is nonzero;
        // the short overload passes false and null grounds, so it never contours.
        if (adjustment) {
            model.contourToGround(contourType.toInt(), contourModifier, groundCurrentLvl, groundNextLvl, sceneX, averageHeight, sceneY)
        }

        // Final shading uses the caller's initial mask, not the widened adjustment mask.
        model.applyShading(initialFunctionMask)

        return model
    }
}
