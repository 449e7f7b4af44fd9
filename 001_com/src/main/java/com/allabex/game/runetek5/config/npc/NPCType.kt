/*
 * Holds one NPC definition decoded from an opcode stream and builds the body and head models used
 * to draw it. decodeType passes each opcode to decodeOpcode until it reads a zero terminator, and
 * setGameType then fills in defaults, so it must run after decoding. The model builders first
 * redirect to a var-selected alternative through getMultiNpc. They then check the shared caches on
 * npcTypeList, rebuild from mesh resources when needed, and animate a private copy. npcTypeList
 * must be assigned before any method that loads models or alternatives, or reads isMember.
 */
package com.allabex.game.runetek5.config.npc

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.config.Identifiable
import com.allabex.game.runetek5.config.bas.BasType
import com.allabex.game.runetek5.config.bas.BasTypeList
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.entity.pathingentity.npc.NPCDirection
import com.allabex.game.runetek5.entity.pathingentity.npc.NPCTypeCustomisation
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.model.PoseCopyPair
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.plugin.api.NpcDefinition
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.vardomain.VarDomain

/**
 * Also serves as the read-only NpcDefinition view for plugins, backed directly by the decoded
 * fields.
 */
class NPCType : NpcDefinition {

    /**
     * Indexed by opcodes 30–34 and 150–154 as slots 0–4; decoding writes into this array and never
     * creates it, so it must exist before those opcodes arrive.
     */
    @JvmField var actions: Array<String?>? = null
    @JvmField var combatLevel: Int = -1
    /**
     * A value of 128 means unscaled: model building adds mask bits and calls scale only when
     * scaleXZ or scaleY differs from 128.
     */
    @JvmField var scaleXZ: Int = 128
    @JvmField var scaleY: Int = 128
    @JvmField var highPriority: Boolean = false
    @JvmField var ambient: Int = 0
    @JvmField var contrast: Int = 0
    @JvmField var headIcons: Int = -1
    @JvmField var displayOnMinimap: Boolean = true
    /**
     * The NPC id: it is the low part of every model cache key and the value id() reports.
     */
    @JvmField var type: Int = 0
    /**
     * Paired by index with recolorDst, or with recolorDPalette where that array covers the index;
     * opcode 40 sizes both arrays from one count.
     */
    @JvmField var recolorSrc: ShortArray? = null
    @JvmField var recolorDst: ShortArray? = null
    /**
     * Mesh archive ids for the body; -1 entries are skipped when loading. setGameType replaces
     * null with an empty array.
     */
    @JvmField var modelIds: IntArray? = null
    @JvmField var headModels: IntArray? = null
    @JvmField var name: String = "null"
    @JvmField var npcBasId: Int = -1

    /**
     * Reads until opcode 0, so each definition must end with a zero byte, or reading runs into
     * whatever follows.
     */
    internal fun decodeType(buffer: Packet) {
        while (true) {
            val opcode = buffer.readUByte()
            if (opcode == 0) {
                return
            }
            this.decodeOpcode(buffer, opcode)
        }
    }

    @JvmField var primaryCursor: Int = -1
    @JvmField var secondaryCursor: Int = -1
    @JvmField var primaryCursorActionIndex: Int = -1
    @JvmField var secondaryCursorActionIndex: Int = -1
    @JvmField var attackCursor: Int = -1
    /**
     * Paired by index with retextureDst, and with the customisation's retextureDst when one is
     * given.
     */
    @JvmField var retextureSrc: ShortArray? = null
    @JvmField var retextureDst: ShortArray? = null
    @JvmField var size: Int = 1
    /**
     * Per-colour indices into the shared npcRecolorPalette. They are read as unsigned, so a stored
     * byte of -1 selects entry 255.
     */
    @JvmField var recolorDPalette: ByteArray? = null
    @JvmField var visible: Boolean = true
    @JvmField var lowPriority: Boolean = false
    @JvmField var mediumPriority: Boolean = false
    @JvmField var turnDirection: Int = 32
    @JvmField var delayMovement: Boolean = true
    @JvmField var quests: IntArray? = null
    @JvmField var hasTint: Boolean = true
    /**
     * When set (not -1) it takes precedence over varp when choosing an alternative.
     */
    @JvmField var varpbit: Int = -1
    @JvmField var varp: Int = -1
    /**
     * Layout from opcodes 106/118: slots 0..length hold the var-selectable ids and the last slot
     * holds the fallback id. A stream length of 2 gives a 4-slot array: slots 0–2 read, slot 3
     * fallback.
     */
    @JvmField var alternativeIds: IntArray? = null
    @JvmField var tintHue: Byte = 0
    @JvmField var tintSaturation: Byte = 0
    @JvmField var tintLightness: Byte = 0
    /**
     * A non-zero opacity turns on tinting and adds mask bit 0x80000 when a model is built; the
     * three other tint bytes are used only then.
     */
    @JvmField var tintOpacity: Byte = 0
    @JvmField var overheadSprite: Int = -1
    @JvmField var shadowColorSrc: Short = 0
    @JvmField var shadowColorDst: Short = 0
    @JvmField var shadowAlphaSrc: Byte = -96
    @JvmField var shadowAlphaDst: Byte = -16
    @JvmField var shadowed: Boolean = true

