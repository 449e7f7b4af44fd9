/*
 * Holds a player's packed look (equipped items, identity kit parts, recolour choices, gender, base
 * animation set id, optional NPC morph) and builds body and head models from it for rendering.
 * Every mutator writes into the arrays and then recomputes a 64-bit CRC-style hash, and that hash
 * keys two static LRU caches of built models shared by all players. The getters look a model up by
 * key, rebuild it from item and identity kit meshes when it is absent or lacks a needed function
 * mask, recolour, shade and cache it, then copy it and pose the copy with sequences and
 * per-submesh rotations. The companion's palettes must be assigned before any model is built, and
 * changing preference flags empties both caches.
 */
package com.allabex.game.runetek5.entity.pathingentity.player

import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.bas.BasType
import com.allabex.game.runetek5.config.bas.BasTypeList
import com.allabex.game.runetek5.config.defaults.EquipmentDefaultsType
import com.allabex.game.runetek5.config.identitykit.IdkTypeList
import com.allabex.game.runetek5.config.item.ItemTypeCustomisation
import com.allabex.game.runetek5.config.item.ItemTypeList
import com.allabex.game.runetek5.config.npc.NpcTypeList
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.model.PoseCopyPair
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.tools.Hashing
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.vardomain.VarDomain

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * One instance per player; because the caches are static, two players whose hashes are equal
 * receive copies of the same cached base model.
 */
class PlayerAppearance {

    /**
     * Key into both static caches, derived only by calculateAppearanceHash, so any direct write to
     * appearance, meshModifiers, recolorDstIndices, female or basId must be followed by that call
     * or lookups keep returning the model for the old look.
     */
    @JvmField
    var playerAppearanceHash: Long = 0
    /**
     * Key of the last body model getBodyModel built and cached; while new parts are still loading
     * it is used to fetch that earlier model instead, and -1 turns the fallback off.
     */
    @JvmField
    var bodyModelHash: Long = 0
    /**
     * Per-slot item customisation, indexed like appearance; a null array or a null entry means the
     * item's default meshes and colours.
     */
    @JvmField
    var meshModifiers: Array<ItemTypeCustomisation?>? = null
    /**
     * Chosen palette entry for each of the ten recolorPaletteSrc groups; entry i selects the
     * column read from every destination list of group i, and all ten values feed the hash.
     */
    @JvmField
    var recolorDstIndices: IntArray? = null
    /**
     * -1 renders the player's own parts; any other value is an NPC type id, and every getter
     * except getPlainAnimatedHeadModel then delegates entirely to that NPC type.
     */
    @JvmField
    var morphism: Int = -1
    @JvmField
    var female: Boolean = false
    /**
     * -1 means no base animation set, so body models get neither per-slot mesh offsets nor submesh
     * matrices.
     */
    @JvmField
    var basId: Int = 0
    /**
     * One packed int per slot: bit 30 set means an item id in the low 30 bits, the top bit set
     * means an identity kit id, and 0 means an empty slot that adds no mesh.
     */
    @JvmField
    var appearance: IntArray? = null
    /**
     * Fallback key used only by getBodyModelRev839, playing the role there that bodyModelHash
     * plays for getBodyModel.
     */
    @JvmField
    var secondaryAppearanceHash: Long = 0

    /**
     * The passed arrays are kept by reference, not copied, so later recolor and addAppearance
     * calls write into the caller's arrays. This has to run before any other mutator or getter,
     * since they dereference appearance and recolorDstIndices with !! and would throw on null.
     */
    fun setAppearance(basId: Int, appearance: IntArray, meshModifiers: Array<ItemTypeCustomisation?>?, recolorDst: IntArray, female: Boolean, morphism: Int) {
        if (this.basId != basId) {
            this.basId = basId
        }
        this.appearance = appearance
        this.meshModifiers = meshModifiers
        this.recolorDstIndices = recolorDst
        this.female = female
        this.morphism = morphism
        this.calculateAppearanceHash()
    }

    /**
     * IDK_PART_TABLE maps the identity kit slot to its appearance index, e.g. slot 0 writes index
     * 8 and slot 7 writes index 0; a slot outside 0..7 throws. An id the list does not know leaves
     * both the slot and the hash untouched. A known id 12 is stored as 0x8000000C, which reads as
     * a negative int.
     */
    fun addAppearanceIdentity(slot: Int, id: Int, identityTypeList: IdkTypeList) {
        val partIndex = IDK_PART_TABLE[slot]

        if (identityTypeList.list(id) != null) {
            // the top bit marks an identity kit part
            appearance!![partIndex] = id or -0x80000000
            this.calculateAppearanceHash()
        }
    }

    /**
     * Clearing a slot with -1 empties it and recomputes the hash, so the cached key no longer
     * reflects the removed item.
     */
    fun addAppearanceItem(index: Int, itemId: Int, objTypeList: ItemTypeList) {
        // An item id the list does not know is ignored without recomputing the hash; a known id
        // such as 100 is stored as 0x40000064. The 0 written for -1 is what every getter treats as
        // an empty slot.
        if (itemId == -1) {
            appearance!![index] = 0
            this.calculateAppearanceHash()
        } else if (objTypeList.list(itemId) != null) {
            // bit 30 marks an item part
            appearance!![index] = itemId or 0x40000000
            this.calculateAppearanceHash()
        }
    }

    /**
     * Gender changes the hash twice over, through its own final byte and through which of the male
     * or female modifier arrays get hashed, and the getters use it to pick male or female meshes.
     */
    fun changeGender(female: Boolean) {
        this.female = female
        this.calculateAppearanceHash()
    }

    /**
     * Only indices 0..9 are ever read, by the hash and by the recolour loops; a slot beyond the
     * array throws.
     */
    fun recolor(slot: Int, dstColor: Int) {
        recolorDstIndices!![slot] = dstColor
        this.calculateAppearanceHash()
    }

