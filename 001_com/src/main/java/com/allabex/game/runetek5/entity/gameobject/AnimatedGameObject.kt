/*
 * Keeps the animation state of one placed scenery object and produces the model to draw for it
 * each frame, along with its shadow and particle effects. animate picks a sequence from the loc
 * type, which is resolved through its multi-loc alternatives. progressAnimation advances that
 * sequence by the client cycles elapsed since the last call. getAnimatedModel resolves the type
 * again, then bakes or reuses a pose and registers the shadow with the scene. Animated poses are
 * reused through a per-object memo and, on the modern GL toolkit, through a lazily created
 * PoseBank whose byte costs go into global counters and are handed back by a Cleaner. Objects with
 * no sequence type instead cache a model pair.
 */
package com.allabex.game.runetek5.entity.gameobject

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeCustomisation
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.config.sequence.EntitySequence
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.pathingentity.PoseMemo
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.model.PoseCopyPair
import com.allabex.game.runetek5.graphics.model.PoseMemoOwner
import com.allabex.game.runetek5.graphics.model.particle.EffectiveVertex
import com.allabex.game.runetek5.graphics.model.particle.EmissiveTriangle
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystem
import com.allabex.game.runetek5.graphics.modern.renderer.SunShadows
import com.allabex.game.runetek5.graphics.shadow.Shadow
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.scene.HeapPolicy
import com.allabex.game.runetek5.scene.MemoryGovernor
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.vardomain.VarProviders

import java.io.File
import java.lang.ref.Cleaner
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

/**
 * The constructor ends by calling animate(false, sequenceId, 1); a sequenceId of -1 lets the loc
 * type choose the animation, and any other value is played as given.
 */