    /**
     * Owning list that supplies the caches, model resource, preference flags, member flag and
     * lookups of other ids.
     */
    @JvmField var npcTypeList: NpcTypeList? = null

    @JvmField var mecId: Int = -1
    @JvmField var iconHeight: Int = -1
    @JvmField var parameters: IterableNodeMap<Node<*>>? = null
    @JvmField var walkingFlags: Byte = 0
    @JvmField var walkingSoundEffect: Int = -1
    @JvmField var teleportSoundEffect: Int = -1
    @JvmField var idleSoundEffect: Int = -1
    @JvmField var runningSoundEffect: Int = -1
    @JvmField var ambientSoundMinHearDistance: Int = 0
    @JvmField var ambientSoundMaxHearDistance: Int = 0
    @JvmField var ambientSoundVolume: Int = 255
    @JvmField var ambientSoundMaxDelay: Int = 256
    @JvmField var ambientSoundMinDelay: Int = 256
    @JvmField var respawnDirection: NPCDirection? = NPCDirection.SOUTH
    /**
     * Per-model translations, indexed like modelIds; a null entry leaves that mesh untouched.
     */
    @JvmField var modelOffsets: Array<IntArray?>? = null

    @JvmField var shadowSize: Int = -1

    /**
     * -1 means not yet set; opcodes 158 and 159 set it explicitly, otherwise setGameType derives
     * it.
     */
    @JvmField var gameType: Byte = -1

    @JvmField var instrumentSoundEffect: Boolean = false

    /**
     * Post-decode step: it must run after decodeType and after npcTypeList is assigned, because it
     * dereferences the list's game.
     */
    internal fun setGameType() {
        if (modelIds == null) {
            modelIds = IntArray(0)
        }
        // Only an unset value is replaced, so an explicit opcode 158/159 choice survives.
        if (gameType.toInt() == -1) {
            if (npcTypeList!!.game == Game.RUNESCAPE) {
                gameType = 1
            } else {
                gameType = 0
            }
        }
    }

    @JvmField var sizeShift: Int = 0

    /**
     * Convenience overload: it passes this type's own npcBasId and ignoreOverrideBas = true, so
     * any caller-supplied BAS id is ignored.
     */
    fun getAnimatedBodymodel(
        toolkit: AbstractToolkit,
        functionMask: Int,
        basType: BasTypeList,
        varProvider: VarDomain,
        animationSequence: Sequence?,
        idleSequence: Sequence?,
        animatingSequence: Array<Sequence?>?,
        submeshRotations: IntArray?,
        submeshRotationOffset: Int,
        customisation: NPCTypeCustomisation?,
        privatePool: PoseCopyPair? = null
    ): Model? {
        return this.getAnimatedBodymodel(
            toolkit,
            functionMask,
            basType,
            varProvider,
            animationSequence,
            idleSequence,
            animatingSequence,
            submeshRotations,
            submeshRotationOffset,
            customisation,
            this.npcBasId,
            true,
            privatePool
        )
    }