    /**
     * Builds the full body model by the same steps as getBodyModel, but always copies through the
     * model itself and keeps its fallback key in secondaryAppearanceHash. Returns null when parts
     * are still loading and no matching earlier model can be found.
     */
    fun getBodyModelRev839(toolkit: AbstractToolkit, initialFunctionMask: Int, basTypeList: BasTypeList, idkTypeList: IdkTypeList, loader: NpcTypeList, objTypeList: ItemTypeList, varProvider: VarDomain, animatingSequence: Sequence?, idleSequence: Sequence?, objSequences: Array<Sequence?>?, rotations: IntArray?, rotationDelta: Int, equipmentDefaults: EquipmentDefaultsType): Model? {
        if (this.morphism != -1) {
            // The NPC type builds and poses its own model; this player's parts, hash and caches
            // are not consulted.
            return loader.list(this.morphism).getAnimatedBodymodel(toolkit, initialFunctionMask, basTypeList, varProvider, animatingSequence, idleSequence, objSequences, rotations, rotationDelta, null)
        } else {
            var displacementFunctionMask = initialFunctionMask
            var playerAppearance: IntArray? = this.appearance
            var appearanceHash = this.playerAppearanceHash
            // These flags remember which slots were substituted, so both mesh passes below can
            // skip the player's modifiers there.
            var hasReplacementShield = false
            var hasReplacementWeapon = false
            // An animation naming a replacement shield or weapon works on a private copy of
            // appearance, so the stored look and its hash come back unchanged once the animation
            // stops.
            if (animatingSequence != null) {
                val animation = animatingSequence.type
                if (animation != null && (animation.replacementShield >= 0 || animation.replacementWeapon >= 0)) {
                    playerAppearance = IntArray(this.appearance!!.size)
                    System.arraycopy(this.appearance, 0, playerAppearance, 0, playerAppearance.size)
                    if (animation.replacementShield >= 0 && -1 != equipmentDefaults.shieldSlot) {
                        hasReplacementShield = true
                        // The value 65535 empties the slot and its hidden slots, and flipping
                        // every bit of the key gives this emptied variant its own cache entry.
                        if (animation.replacementShield == 65535) {
                            playerAppearance[equipmentDefaults.shieldSlot] = 0
                            for (hiddenSlot in equipmentDefaults.hiddenAnimationShieldSlots!!) {
                                playerAppearance[hiddenSlot] = 0
                            }
                            appearanceHash = appearanceHash xor -1L
                        } else {
                            // Any other value is stored as an item part, e.g. 500 becomes
                            // 0x400001F4, and that packed value is XORed into the upper 32 bits of
                            // the key so each substitute shield caches a distinct model.
                            playerAppearance[equipmentDefaults.shieldSlot] = animation.replacementShield or 0x40000000
                            for (hiddenSlot in equipmentDefaults.hiddenAnimationShieldSlots!!) {
                                playerAppearance[hiddenSlot] = 0
                            }
                            appearanceHash = appearanceHash xor (playerAppearance[equipmentDefaults.shieldSlot].toLong() shl 32)
                        }
                    }
                    // The weapon is handled independently of the shield, so one animation can
                    // substitute both and change both halves of the key.
                    if (animation.replacementWeapon >= 0 && -1 != equipmentDefaults.weaponSlot) {
                        hasReplacementWeapon = true
                        if (animation.replacementWeapon == 65535) {
                            playerAppearance[equipmentDefaults.weaponSlot] = 0
                            for (hiddenSlot in equipmentDefaults.hiddenAnimationWeaponSlots!!) {
                                playerAppearance[hiddenSlot] = 0
                            }
                            // Here the emptied case flips only the lower 32 bits, and an item
                            // substitute XORs its packed value into the lower 32 bits, keeping
                            // weapon changes apart from shield changes in the key.
                            appearanceHash = appearanceHash xor 0xffffffffL
                        } else {
                            playerAppearance[equipmentDefaults.weaponSlot] = animation.replacementWeapon or 0x40000000
                            for (hiddenSlot in equipmentDefaults.hiddenAnimationWeaponSlots!!) {
                                playerAppearance[hiddenSlot] = 0
                            }
                            appearanceHash = appearanceHash xor playerAppearance[equipmentDefaults.weaponSlot].toLong()
                        }
                    }
                }
            }
            var flagAdjustment = false
            // index counts every object sequence slot, null ones included, and later bounds the
            // loop that animates one submesh per slot.
            val index = objSequences?.size ?: 0
            for (sequenceIndex in 0 until index) {
                val sequence = objSequences!![sequenceIndex]
                if (sequence != null) {
                    // Each sequence's function mask is ORed in so the copied model permits what
                    // that sequence will change; flagAdjustment records that some posing is needed
                    // at all.
                    displacementFunctionMask = displacementFunctionMask or sequence.functionMask
                    flagAdjustment = true
                }
            }
            if (animatingSequence != null) {
                // The animating and idle sequences also widen the mask and force the posing path
                // even when there are no object sequences.
                displacementFunctionMask = displacementFunctionMask or animatingSequence.functionMask
                flagAdjustment = true
            }
            if (idleSequence != null) {
                displacementFunctionMask = displacementFunctionMask or idleSequence.functionMask
                flagAdjustment = true
            }
            var requiresRotation = false
            // Any entry other than -1 adds 32 to the mask and turns on the submesh rotation steps;
            // a null array or all -1 entries leave the model unrotated.
            if (rotations != null) {
                for (rotation in rotations) {
                    if (rotation != -1) {
                        displacementFunctionMask = displacementFunctionMask or 32
                        requiresRotation = true
                    }
                }
            }
            // Both caches are static and shared across players and threads, so every access below
            // holds that cache's own lock.
            var model: Model?
            synchronized(bodyModelCache) {
                model = bodyModelCache.get(appearanceHash) as Model?
            }
            // basType stays null when basId is -1, which skips both the per-slot offsets and the
            // submesh matrices further down.
            var basType: BasType? = null
            if (this.basId != -1) {
                basType = basTypeList.list(this.basId)
            }
            // A cached model is reused only if the toolkit reports no mismatch with the requested
            // mask; otherwise it is rebuilt with both masks combined by mergeFunctionMasks, so the
            // new entry serves earlier and current requests alike.
            if (model == null || toolkit.mismatchingFunctionMask(model!!.functionMask, displacementFunctionMask) != 0) {
                if (model != null) {
                    displacementFunctionMask = toolkit.mergeFunctionMasks(displacementFunctionMask, model!!.functionMask)
                }
                var adjustmentFunctionMask = displacementFunctionMask
                var missingModels = false
                // This first pass only checks that every part's mesh is loaded, building nothing,
                // so a half-loaded body never reaches the cache. It runs over the possibly
                // substituted copy, so a replacement item still loading also counts as missing.
                for (appearanceIndex in playerAppearance!!.indices) {
                    val appearancePart = playerAppearance[appearanceIndex]
                    var meshModifier: ItemTypeCustomisation? = null
                    var hiddenReplacements = false
                    // A replaced slot and its hidden slots ignore the player's modifier, so the
                    // substitute item is checked in its default form.
                    if (hasReplacementShield) {
                        if (appearanceIndex == equipmentDefaults.shieldSlot) {
                            hiddenReplacements = true
                        } else {
                            for (slotToFind in equipmentDefaults.hiddenAnimationShieldSlots!!) {
                                if (slotToFind == appearanceIndex) {
                                    hiddenReplacements = true
                                    break
                                }
                            }
                        }
                    }
                    if (hasReplacementWeapon) {
                        if (appearanceIndex == equipmentDefaults.weaponSlot) {
                            hiddenReplacements = true
                        } else {
                            for (slotToFind in equipmentDefaults.hiddenAnimationWeaponSlots!!) {
                                if (slotToFind == appearanceIndex) {
                                    hiddenReplacements = true
                                    break
                                }
                            }
                        }
                    }
                    if (appearancePart and 0x40000000 != 0) {
                        if (!hiddenReplacements && this.meshModifiers != null && meshModifiers!![appearanceIndex] != null) {
                            meshModifier = meshModifiers!![appearanceIndex]
                        }
                        if (!objTypeList.list(appearancePart and 1073741823).isBodyCached(female, meshModifier)) {
                            missingModels = true
                        }
                    } else if (appearancePart and -0x80000000 != 0 && !(idkTypeList.list(appearancePart and 1073741823).isBodyCached)) {
                        missingModels = true
                    }
                }
                // With parts missing, the model last built for this player is reused when it is
                // still cached and its mask fits; otherwise null tells the caller nothing can be
                // drawn yet. The lookup is skipped only when the fallback key is -1.
                if (missingModels) {
                    if (secondaryAppearanceHash != -1L) {
                        synchronized(bodyModelCache) {
                            model = bodyModelCache.get(this.secondaryAppearanceHash) as Model?
                        }
                    }
                    if (model == null) {
                        return null
                    }
                    if (toolkit.mismatchingFunctionMask(model!!.functionMask, displacementFunctionMask) != 0) {
                        return null
                    }
                } else {
                    // meshes stays indexed by appearance slot, with null left at empty slots,
                    // because the base animation set's per-slot offsets below are looked up by
                    // that same index.
                    val meshes = arrayOfNulls<Mesh>(playerAppearance.size)
                    for (appearanceIndex1 in playerAppearance.indices) {
                        val appearancePart = playerAppearance[appearanceIndex1]
                        var meshModifier: ItemTypeCustomisation? = null
                        // In this pass the modifier is dropped by fixed slot index, 5 when a
                        // shield is substituted and 3 when a weapon is.
                        val hasReplacements = appearanceIndex1 == 5 && hasReplacementShield || appearanceIndex1 == 3 && hasReplacementWeapon
                        if (appearancePart and 0x40000000 != 0) {
                            if (!hasReplacements && this.meshModifiers != null && meshModifiers!![appearanceIndex1] != null) {
                                meshModifier = meshModifiers!![appearanceIndex1]
                            }
                            val objMesh = objTypeList.list(appearancePart and 1073741823).getBodyMesh(female, meshModifier)
                            if (objMesh != null) {
                                meshes[appearanceIndex1] = objMesh
                            }
                        } else if (appearancePart and -0x80000000 != 0) {
                            val identityMesh = idkTypeList.list(appearancePart and 1073741823).getBodyMesh()
                            if (identityMesh != null) {
                                meshes[appearanceIndex1] = identityMesh
                            }
                        }
                    }
                    // Each non-null offset entry holds six values, a translation then three
                    // rotation angles scaled by 8 through shl 3; e.g. offsets [0, 4, 0, 16, 0, 0]
                    // rotate about X by 128 and then shift Y by 4. Rotation runs before
                    // translation, so the shift is not itself rotated, and all-zero parts skip
                    // their call.
                    if (basType != null && basType.objVerticeTransformations != null) {
                        val objVerticeTransformations = basType.objVerticeTransformations!!
                        for (meshIndex in objVerticeTransformations.indices) {
                            if (meshes[meshIndex] != null) {
                                var translateX = 0
                                var translateY = 0
                                var translateZ = 0
                                var rotateX = 0
                                var rotateY = 0
                                var rotateZ = 0
                                if (objVerticeTransformations[meshIndex] != null) {
                                    val offsets = objVerticeTransformations[meshIndex]!!
                                    translateX = offsets[0]
                                    translateY = offsets[1]
                                    translateZ = offsets[2]
                                    rotateX = offsets[3] shl 3
                                    rotateY = offsets[4] shl 3
                                    rotateZ = offsets[5] shl 3
                                }
                                if (rotateX != 0 || rotateY != 0 || rotateZ != 0) {
                                    meshes[meshIndex]!!.rotateWithoutNormals(rotateX, rotateY, rotateZ)
                                }
                                if (translateX != 0 || translateY != 0 || translateZ != 0) {
                                    meshes[meshIndex]!!.translate(translateX, translateY, translateZ)
                                }
                            }
                        }
                    }
                    // The per-slot meshes are merged into one; the count passed is the full slot
                    // count, null entries included.
                    val combinedMeshes = Mesh(meshes, meshes.size)
                    // The 16384 flag goes only into the creation mask; shading and the later copy
                    // use displacementFunctionMask without it.
                    adjustmentFunctionMask = adjustmentFunctionMask or 16384
                    model = toolkit.createModel(combinedMeshes, adjustmentFunctionMask, preferenceFlags, 64, 850)
                    // Each of the ten palette groups swaps every source colour for the destination
                    // picked by recolorDstIndices; e.g. with recolorDstIndices[2] = 4, a colour
                    // whose destination list has only 3 entries is left as it is. Both static
                    // palettes must be assigned before this runs.
                    for (recolorIndex in 0..9) {
                        for (colorIndex in recolorPaletteSrc!![recolorIndex].indices) {
                            if (recolorDstIndices!![recolorIndex] < recolorPaletteDst!![recolorIndex][colorIndex].size) {
                                model!!.recolor(recolorPaletteSrc!![recolorIndex][colorIndex], recolorPaletteDst!![recolorIndex][colorIndex][recolorDstIndices!![recolorIndex]])
                            }
                        }
                    }
                    // Shading follows recolouring, so the cached model already carries its final
                    // colours.
                    model!!.applyShading(displacementFunctionMask)
                    synchronized(bodyModelCache) {
                        // The key may carry the replacement XORs from above, so an animation's
                        // substitute look is cached apart from the plain look.
                        bodyModelCache.put(model!!, appearanceHash)
                    }
                    // Remembered so that later calls can fall back to this model while new parts
                    // are loading.
                    secondaryAppearanceHash = appearanceHash
                }
            }
            // The cached model is copied first so that posing never alters the shared cached
            // instance.
            model = model!!.copy(4.toByte(), displacementFunctionMask, true)
            // With no sequences and no rotations the copy is returned unposed.
            if (!flagAdjustment && !requiresRotation) {
                return model!!
            } else {
                var submeshMatrices: Array<Matrix43?>? = null
                if (basType != null) {
                    submeshMatrices = basType.submeshMatrices
                }
                // Posing runs in a fixed order: the base set's submesh matrix with flag true,
                // object sequences, the yaw rotation, the same matrix with flag false, then
                // whole-model sequences. Submesh i is addressed by mask 1 shl i, e.g. index 2
                // gives 4.
                if (requiresRotation && submeshMatrices != null) {
                    for (index in rotations!!.indices) {
                        if (submeshMatrices[index] != null) {
                            model!!.offsetSubmesh(submeshMatrices[index]!!, 1 shl index, true)
                        }
                    }
                }
                // Object sequence i animates only submesh bit i, so slot 0 drives mask 1, slot 1
                // mask 2 and slot 2 mask 4; a null slot still advances the bit.
                var seqIndex = 0
                var submesh = 1
                while (seqIndex < index) {
                    if (objSequences!![seqIndex] != null) {
                        objSequences[seqIndex]!!.animateUnrotatedModel(model!!, submesh)
                    }
                    seqIndex++
                    submesh = submesh shl 1
                }
                if (requiresRotation) {
                    for (rotationIndex in rotations!!.indices) {
                        if (-1 != rotations[rotationIndex]) {
                            // The angle is taken relative to rotationDelta and wrapped into
                            // 0..16383 by the mask, e.g. rotation 100 with delta 200 gives -100,
                            // which wraps to 16284, before getTheta converts it for a turn about
                            // the Y axis.
                            var rotation = rotations[rotationIndex] - rotationDelta
                            rotation = rotation and 16383
                            val matrix = Matrix43()
                            matrix.rotateMatrix(0.0f, 1.0f, 0.0f, MathUtils.getTheta(rotation))
                            model!!.offsetSubmesh(matrix, 1 shl rotationIndex, false)
                        }
                    }
                }
                if (requiresRotation && submeshMatrices != null) {
                    for (matriceIndex in rotations!!.indices) {
                        if (submeshMatrices[matriceIndex] != null) {
                            model!!.offsetSubmesh(submeshMatrices[matriceIndex]!!, 1 shl matriceIndex, false)
                        }
                    }
                }
                // Whole-model animation comes last: with both sequences present they are combined
                // through doubleAnimation, otherwise the one present animates with submesh
                // argument 0.
                if (animatingSequence != null && idleSequence != null) {
                    Sequence.doubleAnimation(model!!, animatingSequence, idleSequence)
                } else if (animatingSequence != null) {
                    animatingSequence.animateRotatedModel(model!!, 0)
                } else if (idleSequence != null) {
                    idleSequence.animateRotatedModel(model!!, 0)
                }
                return model!!
            }
        }
    }

