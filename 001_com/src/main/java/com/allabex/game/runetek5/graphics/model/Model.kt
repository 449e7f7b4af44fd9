/*
 * Drives skeletal animation and surface mapping for renderable models. The animate entry points
 * take a lock, resolve frame ids to AnimFrame objects in a FrameSet and pass them to
 * interpolateFrames. That method blends or copies each base transform and hands it, after an
 * optional quarter-turn adjustment, to the per-transform hooks animateTransform or
 * animatePartialtransform, with startAnimation and endAnimation around every pass. The class also
 * turns a Mesh's texture-space records into per-texture matrices for cylindrical, spherical and
 * planar UV projection, and tilts and lifts a model onto sampled ground heights. MeshModel
 * supplies the shared integer vertex arrays, a monitor-based lock behind awaitLock and unlock, and
 * a bounds cache that any position change drops through changed.
 */
package com.allabex.game.runetek5.graphics.model

import com.allabex.game.runetek5.config.sequence.frameset.AnimBase
import com.allabex.game.runetek5.config.sequence.frameset.AnimFrame
import com.allabex.game.runetek5.config.sequence.frameset.FrameSet
import com.allabex.game.runetek5.entity.BoundingBoxPolygon
import com.allabex.game.runetek5.graphics.model.particle.EffectiveVertex
import com.allabex.game.runetek5.graphics.model.particle.EmissiveTriangle
import com.allabex.game.runetek5.graphics.shadow.Shadow
import com.allabex.game.runetek5.graphics.texture.TextureTransformationMatrix
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.ArrayUtils
import com.allabex.game.runetek5.utils.ColorUtil
import com.allabex.game.runetek5.utils.MathUtils
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.sqrt

/**
 * Abstract renderable model: subclasses supply geometry, drawing and the per-transform hooks,
 * while this class keeps the frame-walking logic that calls those hooks in a fixed order between
 * awaitLock and unlock.
 */
abstract class Model {

    // Property forms of the getters below, as the scene code reads them.
    val size2d: Int
        /**
         * The getter gets its own JVM name because the default one, getSize2d, would clash with
         * the abstract getSize2d() declared below; the same holds for every property in this
         * group, and each one only forwards to its getter.
         */
        @JvmName("size2dProperty") get() = getSize2d()

    val size3d: Int
        @JvmName("size3dProperty") get() = getSize3d()

    val minX: Int
        @JvmName("minXProperty") get() = getMinX()

    val maxX: Int
        @JvmName("maxXProperty") get() = getMaxX()

    val minY: Int
        @JvmName("minYProperty") get() = getMinY()

    val maxY: Int
        @JvmName("maxYProperty") get() = getMaxY()

    val minZ: Int
        @JvmName("minZProperty") get() = getMinZ()

    val maxZ: Int
        @JvmName("maxZProperty") get() = getMaxZ()

    val functionMask: Int
        @JvmName("functionMaskProperty") get() = getFunctionMask()

    val ambient: Int
        @JvmName("ambientProperty") get() = getAmbient()

    val contrast: Int
        @JvmName("contrastProperty") get() = getContrast()


    /**
     * Set for as long as a thread holds the model between awaitLock and unlock; MeshModel reads
     * and writes it only inside synchronized methods.
     */
    @JvmField
    protected var isLocked: Boolean = false

    abstract fun uploadToGpu()

    /**
     * Paired with unlock around every animate pass in this class; MeshModel implements both over
     * the object's own monitor.
     */
    abstract fun awaitLock()

    abstract fun unlock()

    abstract fun calculateProjection(
        camX: Int,
        camY: Int,
        modelMatrix: com.allabex.game.runetek5.math.Matrix43,
        notRendered: Boolean,
        sizeShift: Int,
    ): Boolean

    /**
     * Adds the screen triangles of the faces drawn through modelMatrix to [faces] (the pick and
     * overlay shapes); false when the model cannot be projected, and callers then sample instead.
     */
    abstract fun projectFaces(modelMatrix: Matrix43, faces: FaceBuffer): Boolean

    abstract fun drawMatrixThreaded(
        projectionMatrix: Matrix43,
        boundingBox: com.allabex.game.runetek5.entity.BoundingBoxPolygon?,
        rasterizerFunctionMask: Int,
    )

    abstract fun translate(x: Int, y: Int, z: Int)

    abstract fun mirror()

    abstract fun scale(x: Int, y: Int, z: Int)

    abstract fun setContrast(contrast: Int)

    abstract fun recolor(src: Short, dst: Short)

    abstract fun rematerial(src: Short, dst: Short)

    abstract fun tint(hue: Int, saturation: Int, lightness: Int, opacity: Int)

    /**
     * Open with an empty body, so models that do not override it ignore ghosting.
     */
    open fun ghost(hue: Int, saturation: Int, transparency: Int) {}

    abstract fun applyShading(functionMask: Int)

    abstract fun setAmbient(ambient: Int)

    abstract fun applyEnvironmentAlpha(alpha: Byte, transparency: ByteArray?)

    abstract fun createShadowSprite(shadow: Shadow?): Shadow?

    abstract fun applyShading(
        model: Model,
        x: Int,
        y: Int,
        z: Int,
        renderTypeAdjustment: Boolean,
    )

    abstract fun copy(copyType: Byte, functionMask: Int, recalculateBeforeCopy: Boolean): Model?

    abstract fun offsetSubmesh(matrix: Matrix43, functionMask: Int, updateIdentityMatrix: Boolean)

    abstract fun updateParticlePosition(projectionMatrix: Matrix43)

    /**
     * Bound getters behind the properties above; MeshModel computes them lazily from its
     * positions.
     */
    abstract fun getSize2d(): Int

    abstract fun getSize3d(): Int

    abstract fun getMinX(): Int

    abstract fun getMaxX(): Int

    abstract fun getMinY(): Int

    abstract fun getMaxY(): Int

    abstract fun getMinZ(): Int

    abstract fun getMaxZ(): Int

    abstract fun getFunctionMask(): Int

    abstract fun getAmbient(): Int

    abstract fun getContrast(): Int

    abstract fun getAlpha(): ByteArray?

    abstract fun getEmissiveTriangles(): Array<EmissiveTriangle>?

    abstract fun getEffectiveVertices(): Array<EffectiveVertex>?

    abstract fun areTexturesCached(): Boolean

    abstract fun hasAnimatedTexture(): Boolean

    abstract fun accountForLayers(): Boolean

    /**
     * The animate methods here treat false as nothing to do: they release the lock and return at
     * once, without calling endAnimation or any transform hook.
     */
    abstract fun startAnimation(): Boolean

    /**
     * Called once, after every transform of a successful startAnimation pass and before unlock.
     */
    abstract fun endAnimation()

    abstract fun rotateWithNormals(rotation: Int)

    abstract fun zaxisRotateWithoutNormals(rotation: Int)

    abstract fun xaxisRotateWithoutNormals(rotation: Int)

    abstract fun yaxisRotateWithoutNormals(rotation: Int)

    /**
     * Per-transform hook reached from animateTransform when submesh is 65535, taking the
     * quarter-turn adjustment as its rotation argument; doubleAnimation also calls it directly
     * between its two passes.
     */
    abstract fun animatePartialtransform(
        baseTransformType: Int,
        label: IntArray,
        x: Int,
        y: Int,
        z: Int,
        rotation: Int,
        lights: Boolean,
    )

    /**
     * Per-transform hook reached from the open animateTransform below whenever submesh is not
     * 65535; the submesh it receives is the caller's mask already ANDed with the base's submesh
     * bits for that transform.
     */
    abstract fun animateTransform(
        baseTransformType: Int,
        label: IntArray,
        x: Int,
        y: Int,
        z: Int,
        lights: Boolean,
        submesh: Int,
        verticesData: IntArray,
    )

    /**
     * Animates one frame, or a blend toward a second one, limited to the given submesh bits. A
     * first frame id of -1 does nothing and takes no lock. Rotation is fixed at 0 here, so offsets
     * reach the hooks without any quarter-turn adjustment.
     */
    open fun animateUnrotatedSubmesh(
        firstFrameset: FrameSet?,
        firstFrameId: Int,
        nextFrameset: FrameSet?,
        nextFrameId: Int,
        cycle: Int,
        length: Int,
        submesh: Int,
        lights: Boolean,
        alwaysNull: IntArray?,
    ) {
        if (firstFrameId != -1) {
            // awaitLock is not reentrant: a thread that already holds it and enters any animate
            // method again waits for itself forever, so these methods must not be nested on one
            // thread.
            awaitLock()

            if (!startAnimation()) {
                unlock()
                return
            }

            // The frame set, its frames array and the chosen frame must all be present; a missing
            // one throws here while the lock is held.
            val firstFrame = firstFrameset!!.frames!![firstFrameId]!!
            val firstBase = firstFrame.base
            var nextFrame: AnimFrame? = null
            if (nextFrameset != null) {
                nextFrame = nextFrameset.frames!![nextFrameId]!!
                // Compared by reference, so only the very same AnimBase instance keeps the blend
                // target; the transform indices of both frames are walked against one base, and a
                // frame on another base makes the model show the first frame alone.
                if (firstBase !== nextFrame.base) {
                    nextFrame = null
                }
            }

            interpolateFrames(firstBase, firstFrame, nextFrame, cycle, length, 0, null, false, lights, submesh, alwaysNull)
            endAnimation()
            unlock()
        }
    }