    /**
     * Returns null while any required mesh is not yet cached, so callers must handle null and
     * retry later. An alternative-id type delegates wholly to the resolved alternative, which
     * returns null when nothing resolves. The shared cached model is never animated directly; only
     * the returned copy is transformed.
     */
    fun getAnimatedBodymodel(
        toolkit: AbstractToolkit,
        functionMask: Int,
        bastypelist: BasTypeList,
        varProvider: VarDomain,
        animationSequence: Sequence?,
        idleSequence: Sequence?,
        animatingSequence: Array<Sequence?>?,
        submeshRotations: IntArray?,
        submeshRotationOffset: Int,
        npcCustomisation: NPCTypeCustomisation?,
        basId: Int,
        ignoreOverrideBas: Boolean,
        privatePool: PoseCopyPair? = null
    ): Model? {
        if (this.alternativeIds != null) {
            val npctype = this.getMultiNpc(varProvider)
            return npctype?.getAnimatedBodymodel(toolkit, functionMask, bastypelist, varProvider, animationSequence, idleSequence, animatingSequence, submeshRotations, submeshRotationOffset, npcCustomisation, basId, ignoreOverrideBas, privatePool)
        }

        // Scale differences need extra displacement bits (2 for Y, 1|4 for XZ) so the copy can
        // later be scaled.
        var displacementFunctionMask = functionMask
        if (this.scaleY != 128) {
            displacementFunctionMask = functionMask or 2
        }

        if (this.scaleXZ != 128) {
            displacementFunctionMask = displacementFunctionMask or 1 or 4
        }

        var requiresAnimating = false
        val sequenceCount = animatingSequence?.size ?: 0

        var modifiesSubmesh = false
        var sequence: Sequence?

        run {
            var sequenceIndex = 0
            while (sequenceIndex < sequenceCount) {
                sequence = animatingSequence!![sequenceIndex]
                if (sequence != null) {
                    displacementFunctionMask = displacementFunctionMask or sequence.functionMask
                    requiresAnimating = true
                }
                ++sequenceIndex
            }
        }

        if (animationSequence != null) {
            displacementFunctionMask = displacementFunctionMask or animationSequence.functionMask
            requiresAnimating = true
        }

        if (idleSequence != null) {
            displacementFunctionMask = displacementFunctionMask or idleSequence.functionMask
            requiresAnimating = true
        }

        // Cache key: npc type id, render id from bit 16, customisation uid from bit 24
        var npcuid = 0L
        // For example, type 1234 with render id 2 gives 1234 | (2 << 16) = 132306 before any
        // customisation uid is added.
        npcuid = this.type.toLong() or (toolkit.renderId.toLong() shl 16)

        if (npcCustomisation != null) {
            npcuid = npcuid or (npcCustomisation.uid shl 24)
        }

        var model: Model? = null

        // Cache access is guarded by locking the cache itself; the same lock is taken again when a
        // rebuilt model is stored.
        synchronized(this.npcTypeList!!.bodymodelCache) { model = this.npcTypeList!!.bodymodelCache.get(npcuid) as Model? }
        var basType: BasType? = null
        // The caller's basId is used only when overrides are allowed and it is not -1; otherwise
        // the type's own npcBasId is used, or none when that is -1.
        if (ignoreOverrideBas || basId == -1) {
            if ((this.npcBasId != -1)) {
                basType = bastypelist.list(this.npcBasId)
            }
        } else {
            basType = bastypelist.list(basId)
        }

        // A cached model is reused only if it already has every requested bit. For example, cached
        // 0b011 against requested 0b101 gives 0b001, which differs from 0b101, so the model is
        // rebuilt.
        if (model == null || (model!!.getFunctionMask() and displacementFunctionMask) != displacementFunctionMask) {
            if (model != null) {
                // The rebuild keeps the old model's bits as well, so the new entry serves both
                // earlier and current requests (0b011 | 0b101 = 0b111).
                displacementFunctionMask = displacementFunctionMask or model!!.getFunctionMask()
            }

            // The appearance mask only adds creation bits for recolour (0x4000), retexture
            // (0x8000) and tint (0x80000). Shading below uses the displacement mask without them.
            var appearanceFunctionMask = displacementFunctionMask
            if (this.recolorSrc != null) {
                appearanceFunctionMask = displacementFunctionMask or 0x4000
            }

            if (this.retextureSrc != null) {
                appearanceFunctionMask = appearanceFunctionMask or 0x8000
            }

            if (this.tintOpacity.toInt() != 0) {
                appearanceFunctionMask = appearanceFunctionMask or 0x80000
            }

            // Customisation model ids replace the type's ids entirely, not per slot.
            val npcModelIds: IntArray = npcCustomisation?.modelIds ?: this.modelIds!!

            var missingModels = false
            // Every id is checked before any mesh is decoded, so a partly loaded NPC is never
            // built or cached.
            synchronized(this.npcTypeList!!.modelResource) {
                for (index in npcModelIds.indices) {
                    if ((npcModelIds[index] != -1) && !this.npcTypeList!!.modelResource.isCached(npcModelIds[index], 0)) {
                        missingModels = true
                    }
                }
            }

            if (missingModels)
                return null

            val meshes = arrayOfNulls<Mesh>(npcModelIds.size)

            for (meshIndex in npcModelIds.indices) {
                if (npcModelIds[meshIndex] != -1) {
                    synchronized(this.npcTypeList!!.modelResource) {
                        meshes[meshIndex] =
                            Mesh.fromResource(this.npcTypeList!!.modelResource, npcModelIds[meshIndex])
                    }
                    if (meshes[meshIndex] != null) {
                        val mesh = meshes[meshIndex]!!
                        // Meshes older than version 13 are upscaled before the offsets are
                        // applied, so both offset sets work on the upscaled coordinates.
                        if (mesh.version < 13) {
                            mesh.upscale()
                        }

                        val modelOffsets = this.modelOffsets
                        // Per-model offsets from opcode 121 are applied before the BAS transforms.
                        if (modelOffsets != null && modelOffsets[meshIndex] != null) {
                            val offset = modelOffsets[meshIndex]!!
                            mesh.translate(offset[0], offset[1], offset[2])
                        }
                    }
                }
            }


            var transformations: Array<IntArray?>? = null

            if (basType != null) {
                transformations = basType.objVerticeTransformations
            }

            // BAS transforms match meshes by index; entries beyond the mesh count, or for missing
            // meshes, are skipped.
            if (transformations != null) {
                for (meshIndex in transformations.indices) {
                    if (meshIndex < meshes.size && meshes[meshIndex] != null) {
                        var offX = 0
                        var offY = 0
                        var offZ = 0
                        var rotXmod = 0
                        var rotYmod = 0
                        var rotZmod = 0

                        val tempTransform = transformations[meshIndex]
                        if (tempTransform != null) {
                            offX = tempTransform[0]
                            offY = tempTransform[1]
                            offZ = tempTransform[2]
                            // The rotation fields are stored in coarse units and shifted left by 3
                            // (×8), so a stored 2 becomes 16.
                            rotXmod = tempTransform[3] shl 3
                            rotYmod = tempTransform[4] shl 3
                            rotZmod = tempTransform[5] shl 3
                        }

                        // Rotation is applied before translation, so the offset is not rotated by
                        // the same entry.
                        if (rotXmod != 0 || rotYmod != 0 || rotZmod != 0) {
                            meshes[meshIndex]!!.rotateWithoutNormals(rotXmod, rotYmod, rotZmod)
                        }

                        if (offX != 0 || offY != 0 || offZ != 0) {
                            meshes[meshIndex]!!.translate(offX, offY, offZ)
                        }
                    }
                }
            }

            val mesh: Mesh
            // A single mesh is used directly; several are merged into one mesh so that one model
            // is created.
            if (meshes.size == 1) {
                mesh = meshes[0]!!
            } else {
                mesh = Mesh(meshes, meshes.size)
            }

            // Lighting is derived from the definition; for example, contrast 2 gives 850 + 10 =
            // 860 and ambient 0 gives 64.
            model = toolkit.createModel(
                mesh, appearanceFunctionMask,
                this.npcTypeList!!.preferenceFlags,
                this.ambient + 64,
                850 + this.contrast * 5
            )

            var recolorDestination: ShortArray?

            if (this.recolorSrc != null) {
                // Only the destination colours can come from the customisation; the source colours
                // are always this type's.
                recolorDestination = npcCustomisation?.recolorDst ?: this.recolorDst

                val recolorSource = this.recolorSrc!!
                for (colorIndex in recolorSource.indices) {
                    // Palette entries override recolorDst only for indices the palette covers;
                    // later indices fall back to the destination array.
                    if (this.recolorDPalette == null || colorIndex >= this.recolorDPalette!!.size) {
                        model!!.recolor(recolorSource[colorIndex], recolorDestination!![colorIndex])
                    } else {
                        model!!.recolor(
                            recolorSource[colorIndex],
                            npcRecolorPalette[this.recolorDPalette!![colorIndex].toInt() and 255]
                        )
                    }
                }
            }

            if (this.retextureSrc != null) {
                val retextureDestination: ShortArray? = npcCustomisation?.retextureDst ?: this.retextureDst

                val retextureSource = this.retextureSrc!!
                for (i in retextureSource.indices) {
                    model!!.rematerial(retextureSource[i], retextureDestination!![i])
                }

            }

            if (this.tintOpacity.toInt() != 0) {
                model!!.tint(
                    this.tintHue.toInt(),
                    this.tintSaturation.toInt(),
                    this.tintLightness.toInt(),
                    this.tintOpacity.toInt() and 255
                )
            }

            // Shading uses the displacement mask, without the appearance-only bits added above.
            model!!.applyShading(displacementFunctionMask)

            synchronized(this.npcTypeList!!.bodymodelCache) { this.npcTypeList!!.bodymodelCache.put(model, npcuid) }
        }

        // The cached model stays untouched for reuse. Without a private pool, or for a non-GL
        // model, a regular copy is made; otherwise the pool makes the GL copy.
        var copiedModel = if (privatePool == null || model !is ModelGL) {
            model!!.copy(4, displacementFunctionMask, true)
        } else {
            privatePool.copy(model as ModelGL, displacementFunctionMask) as Model
        }

        // A copy made from a pool has its normals separated from the cached model's, so later
        // changes to the copy do not reach the cache entry.
        if (privatePool != null && copiedModel is ModelGL && model is ModelGL) {
            (copiedModel as ModelGL).detachSharedNormals(model as ModelGL)
        }

        // The submesh rotation array is read at indices 0–11, so it needs at least 12 entries. Any
        // value other than -1 enables the per-submesh path.
        if (submeshRotations != null) {
            for (index in 0..11) {
                if (submeshRotations[index] != -1) {
                    modifiesSubmesh = true
                    break
                }
            }
        }

        if (requiresAnimating || modifiesSubmesh) {
            val submeshMatrices = basType?.submeshMatrices
            var submesh: Int

            // BAS submesh matrices are applied with true before the animation and rotation, then
            // the same matrices are applied with false afterwards; the two loops must stay in this
            // order around the steps they bracket.
            if (modifiesSubmesh && submeshMatrices != null) {
                for (index in 0..11) {
                    if (submeshMatrices[index] != null) {
                        copiedModel!!.offsetSubmesh(submeshMatrices[index]!!, 1 shl index, true)
                    }
                }
            }

            // Sequence i of the array acts on submesh mask 1 shl i, so the first sequence acts on
            // mask 1 and the third on mask 4.
            submesh = 1

            for (seqPtr in 0 until sequenceCount) {
                sequence = animatingSequence!![seqPtr]
                if (sequence != null) {
                    sequence.animateUnrotatedModel(copiedModel!!, submesh)
                }
                submesh = submesh shl 1
            }

            if (modifiesSubmesh) {
                for (index in 0..11) {
                    val rotationValue = submeshRotations!![index]
                    if (rotationValue != -1) {
                        // The offset is subtracted and the result wrapped into 0..16383. For
                        // example, value 100 with offset 200 gives -100 and 16383 = 16284.
                        var rotation = rotationValue - submeshRotationOffset
                        rotation = rotation and 16383
                        val matrix = Matrix43()
                        matrix.rotateMatrix(0.0f, 1.0f, 0.0f, MathUtils.getTheta(rotation))
                        copiedModel!!.offsetSubmesh(matrix, 1 shl index, false)
                    }
                }
            }

            if (modifiesSubmesh && submeshMatrices != null) {
                for (index in 0..11) {
                    if (submeshMatrices[index] != null) {
                        copiedModel!!.offsetSubmesh(submeshMatrices[index]!!, 1 shl index, false)
                    }
                }
            }

            // With both sequences present they are blended in one call; otherwise whichever one
            // exists is applied on its own.
            if (animationSequence != null && idleSequence != null) {
                Sequence.doubleAnimation(copiedModel!!, animationSequence, idleSequence)
            } else if (animationSequence != null) {
                animationSequence.animateRotatedModel(copiedModel!!, 0)
            } else if (idleSequence != null) {
                idleSequence.animateRotatedModel(copiedModel!!, 0)
            }

            // Scaling comes after animation, on the animated copy.
            if (this.scaleXZ != 128 || this.scaleY != 128) {
                copiedModel!!.scale(this.scaleXZ, this.scaleY, this.scaleXZ)
            }

            // The final shading uses the caller's original mask, not the widened one.
            copiedModel!!.applyShading(functionMask)
        }
        // With no animation and no submesh rotation, the copy is returned as made.
        return copiedModel
    }