    /**
     * Same pipeline as getBodyModelRev839 with two differences: the fallback key is bodyModelHash,
     * and a supplied privatePool produces the posed copy when the cached model is a ModelGL.
     * Leaving privatePool at its default null gives the ordinary copy.
     */
    fun getBodyModel(toolkit: AbstractToolkit, initialFunctionMask: Int, basTypeList: BasTypeList, idkTypeList: IdkTypeList, loader: NpcTypeList, objTypeList: ItemTypeList, varProvider: VarDomain, animatingSequence: Sequence?, idleSequence: Sequence?, objSequence: Array<Sequence?>?, rotations: IntArray?, rotationDelta: Int, equipmentDefaults: EquipmentDefaultsType, privatePool: PoseCopyPair? = null): Model? {
        if (-1 != this.morphism) {
            return loader.list(this.morphism).getAnimatedBodymodel(toolkit, initialFunctionMask, basTypeList, varProvider, animatingSequence, idleSequence, objSequence, rotations, rotationDelta, null, privatePool)
        } else {
            var displacementFunctionMask = initialFunctionMask
            var playerAppearance: IntArray? = this.appearance
            var appearanceHash = this.playerAppearanceHash
            var hasReplacementShield = false
            var hasReplacementWeapon = false
            // Shield and weapon substitution, the private copy of appearance and the key XORs
            // follow the same rules as in getBodyModelRev839.
            if (animatingSequence != null) {
                val seqType = animatingSequence.type
                if (seqType != null && (seqType.replacementShield >= 0 || seqType.replacementWeapon >= 0)) {
                    playerAppearance = IntArray(this.appearance!!.size)
                    System.arraycopy(this.appearance, 0, playerAppearance, 0, playerAppearance.size)
                    if (seqType.replacementShield >= 0 && -1 != equipmentDefaults.shieldSlot) {
                        hasReplacementShield = true
                        if (seqType.replacementShield == 65535) {
                            playerAppearance[equipmentDefaults.shieldSlot] = 0
                            for (hiddenSlot in equipmentDefaults.hiddenAnimationShieldSlots!!) {
                                playerAppearance[hiddenSlot] = 0
                            }
                            // Unlike the weapon's emptied case, an emptied shield here flips only
                            // the upper 32 bits of the key.
                            appearanceHash = appearanceHash xor -0x100000000L
                        } else {
                            playerAppearance[equipmentDefaults.shieldSlot] = seqType.replacementShield or 0x40000000
                            for (hiddenSlot in equipmentDefaults.hiddenAnimationShieldSlots!!) {
                                playerAppearance[hiddenSlot] = 0
                            }
                            appearanceHash = appearanceHash xor (playerAppearance[equipmentDefaults.shieldSlot].toLong() shl 32)
                        }
                    }
                    if (seqType.replacementWeapon >= 0 && -1 != equipmentDefaults.weaponSlot) {
                        hasReplacementWeapon = true
                        if (seqType.replacementWeapon == 65535) {
                            playerAppearance[equipmentDefaults.weaponSlot] = 0
                            for (hiddenSlot in equipmentDefaults.hiddenAnimationWeaponSlots!!) {
                                playerAppearance[hiddenSlot] = 0
                            }
                            appearanceHash = appearanceHash xor 0xffffffffL
                        } else {
                            playerAppearance[equipmentDefaults.weaponSlot] = seqType.replacementWeapon or 0x40000000
                            for (hiddenSlot in equipmentDefaults.hiddenAnimationWeaponSlots!!) {
                                playerAppearance[hiddenSlot] = 0
                            }
                            appearanceHash = appearanceHash xor playerAppearance[equipmentDefaults.weaponSlot].toLong()
                        }
                    }
                }
            }
            var flagAdjustment = false
            val index = objSequence?.size ?: 0
            for (sequenceIndex in 0 until index) {
                val sequence = objSequence!![sequenceIndex]
                if (sequence != null) {
                    displacementFunctionMask = displacementFunctionMask or sequence.functionMask
                    flagAdjustment = true
                }
            }
            if (animatingSequence != null) {
                displacementFunctionMask = displacementFunctionMask or animatingSequence.functionMask
                flagAdjustment = true
            }
            if (idleSequence != null) {
                displacementFunctionMask = displacementFunctionMask or idleSequence.functionMask
                flagAdjustment = true
            }
            var requiresRotation = false
            if (rotations != null) {
                for (rotation in rotations) {
                    if (rotation != -1) {
                        displacementFunctionMask = displacementFunctionMask or 32
                        requiresRotation = true
                    }
                }
            }
            // Lookup, the rebuild condition and the mask merge below match the other body builder.
            var model: Model?
            synchronized(bodyModelCache) {
                model = bodyModelCache.get(appearanceHash) as Model?
            }
            var basType: BasType? = null
            if (this.basId != -1) {
                basType = basTypeList.list(this.basId)
            }
            if (model == null || toolkit.mismatchingFunctionMask(model!!.functionMask, displacementFunctionMask) != 0) {
                if (model != null) {
                    displacementFunctionMask = toolkit.mergeFunctionMasks(displacementFunctionMask, model!!.functionMask)
                }
                // As in the other builder, nothing is built until every part, substitutes
                // included, reports its body mesh as loaded.
                var missingModels = false
                for (appearanceIndex in playerAppearance!!.indices) {
                    val appearancePart = playerAppearance[appearanceIndex]
                    var meshModifier: ItemTypeCustomisation? = null
                    var slotObjReplaced = false
                    if (hasReplacementShield) {
                        if (equipmentDefaults.shieldSlot == appearanceIndex) {
                            slotObjReplaced = true
                        } else {
                            for (hiddenSlot in equipmentDefaults.hiddenAnimationShieldSlots!!) {
                                if (hiddenSlot == appearanceIndex) {
                                    slotObjReplaced = true
                                    break
                                }
                            }
                        }
                    }
                    if (hasReplacementWeapon) {
                        if (equipmentDefaults.weaponSlot == appearanceIndex) {
                            slotObjReplaced = true
                        } else {
                            for (hiddenSlot in equipmentDefaults.hiddenAnimationWeaponSlots!!) {
                                if (hiddenSlot == appearanceIndex) {
                                    slotObjReplaced = true
                                    break
                                }
                            }
                        }
                    }
                    if (appearancePart and 0x40000000 != 0) {
                        if (!slotObjReplaced && this.meshModifiers != null && this.meshModifiers!![appearanceIndex] != null) {
                            meshModifier = this.meshModifiers!![appearanceIndex]
                        }
                        if (!objTypeList.list(appearancePart and 1073741823).isBodyCached(this.female, meshModifier)) {
                            missingModels = true
                        }
                    } else if (appearancePart and -0x80000000 != 0 && !idkTypeList.list(appearancePart and 1073741823).isBodyCached) {
                        missingModels = true
                    }
                }
                if (missingModels) {
                    // Falls back to the model last cached under bodyModelHash; null is returned
                    // when that model has left the cache or its mask does not fit.
                    if (this.bodyModelHash != -1L) {
                        synchronized(bodyModelCache) {
                            model = bodyModelCache.get(this.bodyModelHash) as Model?
                        }
                    }
                    if (model == null || toolkit.mismatchingFunctionMask(model!!.functionMask, displacementFunctionMask) != 0) {
                        return null
                    }
                } else {
                    val meshesToCombine = arrayOfNulls<Mesh>(playerAppearance.size)
                    for (slot in playerAppearance.indices) {
                        val bitpackedAppearancePart = playerAppearance[slot]
                        var meshModifier: ItemTypeCustomisation? = null
                        // As in the other builder, only slots 5 and 3 drop their modifier in this
                        // pass.
                        val objReplacement = slot == 5 && hasReplacementShield || slot == 3 && hasReplacementWeapon
                        if (bitpackedAppearancePart and 0x40000000 != 0) {
                            if (!objReplacement && this.meshModifiers != null && this.meshModifiers!![slot] != null) {
                                meshModifier = this.meshModifiers!![slot]
                            }
                            val objBodyMesh = objTypeList.list(bitpackedAppearancePart and 1073741823).getBodyMesh(this.female, meshModifier)
                            if (objBodyMesh != null) {
                                meshesToCombine[slot] = objBodyMesh
                            }
                        } else if (bitpackedAppearancePart and -0x80000000 != 0) {
                            val idkBodyMesh = idkTypeList.list(bitpackedAppearancePart and 1073741823).getBodyMesh()
                            if (idkBodyMesh != null) {
                                meshesToCombine[slot] = idkBodyMesh
                            }
                        }
                    }
                    if (basType != null && basType.objVerticeTransformations != null) {
                        val objVerticeTransformations = basType.objVerticeTransformations!!
                        for (matrixIndex in objVerticeTransformations.indices) {
                            if (meshesToCombine[matrixIndex] != null) {
                                var translateX = 0
                                var translateY = 0
                                var translateZ = 0
                                var rotateX = 0
                                var rotateY = 0
                                var rotateZ = 0
                                if (objVerticeTransformations[matrixIndex] != null) {
                                    val offsets = objVerticeTransformations[matrixIndex]!!
                                    translateX = offsets[0]
                                    translateY = offsets[1]
                                    translateZ = offsets[2]
                                    rotateX = offsets[3] shl 3
                                    rotateY = offsets[4] shl 3
                                    rotateZ = offsets[5] shl 3
                                }
                                if (rotateX != 0 || rotateY != 0 || rotateZ != 0) {
                                    meshesToCombine[matrixIndex]!!.rotateWithoutNormals(rotateX, rotateY, rotateZ)
                                }
                                if (translateX != 0 || translateY != 0 || translateZ != 0) {
                                    meshesToCombine[matrixIndex]!!.translate(translateX, translateY, translateZ)
                                }
                            }
                        }
                    }
                    val combinedMesh = Mesh(meshesToCombine, meshesToCombine.size)
                    // The 16384 flag again enters only the creation mask, not the shading or copy
                    // mask.
                    val adjustmentFunctionMask = displacementFunctionMask or 16384
                    model = toolkit.createModel(combinedMesh, adjustmentFunctionMask, preferenceFlags, 64, 850)
                    for (recolorIndex in 0..9) {
                        for (colorIndex in recolorPaletteSrc!![recolorIndex].indices) {
                            if (recolorDstIndices!![recolorIndex] < recolorPaletteDst!![recolorIndex][colorIndex].size) {
                                model!!.recolor(recolorPaletteSrc!![recolorIndex][colorIndex], recolorPaletteDst!![recolorIndex][colorIndex][recolorDstIndices!![recolorIndex]])
                            }
                        }
                    }
                    model!!.applyShading(displacementFunctionMask)
                    synchronized(bodyModelCache) {
                        bodyModelCache.put(model!!, appearanceHash)
                    }
                    // Recorded so later calls can fall back to this model while new parts load.
                    this.bodyModelHash = appearanceHash
                }
            }
            // With a pool and a GL model, privatePool makes the copy; every other case copies
            // through the model itself with the same arguments as the other getters.
            val copiedModel = if (null != privatePool && model is ModelGL) {
                privatePool.copy(model as ModelGL, displacementFunctionMask)
            } else {
                model!!.copy(4.toByte(), displacementFunctionMask, true)!!
            }
            // Only on the pooled path, detachSharedNormals is called on the copy with the cached
            // model as its argument.
            if (null != privatePool && copiedModel is ModelGL && model is ModelGL) {
                (copiedModel as ModelGL).detachSharedNormals(model as ModelGL)
            }
            // The posing steps match getBodyModelRev839 and act only on the copy, so the cached
            // model stays as built.
            if (flagAdjustment || requiresRotation) {
                var submeshMatrices: Array<Matrix43?>? = null
                if (basType != null) {
                    submeshMatrices = basType.submeshMatrices
                }
                if (requiresRotation && submeshMatrices != null) {
                    for (submeshIndex in rotations!!.indices) {
                        if (submeshMatrices[submeshIndex] != null) {
                            copiedModel.offsetSubmesh(submeshMatrices[submeshIndex]!!, 1 shl submeshIndex, true)
                        }
                    }
                }
                var seqIndex = 0
                var submesh = 1
                while (seqIndex < index) {
                    if (objSequence!![seqIndex] != null) {
                        objSequence[seqIndex]!!.animateUnrotatedModel(copiedModel, submesh)
                    }
                    seqIndex++
                    submesh = submesh shl 1
                }
                if (requiresRotation) {
                    for (rotationIndex in rotations!!.indices) {
                        if (rotations[rotationIndex] != -1) {
                            var rotation = rotations[rotationIndex] - rotationDelta
                            rotation = rotation and 16383
                            val rotatedMatrix = Matrix43()
                            rotatedMatrix.rotateMatrix(0.0f, 1.0f, 0.0f, MathUtils.getTheta(rotation))
                            copiedModel.offsetSubmesh(rotatedMatrix, 1 shl rotationIndex, false)
                        }
                    }
                }
                if (requiresRotation && submeshMatrices != null) {
                    for (matrixIndex in rotations!!.indices) {
                        if (submeshMatrices[matrixIndex] != null) {
                            copiedModel.offsetSubmesh(submeshMatrices[matrixIndex]!!, 1 shl matrixIndex, false)
                        }
                    }
                }
                if (animatingSequence != null && idleSequence != null) {
                    Sequence.doubleAnimation(copiedModel, animatingSequence, idleSequence)
                } else if (animatingSequence != null) {
                    animatingSequence.animateRotatedModel(copiedModel, 0)
                } else if (idleSequence != null) {
                    idleSequence.animateRotatedModel(copiedModel, 0)
                }
            }
            return copiedModel
        }
    }