    open fun animateModelFrame(
        firstFrameset: FrameSet?,
        firstFrameId: Int,
        nextFrameset: FrameSet?,
        nextFrameId: Int,
        cycle: Int,
        length: Int,
        rotation: Int,
        lights: Boolean,
    ) {
        if (firstFrameId != -1) {
            awaitLock()

            if (!startAnimation()) {
                unlock()
                return
            }

            val firstFrame = firstFrameset!!.frames!![firstFrameId]!!
            val firstBase = firstFrame.base
            var nextFrame: AnimFrame? = null
            if (nextFrameset != null) {
                nextFrame = nextFrameset.frames!![nextFrameId]!!
                if (firstBase !== nextFrame.base) {
                    nextFrame = null
                }
            }

            // Submesh 65535 sends every transform to animatePartialtransform together with
            // rotation, the quarter-turn adjustment that animateTransform applies first.
            interpolateFrames(firstBase, firstFrame, nextFrame, cycle, length, rotation, null, false, lights, 65535, null)
            endAnimation()
            unlock()
        }
    }

    /**
     * Layers two sequences. The animating one is applied first, to transforms whose animateLabels
     * flag is false; the idle one follows, on transforms whose flag is true; type-0 transforms
     * take part in both passes. With no animating frame (id -1) nothing happens, even if an idle
     * frame is given.
     */
    open fun doubleAnimation(
        animatingSeqCurrentFrameset: FrameSet?,
        animatingSeqCurrentFrameId: Int,
        animatingSeqNextFrameset: FrameSet?,
        animatingSeqNextFrameId: Int,
        animatingSeqCycle: Int,
        animatingSeqDuration: Int,
        idleSeqCurrentFrameset: FrameSet?,
        idleSeqCurrentFrameId: Int,
        idleSeqNextFrameset: FrameSet?,
        idleSeqNextFrameId: Int,
        idleSeqCycle: Int,
        idleSeqDuration: Int,
        animateLabels: BooleanArray?,
        lights: Boolean,
    ) {
        if (animatingSeqCurrentFrameId != -1) {
            // The fallback branch calls animateModelFrame before any lock is taken here, which
            // matters because awaitLock cannot be taken twice by one thread.
            if (animateLabels != null && idleSeqCurrentFrameId != -1) {
                awaitLock()

                if (!startAnimation()) {
                    unlock()
                    return
                }

                val animatingSeqCurrentFrame = animatingSeqCurrentFrameset!!.frames!![animatingSeqCurrentFrameId]!!
                val animatingSeqBase = animatingSeqCurrentFrame.base
                var animatingSeqNextFrame: AnimFrame? = null
                if (animatingSeqNextFrameset != null) {
                    animatingSeqNextFrame = animatingSeqNextFrameset.frames!![animatingSeqNextFrameId]!!
                    if (animatingSeqBase !== animatingSeqNextFrame.base) {
                        animatingSeqNextFrame = null
                    }
                }

                // First pass, condition false: a transform is applied when its flag is false or
                // its type is 0.
                interpolateFrames(animatingSeqBase, animatingSeqCurrentFrame, animatingSeqNextFrame, animatingSeqCycle, animatingSeqDuration, 0, animateLabels, false, lights, 65535, null)

                // Only the idle blend target is compared with animatingSeqBase; the second pass
                // walks the idle current frame against that frame's own base.
                val idleSeqCurrentFrame = idleSeqCurrentFrameset!!.frames!![idleSeqCurrentFrameId]
                var idleSeqNextFrame: AnimFrame? = null
                if (idleSeqNextFrameset != null) {
                    idleSeqNextFrame = idleSeqNextFrameset.frames!![idleSeqNextFrameId]!!
                    if (animatingSeqBase !== idleSeqNextFrame.base) {
                        idleSeqNextFrame = null
                    }
                }

                // Runs once between the passes, after all of the animating sequence's transforms
                // and before any of the idle sequence's, with type 0, no labels and zero offsets.
                animatePartialtransform(0, NO_INTS, 0, 0, 0, 0, lights)
                // Second pass, condition true: transforms flagged true, plus the type-0 ones
                // again, take their values from the idle sequence.
                interpolateFrames(idleSeqCurrentFrame!!.base, idleSeqCurrentFrame, idleSeqNextFrame, idleSeqCycle, idleSeqDuration, 0, animateLabels, true, lights, 65535, null)

                endAnimation()
                unlock()
            } else {
                animateModelFrame(animatingSeqCurrentFrameset, animatingSeqCurrentFrameId, animatingSeqNextFrameset, animatingSeqNextFrameId, animatingSeqCycle, animatingSeqDuration, 0, lights)
            }
        }
    }

    /**
     * Chooses how a frame is applied. rotation is the quarter-turn adjustment handed on to
     * animateTransform. animateLabels and condition filter transforms by base index, and type-0
     * transforms always pass. submesh 65535 selects animatePartialtransform over the submesh hook.
     */
    open fun interpolateFrames(
        base: AnimBase?,
        currentFrame: AnimFrame?,
        nextFrame: AnimFrame?,
        cycle: Int,
        length: Int,
        rotation: Int,
        animateLabels: BooleanArray?,
        condition: Boolean,
        lights: Boolean,
        submesh: Int,
        alwaysNull: IntArray?,
    ) {
        // The split path handles tweening and keyframes separately; otherwise the combined legacy path is used.
        if (!SkinKernels.SPLIT) {
            interpolateFramesLegacy(base, currentFrame, nextFrame, cycle, length, rotation, animateLabels, condition, lights, submesh, alwaysNull)
        } else if (nextFrame != null && cycle != 0) {
            // A blend runs only when a next frame exists and cycle is nonzero; otherwise only the
            // current frame's own entries are applied, unblended.
            interpolateTween(base!!, currentFrame, nextFrame, cycle, length, rotation, animateLabels, condition, lights, submesh, alwaysNull)
        } else {
            interpolateKeyframe(base, currentFrame!!, rotation, animateLabels, condition, lights, submesh, alwaysNull)
        }
    }

    /**
     * Merges the two frames' transform lists in one sweep over every transform index of the base.
     * Each frame lists only the transforms it uses, and the two cursors match only if those base
     * indices ascend. A transform present in just one frame is blended against the default state.
     * Example: the base has 4 transforms, current uses 0 and 2, next uses 2 and 3. Index 0 blends
     * current toward the default, index 2 blends both frames, index 3 blends the default toward
     * next, and index 1 is skipped.
     */
    private fun interpolateTween(
        base: AnimBase,
        currentFrame: AnimFrame?,
        nextFrame: AnimFrame,
        cycle: Int,
        length: Int,
        rotation: Int,
        animateLabels: BooleanArray?,
        condition: Boolean,
        lights: Boolean,
        submesh: Int,
        alwaysNull: IntArray?,
    ) {
        var currentTransformation = 0
        var nextTransformation = 0
        val types = base.transformationType
        val numTransformation = base.numTransformation

        for (transformIndex in 0 until numTransformation) {
            val transformCurrent = currentTransformation < currentFrame!!.numTransformations && transformIndex == currentFrame.baseIndices!![currentTransformation].toInt()
            val transformNext = nextTransformation < nextFrame.numTransformations && transformIndex == nextFrame.baseIndices!![nextTransformation].toInt()
            if (transformCurrent || transformNext) {
                // Filtered transforms still advance their cursors below, so the next index stays
                // aligned with each frame's arrays.
                if (animateLabels == null || animateLabels[transformIndex] == condition || types[transformIndex] == 0) {
                    tweenTransform(
                        base,
                        transformIndex,
                        if (transformCurrent) currentFrame else null,
                        currentTransformation,
                        if (transformNext) nextFrame else null,
                        nextTransformation,
                        cycle,
                        length,
                        rotation,
                        lights,
                        submesh,
                        alwaysNull,
                    )
                }

                if (transformCurrent) {
                    currentTransformation++
                }

                if (transformNext) {
                    nextTransformation++
                }
            }
        }
    }

    private fun tweenTransform(
        base: AnimBase,
        transformIndex: Int,
        current: AnimFrame?,
        currentIndex: Int,
        next: AnimFrame?,
        nextIndex: Int,
        cycle: Int,
        length: Int,
        rotation: Int,
        lights: Boolean,
        submesh: Int,
        alwaysNull: IntArray?,
    ) {
        // Types 3 and 10 rest at 128 and all others at 0 when a frame lacks the transform.
        // Example: a type-3 value of 256 in the current frame and none in the next, at cycle 1 of
        // length 2, gives 256 + (128 - 256) * 1 / 2 = 192.
        val transformationType = base.transformationType[transformIndex]
        val defaultState = when (transformationType) {
            3, 10 -> 128
            else -> 0
        }

        val cx: Int
        val cy: Int
        val cz: Int
        val currentLabel: Int
        val currentInterpolation: Int
        if (current != null) {
            cx = current.transformationX!![currentIndex].toInt()
            cy = current.transformationY!![currentIndex].toInt()
            cz = current.transformationZ!![currentIndex].toInt()
            currentLabel = current.labels!![currentIndex].toInt()
            currentInterpolation = current.tweeningProperties!![currentIndex].toInt()
        } else {
            cx = defaultState
            cy = defaultState
            cz = defaultState
            currentLabel = -1
            currentInterpolation = 0
        }

        val nx: Int
        val ny: Int
        val nz: Int
        val nextLabel: Int
        val nextInterpolation: Int
        if (next != null) {
            nx = next.transformationX!![nextIndex].toInt()
            ny = next.transformationY!![nextIndex].toInt()
            nz = next.transformationZ!![nextIndex].toInt()
            nextLabel = next.labels!![nextIndex].toInt()
            nextInterpolation = next.tweeningProperties!![nextIndex].toInt()
        } else {
            nx = defaultState
            ny = defaultState
            nz = defaultState
            nextLabel = -1
            nextInterpolation = 0
        }

        val x: Int
        val y: Int
        val z: Int
        // Bit 2 of the current entry's tweening properties, or bit 1 of the next entry's, holds
        // the current values for the whole span, so the value jumps at the next keyframe instead
        // of blending.
        if ((currentInterpolation and 2) == 0 && (nextInterpolation and 1) == 0) {
            x = tweenX(transformationType, cx, nx, cycle, length)
            y = tweenY(transformationType, cy, ny, cycle, length)
            z = tweenZ(transformationType, cz, nz, cycle, length)
        } else {
            x = cx
            y = cy
            z = cz
        }

        // A labelled transform first gets a zero-offset type-0 call for its label's group, with
        // the current frame's label preferred over the next one's; the mask passed is narrowed by
        // that label's own submesh bits.
        if (currentLabel != -1) {
            animateTransform(0, base.labels[currentLabel], 0, 0, 0, rotation, lights, submesh and base.submeshes[currentLabel], alwaysNull)
        } else if (nextLabel != -1) {
            animateTransform(0, base.labels[nextLabel], 0, 0, 0, rotation, lights, submesh and base.submeshes[nextLabel], alwaysNull)
        }

        // rotation becomes animateTransform's adjustmentType, so the quarter-turn adjustment acts
        // on the already blended offsets.
        animateTransform(transformationType, base.labels[transformIndex], x, y, z, rotation, lights, submesh and base.submeshes[transformIndex], alwaysNull)
    }