class AnimatedGameObject(
    renderer: AbstractToolkit,
    val loctypelist: ObjectTypeList,
    loctype: ObjectType,
    val type: Int,
    val rotation: Int,
    logicHeight: Int,
    plane: Int,
    val entityNode: SceneGraphEntity,
    val overlayHidden: Boolean,
    sequenceId: Int
) : PoseMemoOwner {

    /**
     * Only the id is kept: every later step looks the type up again in loctypelist, so a multi-loc
     * that switches to another alternative is picked up on the next call.
     */
    @JvmField val locId: Int = loctype.id
    /**
     * Narrowed to a byte; it is widened again when passed to the particle system.
     */
    val logicHeight: Byte = logicHeight.toByte()
    /**
     * Indexes scene.localHeightmap and the scene shadow calls; values of 3 and above get no
     * next-level heightmap in getAnimatedModel.
     */
    val heightLevel: Byte = plane.toByte()
    /**
     * Fixed at construction: it needs toolkit shadow support, the type's dynamicShadow flag and a
     * visible overlay.
     */
    val renderShadow: Boolean

    val sequence: Sequence = EntitySequence(entityNode)

    /**
     * True when a sequence was given explicitly. While it is false, getAnimatedModel calls animate
     * again whenever the resolved type id differs from gameobjectId.
     */
    var hasSequenceId: Boolean = sequenceId != -1

    var locCustomisation: ObjectTypeCustomisation? = null
    /**
     * Cached model for the unanimated path. It is cleared by each change of customisation or
     * animation, so the next getAnimatedModel builds a fresh pair.
     */
    var pairModel: Model? = null

    /**
     * Private copy destination for pose bakes. It is used whenever the memo applies and no bank
     * pool is handed out.
     */
    private val poseCopies = PoseCopyPair()
    /**
     * The last baked or banked pose together with the key it was made under. A key of 0 means
     * there is no memo.
     */
    private var poseMemoModel: Model? = null
    private var poseMemoKey = 0L

    // Awaiting start-frame bake promoted into the loc-type uid cache by [getAnimatedModel].
    private var prewarmedBase: Model? = null
    /**
     * Cache uid reported alongside the prewarmed base; adoptPrewarmedBase inserts the base under
     * this uid.
     */
    private var prewarmedUid = 0L

    /**
     * Description of the inputs of the last memo bake, kept only while MISS_DIAG is set so the
     * next miss can print it.
     */
    private var poseMemoInputs: String = ""
    /**
     * Each object logs at most six memo misses.
     */
    private var missDiagBudget = 6

    /**
     * Allocated with four entries the first time an animated shadow is drawn, then handed to the
     * scene's shadow render and removal calls.
     */
    var castShadowAtPlane: BooleanArray? = null
    var shadow: Shadow? = null
    var particleSystem: ParticleSystem? = null
    var currentCycle: Int = 0
    /**
     * Set once a shadow has been drawn for the current state. animate clears it, as do a keyframe
     * change under shadow setting 2 and the removal of an old shadow before a redraw, so that the
     * next getAnimatedModel draws the shadow again.
     */
    var isShadowCurrent: Boolean = false
    /**
     * Id of the loc type that getAnimatedModel last resolved, or -1. A change of this id is what
     * reveals a multi-loc switch.
     */
    var gameobjectId: Int = -1
    /**
     * Copied from each produced model; set to 0 when no model is produced.
     */
    var modelMinY: Int = 0

    /**
     * Created on first use by poseBank(), so objects that never bank allocate no slots.
     */
    private var bank: PoseBank? = null
    /**
     * Second copy destination, used only by verifyBankedPose for its merged-mask rebuild.
     */
    private var verifyPair: PoseCopyPair? = null

    init {
        renderShadow = renderer.hasShadows() && loctype.dynamicShadow && !overlayHidden
        // animFlags 1 is the value used whenever a sequence id is supplied directly.
        animate(false, sequenceId, 1)
    }

    /**
     * Required by PoseMemoOwner; this object keeps no stored geometry, so the call does nothing.
     */
    override fun storePoseGeometry(geometry: Any, streamKey: Long) = Unit

    /**
     * Plays an explicit sequence. Because hasSequenceId is set first, a later type change does not
     * replace it until progressAnimation finds that the sequence needs a reset.
     */
    fun animate(sequenceId: Int) {
        hasSequenceId = true
        animate(false, sequenceId, 1)
    }

    val minY: Int get() = modelMinY
    /**
     * The model's lowest point with its sign flipped. For example, a modelMinY of -120 gives 120.
     */
    val negativeMinY: Int get() = -minY

    fun addCustomisation(customisation: ObjectTypeCustomisation?) {
        this.locCustomisation = customisation
        // Drops the cached pair so that the next static build includes the new customisation.
        // Animated poses already pick it up through the pose key.
        this.pairModel = null
    }

    fun hasRenderingShadow(): Boolean = renderShadow

    fun removeShadow() {
        // Does nothing when no shadow is registered.
        val sh = shadow ?: return
        val coords = entityNode.getAbsolutePosition().coords
        val scene = Resource.mapRegion!!.scene!!
        scene.removeShadow(sh, heightLevel.toInt(), coords.x.toInt(), coords.z.toInt(), castShadowAtPlane)
        // Both fields are cleared so that a later getAnimatedModel allocates them afresh.
        castShadowAtPlane = null
        shadow = null
    }

    /**
     * Lazily attaches a particle system once the model has emissive triangles or effective
     * vertices, then moves the particles with the model each call. Without performCycle the
     * simulation does not step, and only its cycle stamp is kept current.
     */
    fun animateParticles(renderer: AbstractToolkit, model: Model, projectionMatrix: Matrix43, performCycle: Boolean) {
        var effectIds = model.getEmissiveTriangles()
        val effectiveVertices = model.getEffectiveVertices()

        // A system that has become disabled is replaced by a new one on the next call that has
        // effect data.
        if (particleSystem == null || particleSystem!!.isDisabled) {
            if (effectIds != null || effectiveVertices != null) {
                var locType: ObjectType? = loctypelist.list(locId)
                if (locType!!.alternativeIds != null) {
                    // Multi-loc choice: the cutscene var provider is used while
                    // Client.MAP_LOADING_STAGE is 4, and the player var provider otherwise. The
                    // same rule is repeated wherever the type is resolved.
                    locType = locType.getMultiLoc(
                        if (Client.MAP_LOADING_STAGE == 4) VarProviders.CUTSCENE_ACTION_VAR_PROVIDER
                        else VarProviders.PLAYER_VAR_PROVIDER
                    )
                }
                // No system is created when the multi-loc resolves to no type.
                if (locType != null) {
                    particleSystem = ParticleSystem.get(Client.cycles, true)
                }
            }
        }

        if (particleSystem != null) {
            model.updateParticlePosition(projectionMatrix)
            // effectIds and effectiveVertices may be null here, for instance when the system
            // already existed and the model carries no effect data.
            if (performCycle) {
                particleSystem!!.performCycle(renderer, Client.cycles.toLong(), effectIds as Array<EmissiveTriangle?>?, effectiveVertices as Array<EffectiveVertex?>?)
            } else {
                particleSystem!!.currentCycle = Client.cycles.toLong()
            }
            // The logic height is updated every call, so the particles follow any height change.
            particleSystem!!.setLogicHeight(logicHeight.toInt())
        }
    }

    /**
     * With seqId -1 the sequence is taken from the resolved type. If that type is not animated, it
     * falls back to the base type before multi-loc resolution. If neither gives one, the sequence
     * is reset; otherwise it starts and cached models and shadows are invalidated.
     */
    fun animate(isTransformed: Boolean, seqId: Int, animFlags: Int) {
        var sequenceId = seqId
        var additionalAnimationFlag = animFlags
        var replay = false

        if (sequenceId == -1) {
            // The type is resolved here only when no sequence was supplied.
            var objectType: ObjectType? = loctypelist.list(locId)
            var baseType: ObjectType? = objectType
            if (objectType!!.alternativeIds != null) {
                objectType = objectType.getMultiLoc(
                    if (Client.MAP_LOADING_STAGE == 4) VarProviders.CUTSCENE_ACTION_VAR_PROVIDER
                    else VarProviders.PLAYER_VAR_PROVIDER
                )
            }
            // An unresolvable multi-loc leaves the sequence as it is.
            if (objectType == null) return
            // baseType stays set only when the multi-loc resolved to a different type, so that it
            // can act as the animation fallback.
            if (baseType === objectType) baseType = null

            if (objectType.isAnimated()) {
                // When called for a type change and the running sequence already belongs to the
                // new type, the sequence keeps playing instead of restarting.
                if (isTransformed && sequence.hasType() && objectType.hasSequence(sequence.getId())) return
                // Replay is requested only when the resolved type differs from the one last drawn.
                if (objectType.id != gameobjectId) replay = objectType.replaySequence
                sequenceId = objectType.randomAnimation
                // additionalAnimationFlag becomes 0 when the type has additional animations and 1
                // otherwise, and is passed to animateSequence.
                additionalAnimationFlag = if (objectType.hasAdditionalAnimations()) 0 else 1
            } else if (baseType != null && baseType.isAnimated()) {
                if (isTransformed && sequence.hasType() && baseType.hasSequence(sequence.getId())) return
                if (gameobjectId != objectType.id) replay = baseType.replaySequence
                sequenceId = baseType.randomAnimation
                additionalAnimationFlag = if (baseType.hasAdditionalAnimations()) 0 else 1
            }
        }

        // This is still -1 when nothing was supplied and no type gives an animation.
        if (sequenceId == -1) {
            sequence.resetSequence()
        } else {
            sequence.animateSequence(sequenceId, 0, additionalAnimationFlag, replay)
            // Restarting the cycle count makes progressAnimation measure elapsed time from this
            // point.
            currentCycle = Client.cycles
            isShadowCurrent = false
            pairModel = null
        }
    }

    // Pre-builds the start-frame base model with the same loc resolution and mask gating as
    // [getAnimatedModel], keeping it for [adoptPrewarmedBase]. Returns 1 if built, 0 if not, -1 if
    // there is nothing to prewarm.
    fun prewarmBase(renderer: AbstractToolkit): Int {
        // A null type or a null alternatives list both skip multi-loc resolution here.
        var objectType: ObjectType? = loctypelist.list(locId)
        if (objectType?.alternativeIds != null) {
            objectType = objectType.getMultiLoc(
                if (Client.MAP_LOADING_STAGE == 4) VarProviders.CUTSCENE_ACTION_VAR_PROVIDER
                else VarProviders.PLAYER_VAR_PROVIDER
            )
        }
        // Nothing to prewarm when the type is unresolvable or no sequence type is running.
        if (objectType == null || !sequence.hasType()) return -1
        // Starts from the fixed mask 2048 and adds the same bit that getAnimatedModel adds when a
        // shadow is due, but only when the scenery shadow preference is non-zero.
        var functionMask = 2048
        if (renderShadow && !isShadowCurrent) {
            if ((PreferenceManager.preferences?.sceneryShadows?.value ?: 0) != 0) functionMask = functionMask or 262144
        }
        // Shape 11 is baked as shape 10 with its rotation shifted by four. For example, type 11 at
        // rotation 2 becomes shape 10 at rotation 6; every other type keeps its own shape and
        // rotation.
        val result = objectType.prewarmAnimatedBase(
            renderer, functionMask,
            if (type != 11) type else 10,
            if (type == 11) 4 + rotation else rotation,
            sequence, locCustomisation
        ) ?: return -1
        // Kept until the next getAnimatedModel bake adopts it. A second prewarm overwrites a base
        // that was not yet adopted.
        prewarmedBase = result.model
        prewarmedUid = result.uid
        return if (result.built) 1 else 0
    }

    // Consume a prewarmed start-frame bake by promoting it into the loc-type uid cache so
    // [ObjectType.getAnimatedModel] (which checks that cache first) hits instead of rebuilding it.
    private fun adoptPrewarmedBase(objectType: ObjectType) {
        // Each prewarmed base is consumed at most once: the field is cleared before insertion.
        prewarmedBase ?: return
        val base = prewarmedBase!!; prewarmedBase = null
        val list = objectType.locTypeList ?: return
        // The insert happens only if the uid is absent, so an entry already in the cache is kept
        // and the prewarmed copy is discarded.
        synchronized(list.uidToModelCache) {
            if (list.uidToModelCache.get(prewarmedUid) == null) list.uidToModelCache.put(base, prewarmedUid)
        }
    }

    /**
     * Resolves the type, advances the animation and returns the model to draw, or null. Animated
     * types go through memo, then bank, then a fresh bake; other types use the cached pair. The
     * shadow is redrawn whenever one is due, and gameobjectId records the type drawn.
     */
    fun getAnimatedModel(
        renderer: AbstractToolkit,
        functionMask: Int,
        shadowUpdateOnly: Boolean,
        hasShadow: Boolean
    ): Model? {
        var functionMask = functionMask
        val hasShadowLocal: Boolean
        var objectType: ObjectType? = loctypelist.list(locId)
        if (objectType!!.alternativeIds != null) {
            objectType = objectType.getMultiLoc(
                if (Client.MAP_LOADING_STAGE == 4) VarProviders.CUTSCENE_ACTION_VAR_PROVIDER
                else VarProviders.PLAYER_VAR_PROVIDER
            )
        }
        // An unresolvable multi-loc clears the shadow and sets gameobjectId to -1, so whichever
        // type appears next counts as a change.
        if (objectType == null) {
            removeShadow()
            gameobjectId = -1
            return null
        }

        // On a multi-loc switch without an explicit sequence, the animation is chosen again from
        // the new type. isTransformed=true keeps a sequence the new type shares.
        if (!hasSequenceId && gameobjectId != objectType.id) {
            animate(true, -1, 0)
            isShadowCurrent = false
            pairModel = null
        }

        // Runs before the pose key is built, so that the frame ids in the key are the current
        // ones.
        progressAnimation()

        // A shadow is due when the caller wants one, the object casts dynamic shadows, the last
        // shadow is stale and the scenery shadow preference is non-zero.
        val dynamicShadow = hasShadow &&
            renderShadow &&
            !isShadowCurrent &&
            PreferenceManager.preferences!!.sceneryShadows!!.getValue() != 0
        hasShadowLocal = dynamicShadow

        // For a shadow-only request with no shadow due, the type id is recorded and nothing is
        // built.
        if (shadowUpdateOnly && !hasShadowLocal) {
            gameobjectId = objectType.id
            return null
        }

        val coords = entityNode.getAbsolutePosition().coords
        val scene = Resource.mapRegion!!.scene!!

        // The old shadow is removed before a new one is drawn, so the scene never holds two.
        if (hasShadowLocal && shadow != null) {
            scene.removeShadow(shadow!!, heightLevel.toInt(), coords.x.toInt(), coords.z.toInt(), castShadowAtPlane)
            isShadowCurrent = false
        }

        // currentHeight is the heightmap of this object's level. nextHeight is the surface
        // heightmap when the overlay is hidden, the level above when the level is below 3, and
        // null at level 3.
        val currentHeight = scene.localHeightmap!![heightLevel.toInt()]!!
        var nextHeight: Ground? = null
        if (overlayHidden) {
            nextHeight = scene.surfaceHeightmap!![0]
        } else if (heightLevel < 3) {
            nextHeight = scene.localHeightmap!![heightLevel + 1]
        }

        var model: Model? = null

        // flushProbe checks the flush file at most once a second.
        if (FLUSH_FILE != null) flushProbe()

        if (sequence.hasType()) {
            // A due shadow adds the bit that requests shadow data from the bake.
            if (hasShadowLocal) functionMask = functionMask or 262144
            val sequenceType = sequence.type
            //  A tweened sequence on a loc further than ANIM_TWEEN_LOD_TILES tiles from the
            //  camera bakes keyframes only; nearer locs tween between frames as usual.
            //
            //  `keyframesOnly` also gates [poseKey]: frozen locs key on [currentFrameId]
            //  alone, tweening locs add [nextFrameId] and the frame duration.
            val memoEligible = POSE_MEMO && sequenceType != null
            // Distance is measured in tiles: scene coordinates are shifted right by tileUnits and
            // compared with the camera tile, and the larger axis gap is used. With the default of
            // 40, a loc 41 tiles away in x is baked keyframes-only.
            val keyframesOnly = memoEligible && sequenceType!!.tweened &&
                ANIM_TWEEN_LOD_TILES > 0 &&
                maxOf(
                    abs((coords.x.toInt() shr scene.tileUnits) - scene.cameraGridPositionX),
                    abs((coords.z.toInt() shr scene.tileUnits) - scene.cameraGridPositionY)
                ) > ANIM_TWEEN_LOD_TILES

            //  Pose key: every input the baked vertices depend on.
            var poseKey = 0L
            // The key is a polynomial hash with multiplier 1000003. For example, type id 5 and
            // type 10 give 5 × 1000003 + 10 = 5000025, and each further input folds in the same
            // way. A difference in any input normally changes the key.
            if (memoEligible) {
                poseKey = objectType.id.toLong()
                poseKey = poseKey * 1000003L + type
                poseKey = poseKey * 1000003L + rotation
                poseKey = poseKey * 1000003L + sequenceType!!.id
                poseKey = poseKey * 1000003L + sequence.currentFrameId
                if (sequenceType.tweened && !keyframesOnly) {
                    poseKey = poseKey * 1000003L + sequence.nextFrameId
                    poseKey = poseKey * 1000003L + sequence.currentFrameDuration
                }
                poseKey = poseKey * 1000003L + sequence.speed
                // An object without a customisation contributes -1.
                poseKey = poseKey * 1000003L + (locCustomisation?.id ?: -1L)
                //  Keyed by the active renderer: a pose baked under one backend must
                //  never be handed to another.
                poseKey = poseKey * 1000003L + renderer.renderId
                // A hash that comes out as 0 is mapped to 1, so it cannot be confused with the
                // empty memo.
                if (poseKey == 0L) poseKey = 1L // 0 is reserved for "no memo"
            }

            val memo = poseMemoModel
            // A miss is reported only when a memo exists and either the key differs or the masks
            // mismatch, and only while this object's six-line budget lasts.
            if (MISS_DIAG && memoEligible && memo != null && (poseKey != poseMemoKey || renderer.mismatchingFunctionMask(memo.functionMask, functionMask) != 0) && missDiagBudget > 0) {
                missDiagBudget--
                System.err.println("[LocMemoMiss] loc=" + objectType.id + " mask=" + functionMask + " hasShadow=" + hasShadowLocal + " memoNull=" + (memo == null) +
                    " seq=" + sequenceType?.id + " frame=" + sequence.currentFrameId + "/" + sequence.nextFrameId +
                    " dur=" + sequence.currentFrameDuration + " keySame=" + (poseKey == poseMemoKey) +
                    " prevInputs=" + poseMemoInputs)
            }

            //  Pose bank: only on the modern GL toolkit; tweened sequences are banked only
            //  when baked keyframes-only or with render.posebank=all.
            val bankEligible = memoEligible &&
                BANK_LOCS && !bankSuspended &&
                renderer is ModernGLToolkit &&
                (!sequenceType!!.tweened || keyframesOnly || BANK_TWEENED)
            // The memo hits when its key equals this call's key and the toolkit reports no mask
            // mismatch between the memo model and the requested mask.
            val memoHit = memoEligible && memo != null && poseKey == poseMemoKey &&
                renderer.mismatchingFunctionMask(memo.functionMask, functionMask) == 0
            // The bank is searched only after a memo miss, and only when banking is allowed for
            // this call.
            val bankSlot = when {
                bankEligible && !memoHit -> poseBank().find(poseKey)
                else -> -1
            }
            // A bank slot counts only when the memo is empty or holds a different key.
            val banked = if (bankSlot >= 0 && (memo == null || poseKey != poseMemoKey)) poseBank().model(bankSlot) else null
            // A banked model must also satisfy the requested mask and still match its base, as
            // checked by bankedBaseCurrent.
            val bankViable = banked != null &&
                renderer.mismatchingFunctionMask(banked.functionMask, functionMask) == 0 &&
                //  Only reuse while the base the pose was baked from is still current.
                bankedBaseCurrent(banked, poseBank().baseFingerprint(bankSlot), poseBank().preferenceMask(bankSlot), objectType, renderer)

            when {
                // A memo hit returns the same model object as last time; no copy is made.
                memoHit -> model = memo
                banked != null && bankViable -> {
                    PoseMemo.bankHits++
                    poseBank().touch(bankSlot)
                    if (BANK_VERIFY) verifyBankedPose(
                        banked, renderer, functionMask, objectType, currentHeight, nextHeight,
                        coords.x.toInt(), coords.z.toInt(), keyframesOnly
                    )
                    //  Force the banked model's GL content to be re-uploaded before it is drawn.
                    banked.invalidateModernContent()
                    // Stream geometry moves from the previously shown model to the banked one
                    // before the memo switches to it.
                    carryStreamGeometry(poseMemoModel as? ModelGL, banked)
                    model = banked
                    // A banked hit also becomes the memo, so the next call with the same key hits
                    // the memo directly.
                    poseMemoModel = banked
                    poseMemoKey = poseKey
                }
                else -> {
                    // Merging with the memo model's mask makes this bake carry the functions the
                    // memo already had. A later call with either mask can then still hit the memo.
                    if (memoEligible && memo != null) {
                        functionMask = renderer.mergeFunctionMasks(functionMask, memo.functionMask)
                    }
                    // A bake is banked only when the sequence reports its pose ready. Otherwise it
                    // still feeds the memo but takes no slot.
                    val bankThis = bankEligible && sequence.poseReady()
                    // Keyframes-only mode: bake with the frame clock at zero, restored afterwards.
                    val savedClock = sequence.currentFrameDuration
                    // With the clock at 0 the bake produces the current keyframe with no tween
                    // toward the next one.
                    if (keyframesOnly) sequence.currentFrameDuration = 0
                    //  Promote the prewarmed start-frame bake into the uid cache so the
                    //  [getAnimatedModel] below can hit it.
                    adoptPrewarmedBase(objectType)
                    try {
                        //  Copy destination for the bake: the bank slot's pool when banking
                        //  (falling back to the private pair), else the private pair.
                        val copyDest = when {
                            // When banking, the copy destination is the pool chosen by poolFor,
                            // either a rebake of the found slot or a new or stolen one. A null
                            // from poolFor means no slot is available, and poseCopies is used.
                            bankThis -> poseBank().poolFor(bankSlot, poseMemoModel, sequenceType!!.id, currentBase(objectType, renderer)?.identity() ?: 0L)
                                ?: poseCopies
                            memoEligible -> poseCopies
                            else -> null
                        }
                        model = objectType.getAnimatedModel(
                            renderer,
                            functionMask,
                            if (type != 11) type else 10,
                            if (type == 11) 4 + rotation else rotation,
                            currentHeight,
                            nextHeight,
                            coords.x.toInt(),
                            currentHeight.getAverageHeight(coords.x.toInt(), coords.z.toInt()),
                            coords.z.toInt(),
                            sequence,
                            locCustomisation,
                            copyDest
                        )
                    } finally {
                        // The frame clock is restored even if the bake throws, so the sequence's
                        // timing is never left at zero.
                        sequence.currentFrameDuration = savedClock
                    }
                    if (memoEligible) {
                        // A bake counts as a bank miss whenever banking was allowed, including
                        // when the bake is not stored.
                        if (bankEligible) PoseMemo.bankMisses++
                        carryStreamGeometry(poseMemoModel as? ModelGL, model as? ModelGL)
                        if (bankThis) {
                            // store takes the slot that poolFor marked pending. A null model frees
                            // that slot.
                            poseBank().store(poseKey, model as? ModelGL, objectType.locTypeList?.preferenceMask ?: 0)
                        }
                        // Even a null bake is memoised under this key.
                        poseMemoModel = model
                        poseMemoKey = poseKey
                        if (MISS_DIAG) {
                            poseMemoInputs = "mask=" + functionMask + " seq=" + sequenceType?.id +
                                " frame=" + sequence.currentFrameId + "/" + sequence.nextFrameId +
                                " dur=" + sequence.currentFrameDuration + " shadow=" + hasShadowLocal
                        }
                    } else {
                        // Without the memo nothing is remembered, so the next call bakes again.
                        poseMemoModel = null
                        poseMemoKey = 0L
                    }
                }
            }

            if (model != null) {
                if (hasShadowLocal) {
                    // The array is allocated once and then reused by each shadow redraw.
                    if (castShadowAtPlane == null) castShadowAtPlane = BooleanArray(4)
                    // The previous sprite is passed in, so it can be reused when the new one is
                    // created.
                    shadow = model.createShadowSprite(shadow)
                    if (shadow != null) {
                        scene.renderShadows(shadow!!, heightLevel.toInt(), coords.x.toInt(), coords.z.toInt(), castShadowAtPlane)
                        isShadowCurrent = true
                    }
                }
                modelMinY = model.minY
                model.size3d
            } else {
                // With no model, the shadow references are dropped and the height offset is reset
                // to 0.
                castShadowAtPlane = null
                shadow = null
                modelMinY = 0
            }
            // The animated path never uses the pair cache, so a later switch to the static path
            // starts fresh.
            pairModel = null
        } else {
            // The cached pair is returned only when it already has every requested bit and was
            // built for the same type. For example, a cached mask of 6 covers a request of 4,
            // because 6 and 4 is 4.
            if (pairModel != null && (pairModel!!.functionMask and functionMask) == functionMask && gameobjectId == objectType.id) {
                return pairModel
            }
            // Keep the functions the previous pair model already had.
            if (pairModel != null) functionMask = functionMask or pairModel!!.functionMask
            val pair = objectType.getPair(
                renderer,
                functionMask,
                if (type != 11) type else 10,
                if (type == 11) 4 + rotation else rotation,
                currentHeight,
                nextHeight,
                coords.x.toInt(),
                currentHeight.getAverageHeight(coords.x.toInt(), coords.z.toInt()),
                coords.z.toInt(),
                hasShadowLocal,
                locCustomisation
            )
            if (pair != null) {
                // The pair is cached before the shadow is handled, so the next call can reuse it.
                pairModel = pair.mainObject as Model?
                model = pairModel
                if (hasShadowLocal) {
                    // The pair's shadow comes from the static build itself. It is drawn with no
                    // per-plane array, and castShadowAtPlane is cleared.
                    shadow = pair.companionObject as Shadow?
                    if (shadow != null) {
                        castShadowAtPlane = null
                        scene.renderShadows(shadow!!, heightLevel.toInt(), coords.x.toInt(), coords.z.toInt(), null)
                        isShadowCurrent = true
                    }
                }
                // A pair may have no main model. In that case modelMinY keeps its previous value.
                if (model != null) {
                    modelMinY = model.minY
                    model.size3d
                }
            } else {
                // A failed pair build clears the shadow references and the cached pair.
                castShadowAtPlane = null
                shadow = null
                pairModel = null
                modelMinY = 0
            }
        }

        // Recorded on every path that reaches here, so the next call can detect a change of type.
        gameobjectId = objectType.id
        return model
    }

    /**
     * Advances the running sequence by the cycles elapsed since the last call. On a keyframe under
     * shadow setting 2 it marks the shadow stale, unless SunShadows.replacingBlobShadows is set. A
     * sequence that needs a reset is cleared, and the type picks the next one. With no sequence
     * type, every call asks the type for an animation.
     */
    fun progressAnimation() {
        if (sequence.hasType()) {
            val timeDiff = Client.cycles - currentCycle
            val keyframed = sequence.progressCycle(timeDiff)
            if (keyframed) {
                if (PreferenceManager.preferences!!.sceneryShadows!!.getValue() == 2 && !SunShadows.replacingBlobShadows) {
                    isShadowCurrent = false
                }
                if (sequence.needsReset()) {
                    // Clearing hasSequenceId hands control back to the type. Without that, an
                    // explicit sequence would stay in place after it ends.
                    sequence.update(-1)
                    hasSequenceId = false
                    animate(false, -1, 0)
                }
            }
        } else {
            animate(false, -1, 0)
        }
        // Updated on every path, so each call measures only the time since the previous one.
        currentCycle = Client.cycles
    }

    fun getAnimatedShadowedModel(toolkit: AbstractToolkit) {
        // Builds with shadow-only and shadow-wanted set, so a model is built only when a shadow is
        // due; the returned model is discarded.
        getAnimatedModel(toolkit, 262144, true, true)
    }

    // A banked pose is reusable only while the base it was baked from is current: the preference
    // mask must match, and the cached base must either still have the identity/stamp recorded at
    // bake time or the same content fingerprint.
    private fun bankedBaseCurrent(banked: ModelGL, fingerprint: Long, preferenceMask: Int, objectType: ObjectType, renderer: AbstractToolkit): Boolean {
        // A fingerprint of 0 was recorded when the base had already changed at store time, so such
        // a slot is never reused.
        if (fingerprint == 0L) return false
        val list = objectType.locTypeList ?: return false
        if (list.preferenceMask != preferenceMask) return false
        val current = currentBase(objectType, renderer) ?: return false
        // The quick check compares identity and stamp. Only when either differs is the more costly
        // content fingerprint computed.
        if (current.identity() != banked.poseBaseIdentity || current.contentStamp != banked.poseBaseStamp) {
            // Identity or stamp changed: keep the reuse only if the content is unchanged.
            if (current.contentFingerprint() != fingerprint) return false
        }
        return true
    }

    /**
     * Looks up the base that a bake of this object would start from in the type list's uid cache.
     * It returns null when the list is missing, when there is no entry, or when the entry is not a
     * ModelGL.
     */
    private fun currentBase(objectType: ObjectType, renderer: AbstractToolkit): ModelGL? {
        val list = objectType.locTypeList ?: return null
        // Every wall-decoration shape is looked up as STRAIGHT_INSIDE_WALL_DEC.
        val shape = (if (type != 11) type else 10).let { if (ObjectShapes.isWallDecoration(it)) ObjectShapes.STRAIGHT_INSIDE_WALL_DEC.shape else it }
        val shapeRotation = if (type == 11) 4 + rotation else rotation
        // The uid packs shape, rotation and type id. For example, shape 10, rotation 1 and id 5
        // give (10 shl 3) + 1 + (5 shl 10) = 80 + 1 + 5120 = 5201. renderId is ORed in at bit 29
        // and the customisation id at bit 32.
        var uid = shape.toLong() shl 3
        uid += shapeRotation.toLong()
        uid += objectType.id.toLong() shl 10
        uid = uid or (renderer.renderId.toLong() shl 29)
        locCustomisation?.let { uid = uid or (it.id shl 32) }
        // The read takes the same lock as adoptPrewarmedBase's insert.
        return synchronized(list.uidToModelCache) { list.uidToModelCache.get(uid) } as? ModelGL
    }

    //  Rebuilds the pose twice with the same inputs — once with this call's mask, once with it
    //  merged with the banked model's mask — and compares both against the banked model.
    //  Only the fresh build decides the verdict; the merged one is reported as detail.
    //  The first ten mismatches are logged, plus a tally every 2000 checks.
    private fun verifyBankedPose(
        banked: ModelGL, renderer: AbstractToolkit, functionMask: Int, objectType: ObjectType,
        currentHeight: Ground, nextHeight: Ground?, sceneX: Int, sceneZ: Int, keyframesOnly: Boolean
    ) {
        // Both rebuilds use the same clock rule as the real bake. The clock is saved once and
        // restored after each build.
        val savedClock = sequence.currentFrameDuration
        if (keyframesOnly) sequence.currentFrameDuration = 0
        val fresh = try {
            // The fresh build writes into poseCopies, the same destination as the private memo
            // bake.
            objectType.getAnimatedModel(
                renderer, functionMask,
                if (type != 11) type else 10,
                if (type == 11) 4 + rotation else rotation,
                currentHeight, nextHeight, sceneX,
                currentHeight.getAverageHeight(sceneX, sceneZ), sceneZ,
                sequence, locCustomisation, poseCopies
            ) as? ModelGL
        } finally {
            sequence.currentFrameDuration = savedClock
        }
        // The merged build has its own copy pair, so it does not overwrite the fresh model it will
        // be compared with.
        val pair = verifyPair ?: PoseCopyPair().also { verifyPair = it }
        if (keyframesOnly) sequence.currentFrameDuration = 0
        val merged = try {
            objectType.getAnimatedModel(
                renderer, renderer.mergeFunctionMasks(functionMask, banked.functionMask),
                if (type != 11) type else 10,
                if (type == 11) 4 + rotation else rotation,
                currentHeight, nextHeight, sceneX,
                currentHeight.getAverageHeight(sceneX, sceneZ), sceneZ,
                sequence, locCustomisation, pair
            ) as? ModelGL
        } finally {
            sequence.currentFrameDuration = savedClock
        }
        // Checks run in order: counts, vertex positions, normals, alpha, colour. The first one
        // that fails names the mismatch.
        val bad: String? = when {
            fresh == null -> "fresh=null"
            fresh.numVertices != banked.numVertices || fresh.numNormals != banked.numNormals ||
                fresh.numFaces != banked.numFaces -> "counts"
            !samePrefix(fresh.verticesX, banked.verticesX, banked.numVertices)
                || !samePrefix(fresh.verticesY, banked.verticesY, banked.numVertices)
                || !samePrefix(fresh.verticesZ, banked.verticesZ, banked.numVertices) -> "vertices"
            !sameNormals(fresh, banked) -> "normals"
            !samePrefix(fresh.facesAlpha, banked.facesAlpha, banked.numFaces) -> "alpha"
            !samePrefix(fresh.facesColor, banked.facesColor, banked.numFaces) -> "colour"
            else -> null
        }
        // The counters live in the companion, so the totals cover every object.
        if (bad == null) {
            bankVerifyOk++
        } else {
            bankVerifyBad++
            // detail names the first differing element of the first differing field.
            if (bankVerifyBad <= 10) System.err.println("[PoseBankVerify] MISMATCH " + bad +
                " loc=" + objectType.id + " seq=" + sequence.type?.id + " frame=" + sequence.currentFrameId +
                " v=" + banked.numVertices + " masks=" + banked.functionMask + "/" + fresh?.functionMask +
                " detail=" + firstDifference(fresh, banked) +
                " vsMergedMask=" + firstDifference(merged, banked))
        }
        // The bank size is printed in megabytes by dividing the byte total by 1048576.
        if ((bankVerifyOk + bankVerifyBad) % 2000 == 0L) System.err.println("[PoseBankVerify] ok=" + bankVerifyOk + " bad=" + bankVerifyBad + " bankMB=" + TOTAL_BYTES.get() / 1048576.0)
    }

    // Compares the first n elements; a null array only matches another null.
    private fun samePrefix(a: IntArray?, b: IntArray?, n: Int): Boolean {
        // A null array matches only another null, so a missing array on one side is a mismatch.
        if (a == null || b == null) return a == b
        // An array shorter than n fails instead of throwing.
        if (a.size < n || b.size < n) return false
        for (i in 0 until n) if (a[i] != b[i]) return false
        return true
    }
    private fun samePrefix(a: ByteArray?, b: ByteArray?, n: Int): Boolean {
        if (a == null || b == null) return a == b
        if (a.size < n || b.size < n) return false
        for (i in 0 until n) if (a[i] != b[i]) return false
        return true
    }
    private fun samePrefix(a: ShortArray?, b: ShortArray?, n: Int): Boolean {
        if (a == null || b == null) return a == b
        if (a.size < n || b.size < n) return false
        for (i in 0 until n) if (a[i] != b[i]) return false
        return true
    }
    /**
     * The normal counts must be equal. When any of the six arrays is null, all three pairs must be
     * the same references; otherwise each of the first n entries is compared.
     */
    private fun sameNormals(a: ModelGL, b: ModelGL): Boolean {
        val n = minOf(a.numNormals, b.numNormals)
        if (a.numNormals != b.numNormals) return false
        val ax = a.normalsX; val bx = b.normalsX
        val ay = a.normalsY; val by = b.normalsY
        val az = a.normalsZ; val bz = b.normalsZ
        if (ax == null || bx == null || ay == null || by == null || az == null || bz == null) return ax == bx && ay == by && az == bz
        for (i in 0 until n) if (ax[i] != bx[i] || ay[i] != by[i] || az[i] != bz[i]) return false
        return true
    }

    //  Field names for the failure breakdown; diagnostic only, off the steady-state path.
    private fun firstDifference(a: ModelGL?, b: ModelGL): String? {
        // "-" means there was no rebuilt model to compare. "none" means none of the listed fields
        // differ.
        if (a == null) return "-"
        firstIntsDifference("x", a.verticesX, b.verticesX, b.numVertices)?.let { return it }
        firstIntsDifference("y", a.verticesY, b.verticesY, b.numVertices)?.let { return it }
        firstIntsDifference("z", a.verticesZ, b.verticesZ, b.numVertices)?.let { return it }
        firstShortsDifference("nx", a.normalsX, b.normalsX, b.numNormals)?.let { return it }
        firstShortsDifference("ny", a.normalsY, b.normalsY, b.numNormals)?.let { return it }
        firstBytesDifference("alpha", a.facesAlpha, b.facesAlpha, b.numFaces)?.let { return it }
        firstShortsDifference("colour", a.facesColor, b.facesColor, b.numFaces)?.let { return it }
        return "none"
    }
    /**
     * Reports only the first differing index and the two values. A null on one side is reported as
     * which side is null.
     */
    private fun firstIntsDifference(name: String, x: IntArray?, y: IntArray?, n: Int): String? {
        if (x == null || y == null) return if (x == y) null else name + " null=" + (x == null) + "/" + (y == null)
        for (i in 0 until minOf(n, minOf(x.size, y.size))) if (x[i] != y[i]) return name + "[" + i + "] " + x[i] + "/" + y[i]
        return null
    }
    private fun firstShortsDifference(name: String, x: ShortArray?, y: ShortArray?, n: Int): String? {
        if (x == null || y == null) return if (x == y) null else name + " null=" + (x == null) + "/" + (y == null)
        var first = -1; var count = 0
        // Records the first difference and keeps counting, so the report also gives the total
        // number that differ.
        for (i in 0 until minOf(n, minOf(x.size, y.size))) if (x[i] != y[i]) { if (first < 0) first = i; count++ }
        return if (count == 0) null else name + "[" + first + "] " + x[first] + "/" + y[first] + " (" + count + " differ)"
    }
    private fun firstBytesDifference(name: String, x: ByteArray?, y: ByteArray?, n: Int): String? {
        if (x == null || y == null) return if (x == y) null else name + " null=" + (x == null) + "/" + (y == null)
        var first = -1; var count = 0
        for (i in 0 until minOf(n, minOf(x.size, y.size))) if (x[i] != y[i]) { if (first < 0) first = i; count++ }
        return if (count == 0) null else name + "[" + first + "] " + x[first] + "/" + y[first] + " (" + count + " differ)"
    }

    /**
     * The bank is created on first use; CLEANER and FLUSH_REGISTRY are only registered at that
     * point.
     */
    private fun poseBank(): PoseBank = bank ?: PoseBank().also { bank = it }

    // Hands the previous model's stream key and geometry over to the next model.
    private fun carryStreamGeometry(previous: ModelGL?, next: ModelGL?) {
        // Nothing happens for a missing model or when the same model is passed as both previous
        // and next.
        if (previous == null || next == null || previous === next) return
        if (previous.modernStreamKey != 0L) next.modernStreamKey = previous.modernStreamKey
        if (next.modernStreamGeometry == null && previous.modernStreamGeometry != null) {
            next.modernStreamGeometry = previous.modernStreamGeometry
            next.modernStreamValid = false
            previous.modernStreamGeometry = null
        }
    }

    //  Per-identity shared base charges: one baked base backs N pose models, so each
    //  base's retained size is charged ONCE per unique pooled-cache identity (refcounted
    //  by contributing entity) and freed when its last contributor drops.
    private object BaseCharges {
        /**
         * Each value is a two-entry array holding the byte size, which is estimated once at first
         * acquire, and the reference count.
         */
        private val map = HashMap<Long, LongArray>()  // id -> long[]{bytes, refcount}
        fun acquire(id: Long, base: ModelGL) {
            synchronized(map) {
                val charge = map[id]
                if (charge == null) {
                    // The size estimated at first acquire is the one released later, even if the
                    // base changes in the meantime.
                    val bytes = base.estimateRetainedBytes()
                    map[id] = longArrayOf(bytes, 1L)
                    TOTAL_BYTES.addAndGet(bytes); BASE_BYTES.addAndGet(bytes)
                } else charge[1]++
            }
        }
        fun release(id: Long) {
            synchronized(map) {
                val charge = map[id] ?: return
                charge[1]--
                if (charge[1] <= 0L) { map.remove(id); TOTAL_BYTES.addAndGet(-charge[0]); BASE_BYTES.addAndGet(-charge[0]) }
            }
        }
        fun count(): Int = synchronized(map) { map.size }
    }

    //  Bytes and shared-base references held by one PoseBank; run by the cleaner once the bank
    //  is unreachable, returning them to the global totals.
    private class Ledger : Runnable {
        /**
         * Volatile because the cleaner thread reads it in run().
         */
        @Volatile var bytes = 0
        //  Shared-base identities this bank's slots hold, most recent first.
        val baseIds = LongArray(MAX_BASES)
        override fun run() {
            TOTAL_BYTES.addAndGet(-bytes.toLong())
            // Zero entries are empty places in the held-base list.
            for (id in baseIds) if (id != 0L) BaseCharges.release(id)
        }
    }
    /**
     * A fixed table of 64 slots in parallel arrays. count is the highest slot index used so far,
     * clock drives least-recently-used stealing, and poolFor must be followed by store, which
     * consumes pending. The byte totals live in the Ledger, so the Cleaner can settle them without
     * holding the bank.
     */
    private class PoseBank {
        private val keys = LongArray(CAPACITY)
        private val models = arrayOfNulls<ModelGL>(CAPACITY)
        private val pools = arrayOfNulls<PoseCopyPair>(CAPACITY)
        private val sizes = IntArray(CAPACITY)
        private val lastUse = IntArray(CAPACITY)
        private val sequences = IntArray(CAPACITY)
        private val baseFingerprints = LongArray(CAPACITY)
        private val baseIds = LongArray(CAPACITY) // shared-base identity at bake, 0 = untracked
        private val preferenceMasks = IntArray(CAPACITY)
        /**
         * Cycle of the last forced base drop; poolFor compares it against BASE_DROP_COOLDOWN.
         */
        private var lastBaseDrop = -1073741824 // cycle of the last base drop
        /**
         * The sequence id given to poolFor, written into the slot by store.
         */
        private var pendingSequence = -1
        private var count = 0
        private var clock = 0
        private var pending = -1 // slot awaiting store(), -1 none
        private val ledger = Ledger()

        init {
            // Only the ledger is registered as the cleanup action. It holds no reference to the
            // bank, so the bank can still become unreachable and be cleaned.
            CLEANER.register(this, ledger)
            // Held through weak references, so the registry does not keep banks alive; flushProbe
            // prunes cleared entries.
            if (FLUSH_FILE != null) synchronized(FLUSH_REGISTRY) { FLUSH_REGISTRY.add(java.lang.ref.WeakReference(this)) }
        }

        /**
         * A linear scan up to count. Slots with no model, such as pending or freed ones, never
         * match.
         */
        fun find(key: Long): Int {
            for (i in 0 until count) if (keys[i] == key && models[i] != null) return i
            return -1
        }

        fun model(slot: Int): ModelGL? = models[slot]
        fun baseFingerprint(slot: Int): Long = baseFingerprints[slot]
        fun preferenceMask(slot: Int): Int = preferenceMasks[slot]

        fun touch(slot: Int) { lastUse[slot] = ++clock }

        // Picks the slot and copy pool for the next bake and marks it pending for [store].
        // null = no slot available: the caller bakes into its private pool instead.
        fun poolFor(existing: Int, showing: Model?, sequenceId: Int, nextBaseId: Long): PoseCopyPair? {
            pending = -1
            pendingSequence = sequenceId
            // Shortly after a base drop, don't take on another shared base; the caller bakes fresh instead.
            val held = ledger.baseIds
            // A new slot is deferred only when two shared bases are already held, the next base is
            // unknown or not among them, and fewer than 500 cycles have passed since the last
            // drop.
            if (existing < 0 && held[1] != 0L && (nextBaseId == 0L || held.indexOf(nextBaseId) < 0) && Client.cycles - lastBaseDrop < BASE_DROP_COOLDOWN) {
                PoseMemo.bankBaseDeferred++
                return null
            }
            // Rebaking a found slot clears its model and key first. If the bake fails, find can no
            // longer return that slot.
            if (existing >= 0) { // rebake in place
                models[existing] = null; keys[existing] = 0L
                pending = existing
                return pools[existing] ?: PoseCopyPair().also { pools[existing] = it }
            }
            // A slot is added only while this bank is under ENTITY_BYTES and the global total is
            // under the governed GLOBAL_BYTES budget. A fully empty slot is reused first, then
            // count grows up to 64.
            if (ledger.bytes < ENTITY_BYTES && TOTAL_BYTES.get() < MemoryGovernor.budget(GLOBAL_BYTES)) {
                var slot = -1
                for (i in 0 until count) if (models[i] == null && pools[i] == null) { slot = i; break }
                if (slot < 0 && count < CAPACITY) slot = count++
                if (slot >= 0) { keys[slot] = 0L; models[slot] = null; pools[slot] = PoseCopyPair(); pending = slot; return pools[slot] }
            }
            // full: steal the least-recently-used slot that is not showing and not of this sequence
            var victim = -1
            // The victim must own a pool, must not be the model currently shown and must belong to
            // another sequence. Among those, the lowest lastUse wins.
            for (i in 0 until count) {
                if (pools[i] != null && models[i] !== showing && sequences[i] != sequenceId &&
                    (victim < 0 || lastUse[i] < lastUse[victim])
                ) victim = i
            }
            // When every slot is protected, null is returned and the caller bakes privately.
            if (victim < 0) return null
            models[victim] = null; keys[victim] = 0L
            pending = victim
            return pools[victim]
        }

        fun store(key: Long, model: ModelGL?, preferenceMask: Int) {
            // pending is consumed on entry, so a second store without a new poolFor does nothing.
            val slot = pending
            pending = -1
            if (slot < 0) return
            // A null bake frees the slot and its byte charge.
            if (model == null) { free(slot); return }
            val base = model.poseBase
            // The model drops its reference to the base; holdBase keeps the base charged instead.
            model.poseBase = null // the base is tracked through holdBase instead
            keys[slot] = key; models[slot] = model
            sequences[slot] = pendingSequence
            preferenceMasks[slot] = preferenceMask
            lastUse[slot] = ++clock
            val baseId = model.poseBaseIdentity
            // Content fingerprint of the base at bake time; 0 if the base no longer matches the bake.
            baseFingerprints[slot] = if (base != null && base.identity() == baseId && base.contentStamp == model.poseBaseStamp) base.contentFingerprint() else 0L
            baseIds[slot] = baseId
            if (base != null && baseId != 0L) holdBase(baseId, base, slot)
            // The private bytes are doubled and clamped to Int.MAX_VALUE. For example, 300000
            // estimated bytes are charged as 600000.
            val bytes = (2L * model.estimatePrivateBytes(base)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            // Only the difference from the slot's previous size is charged, so rebaking a slot
            // does not count it twice.
            val delta = bytes - sizes[slot]
            sizes[slot] = bytes
            ledger.bytes += delta
            TOTAL_BYTES.addAndGet(delta.toLong())
        }

        //  Moves the base identity to the front of the held list. When a new identity pushes
        //  out the oldest held one, every other slot baked from that oldest base is freed and
        //  its charge released before the new base is charged.
        private fun holdBase(id: Long, base: ModelGL, slot: Int) {
            val held = ledger.baseIds
            var at = -1
            for (g in held.indices) { if (held[g] == id) { at = g; break } }
            if (at == 0) return
            // A base that is already held moves to the front. For example, a held list [A, B]
            // becomes [B, A] when B is used.
            if (at > 0) { System.arraycopy(held, 0, held, 1, at); held[0] = id; return }
            val last = held.size - 1
            val oldest = held[last]
            // A new base pushes out the last entry. Every other slot that was baked from it is
            // freed, and the drop cycle is recorded for the cooldown.
            if (oldest != 0L) {
                var dropped = 0
                for (i in 0 until count) if (i != slot && baseIds[i] == oldest) { free(i); dropped++ }
                PoseMemo.bankBaseDrops += dropped
                lastBaseDrop = Client.cycles
                BaseCharges.release(oldest)
            }
            System.arraycopy(held, 0, held, 1, last)
            held[0] = id
            // The shared base is charged once per identity; BaseCharges counts each bank that
            // holds it.
            BaseCharges.acquire(id, base)
        }

        /**
         * Frees every slot and releases each held shared base, returning all of this bank's bytes
         * to the totals.
         */
        fun flush() {
            for (i in 0 until count) free(i)
            for (g in ledger.baseIds.indices) { val id = ledger.baseIds[g]; if (id != 0L) BaseCharges.release(id); ledger.baseIds[g] = 0L } // release entity-held shared refs
        }

        private fun free(slot: Int) {
            models[slot] = null; keys[slot] = 0L; pools[slot] = null
            baseIds[slot] = 0L; baseFingerprints[slot] = 0L // clean slate — stale identity must not re-anchor a reused slot
            val bytes = sizes[slot]
            sizes[slot] = 0
            // Both the bank's ledger and the global total go down by the slot's size, keeping them
            // in step.
            ledger.bytes -= bytes
            TOTAL_BYTES.addAndGet(-bytes.toLong())
        }
    }

    companion object {
        //  Pose memo is on unless render.posememo=false.
        @JvmStatic val POSE_MEMO: Boolean = run {
            // Any value other than "false", in any letter case, leaves the memo on.
            val s = System.getProperty("render.posememo")
            !(s?.equals("false", ignoreCase = true) ?: false)
        }

        //  Chebyshev tile distance from the camera beyond which tweened sequences bake keyframes
        //  only; 0 disables (render.animlod).
        @JvmStatic val ANIM_TWEEN_LOD_TILES: Int = run {
            val s = System.getProperty("render.animlod")
            // A missing or non-numeric property falls back to 40 tiles.
            s?.toIntOrNull() ?: 40
        }

        //  Logs the first few pose memo misses (render.missdiag).
        @JvmStatic val MISS_DIAG: Boolean = System.getProperty("render.missdiag") != null

        //  render.posebank: "locs" (default) banks locs; "all" also banks tweened sequences.
        private val BANK_MODE: String = (System.getProperty("render.posebank") ?: "locs").lowercase()
        /**
         * Any other mode value disables banking entirely.
         */
        @JvmStatic val BANK_LOCS = BANK_MODE == "locs" || BANK_MODE == "all"
        @JvmStatic val BANK_TWEENED = BANK_MODE == "all"
        /**
         * When this property is unset, flushProbe never runs, and new banks are not added to the
         * registry.
         */
        private val FLUSH_FILE: File? = System.getProperty("render.posebankflushfile")?.let { File(it) }
        private val FLUSH_REGISTRY = ArrayList<java.lang.ref.WeakReference<PoseBank>>()
        private var flushCheckNs = 0L
        /**
         * Volatile because it is checked on each bank decision while flushProbe may change it.
         */
        @Volatile private var bankSuspended = false

        // At most once a second: while FLUSH_FILE exists banking is suspended and every bank is
        // flushed; once it is gone banking resumes.
        private fun flushProbe() {
            val now = System.nanoTime()
            // Checks at most once every 1000000000 nanoseconds.
            if (now - flushCheckNs < 1_000_000_000L) return
            flushCheckNs = now
            val requested = FLUSH_FILE!!.exists()
            // Acts only on a change in whether the file exists, so an unchanged state does
            // nothing.
            if (requested == bankSuspended) return
            bankSuspended = requested
            if (requested) { // drop everything; ledgers return the bytes, renders bake fresh
                var banks = 0
                synchronized(FLUSH_REGISTRY) {
                    val it = FLUSH_REGISTRY.iterator()
                    while (it.hasNext()) {
                        val b = it.next().get()
                        // References cleared by the collector are removed from the list while
                        // iterating.
                        if (b == null) { it.remove(); continue }
                        b.flush(); banks++
                    }
                }
                System.err.println("[PoseBank] flushed $banks banks, suspended; ledger now ${TOTAL_BYTES.get() / 1048576.0} MB")
            } else System.err.println("[PoseBank] resumed")
        }

        //  Per-bank and global byte budgets for banked poses.
        private val ENTITY_BYTES = 1024 * (System.getProperty("render.posebankkb")?.toIntOrNull() ?: 512)
        /**
         * render.posebankmb is given in megabytes and multiplied by 1048576. When it is absent,
         * the budget comes from HeapPolicy.scaled with 96 MB, the maximum heap size and 24 MB.
         * render.posebankkb sets the per-bank limit in kilobytes, with a default of 512, which is
         * 524288 bytes.
         */
        private val GLOBAL_BYTES = (System.getProperty("render.posebankmb")?.toLongOrNull()?.let { it * 1024 * 1024 })
            ?: HeapPolicy.scaled(96L shl 20, Runtime.getRuntime().maxMemory(), 24L shl 20)
        /**
         * Sum of the pose model bytes from all banks plus the shared base charges. It is adjusted
         * from game code and from the cleaner thread, so it is atomic.
         */
        private val TOTAL_BYTES = AtomicLong()
        /**
         * The shared-base share only, also included in TOTAL_BYTES.
         */
        private val BASE_BYTES = AtomicLong()

        // Bytes charged for shared bases held by banks.
        @JvmStatic fun poseBankBaseBytes(): Long = BASE_BYTES.get()
        @JvmStatic fun poseBankBases(): Int = BaseCharges.count()

        // Total bytes charged to banks: pose models plus their shared bases.
        @JvmStatic fun poseBankBytes(): Long = TOTAL_BYTES.get()

        // Slots per pose bank.
        private const val CAPACITY = 64

        // Shared bases one bank holds at a time.
        private const val MAX_BASES = 2

        // After a base drop, defer taking on another shared base for this many cycles.
        private const val BASE_DROP_COOLDOWN = 500

        /**
         * One Cleaner, with its own thread, serves every bank.
         */
        private val CLEANER: Cleaner = Cleaner.create()

        //  render.posebankverify: every bank hit also rebuilds the pose with the same inputs
        //  and compares it against the banked model.
        @JvmStatic val BANK_VERIFY = System.getProperty("render.posebankverify") != null
        /**
         * Plain counters that only verifyBankedPose updates, used for its tally lines.
         */
        private var bankVerifyOk = 0L
        private var bankVerifyBad = 0L
    }
}