    /**
     * Builds a head from three identity kit ids alone, ignoring this player's parts and morphism
     * but still using this instance's recolorDstIndices. Returns null when any of the three head
     * meshes is not loaded, with no fallback model.
     */
    fun getPlainAnimatedHeadModel(toolkit: AbstractToolkit, initialFunctionMask: Int, identityTypeList: IdkTypeList, sequence: Sequence?, primaryHead: Int, secondaryHead: Int, tertiaryHead: Int): Model? {
        val displacementFunctionMask = if (sequence != null) {
            initialFunctionMask or sequence.functionMask
        } else {
            initialFunctionMask
        }
        // The three ids are packed into one key, e.g. primary 1, secondary 2 and tertiary 3 give
        // 0x0000000300020001; this key shares headModelCache with the appearance hashes used by
        // getAnimatedHeadModel.
        val headUid = (tertiaryHead.toLong() shl 32) or (secondaryHead.toLong() shl 16) or primaryHead.toLong()
        var model: Model?
        synchronized(headModelCache) {
            model = headModelCache.get(headUid) as Model?
        }
        var adjustedDisplacementFunctionMask = displacementFunctionMask
        if (model == null || toolkit.mismatchingFunctionMask(model!!.functionMask, adjustedDisplacementFunctionMask) != 0) {
            if (model != null) {
                adjustedDisplacementFunctionMask = toolkit.mergeFunctionMasks(adjustedDisplacementFunctionMask, model!!.functionMask)
            }
            val headMeshes = arrayOfNulls<Mesh>(3)
            // headParts counts only non-null meshes, so the merged head mesh is compacted with no
            // gaps.
            var headParts = 0
            if (!identityTypeList.list(primaryHead).isHeadCached || !identityTypeList.list(secondaryHead).isHeadCached || !identityTypeList.list(tertiaryHead).isHeadCached) {
                return null
            } else {
                val primaryHeadMesh = identityTypeList.list(primaryHead).getHeadMesh()
                if (primaryHeadMesh != null) {
                    headMeshes[headParts++] = primaryHeadMesh
                }
                val secondaryHeadMesh = identityTypeList.list(secondaryHead).getHeadMesh()
                if (secondaryHeadMesh != null) {
                    headMeshes[headParts++] = secondaryHeadMesh
                }
                val tertiaryHeadMesh = identityTypeList.list(tertiaryHead).getHeadMesh()
                if (tertiaryHeadMesh != null) {
                    headMeshes[headParts++] = tertiaryHeadMesh
                }
                val combinedHeadMesh = Mesh(headMeshes, headParts)
                val adjustmentFunctionMask = adjustedDisplacementFunctionMask or 16384
                model = toolkit.createModel(combinedHeadMesh, adjustmentFunctionMask, preferenceFlags, 64, 768)
                // Recoloured with the same palettes and rule as the body builders, using this
                // instance's recolorDstIndices.
                for (recolorIndex in 0..9) {
                    for (colorIndex in recolorPaletteSrc!![recolorIndex].indices) {
                        if (recolorDstIndices!![recolorIndex] < recolorPaletteDst!![recolorIndex][colorIndex].size) {
                            model!!.recolor(recolorPaletteSrc!![recolorIndex][colorIndex], recolorPaletteDst!![recolorIndex][colorIndex][recolorDstIndices!![recolorIndex]])
                        }
                    }
                }
                model!!.applyShading(adjustedDisplacementFunctionMask)
                synchronized(headModelCache) {
                    headModelCache.put(model!!, headUid)
                }
            }
        }
        // Without a sequence the cached instance itself is returned, so callers must not alter it;
        // with one, a copy is animated instead.
        if (sequence != null) {
            model = model!!.copy(4.toByte(), adjustedDisplacementFunctionMask, true)
            sequence.animateRotatedModel(model!!, 0)
        }
        return model
    }