    /**
     * Applies the current frame unblended, entry by entry in the frame's own order, with the same
     * flag filter and label pre-call as the tween path.
     */
    private fun interpolateKeyframe(
        base: AnimBase?,
        currentFrame: AnimFrame,
        rotation: Int,
        animateLabels: BooleanArray?,
        condition: Boolean,
        lights: Boolean,
        submesh: Int,
        alwaysNull: IntArray?,
    ) {
        for (currentTransformation in 0 until currentFrame.numTransformations) {
            val currentIndice = currentFrame.baseIndices!![currentTransformation].toInt()
            if (animateLabels != null && animateLabels[currentIndice] != condition && base!!.transformationType[currentIndice] != 0) {
                continue
            }

            val currentLabel = currentFrame.labels!![currentTransformation].toInt()
            if (currentLabel != -1) {
                animateTransform(0, base!!.labels[currentLabel], 0, 0, 0, rotation, lights, submesh and base.submeshes[currentLabel], alwaysNull)
            }

            animateTransform(
                base!!.transformationType[currentIndice],
                base.labels[currentIndice],
                currentFrame.transformationX!![currentTransformation].toInt(),
                currentFrame.transformationY!![currentTransformation].toInt(),
                currentFrame.transformationZ!![currentTransformation].toInt(),
                rotation,
                lights,
                submesh and base.submeshes[currentIndice],
                alwaysNull,
            )
        }
    }

    /**
     * Single-method form of the split path, chosen when SkinKernels.SPLIT is false. Its keyframe
     * branch does the work of interpolateKeyframe, and its blend branch that of interpolateTween
     * with tweenX, tweenY and tweenZ written inline. A change to the blending rules has to be made
     * in both places to keep the two paths equal.
     */
    internal fun interpolateFramesLegacy(
        base: AnimBase?,
        currentFrame: AnimFrame?,
        nextFrame: AnimFrame?,
        cycle: Int,
        length: Int,
        rotation: Int,
        animateLabels: BooleanArray?,
        condition: Boolean,
        lights: Boolean,
        submesh: Int,
        alwaysNull: IntArray?,
    ) {
        // Keyframe branch: only the current frame's own entries, unblended.
        if (nextFrame == null || cycle == 0) {
            var currentTransformation = 0
            while (currentTransformation < currentFrame!!.numTransformations) {
                val currentIndice = currentFrame.baseIndices!![currentTransformation].toInt()
                if (animateLabels == null || animateLabels[currentIndice] == condition || base!!.transformationType!![currentIndice] == 0) {
                    val currentLabel = currentFrame.labels!![currentTransformation].toInt()
                    if (currentLabel != -1) {
                        animateTransform(0, base!!.labels!![currentLabel], 0, 0, 0, rotation, lights, submesh and base.submeshes!![currentLabel], alwaysNull)
                    }

                    animateTransform(
                        base!!.transformationType!![currentIndice],
                        base.labels!![currentIndice],
                        currentFrame.transformationX!![currentTransformation].toInt(),
                        currentFrame.transformationY!![currentTransformation].toInt(),
                        currentFrame.transformationZ!![currentTransformation].toInt(),
                        rotation,
                        lights,
                        submesh and base.submeshes!![currentIndice],
                        alwaysNull,
                    )
                }
                currentTransformation++
            }
            return
        }

        var currentTransformation = 0
        var nextTransformation = 0
        val numTransformation = base!!.numTransformation

        for (transformIndex in 0 until numTransformation) {
            val transformCurrent = currentTransformation < currentFrame!!.numTransformations && transformIndex == currentFrame.baseIndices!![currentTransformation].toInt()
            val transformNext = nextTransformation < nextFrame.numTransformations && transformIndex == nextFrame.baseIndices!![nextTransformation].toInt()
            if (transformCurrent || transformNext) {
                // Filtered transforms advance both cursors before skipping; without that, the next
                // index would be compared with a stale entry and every later transform of that
                // frame would be missed.
                if (animateLabels != null && animateLabels[transformIndex] != condition && base.transformationType!![transformIndex] != 0) {
                    if (transformCurrent) {
                        currentTransformation++
                    }

                    if (transformNext) {
                        nextTransformation++
                    }
                    continue
                }

                var defaultTransformState = 0
                val transformationType = base.transformationType!![transformIndex]
                if (transformationType == 3 || transformationType == 10) {
                    defaultTransformState = 128
                }

                val currentTransformX: Int
                val currentTransformY: Int
                val currentTransformZ: Int
                val currentLabel: Int
                val currentInterpolation: Int
                if (transformCurrent) {
                    currentTransformX = currentFrame.transformationX!![currentTransformation].toInt()
                    currentTransformY = currentFrame.transformationY!![currentTransformation].toInt()
                    currentTransformZ = currentFrame.transformationZ!![currentTransformation].toInt()
                    currentLabel = currentFrame.labels!![currentTransformation].toInt()
                    currentInterpolation = currentFrame.tweeningProperties!![currentTransformation].toInt()
                    ++currentTransformation
                } else {
                    currentTransformX = defaultTransformState
                    currentTransformY = defaultTransformState
                    currentTransformZ = defaultTransformState
                    currentLabel = -1
                    currentInterpolation = 0
                }

                val nextTransformX: Int
                val nextTransformY: Int
                val nextTransformZ: Int
                val nextLabel: Int
                val nextInterpolation: Int
                if (transformNext) {
                    nextTransformX = nextFrame.transformationX!![nextTransformation].toInt()
                    nextTransformY = nextFrame.transformationY!![nextTransformation].toInt()
                    nextTransformZ = nextFrame.transformationZ!![nextTransformation].toInt()
                    nextLabel = nextFrame.labels!![nextTransformation].toInt()
                    nextInterpolation = nextFrame.tweeningProperties!![nextTransformation].toInt()
                    ++nextTransformation
                } else {
                    nextTransformX = defaultTransformState
                    nextTransformY = defaultTransformState
                    nextTransformZ = defaultTransformState
                    nextLabel = -1
                    nextInterpolation = 0
                }

                val interpolatedX: Int
                val interpolatedY: Int
                val interpolatedZ: Int
                if ((currentInterpolation and 2) == 0 && (nextInterpolation and 1) == 0) {
                    when (transformationType) {
                        2 -> {
                            // 14-bit angle wrap: the difference is taken modulo 16384 and folded
                            // into -8192..8191, so the blend goes the shorter way round. Example:
                            // current 100 and next 16300 give 16200, folded to -184; at cycle 1 of
                            // length 2 the result is 100 - 92 = 8, not a sweep through 8200.
                            var deltaX = nextTransformX - currentTransformX and 16383
                            var deltaY = nextTransformY - currentTransformY and 16383
                            var deltaZ = nextTransformZ - currentTransformZ and 16383
                            if (deltaX >= 8192) {
                                deltaX -= 16384
                            }

                            if (deltaY >= 8192) {
                                deltaY -= 16384
                            }

                            if (deltaZ >= 8192) {
                                deltaZ -= 16384
                            }

                            interpolatedX = currentTransformX + deltaX * cycle / length and 16383
                            interpolatedY = currentTransformY + deltaY * cycle / length and 16383
                            interpolatedZ = currentTransformZ + deltaZ * cycle / length and 16383
                        }
                        // Type 9 blends x alone as a 14-bit angle; y and z are forced to 0.
                        9 -> {
                            var deltaX = nextTransformX - currentTransformX and 16383
                            if (deltaX >= 8192) {
                                deltaX -= 16384
                            }

                            interpolatedX = currentTransformX + deltaX * cycle / length and 16383
                            interpolatedZ = 0
                            interpolatedY = 0
                        }
                        7 -> {
                            // Type 7 wraps x in 6 bits the same way. Example: current 60, next 2
                            // gives a difference of 6, half of it 3, so 63; y and z blend
                            // linearly.
                            var deltaX = nextTransformX - currentTransformX and 63
                            if (deltaX >= 32) {
                                deltaX -= 64
                            }

                            interpolatedX = currentTransformX + deltaX * cycle / length and 63
                            interpolatedY = currentTransformY + (nextTransformY - currentTransformY) * cycle / length
                            interpolatedZ = currentTransformZ + (nextTransformZ - currentTransformZ) * cycle / length
                        }
                        else -> {
                            // Other types blend linearly with integer division, which truncates
                            // toward zero: current 0, next -5 at cycle 1 of 2 gives -2.
                            interpolatedX = currentTransformX + (nextTransformX - currentTransformX) * cycle / length
                            interpolatedY = currentTransformY + (nextTransformY - currentTransformY) * cycle / length
                            interpolatedZ = currentTransformZ + (nextTransformZ - currentTransformZ) * cycle / length
                        }
                    }
                } else {
                    interpolatedX = currentTransformX
                    interpolatedY = currentTransformY
                    interpolatedZ = currentTransformZ
                }

                if (currentLabel != -1) {
                    animateTransform(0, base.labels!![currentLabel], 0, 0, 0, rotation, lights, submesh and base.submeshes!![currentLabel], alwaysNull)
                } else if (nextLabel != -1) {
                    animateTransform(0, base.labels!![nextLabel], 0, 0, 0, rotation, lights, submesh and base.submeshes!![nextLabel], alwaysNull)
                }

                animateTransform(transformationType, base.labels!![transformIndex], interpolatedX, interpolatedY, interpolatedZ, rotation, lights, submesh and base.submeshes!![transformIndex], alwaysNull)
            }
        }
    }