    /**
     * Follows the same cache-then-copy pattern as the body builder, but uses the head cache, the
     * fixed lighting 64 and 768, no offsets and no BAS transforms. It returns null when there are
     * no head models and no customised models, or while any mesh is not cached.
     */
    fun getAnimatedHeadmodel(
        toolkit: AbstractToolkit,
        initialFunctionMask: Int,
        varProvider: VarDomain,
        headSequence: Sequence?,
        npcCustomisation: NPCTypeCustomisation?
    ): Model? {
        if (this.alternativeIds != null) {
            val npctype = this.getMultiNpc(varProvider)
            return npctype?.getAnimatedHeadmodel(toolkit, initialFunctionMask, varProvider, headSequence, npcCustomisation)
        } else if (this.headModels != null || npcCustomisation != null && npcCustomisation.modelIds != null) {
            var effectiveFunctionMask = initialFunctionMask
            if (headSequence != null) {
                effectiveFunctionMask = initialFunctionMask or headSequence.functionMask
            }

            var npcuid = 0L
            npcuid = this.type.toLong() or (toolkit.renderId.toLong() shl 16)

            if (npcCustomisation != null) {
                npcuid = npcuid or (npcCustomisation.uid shl 24)
            }

            var model: Model? = null

            // Head and body models share one key scheme but live in separate caches, so the same
            // key never clashes between them.
            synchronized(this.npcTypeList!!.headmodelCache) { model = this.npcTypeList!!.headmodelCache.get(npcuid) as Model? }

            if (model == null || model!!.getFunctionMask() and effectiveFunctionMask != effectiveFunctionMask) {
                if (model != null) {
                    effectiveFunctionMask = effectiveFunctionMask or model!!.getFunctionMask()
                }

                var adjustmentFunctionMask = effectiveFunctionMask
                if (this.recolorSrc != null) {
                    adjustmentFunctionMask = effectiveFunctionMask or 0x4000
                }

                if (this.retextureSrc != null) {
                    adjustmentFunctionMask = adjustmentFunctionMask or 0x8000
                }

                if (this.tintOpacity.toInt() != 0) {
                    adjustmentFunctionMask = adjustmentFunctionMask or 0x80000
                }

                // When a customisation supplies model ids, they are used for the head too, in
                // place of headModels.
                val npcHeadModelIds: IntArray = npcCustomisation?.modelIds ?: this.headModels!!

                var missingModels = false
                synchronized(this.npcTypeList!!.modelResource) {
                    for (meshIndex in npcHeadModelIds.indices) {
                        // Unlike the body path, ids are not checked for -1 here, so each id is
                        // expected to be a real archive.
                        if (!this.npcTypeList!!.modelResource.isCached(npcHeadModelIds[meshIndex], 0)) {
                            missingModels = true
                        }
                    }
                }

                if (missingModels) {
                    return null
                } else {
                    val meshes = arrayOfNulls<Mesh>(npcHeadModelIds.size)

                    synchronized(this.npcTypeList!!.modelResource) {
                        for (meshIndex in npcHeadModelIds.indices) {
                            meshes[meshIndex] = Mesh.fromResource(this.npcTypeList!!.modelResource, npcHeadModelIds[meshIndex])
                        }
                    }

                    for (meshIndex in npcHeadModelIds.indices) {
                        if (meshes[meshIndex] != null) {
                            if (meshes[meshIndex]!!.version < 13) {
                                meshes[meshIndex]!!.upscale()
                            }
                        }
                    }

                    val mesh: Mesh
                    if (meshes.size == 1) {
                        mesh = meshes[0]!!
                    } else {
                        mesh = Mesh(meshes, meshes.size)
                    }

                    model = toolkit.createModel(mesh, adjustmentFunctionMask, this.npcTypeList!!.preferenceFlags, 64, 768)

                    if (this.recolorSrc != null) {
                        val recolorDestination: ShortArray? = npcCustomisation?.recolorDst ?: this.recolorDst
                        val recolorSource = this.recolorSrc!!

                        for (colorIndex in recolorSource.indices) {
                            if (this.recolorDPalette == null || colorIndex >= this.recolorDPalette!!.size) {
                                model!!.recolor(recolorSource[colorIndex], recolorDestination!![colorIndex])
                            } else {
                                model!!.recolor(
                                    recolorSource[colorIndex],
                                    npcRecolorPalette[this.recolorDPalette!![colorIndex].toInt() and 255]
                                )
                            }
                        }
                    }

                    if (this.retextureSrc != null) {
                        val retextureDestination: ShortArray? = npcCustomisation?.retextureDst ?: this.retextureDst
                        val retextureSource = this.retextureSrc!!

                        for (textureIndex in retextureSource.indices) {
                            model!!.rematerial(retextureSource[textureIndex], retextureDestination!![textureIndex])
                        }
                    }

                    if (this.tintOpacity.toInt() != 0) {
                        model!!.tint(
                            this.tintHue.toInt(),
                            this.tintSaturation.toInt(),
                            this.tintLightness.toInt(),
                            this.tintOpacity.toInt() and 255
                        )
                    }

                    model!!.applyShading(effectiveFunctionMask)

                    synchronized(this.npcTypeList!!.headmodelCache) { this.npcTypeList!!.headmodelCache.put(model, npcuid) }
                }
            }

            // A copy is taken only when a head sequence is present; without one, the cached model
            // itself goes to the shading step below.
            if (headSequence != null) {
                model = model!!.copy(1, effectiveFunctionMask, true)
                headSequence.animateRotatedModel(model!!, 0)
            }

            model!!.applyShading(initialFunctionMask)

            return model
        } else {
            return null
        }
    }