    /**
     * Builds the head model from the head meshes of this player's items and identity kit parts,
     * keyed by playerAppearanceHash in headModelCache. Animation substitutes and the base
     * animation set play no part, and any missing mesh returns null with no fallback.
     */
    fun getAnimatedHeadModel(toolkit: AbstractToolkit, initialFunctionMask: Int, idkTypeList: IdkTypeList, npcTypeList: NpcTypeList, objTypeList: ItemTypeList, varProvider: VarDomain, sequence: Sequence?): Model? {
        if (this.morphism != -1) {
            // A morphed player shows the NPC type's head, animated by that type.
            return npcTypeList.list(this.morphism).getAnimatedHeadmodel(toolkit, initialFunctionMask, varProvider, sequence, null)
        } else {
            val displacementFunctionMask = if (sequence != null) {
                initialFunctionMask or sequence.functionMask
            } else {
                initialFunctionMask
            }
            var model: Model?
            synchronized(headModelCache) {
                model = headModelCache.get(this.playerAppearanceHash) as Model?
            }
            var adjustedDisplacementFunctionMask = displacementFunctionMask
            if (model == null || toolkit.mismatchingFunctionMask(model!!.functionMask, adjustedDisplacementFunctionMask) != 0) {
                if (model != null) {
                    adjustedDisplacementFunctionMask = toolkit.mergeFunctionMasks(adjustedDisplacementFunctionMask, model!!.functionMask)
                }
                var missingModels = false
                // Every item slot uses its modifier here, since no substitution applies to heads.
                for (index in this.appearance!!.indices) {
                    val appearancePart = this.appearance!![index]
                    var meshModifier: ItemTypeCustomisation? = null
                    if (appearancePart and 0x40000000 != 0) {
                        if (this.meshModifiers != null && this.meshModifiers!![index] != null) {
                            meshModifier = this.meshModifiers!![index]
                        }
                        if (!objTypeList.list(appearancePart and 1073741823).isHeadCached(this.female, meshModifier)) {
                            missingModels = true
                        }
                    } else if (appearancePart and -0x80000000 != 0 && !idkTypeList.list(appearancePart and 1073741823).isHeadCached) {
                        missingModels = true
                    }
                }
                if (missingModels) {
                    return null
                }
                // Unlike the body, head meshes are packed densely with meshCount, so slot
                // positions are not kept.
                val meshesToCombine = arrayOfNulls<Mesh>(this.appearance!!.size)
                var meshCount = 0
                for (index in this.appearance!!.indices) {
                    val appearancePart = this.appearance!![index]
                    if (appearancePart and 0x40000000 != 0) {
                        var meshModifier: ItemTypeCustomisation? = null
                        if (this.meshModifiers != null && this.meshModifiers!![index] != null) {
                            meshModifier = this.meshModifiers!![index]
                        }
                        val objMesh = objTypeList.list(appearancePart and 1073741823).getHeadMesh(this.female, meshModifier)
                        if (objMesh != null) {
                            meshesToCombine[meshCount++] = objMesh
                        }
                    } else if (appearancePart and -0x80000000 != 0) {
                        val idkMesh = idkTypeList.list(appearancePart and 1073741823).getHeadMesh()
                        if (idkMesh != null) {
                            meshesToCombine[meshCount++] = idkMesh
                        }
                    }
                }
                val headMesh = Mesh(meshesToCombine, meshCount)
                val adjustmentFunctionMask = adjustedDisplacementFunctionMask or 16384
                model = toolkit.createModel(headMesh, adjustmentFunctionMask, preferenceFlags, 64, 768)
                for (recolorIndex in 0..9) {
                    for (colorIndex in recolorPaletteSrc!![recolorIndex].indices) {
                        if (recolorDstIndices!![recolorIndex] < recolorPaletteDst!![recolorIndex][colorIndex].size) {
                            model!!.recolor(recolorPaletteSrc!![recolorIndex][colorIndex], recolorPaletteDst!![recolorIndex][colorIndex][recolorDstIndices!![recolorIndex]])
                        }
                    }
                }
                model!!.applyShading(adjustedDisplacementFunctionMask)
                synchronized(headModelCache) {
                    headModelCache.put(model!!, this.playerAppearanceHash)
                }
            }
            // With no sequence the shared cached model itself goes back to the caller; otherwise a
            // copy is made with the merged mask and animated.
            if (sequence == null) {
                return model
            } else {
                val animatedModel = model!!.copy(4.toByte(), adjustedDisplacementFunctionMask, true)!!
                sequence.animateRotatedModel(animatedModel, 0)
                return animatedModel
            }
        }
    }