    /**
     * Applies the quarter-turn adjustment to a transform's x and z offsets, then routes it to the
     * matching hook. Types 0 and 1 are plain offsets, type 2 offsets are 14-bit angles re-wrapped
     * to 0..16383 after negation, and type 3 only ever has x and z swapped. Other types, and
     * adjustments outside 1..3, pass unchanged, and y is never touched.
     */
    open fun animateTransform(
        baseTransformType: Int,
        label: IntArray?,
        transformX: Int,
        transformY: Int,
        transformZ: Int,
        adjustmentType: Int,
        lights: Boolean,
        submesh: Int,
        alwaysNull: IntArray?,
    ) {
        var x = transformX
        var z = transformZ

        when (adjustmentType) {
            // Example for type 0: offsets x 5 and z 7 become x 7 and z -5.
            1 -> {
                when (baseTransformType) {
                    0, 1 -> {
                        val swap = -x
                        x = z
                        z = swap
                    }
                    2 -> {
                        val swap = x
                        // For angles the new x is the negated z, masked back into range: z of 100
                        // gives x of 16284.
                        x = -z and 16383
                        z = swap and 16383
                    }
                    3 -> {
                        val swap = x
                        x = z
                        z = swap
                    }
                }
            }
            2 -> {
                when (baseTransformType) {
                    // A half turn: x 5 and z 7 become -5 and -7.
                    0, 1 -> {
                        x = -x
                        z = -z
                    }
                    2 -> {
                        x = -x and 16383
                        z = -z and 16383
                    }
                }
            }
            3 -> {
                when (baseTransformType) {
                    0, 1 -> {
                        // The opposite quarter turn to adjustment 1: x 5 and z 7 become -7 and 5.
                        val swap = x
                        x = -z
                        z = swap
                    }
                    2 -> {
                        val swap = x
                        x = z and 16383
                        z = -swap and 16383
                    }
                    3 -> {
                        val swap = x
                        x = z
                        z = swap
                    }
                }
            }
        }

        // 65535 goes to animatePartialtransform, which also receives the adjustment; any other
        // value goes to the submesh hook, with a null label list or alwaysNull replaced by the
        // empty NO_INTS.
        if (submesh != 65535) {
            animateTransform(baseTransformType, label ?: NO_INTS, x, transformY, z, lights, submesh, alwaysNull ?: NO_INTS)
        } else {
            animatePartialtransform(baseTransformType, label ?: NO_INTS, x, transformY, z, adjustmentType, lights)
        }
    }

    /**
     * Applies one frame, unblended, through animateShadowtransform, taking only the transforms
     * that the base marks as shadowed. A frame id of -1 does nothing and takes no lock.
     */
    open fun animateShadowFrame(frameset: FrameSet?, shadowFrameId: Int) {
        if (shadowFrameId != -1) {
            awaitLock()

            if (!startAnimation()) {
                unlock()
                return
            }

            val frame = frameset!!.frames!![shadowFrameId]!!
            val base = frame.base

            for (transformIndex in 0 until frame.numTransformations) {
                val transform = frame.baseIndices!![transformIndex].toInt()
                if (base!!.shadowed!![transform]) {
                    // A labelled entry first gets an all-zero type-0 shadow transform, mirroring
                    // the label pre-call of the main animation paths.
                    if (frame.labels!![transformIndex].toInt() != -1) {
                        animateShadowtransform(0, 0, 0, 0)
                    }

                    animateShadowtransform(
                        base.transformationType!![transform],
                        frame.transformationX!![transformIndex].toInt(),
                        frame.transformationY!![transformIndex].toInt(),
                        frame.transformationZ!![transformIndex].toInt(),
                    )
                }
            }

            endAnimation()
            unlock()
        }
    }

    abstract fun animateShadowtransform(transformType: Int, x: Int, y: Int, z: Int)

    abstract fun contourToGround(
        contourType: Int,
        contourModifier: Int,
        currentLvl: Ground?,
        nextLvl: Ground?,
        sceneX: Int,
        averageHeight: Int,
        sceneY: Int,
    )

    /**
     * Does nothing and returns 0 unless a subclass overrides it; closeEaveGap below has the same
     * default.
     */
    open fun closeStoreySlit(
        contoured: Boolean,
        currentLvl: Ground,
        nextLvl: Ground,
        sceneX: Int,
        averageHeight: Int,
        sceneY: Int,
        apply: Boolean,
    ): Int = 0

    open fun closeEaveGap(
        contoured: Boolean,
        currentLvl: Ground,
        sheets: EaveMeet.Sheets,
        sceneX: Int,
        averageHeight: Int,
        sceneY: Int,
        apply: Boolean,
    ): Int = 0

    /**
     * Tilts and lifts the model onto ground sampled at the four corners of a width by length
     * footprint around (offX, offY). A nonzero xan or zan caps the tilt about that axis in 14-bit
     * angle units, and y is subtracted from the resulting ground height before the model is moved.
     */
    protected open fun hillChange(ground: Ground, offX: Int, y: Int, offY: Int, width: Int, length: Int, xan: Int, zan: Int) {
        val southWest = ground.getAverageHeight(-width / 2 + offX, -length / 2 + offY)
        val southEast = ground.getAverageHeight(width / 2 + offX, -length / 2 + offY)
        val northWest = ground.getAverageHeight(-width / 2 + offX, length / 2 + offY)
        val northEast = ground.getAverageHeight(width / 2 + offX, length / 2 + offY)
        // Each side uses its lower corner, so a tilt follows the lowest support along that side.
        val lowestSouth = Math.min(southWest, southEast)
        val lowestNorth = Math.min(northWest, northEast)
        val lowestEast = Math.min(southEast, northEast)
        val lowestWest = Math.min(southWest, northWest)
        // The x-axis tilt comes from the south-north height difference over the footprint length;
        // a zero length skips this tilt.
        if (length != 0) {
            // Radians to 14-bit angle units (16384 per turn).
            var rotation = (Math.atan2((lowestSouth - lowestNorth).toDouble(), length.toDouble()) * 2607.5945876176133).toInt() and 16383
            if (rotation != 0) {
                if (xan != 0) {
                    // Angles above 8192 tilt the other way, so the cap applies on both sides. With
                    // xan 512, 15000 is raised to 15872 and 700 is lowered to 512, while 16000 and
                    // 300 pass unchanged.
                    if (rotation > 8192) {
                        val inverse = 16384 - xan
                        if (rotation < inverse) {
                            rotation = inverse
                        }
                    } else if (rotation > xan) {
                        rotation = xan
                    }
                }

                xaxisRotateWithoutNormals(rotation)
            }
        }

        if (width != 0) {
            // The z-axis tilt comes from the west-east difference over the width, capped the same
            // way by zan.
            var rotation = (Math.atan2((lowestWest - lowestEast).toDouble(), width.toDouble()) * 2607.5945876176133).toInt() and 16383
            if (rotation != 0) {
                if (zan != 0) {
                    if (rotation > 8192) {
                        val inverse = 16384 - zan
                        if (rotation < inverse) {
                            rotation = inverse
                        }
                    } else if (rotation > zan) {
                        rotation = zan
                    }
                }

                zaxisRotateWithoutNormals(rotation)
            }
        }

        // The ground height is half the lower of the two diagonal sums. Example: SW 10 and NE 30
        // sum to 40, SE 20 and NW 16 to 36, so the height is 18 and the model moves by 18 - y.
        var height = southWest + northEast
        if (southEast + northWest < height) {
            height = southEast + northWest
        }

        height = (height shr 1) - y
        if (height != 0) {
            translate(0, height, 0)
        }
    }