    /**
     * Checks every body id against the model resource, and treats a null modelIds as fully cached.
     */
    fun isBodyCached(): Boolean {
        if (this.modelIds == null) {
            return true
        } else {
            var fullyCached = true
            val models = this.modelIds

            for (index in models!!.indices) {
                val archiveId = models[index]
                if (!this.npcTypeList!!.modelResource.isCached(archiveId, 0)) {
                    fullyCached = false
                }
            }

            return fullyCached
        }
    }

    /**
     * Returns the default when the type has no parameters, the key is absent, or the stored node
     * is not an IntNode.
     */
    fun getCs2Value(mapKey: Int, defaultValue: Int): Int {
        val nodemap = this.parameters ?: return defaultValue
        val intnode = nodemap.get(mapKey) as? IntNode
        return intnode?.value ?: defaultValue
    }

    /**
     * Returns the default when there are no parameters, the key is absent, or the stored value is
     * not a String.
     */
    fun getCS2Param(key: Int, defaultValue: String?): String? {
        val nodemap = this.parameters ?: return defaultValue
        val objectnode = nodemap.get(key) as ObjectNode?
        return objectnode?.value as? String ?: defaultValue
    }

    /**
     * The index comes from varpbit, or from varp when varpbit is -1; with neither set it stays -1
     * and the fallback slot is used. For example, with alternatives [10, -1, 12, fallback 30],
     * value 0 gives 10, value 1 falls through to 30, and value 7 is out of range and also gives
     * 30.
     */
    fun getMultiNpc(vars: VarDomain): NPCType? {
        var index = -1
        if (this.varpbit != -1) {
            index = vars.getVarBitValue(this.varpbit)
        } else if (this.varp != -1) {
            index = vars.getVarValue(this.varp)
        }

        // The last slot is excluded from direct selection because it holds the fallback, not a
        // var-indexed id.
        if (index >= 0 && index < this.alternativeIds!!.size - 1) {
            if (this.alternativeIds!![index] != -1) {
                return this.npcTypeList!!.list(this.alternativeIds!![index])
            }
        }

        // A fallback of -1 yields null, meaning the NPC has no form under the current var state.
        val morpedId = this.alternativeIds!![this.alternativeIds!!.size - 1]
        val result: NPCType?
        if (morpedId != -1) {
            result = this.npcTypeList!!.list(morpedId)
        } else {
            result = null
        }
        return result
    }