    /**
     * Runs a byte-at-a-time table-driven CRC update over a 64-bit state that starts with all bits
     * set: each step shifts the state right by 8 and XORs in the table entry picked by the low
     * byte of state XOR input. Inputs are fed in a fixed order: two bytes of basId, four per
     * appearance part, two per modifier model id and colour or texture value, one per recolour
     * index, then gender.
     */
    fun calculateAppearanceHash() {
        val crc64 = Hashing.CRC64_TABLE
        this.playerAppearanceHash = -1L
        this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor (basId shr 8).toLong() and 255L).toInt()]
        this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor basId.toLong() and 255L).toInt()]
        for (part in appearance!!.indices) {
            // Each part gives four bytes from high to low, e.g. 0x40000064 feeds 0x40, 0x00, 0x00,
            // 0x64; shr keeps the sign, but masking with 255 still yields 0x80 as the first byte
            // of an identity kit part.
            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor (appearance!![part] shr 24).toLong() and 255L).toInt()]
            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor (appearance!![part] shr 16).toLong() and 255L).toInt()]
            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor (appearance!![part] shr 8).toLong() and 255L).toInt()]
            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor appearance!![part].toLong() and 255L).toInt()]
        }
        // Only the modifier arrays matching the current gender are hashed, which is one reason
        // changeGender recomputes the hash.
        if (meshModifiers != null) {
            for (index in meshModifiers!!.indices) {
                if (meshModifiers!![index] != null) {
                    var body: IntArray? = null
                    var head: IntArray? = null
                    if (this.female) {
                        body = meshModifiers!![index]!!.femaleBody
                        head = meshModifiers!![index]!!.femaleHead
                    } else {
                        body = meshModifiers!![index]!!.maleBody
                        head = meshModifiers!![index]!!.maleHead
                    }
                    if (body != null) {
                        for (part in body.indices) {
                            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor (body[part] shr 8).toLong() and 255L).toInt()]
                            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor body[part].toLong() and 255L).toInt()]
                        }
                    }
                    if (head != null) {
                        for (part in head.indices) {
                            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor (head[part] shr 8).toLong() and 255L).toInt()]
                            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor head[part].toLong() and 255L).toInt()]
                        }
                    }
                    if (meshModifiers!![index]!!.recolDst != null) {
                        val recolDst = meshModifiers!![index]!!.recolDst
                        for (part in recolDst!!.indices) {
                            // recolDst and retexDst values each give their low 16 bits as two
                            // bytes.
                            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor (recolDst[part].toInt() shr 8).toLong() and 255L).toInt()]
                            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor recolDst[part].toLong() and 255L).toInt()]
                        }
                    }
                    if (meshModifiers!![index]!!.retexDst != null) {
                        val retexDst = meshModifiers!![index]!!.retexDst
                        for (part in retexDst!!.indices) {
                            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor (retexDst[part].toInt() shr 8).toLong() and 255L).toInt()]
                            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor retexDst[part].toLong() and 255L).toInt()]
                        }
                    }
                }
            }
        }
        // Only the low byte of each of the ten recolour indices enters the hash.
        for (part in 0..9) {
            this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor recolorDstIndices!![part].toLong() and 255L).toInt()]
        }
        // Gender is fed last as a single byte, 1 or 0.
        this.playerAppearanceHash = this.playerAppearanceHash ushr 8 xor crc64[(this.playerAppearanceHash xor (if (this.female) 1L else 0L) and 255L).toInt()]
    }

    /**
     * State shared by every instance; each cache access goes through the cache's own lock.
     */
    companion object {
        /**
         * Entry i is the appearance slot for identity kit slot i; with eight entries, slots 0..7
         * are valid.
         */
        @JvmField
        val IDK_PART_TABLE: IntArray = intArrayOf(8, 11, 4, 6, 9, 7, 10, 0)
        /**
         * Built body models keyed by appearance hash, substitute variants included; constructed
         * with 260.
         */
        @JvmField
        val bodyModelCache: LRUCache = LRUCache(260)
        /**
         * Head models keyed either by playerAppearanceHash or by packed identity kit ids;
         * constructed with 5.
         */
        @JvmField
        val headModelCache: LRUCache = LRUCache(5)

        /**
         * Ten groups of source colours; must be assigned before any model is built, because the
         * builders dereference it with !!.
         */
        @JvmField
        var recolorPaletteSrc: Array<ShortArray>? = null
        /**
         * Dst[i][j] lists the possible replacements for Src[i][j], indexed by
         * recolorDstIndices[i].
         */
        @JvmField
        var recolorPaletteDst: Array<Array<ShortArray>>? = null
        /**
         * Passed to every createModel call; cached models keep the flags they were built with
         * until setPreferences resets the caches.
         */
        @JvmField
        var preferenceFlags: Int = 0

        /**
         * Calls clean(5) on each cache, each under its own lock.
         */
        @JvmStatic
        fun processCacheCycle() {
            synchronized(bodyModelCache) {
                bodyModelCache.clean(5)
            }
            synchronized(headModelCache) {
                headModelCache.clean(5)
            }
        }

        /**
         * Counts body models only; head models are not included.
         */
        @JvmStatic
        fun countBodyModels(): Int {
            synchronized(bodyModelCache) {
                return bodyModelCache.count()
            }
        }

        /**
         * Empties both caches, so every next request rebuilds and the per-player fallback keys
         * find nothing.
         */
        @JvmStatic
        fun resetCache() {
            synchronized(bodyModelCache) {
                bodyModelCache.reset()
            }
            synchronized(headModelCache) {
                headModelCache.reset()
            }
        }

        /**
         * Calls resize on both caches under their locks.
         */
        @JvmStatic
        fun clearQueue() {
            synchronized(bodyModelCache) {
                bodyModelCache.resize()
            }
            synchronized(headModelCache) {
                headModelCache.resize()
            }
        }

        /**
         * The flags are stored before both caches are reset, so no model built with the old flags
         * is served again.
         */
        @JvmStatic
        fun setPreferences(prefFlags: Int) {
            preferenceFlags = prefFlags
            synchronized(headModelCache) {
                headModelCache.reset()
            }
            synchronized(bodyModelCache) {
                bodyModelCache.reset()
            }
        }
    }
}