    /**
     * Builds, for each texture-space entry of the mesh, the centre of the faces mapped to it and a
     * 3x3 matrix of orientation, rotation and scale for the UV mappers below. faces lists the
     * numFaces face indices to consider. A mesh without facesTexture yields a
     * TextureTransformationMatrix whose arrays are all null.
     */
    protected open fun generateTextureMatrix(
        mesh: Mesh,
        faces: IntArray?,
        numFaces: Int,
    ): TextureTransformationMatrix? {
        var centerX: IntArray? = null
        var centerY: IntArray? = null
        var centerZ: IntArray? = null
        var matrix: Array<FloatArray>? = null
        if (mesh.facesTexture != null) {
            val numTexturedFaces = mesh.numTextures
            val minX = IntArray(numTexturedFaces)
            val maxX = IntArray(numTexturedFaces)
            val minY = IntArray(numTexturedFaces)
            val maxY = IntArray(numTexturedFaces)
            val minZ = IntArray(numTexturedFaces)
            val maxZ = IntArray(numTexturedFaces)

            for (faceIndex in 0 until numTexturedFaces) {
                // Bounds start inverted, so the first vertex that reaches an entry sets both ends.
                minX[faceIndex] = 2147483647
                maxX[faceIndex] = -2147483647
                minY[faceIndex] = 2147483647
                maxY[faceIndex] = -2147483647
                minZ[faceIndex] = 2147483647
                maxZ[faceIndex] = -2147483647
            }

            for (faceIndex in 0 until numFaces) {
                val face = faces!![faceIndex]
                if (mesh.facesTexture!![face].toInt() != -1) {
                    // Only the low 8 bits select the entry, so the face's value is read as
                    // unsigned 0..255.
                    val index = mesh.facesTexture!![face].toInt() and 255

                    for (axis in 0..2) {
                        val verticeIndex = when (axis) {
                            0 -> mesh.facesA!![face]
                            1 -> mesh.facesB!![face]
                            else -> mesh.facesC!![face]
                        }.toInt()

                        val x = mesh.verticesX!![verticeIndex]
                        val y = mesh.verticesY!![verticeIndex]
                        val z = mesh.verticesZ!![verticeIndex]
                        if (x < minX[index]) {
                            minX[index] = x
                        }

                        if (x > maxX[index]) {
                            maxX[index] = x
                        }

                        if (y < minY[index]) {
                            minY[index] = y
                        }

                        if (y > maxY[index]) {
                            maxY[index] = y
                        }

                        if (z < minZ[index]) {
                            minZ[index] = z
                        }

                        if (z > maxZ[index]) {
                            maxZ[index] = z
                        }
                    }
                }
            }

            centerX = IntArray(numTexturedFaces)
            centerY = IntArray(numTexturedFaces)
            centerZ = IntArray(numTexturedFaces)
            // Entries whose mapping is 0 or below keep an empty matrix and a centre of 0; only
            // positive mappings get real data.
            matrix = Array(numTexturedFaces) { FloatArray(0) }

            for (faceIndex in 0 until numTexturedFaces) {
                val textureMapping = mesh.texturesMapping!![faceIndex].toInt()
                // The centre is the midpoint of the box around every corner of the faces that use
                // this entry.
                if (textureMapping > 0) {
                    centerX[faceIndex] = (minX[faceIndex] + maxX[faceIndex]) / 2
                    centerY[faceIndex] = (minY[faceIndex] + maxY[faceIndex]) / 2
                    centerZ[faceIndex] = (minZ[faceIndex] + maxZ[faceIndex]) / 2

                    val scaleX: Float
                    val scaleY: Float
                    val scaleZ: Float
                    when (textureMapping) {
                        // Mapping 1: the sign of texturesScaleX chooses which horizontal axis it
                        // stretches, in 1/1024 units. Example: 2048 gives scaleX 1 and scaleZ 2.0,
                        // -512 gives scaleX 0.5 and scaleZ 1, and 0 leaves both at 1. The y scale
                        // is 64 divided by texturesScaleY.
                        1 -> {
                            val x = mesh.texturesScaleX!![faceIndex]
                            if (x == 0) {
                                scaleX = 1.0f
                                scaleZ = 1.0f
                            } else if (x > 0) {
                                scaleX = 1.0f
                                scaleZ = x / 1024.0f
                            } else {
                                scaleZ = 1.0f
                                scaleX = -x / 1024.0f
                            }

                            scaleY = 64.0f / mesh.texturesScaleY!![faceIndex]
                        }
                        // Mapping 2 divides 64 by each axis scale; any other positive mapping
                        // reads the scales in 1/1024 units, so 1024 means 1.0.
                        2 -> {
                            scaleX = 64.0f / mesh.texturesScaleX!![faceIndex]
                            scaleY = 64.0f / mesh.texturesScaleY!![faceIndex]
                            scaleZ = 64.0f / mesh.texturesScaleZ!![faceIndex]
                        }
                        else -> {
                            scaleX = mesh.texturesScaleX!![faceIndex] / 1024.0f
                            scaleY = mesh.texturesScaleY!![faceIndex] / 1024.0f
                            scaleZ = mesh.texturesScaleZ!![faceIndex] / 1024.0f
                        }
                    }

                    // Rotation is read as 0..255, and the three face-direction values are passed
                    // as raw integers.
                    matrix[faceIndex] = createTextureMatrix(
                        mesh.textureFaceX!![faceIndex].toInt(),
                        mesh.textureFaceY!![faceIndex].toInt(),
                        mesh.textureFaceZ!![faceIndex].toInt(),
                        mesh.texturesRotation!![faceIndex].toInt() and 255,
                        scaleX,
                        scaleY,
                        scaleZ,
                    )
                }
            }
        }

        // The result keeps a reference to this model along with the four arrays.
        return TextureTransformationMatrix(this, centerX, centerY, centerZ, matrix)
    }

    /**
     * Returns a row-major 3x3 matrix. It is a rotation about y by rotation/256 of a turn,
     * multiplied by a rotation about a horizontal axis at right angles to (n, p) whose angle has
     * cosine m / 32767. Each row is then scaled by scaleX, scaleY or scaleZ. With m 32767 the
     * second rotation is the identity, so the result is only the scaled y rotation.
     */
    open fun createTextureMatrix(
        n: Int,
        m: Int,
        p: Int,
        rotation: Int,
        scaleX: Float,
        scaleY: Float,
        scaleZ: Float,
    ): FloatArray {
        // rotationMap holds the y-axis rotation; rotation 64 is a quarter turn, giving cos 0 and
        // sin 1.
        val rotationMap = FloatArray(9)
        val result = FloatArray(9)
        // Rotation is given in 1/256 turns.
        var cos = Math.cos((rotation.toFloat() * 0.024543693f).toDouble()).toFloat()
        var sin = Math.sin((rotation.toFloat() * 0.024543693f).toDouble()).toFloat()
        var omc = 1.0f - cos
        rotationMap[0] = cos
        rotationMap[1] = 0.0f
        rotationMap[2] = sin
        rotationMap[3] = 0.0f
        rotationMap[4] = 1.0f
        rotationMap[5] = 0.0f
        rotationMap[6] = -sin
        rotationMap[7] = 0.0f
        rotationMap[8] = cos

        val matrix3x3 = FloatArray(9)
        var x = 1.0f
        var y = 0.0f
        cos = m.toFloat() / 32767.0f
        // The sine is the negative root of 1 - cos², which fixes which way the tilt turns.
        sin = -Math.sqrt((1.0f - cos * cos).toDouble()).toFloat()
        omc = 1.0f - cos

        val size = Math.sqrt((p * p + n * n).toFloat().toDouble()).toFloat()
        // When n, p and m are all 0 there is no axis and the cosine is 0, so only the y rotation
        // is kept. If only n and p are 0, the axis stays at x 1 and y 0.
        if (size == 0.0f && cos == 0.0f) {
            rotationMap.copyInto(result, 0, 0, 9)
        } else {
            if (size != 0.0f) {
                // x comes from -p and y from n, both normalised, so the axis lies flat and at
                // right angles to (n, p); here y plays the z component.
                x = -p / size
                y = n / size
            }

            // Axis-angle rotation about (x, 0, y), built from cos, sin and omc = 1 - cos.
            matrix3x3[0] = cos + x * x * omc
            matrix3x3[1] = y * sin
            matrix3x3[2] = y * x * omc
            matrix3x3[3] = -y * sin
            matrix3x3[4] = cos
            matrix3x3[5] = x * sin
            matrix3x3[6] = x * y * omc
            matrix3x3[7] = -x * sin
            matrix3x3[8] = cos + y * y * omc

            // result = rotationMap × matrix3x3, written out row by row.
            result[0] = rotationMap[0] * matrix3x3[0] + rotationMap[1] * matrix3x3[3] + rotationMap[2] * matrix3x3[6]
            result[1] = rotationMap[0] * matrix3x3[1] + rotationMap[1] * matrix3x3[4] + rotationMap[2] * matrix3x3[7]
            result[2] = rotationMap[0] * matrix3x3[2] + rotationMap[1] * matrix3x3[5] + rotationMap[2] * matrix3x3[8]
            result[3] = rotationMap[3] * matrix3x3[0] + rotationMap[4] * matrix3x3[3] + rotationMap[5] * matrix3x3[6]
            result[4] = rotationMap[3] * matrix3x3[1] + rotationMap[4] * matrix3x3[4] + rotationMap[5] * matrix3x3[7]
            result[5] = rotationMap[3] * matrix3x3[2] + rotationMap[4] * matrix3x3[5] + rotationMap[5] * matrix3x3[8]
            result[6] = rotationMap[6] * matrix3x3[0] + rotationMap[7] * matrix3x3[3] + rotationMap[8] * matrix3x3[6]
            result[7] = rotationMap[6] * matrix3x3[1] + rotationMap[7] * matrix3x3[4] + rotationMap[8] * matrix3x3[7]
            result[8] = rotationMap[6] * matrix3x3[2] + rotationMap[7] * matrix3x3[5] + rotationMap[8] * matrix3x3[8]
        }

        // Each row gets its own axis factor, so scaleX affects only the first output coordinate,
        // scaleY the second and scaleZ the third.
        result[0] *= scaleX
        result[1] *= scaleX
        result[2] *= scaleX
        result[3] *= scaleY
        result[4] *= scaleY
        result[5] *= scaleY
        result[6] *= scaleZ
        result[7] *= scaleZ
        result[8] *= scaleZ

        return result
    }