    // The plugins' read-only view of this type.
    override fun id(): Int = type
    override fun name(): String? = name
    /**
     * An index outside 0–4, or a type with no actions, gives null instead of throwing.
     */
    override fun action(index: Int): String? = actions?.getOrNull(index)
    override fun size(): Int = size
    override fun combatLevel(): Int = combatLevel
    override fun isVisible(): Boolean = visible
    override fun isOnMinimap(): Boolean = displayOnMinimap
    override fun headIcon(): Int = headIcons

    /**
     * The model ids, under the name the HD model tools use.
     */
    fun hdModelIds(): IntArray? = modelIds

    /**
     * [getCs2Value] with its arguments in the order the menu code passes them.
     */
    fun getParam(defaultInt: Int, paramKey: Int): Int = getCs2Value(paramKey, defaultInt)

    /**
     * Whether the current var state resolves this type to a real NPC; see [hasTransformations].
     */
    fun resolvesToNpc(vars: VarDomain): Boolean = hasTransformations(vars)

    /**
     * Uses the same var selection and fallback rules as getMultiNpc without loading the type. A
     * type with no alternatives always counts as resolving.
     */
    fun hasTransformations(vars: VarDomain): Boolean {
        if (this.alternativeIds == null) {
            return true
        } else {
            var index = -1
            if (this.varpbit != -1) {
                index = vars.getVarBitValue(this.varpbit)
            } else if (this.varp != -1) {
                index = vars.getVarValue(this.varp)
            }

            if (index >= 0 && index < this.alternativeIds!!.size - 1) {
                if (this.alternativeIds!![index] != -1) {
                    return true
                }
            }

            val morpedId = this.alternativeIds!![this.alternativeIds!!.size - 1]

            return morpedId != -1
        }
    }