    /**
     * Cylindrical UV: the vertex is taken relative to the texture's centre and turned by the
     * matrix. The angle around the cylinder axis gives u in 0..1, since atan2's -π..π is divided
     * by 2π and 0.5 added. The coordinate along the axis, from the second matrix row, gives v.
     * offset multiplies u and speedOffset shifts v before direction turns the pair.
     */
    protected open fun mapCylindericalUv(
        verticeX: Int,
        verticeY: Int,
        verticeZ: Int,
        centerX: Int,
        centerY: Int,
        centerZ: Int,
        matrix: FloatArray?,
        offset: Float,
        direction: Int,
        speedOffset: Float,
        uv: FloatArray?,
    ) {
        val vX = verticeX - centerX
        val vY = verticeY - centerY
        val vZ = verticeZ - centerZ
        val y = vX * matrix!![0] + vY * matrix[1] + vZ * matrix[2]
        val height = vX * matrix[3] + vY * matrix[4] + vZ * matrix[5]
        val x = vX * matrix[6] + vY * matrix[7] + vZ * matrix[8]
        var u = Math.atan2(y.toDouble(), x.toDouble()).toFloat() / (Math.PI.toFloat() * 2.0f) + 0.5f

        if (offset != 1.0f) {
            u *= offset
        }

        var v = height + 0.5f + speedOffset
        var tmp: Float

        // direction 1 maps (u, v) to (-v, u), 2 to (-u, -v) and 3 to (v, -u); any other value
        // leaves them. Example: (0.25, 0.75) with direction 1 becomes (-0.75, 0.25).
        when (direction) {
            1 -> {
                tmp = u
                u = -v
                v = tmp
            }
            2 -> {
                u = -u
                v = -v
            }
            3 -> {
                tmp = u
                u = v
                v = -tmp
            }
        }

        uv!![0] = u
        uv[1] = v
    }

    /**
     * Spherical UV: u is the longitude atan2(tx, tz) scaled to 0..1, and v is the latitude asin(ty
     * / dist) / π + 0.5, also 0..1 before speedOffset is added. A point straight along +ty gives v
     * of 1.0 plus the offset. The same direction remap as mapCylindericalUv follows.
     */
    protected open fun mapSphericalUv(
        verticeX: Int,
        verticeY: Int,
        verticeZ: Int,
        centerX: Int,
        centerY: Int,
        centerZ: Int,
        matrix: FloatArray?,
        direction: Int,
        speedOffset: Float,
        uv: FloatArray?,
    ) {
        val vX = verticeX - centerX
        val vY = verticeY - centerY
        val vZ = verticeZ - centerZ
        val tx = vX * matrix!![0] + vY * matrix[1] + vZ * matrix[2]
        val ty = vX * matrix[3] + vY * matrix[4] + vZ * matrix[5]
        val tz = vX * matrix[6] + vY * matrix[7] + vZ * matrix[8]
        val dist = Math.sqrt((tx * tx + ty * ty + tz * tz).toDouble()).toFloat()
        var u = Math.atan2(tx.toDouble(), tz.toDouble()).toFloat() / (Math.PI.toFloat() * 2.0f) + 0.5f
        var v = Math.asin((ty / dist).toDouble()).toFloat() / Math.PI.toFloat() + 0.5f + speedOffset
        var tmp: Float

        when (direction) {
            1 -> {
                tmp = u
                u = -v
                v = tmp
            }
            2 -> {
                u = -u
                v = -v
            }
            3 -> {
                tmp = u
                u = v
                v = -tmp
            }
        }

        uv!![0] = u
        uv[1] = v
    }

    /**
     * Planar UV: type picks the plane the turned point is projected onto and the sign of each
     * axis. Types 0 and 1 use tx and tz, 2 and 3 use tx and ty, and the rest use tz and ty, which
     * matches the face numbers of getCubeFace. speedOffset shifts only a u taken from tx; uTrans
     * shifts a value taken from ty and vTrans one taken from tz.
     */
    protected open fun mapRectangularUv(
        verticeX: Int,
        verticeY: Int,
        verticeZ: Int,
        centerX: Int,
        centerY: Int,
        centerZ: Int,
        type: Int,
        matrix: FloatArray?,
        direction: Int,
        speedOffset: Float,
        uTrans: Float,
        vTrans: Float,
        uv: FloatArray?,
    ) {
        val vX = verticeX - centerX
        val vY = verticeY - centerY
        val vZ = verticeZ - centerZ
        val tx = vX * matrix!![0] + vY * matrix[1] + vZ * matrix[2]
        val ty = vX * matrix[3] + vY * matrix[4] + vZ * matrix[5]
        val tz = vX * matrix[6] + vY * matrix[7] + vZ * matrix[8]
        var u = 0.0f
        var v = 0.0f

        // Example for type 0 with no offsets: tx 0.25 and tz 0.1 give u 0.75 and v 0.4.
        when (type) {
            0 -> {
                u = tx + speedOffset + 0.5f
                v = -tz + vTrans + 0.5f
            }
            1 -> {
                u = tx + speedOffset + 0.5f
                v = tz + vTrans + 0.5f
            }
            2 -> {
                u = -tx + speedOffset + 0.5f
                v = -ty + uTrans + 0.5f
            }
            3 -> {
                u = tx + speedOffset + 0.5f
                v = -ty + uTrans + 0.5f
            }
            4 -> {
                u = tz + vTrans + 0.5f
                v = -ty + uTrans + 0.5f
            }
            else -> {
                u = -tz + vTrans + 0.5f
                v = -ty + uTrans + 0.5f
            }
        }

        var tmp: Float
        // Same quarter-turn remap as the other two mappers.
        when (direction) {
            1 -> {
                tmp = u
                u = -v
                v = tmp
            }
            2 -> {
                u = -u
                v = -v
            }
            3 -> {
                tmp = u
                u = v
                v = -tmp
            }
        }

        uv!![0] = u
        uv[1] = v
    }

    /**
     * Returns the largest axis of a normal together with its sign: 0 and 1 for +y and -y, 2 and 3
     * for +z and -z, 4 and 5 for +x and the rest. Only a strictly largest y or z wins, so ties
     * fall to the x faces: (1, 1, 0) gives 4 and a zero normal gives 5.
     */
    protected open fun getCubeFace(nx: Float, ny: Float, nz: Float): Int {
        val ax = if (nx < 0.0f) -nx else nx
        val ay = if (ny < 0.0f) -ny else ny
        val az = if (nz < 0.0f) -nz else nz

        return if (ay > ax && ay > az) {
            if (ny > 0.0f) 0 else 1
        } else if (az > ax && az > ay) {
            if (nz > 0.0f) 2 else 3
        } else if (nx > 0.0f) {
            4
        } else {
            5
        }
    }

    companion object {

        /**
         * Tween helpers for the split path, matching what the legacy loop computes inline. tweenX
         * treats types 2 and 9 as 14-bit angles and type 7 as a 6-bit wrap, and blends every other
         * type linearly.
         */
        @JvmStatic
        fun tweenX(type: Int, current: Int, next: Int, cycle: Int, length: Int): Int {
            when (type) {
                2, 9 -> {
                    // Fold into -8192..8191 to take the shorter way round. Example: current 16000
                    // and next 200 give 584, so halfway is 16292, not 8100.
                    var delta = next - current and 16383
                    if (delta >= 8192) {
                        delta -= 16384
                    }
                    return current + delta * cycle / length and 16383
                }
                7 -> {
                    var delta = next - current and 63
                    if (delta >= 32) {
                        delta -= 64
                    }
                    return current + delta * cycle / length and 63
                }
                else -> return current + (next - current) * cycle / length
            }
        }

        /**
         * For y, type 2 wraps like x, type 9 always yields 0, and every other type, type 7
         * included, blends linearly.
         */
        @JvmStatic
        fun tweenY(type: Int, current: Int, next: Int, cycle: Int, length: Int): Int {
            if (type == 2) {
                var delta = next - current and 16383
                if (delta >= 8192) {
                    delta -= 16384
                }
                return current + delta * cycle / length and 16383
            } else if (type == 9) {
                return 0
            } else {
                return current + (next - current) * cycle / length
            }
        }

        /**
         * z follows exactly the same rules as y.
         */
        @JvmStatic
        fun tweenZ(type: Int, current: Int, next: Int, cycle: Int, length: Int): Int = tweenY(type, current, next, cycle, length)

        /**
         * Hands billboardUids and faces to ArrayUtils.quicksort over the full index range; an
         * empty array gives the range 0..-1.
         */
        @JvmStatic
        fun addBillboard(billboardUids: LongArray, faces: IntArray) {
            ArrayUtils.quicksort(billboardUids, faces, 0, billboardUids.size - 1)
        }

        /**
         * Shared zero-length array passed to the hooks whenever a label list or data array is
         * null.
         */
        @JvmField
        val NO_INTS = IntArray(0)

    }
}

/**
 * What the software and GL models (ModelSM, ModelGL) keep and do alike: integer positions, faces,
 * colours, tint and bounds, and the transforms that only move positions. [changed] tells the model
 * which of its parts a change touched (bits 1 positions, 2 normals, 4 colours); here it only drops
 * the bounds.
 */
abstract class MeshModel(private val meshToolkit: AbstractToolkit) : Model() {
    /**
     * Only the first numVertices positions and numFaces faces are read, whatever the arrays'
     * length.
     */
    @JvmField var numVertices = 0
    @JvmField var numFaces = 0
    @JvmField var numNormals = 0
    @JvmField var renderedFaceCount = 0
    @JvmField var maxDepth = 0
    /**
     * Positions are integers; rotation, scaling and matrix moves truncate their results back to
     * Int.
     */
    @JvmField var verticesX: IntArray? = null
    @JvmField var verticesY: IntArray? = null
    @JvmField var verticesZ: IntArray? = null
    /**
     * The three corners of each face, as indices into the position arrays.
     */
    @JvmField var facesA: ShortArray? = null
    @JvmField var facesB: ShortArray? = null
    @JvmField var facesC: ShortArray? = null
    @JvmField var facesColor: ShortArray? = null
    @JvmField var facesAlpha: ByteArray? = null
    @JvmField var facesMaterial: ShortArray? = null
    @JvmField var faceRenderType: ByteArray? = null
    @JvmField var facesLayer: ByteArray? = null
    /**
     * Per-position submesh bits, matched against a function mask in offsetSubmesh; when null,
     * every position moves.
     */
    @JvmField var verticesSubmeshes: ShortArray? = null

    @JvmField var modelFunctionMask = 0
    @JvmField var modelAmbient = 0
    @JvmField var modelContrast = 0
    /**
     * -1 means no tint; tinted also ignores a tint whose opacity is 0 or less.
     */
    @JvmField var tintHue = -1
    @JvmField var tintSaturation = 0
    @JvmField var tintLightness = 0
    @JvmField var tintOpacity = 0
    /**
     * Cleared by changed; calculateBounds refills every bound field below and sets it again.
     */
    @JvmField var boundsValid = false
    @JvmField var boundMinX = 0
    @JvmField var boundMaxX = 0
    @JvmField var boundMinY = 0
    @JvmField var boundMaxY = 0
    @JvmField var boundMinZ = 0
    @JvmField var boundMaxZ = 0
    @JvmField var boundSize2d = 0
    @JvmField var boundSize3d = 0
    /**
     * Created on first use by updateParticlePosition and reused after that.
     */
    @JvmField var particleMatrix: Matrix43? = null

    /**
     * Every transform in this class calls it with bit 1 after moving positions, so an override
     * that skips this version keeps stale bounds.
     */
    protected open fun changed(bits: Int) {
        boundsValid = false
    }

    /**
     * Waits on the model's own monitor until the lock is free, looping because wait may return
     * before unlock has run. Not reentrant: a holder that calls it again blocks forever.
     */
    @Synchronized
    override fun awaitLock() {
        while (isLocked) (this as Object).wait()
        isLocked = true
    }

    @Synchronized
    override fun unlock() {
        // notifyAll wakes every waiting thread; each one rechecks isLocked, and only one of them
        // gets the lock.
        isLocked = false
        (this as Object).notifyAll()
    }

    /** The normal of the triangle at positions a, b, c, scaled to length 256, into out (x, y, z). */
    protected fun faceNormal(a: Int, b: Int, c: Int, out: IntArray) {
        val xs = verticesX!!
        val ys = verticesY!!
        val zs = verticesZ!!
        val abx = xs[b] - xs[a]; val aby = ys[b] - ys[a]; val abz = zs[b] - zs[a]
        val acx = xs[c] - xs[a]; val acy = ys[c] - ys[a]; val acz = zs[c] - zs[a]
        // Cross product of edge ab with edge ac; the order of a, b and c decides which side the
        // normal points to.
        var x = aby * acz - acy * abz
        var y = abz * acx - acz * abx
        var z = abx * acy - acx * aby
        // Large faces are scaled down so the sums stay in range
        while (x > 8192 || y > 8192 || z > 8192 || x < -8192 || y < -8192 || z < -8192) {
            x = x shr 1; y = y shr 1; z = z shr 1
        }
        // With each component within ±8192, the sum of squares stays under 3 × 8192² and fits an
        // Int. Example: a at the origin, b at (10, 0, 0) and c at (0, 0, 10) give (0, -100, 0),
        // length 100, out (0, -256, 0).
        var length = sqrt((x * x + y * y + z * z).toDouble()).toInt()
        // A triangle with no area has length 0; 1 is used instead, so the division does not divide
        // by zero and the result is (0, 0, 0).
        if (length <= 0) length = 1
        out[0] = x * 256 / length; out[1] = y * 256 / length; out[2] = z * 256 / length
    }

    /** Screen position (x, y, depth) of a model-space point through matrix and the toolkit's projection; false behind the camera. */
    protected abstract fun project(matrix: Matrix43, x: Float, y: Float, z: Float, out: FloatArray): Boolean

    /** Screen x and y of every position through modelMatrix; visible is false for those behind the camera. */
    protected fun projectVertices(modelMatrix: Matrix43, xs: FloatArray, ys: FloatArray, visible: BooleanArray) {
        val projected = FloatArray(3)
        for (p in 0 until numVertices) {
            // Positions behind the camera are not written, so visible keeps whatever value the
            // caller put there.
            if (project(modelMatrix, verticesX!![p].toFloat(), verticesY!![p].toFloat(), verticesZ!![p].toFloat(), projected)) {
                xs[p] = projected[0]; ys[p] = projected[1]; visible[p] = true
            }
        }
    }

    /** Whether screen point (px, py) lies on the screen triangle a, b, c of xs and ys, within slack of its box. */
    protected fun covers(xs: FloatArray, ys: FloatArray, a: Int, b: Int, c: Int, px: Float, py: Float, slack: Float): Boolean {
        // Cheap box test first, widened by slack on every side; slack does not reach the edge test
        // below.
        if (px < minOf(xs[a], xs[b], xs[c]) - slack || px > maxOf(xs[a], xs[b], xs[c]) + slack) return false
        if (py < minOf(ys[a], ys[b], ys[c]) - slack || py > maxOf(ys[a], ys[b], ys[c]) + slack) return false
        // Signs of the three edge cross products: all of one sign, zeros allowed, means inside,
        // whichever way the triangle is wound.
        val d0 = (xs[b] - xs[a]) * (py - ys[a]) - (ys[b] - ys[a]) * (px - xs[a])
        val d1 = (xs[c] - xs[b]) * (py - ys[b]) - (ys[c] - ys[b]) * (px - xs[b])
        val d2 = (xs[a] - xs[c]) * (py - ys[c]) - (ys[a] - ys[c]) * (px - xs[c])
        return (d0 >= 0 && d1 >= 0 && d2 >= 0) || (d0 <= 0 && d1 <= 0 && d2 <= 0)
    }

    /** Fills boundingBox with the screen line from the model's base to its top and its screen radius. */
    protected fun placeBoundingBox(projectionMatrix: Matrix43, boundingBox: BoundingBoxPolygon) {
        // Bounds are refreshed first, since the vertical extent and boundSize2d drive the
        // projections.
        calculateBounds()
        val base = FloatArray(3)
        val head = FloatArray(3)
        // Smaller y counts as the top: boundMaxY projects to the base and boundMinY to the head.
        // If either point is behind the camera, the box keeps its old values and
        // positionCalculated is not set.
        if (project(projectionMatrix, 0f, boundMaxY.toFloat(), 0f, base) && project(projectionMatrix, 0f, boundMinY.toFloat(), 0f, head)) {
            boundingBox.left = base[0].toInt()
            boundingBox.bottom = base[1].toInt()
            boundingBox.right = head[0].toInt()
            boundingBox.top = head[1].toInt()
            val edge = FloatArray(3)
            // The radius is the screen distance from the base to a point boundSize2d units along x
            // at base height; if that point fails to project, size keeps its old value.
            if (project(projectionMatrix, boundSize2d.toFloat(), boundMaxY.toFloat(), 0f, edge)) {
                val dx = edge[0] - base[0]
                val dy = edge[1] - base[1]
                boundingBox.size = sqrt(dx * dx + dy * dy).toInt()
            }
            boundingBox.positionCalculated = true
        }
    }

    /**
     * Blends rgb toward the tint colour, looked up from the 16-bit HSL value built from tintHue,
     * tintSaturation and tintLightness, with tintOpacity clamped to 0..255. With no tint, no
     * positive opacity or no HSL table, the colour comes back unchanged.
     */
    protected fun tinted(rgb: Int): Int {
        if (tintHue == -1 || tintOpacity <= 0) return rgb
        val table = ColorUtil.getHslToRgb() ?: return rgb
        val tint = table[ColorUtil.hsl16to24(tintHue, tintSaturation, tintLightness) and 0xffff]
        return ColorUtil.blendColorsWithAlpha(rgb, tint, tintOpacity.coerceIn(0, 255))
    }

    override fun translate(x: Int, y: Int, z: Int) {
        for (p in 0 until numVertices) {
            verticesX!![p] += x; verticesY!![p] += y; verticesZ!![p] += z
        }
        changed(1)
    }

    /** Scales by x/128, y/128, z/128. */
    override fun scale(x: Int, y: Int, z: Int) {
        for (p in 0 until numVertices) {
            // Example: a position of 100 scaled by 192 becomes 100 × 192 shr 7 = 150. The shift
            // floors, so -1 scaled by 64 gives -1.
            verticesX!![p] = verticesX!![p] * x shr 7
            verticesY!![p] = verticesY!![p] * y shr 7
            verticesZ!![p] = verticesZ!![p] * z shr 7
        }
        changed(1)
    }