    /**
     * For a type with alternatives, its own sound fields are ignored, and each non-(-1)
     * alternative, fallback included, is loaded and checked. The teleport sound is not considered
     * in either case.
     */
    fun hasSoundEffects(): Boolean {
        if (this.alternativeIds == null) {
            return this.walkingSoundEffect != -1 || this.idleSoundEffect != -1 || this.runningSoundEffect != -1
        } else {
            for (index in this.alternativeIds!!.indices) {
                if (this.alternativeIds!![index] != -1) {
                    val morped = this.npcTypeList!!.list(this.alternativeIds!![index])
                    if (morped.walkingSoundEffect != -1 || morped.idleSoundEffect != -1 || morped.runningSoundEffect != -1) {
                        return true
                    }
                }
            }

            return false
        }
    }

    /**
     * Unknown opcodes fall through every branch and read nothing. The stream stays aligned only if
     * every opcode present is handled here.
     */
    fun decodeOpcode(stream: Packet, opcode: Int) {
        var count: Int
        if (opcode == 1) {
            val modelCount = stream.readUByte()
            this.modelIds = IntArray(modelCount)
            for (i in 0 until modelCount) {
                // Model ids use the big-smart encoding, so one id can take more than two bytes.
                this.modelIds!![i] = stream.readBigSmart()
            }
        } else if (opcode == 2) {
            this.name = stream.readString()
        } else if (opcode == 12) {
            this.size = stream.readUByte()
        } else if (opcode in 30..34) {
            // Opcodes 30–34 fill action slots 0–4 for every player; 150–154 fill the same slots
            // but are cleared for non-members.
            this.actions!![opcode - 30] = stream.readString()
        } else if (opcode == 40) {
            count = stream.readUByte()
            this.recolorSrc = ShortArray(count)
            this.recolorDst = ShortArray(count)
            for (i in 0 until count) {
                this.recolorSrc!![i] = stream.readUShort().toShort()
                this.recolorDst!![i] = stream.readUShort().toShort()
            }
        } else if (opcode == 41) {
            count = stream.readUByte()
            this.retextureSrc = ShortArray(count)
            this.retextureDst = ShortArray(count)
            for (i in 0 until count) {
                this.retextureSrc!![i] = stream.readUShort().toShort()
                this.retextureDst!![i] = stream.readUShort().toShort()
            }
        } else if (opcode == 42) {
            count = stream.readUByte()
            this.recolorDPalette = ByteArray(count)
            for (i in 0 until count) {
                this.recolorDPalette!![i] = stream.readByte()
            }
        } else if (opcode == 60) {
            count = stream.readUByte()
            this.headModels = IntArray(count)
            for (i in 0 until count) {
                this.headModels!![i] = stream.readBigSmart()
            }
        } else if (opcode == 93) {
            this.displayOnMinimap = false
        } else if (opcode == 95) {
            this.combatLevel = stream.readUShort()
        } else if (opcode == 97) {
            this.scaleXZ = stream.readUShort()
        } else if (opcode == 98) {
            this.scaleY = stream.readUShort()
        } else if (opcode == 99) {
            this.highPriority = true
        } else if (opcode == 100) {
            this.ambient = stream.readByte().toInt()
        } else if (opcode == 101) {
            this.contrast = stream.readByte().toInt()
        } else if (opcode == 102) {
            this.headIcons = stream.readUShort()
        } else if (opcode == 103) {
            this.turnDirection = stream.readUShort()
        } else if (opcode != 106 && opcode != 118) {
            if (opcode == 107) {
                this.visible = false
            } else if (opcode == 109) {
                this.delayMovement = false
            } else if (opcode == 111) {
                this.shadowed = false
            } else if (opcode == 113) {
                this.shadowColorSrc = stream.readUShort().toShort()
                this.shadowColorDst = stream.readUShort().toShort()
            } else if (opcode == 114) {
                this.shadowAlphaSrc = stream.readByte()
                this.shadowAlphaDst = stream.readByte()
            } else if (opcode == 119) {
                this.walkingFlags = stream.readByte()
            } else if (opcode == 121) {
                // It sizes from modelIds, so opcode 1 must come earlier in the stream. Each entry
                // names a model index and then reads three signed byte offsets.
                this.modelOffsets = arrayOfNulls(this.modelIds!!.size)
                count = stream.readUByte()
                for (index in 0 until count) {
                    val model = stream.readUByte()
                    val translate = IntArray(3)
                    this.modelOffsets!![model] = translate
                    translate[0] = stream.readByte().toInt()
                    translate[1] = stream.readByte().toInt()
                    translate[2] = stream.readByte().toInt()
                }
            } else if (opcode == 123) {
                this.iconHeight = stream.readUShort()
            } else if (opcode == 125) {
                this.respawnDirection = Identifiable.identify(NPCDirection.values(), stream.readByte().toInt()) as NPCDirection?
            } else if (opcode == 127) {
                this.npcBasId = stream.readUShort()
            } else if (opcode == 128) {
                Identifiable.identify(MovementType.values(), stream.readUByte())
            } else if (opcode == 134) {
                this.walkingSoundEffect = stream.readUShort()
                // 65535 is the unsigned form of "none" and is turned into -1, the value the sound
                // checks compare against.
                if (this.walkingSoundEffect == 65535) {
                    this.walkingSoundEffect = -1
                }
                this.teleportSoundEffect = stream.readUShort()
                if (this.teleportSoundEffect == 65535) {
                    this.teleportSoundEffect = -1
                }
                this.idleSoundEffect = stream.readUShort()
                if (this.idleSoundEffect == 65535) {
                    this.idleSoundEffect = -1
                }
                this.runningSoundEffect = stream.readUShort()
                if (this.runningSoundEffect == 65535) {
                    this.runningSoundEffect = -1
                }
                this.ambientSoundMinHearDistance = stream.readUByte()
            } else if (opcode == 135) {
                this.primaryCursorActionIndex = stream.readUByte()
                this.primaryCursor = stream.readUShort()
            } else if (opcode == 136) {
                this.secondaryCursorActionIndex = stream.readUByte()
                this.secondaryCursor = stream.readUShort()
            } else if (opcode == 137) {
                this.attackCursor = stream.readUShort()
            } else if (opcode == 138) {
                this.overheadSprite = stream.readBigSmart()
            } else if (opcode == 140) {
                this.ambientSoundVolume = stream.readUByte()
            } else if (opcode == 141) {
                this.lowPriority = true
            } else if (opcode == 142) {
                this.mecId = stream.readUShort()
            } else if (opcode == 143) {
                this.mediumPriority = true
            } else if (opcode in 150..154) {
                this.actions!![opcode - 150] = stream.readString()
                // Members-only actions are still read so that the stream stays aligned, then
                // cleared for non-member worlds.
                if (!this.npcTypeList!!.isMember) {
                    this.actions!![opcode - 150] = null
                }
            } else if (opcode == 155) {
                this.tintHue = stream.readByte()
                this.tintSaturation = stream.readByte()
                this.tintLightness = stream.readByte()
                this.tintOpacity = stream.readByte()
            } else if (opcode == 158) {
                this.gameType = 1
            } else if (opcode == 159) {
                this.gameType = 0
            } else if (opcode == 160) {
                count = stream.readUByte()
                this.quests = IntArray(count)
                for (i in 0 until count) {
                    this.quests!![i] = stream.readUShort()
                }
            } else if (opcode == 162) {
                this.instrumentSoundEffect = true
            } else if (opcode == 163) {
                this.shadowSize = stream.readUByte()
            } else if (opcode == 164) {
                this.ambientSoundMaxDelay = stream.readUShort()
                this.ambientSoundMinDelay = stream.readUShort()
            } else if (opcode == 165) {
                this.sizeShift = stream.readUByte()
            } else if (opcode == 168) {
                this.ambientSoundMaxHearDistance = stream.readUByte()
            } else if (opcode == 169) {
                this.hasTint = false
            } else if (opcode == 249) {
                count = stream.readUByte()
                // The map is created once, with a power-of-two capacity from the first count. A
                // repeated opcode 249 adds to the existing map instead of replacing it.
                if (this.parameters == null) {
                    val capacity = MathUtils.nextPowerOfTwo(count)
                    this.parameters = IterableNodeMap<Node<*>>(capacity)
                }
                for (i in 0 until count) {
                    // A flag of 1 marks a string value; any other flag reads a four-byte int. The
                    // key is a three-byte unsigned value.
                    val isString = stream.readUByte() == 1
                    val key = stream.readUMedium()
                    val parameter: Node<*>
                    if (isString) {
                        parameter = ObjectNode(stream.readString())
                    } else {
                        parameter = IntNode(stream.readInt())
                    }
                    this.parameters!!.put(parameter, key)
                }
            }
        } else {
            // Shared decoding for opcodes 106 and 118; only 118 carries the extra fallback id read
            // below.
            this.varpbit = stream.readUShort()
            if (this.varpbit == 65535) {
                this.varpbit = -1
            }

            this.varp = stream.readUShort()
            if (this.varp == 65535) {
                this.varp = -1
            }

            var lastAlt: Int = -1
            if (opcode == 118) {
                lastAlt = stream.readUShort()
                if (lastAlt == 65535) {
                    lastAlt = -1
                }
            }

            // The loop bound is inclusive, so length + 1 ids are read. For example, length 2 reads
            // slots 0–2, and the array of size 4 leaves slot 3 for the fallback.
            val length = stream.readUByte()
            this.alternativeIds = IntArray(length + 2)
            for (index in 0..length) {
                this.alternativeIds!![index] = stream.readUShort()
                if (this.alternativeIds!![index] == 65535) {
                    this.alternativeIds!![index] = -1
                }
            }

            // The final slot holds the fallback id used when the var value is out of range
            this.alternativeIds!![length + 1] = lastAlt
        }
    }

    /**
     * npcRecolorPalette is shared by every NPC type, with 256 entries indexed by unsigned palette
     * bytes.
     */
    companion object {
        @JvmField
        var npcRecolorPalette = ShortArray(256)
    }
}