    /** Moves every position of the submeshes in functionMask (all when it has none) by matrix. */
    override fun offsetSubmesh(matrix: Matrix43, functionMask: Int, updateIdentityMatrix: Boolean) {
        // Works on a copy, so updateIdentitiyMatrix does not alter the caller's matrix.
        val transform = Matrix43()
        transform.copyFrom(matrix)
        if (updateIdentityMatrix) transform.updateIdentitiyMatrix()
        val submeshes = verticesSubmeshes
        val point = FloatArray(3)
        for (p in 0 until numVertices) {
            // A position is skipped only when submesh bits exist, the mask is nonzero and the two
            // share no bit. Example: mask 0b0110 moves a position tagged 0b0100 but not one tagged
            // 0b1000.
            if (submeshes != null && functionMask != 0 && submeshes[p].toInt() and functionMask == 0) continue
            // Results are truncated toward zero by toInt.
            transform.calculatePerspective(verticesX!![p].toFloat(), verticesY!![p].toFloat(), verticesZ!![p].toFloat(), point)
            verticesX!![p] = point[0].toInt()
            verticesY!![p] = point[1].toInt()
            verticesZ!![p] = point[2].toInt()
        }
        changed(1)
    }

    override fun updateParticlePosition(projectionMatrix: Matrix43) {
        // Only the matrix is recorded; no position moves, so changed is not called.
        val matrix = particleMatrix ?: Matrix43().also { particleMatrix = it }
        matrix.copyFrom(projectionMatrix)
    }

    /**
     * Axis bounds plus two radii measured from the model origin, not from the box centre. size2d
     * covers x and z only, size3d all three axes, and each is rounded up. Example: a single
     * position (3, 12, 4) gives size2d 5 and size3d 13.
     */
    fun calculateBounds() {
        if (boundsValid) return
        boundMinX = Int.MAX_VALUE; boundMinY = Int.MAX_VALUE; boundMinZ = Int.MAX_VALUE
        boundMaxX = Int.MIN_VALUE; boundMaxY = Int.MIN_VALUE; boundMaxZ = Int.MIN_VALUE
        var radius2d = 0L
        var radius3d = 0L
        for (p in 0 until numVertices) {
            val x = verticesX!![p]
            val y = verticesY!![p]
            val z = verticesZ!![p]
            if (x < boundMinX) boundMinX = x
            if (x > boundMaxX) boundMaxX = x
            if (y < boundMinY) boundMinY = y
            if (y > boundMaxY) boundMaxY = y
            if (z < boundMinZ) boundMinZ = z
            if (z > boundMaxZ) boundMaxZ = z
            // Squares are summed as Long, so coordinates beyond about 46340 do not overflow.
            val flat = x.toLong() * x + z.toLong() * z
            if (flat > radius2d) radius2d = flat
            val full = flat + y.toLong() * y
            if (full > radius3d) radius3d = full
        }
        // With no positions, the loop leaves the extremes at their start values, so every bound is
        // reset to 0; the radii are already 0.
        if (numVertices == 0) {
            boundMinX = 0; boundMinY = 0; boundMinZ = 0; boundMaxX = 0; boundMaxY = 0; boundMaxZ = 0
        }
        boundSize2d = Math.ceil(Math.sqrt(radius2d.toDouble())).toInt()
        boundSize3d = Math.ceil(Math.sqrt(radius3d.toDouble())).toInt()
        boundsValid = true
    }

    /**
     * Each bound getter refreshes lazily, so a read after changed sees the current positions.
     */
    override fun getSize2d(): Int { calculateBounds(); return boundSize2d }
    override fun getSize3d(): Int { calculateBounds(); return boundSize3d }
    override fun getMinX(): Int { calculateBounds(); return boundMinX }
    override fun getMaxX(): Int { calculateBounds(); return boundMaxX }
    override fun getMinY(): Int { calculateBounds(); return boundMinY }
    override fun getMaxY(): Int { calculateBounds(); return boundMaxY }
    override fun getMinZ(): Int { calculateBounds(); return boundMinZ }
    override fun getMaxZ(): Int { calculateBounds(); return boundMaxZ }
    override fun getFunctionMask(): Int = modelFunctionMask
    override fun getAmbient(): Int = modelAmbient
    override fun getContrast(): Int = modelContrast
    override fun getAlpha(): ByteArray? = facesAlpha

    /** Meshes carry no particle emitters or effectors, so neither do their models. */
    override fun getEmissiveTriangles(): Array<EmissiveTriangle>? = null
    override fun getEffectiveVertices(): Array<EffectiveVertex>? = null

    /** True when every material the faces use is loaded. */
    override fun areTexturesCached(): Boolean {
        // With no material array or no provider, the faces count as cached, so such a model never
        // waits on materials.
        val materials = facesMaterial ?: return true
        val provider = meshToolkit.materialProvider ?: return true
        for (face in 0 until numFaces) {
            val material = materials[face].toInt()
            // -1 means no material; any other id is read as unsigned 16-bit, so a stored -2 asks
            // for material 65534.
            if (material != -1 && !provider.isCached(material and 0xffff)) return false
        }
        return true
    }

    override fun hasAnimatedTexture(): Boolean {
        val materials = facesMaterial ?: return false
        val provider = meshToolkit.materialProvider ?: return false
        for (face in 0 until numFaces) {
            val material = materials[face].toInt()
            if (material != -1) {
                val type = provider.getMaterial(material and 0xffff)
                // Any used material with a nonzero textureSpeedU or textureSpeedV counts as
                // animated, and the first one found ends the scan.
                if (type.textureSpeedU != 0 || type.textureSpeedV != 0) return true
            }
        }
        return false
    }

    override fun accountForLayers(): Boolean = facesLayer != null

    /**
     * Rotation is masked to 14 bits, so 16384 equals 0. Products are shifted right 14 bits, which
     * reads SINE and COSINE as fixed-point values with 14 fraction bits; the shift floors. Only
     * bit 1 is reported, so normals stay as they were.
     */
    override fun zaxisRotateWithoutNormals(rotation: Int) {
        val sin = MathUtils.SINE[rotation and 0x3fff]
        val cos = MathUtils.COSINE[rotation and 0x3fff]
        for (p in 0 until numVertices) {
            val x = verticesX!![p]
            val y = verticesY!![p]
            verticesX!![p] = (y * sin + x * cos) shr 14
            verticesY!![p] = (y * cos - x * sin) shr 14
        }
        changed(1)
    }

    /**
     * Same fixed-point rule, turning y and z about the x axis.
     */
    override fun xaxisRotateWithoutNormals(rotation: Int) {
        val sin = MathUtils.SINE[rotation and 0x3fff]
        val cos = MathUtils.COSINE[rotation and 0x3fff]
        for (p in 0 until numVertices) {
            val y = verticesY!![p]
            val z = verticesZ!![p]
            verticesY!![p] = (y * cos - z * sin) shr 14
            verticesZ!![p] = (y * sin + z * cos) shr 14
        }
        changed(1)
    }

    /**
     * Same fixed-point rule, turning x and z about the y axis.
     */
    override fun yaxisRotateWithoutNormals(rotation: Int) {
        val sin = MathUtils.SINE[rotation and 0x3fff]
        val cos = MathUtils.COSINE[rotation and 0x3fff]
        for (p in 0 until numVertices) {
            val x = verticesX!![p]
            val z = verticesZ!![p]
            verticesX!![p] = (z * sin + x * cos) shr 14
            verticesZ!![p] = (z * cos - x * sin) shr 14
        }
        changed(1)
    }

    /**
     * Fits the model to the ground under it at (sceneX, sceneY): type 1 moves every position by the
     * ground height under it less averageHeight; type 2 does so only gradually within
     * contourModifier of the model's top; other types take nextLvl's height above the ground.
     */
    override fun contourToGround(contourType: Int, contourModifier: Int, currentLvl: Ground?, nextLvl: Ground?, sceneX: Int, averageHeight: Int, sceneY: Int) {
        // With no current ground level, the model is left untouched.
        val ground = currentLvl ?: return
        // Bounds are computed once, before any position moves, and changed comes only after the
        // loop, so type 2 measures every position against the original top.
        calculateBounds()
        for (p in 0 until numVertices) {
            // Model x plus sceneX and model z plus sceneY give the ground sample point.
            val worldX = verticesX!![p] + sceneX
            val worldZ = verticesZ!![p] + sceneY
            val height = ground.getAverageHeight(worldX, worldZ) - averageHeight
            when (contourType) {
                1 -> verticesY!![p] += height
                2 -> {
                    val fromTop = verticesY!![p] - boundMinY
                    // Example: contourModifier 100, a position 25 below the top and ground 40
                    // above averageHeight: the position moves by 40 × 25 / 100 = 10, while
                    // positions 100 or more below the top move the full 40.
                    if (contourModifier > 0 && fromTop < contourModifier) verticesY!![p] += height * fromTop / contourModifier
                    else verticesY!![p] += height
                }
                else -> {
                    // Positions above the origin, with y below 0, follow nextLvl's height when one
                    // is given; all others follow the current ground.
                    if (nextLvl != null && verticesY!![p] < 0) verticesY!![p] += nextLvl.getAverageHeight(worldX, worldZ) - averageHeight
                    else verticesY!![p] += height
                }
            }
        }
        changed(1)
    }
}
