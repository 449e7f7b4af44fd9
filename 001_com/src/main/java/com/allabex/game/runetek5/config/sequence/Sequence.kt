package com.allabex.game.runetek5.config.sequence

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.sequence.frameset.FrameSet
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.plugin.PluginRuntime

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Plays one animation ([type]) over time: the current and next frame, the cycles spent in the
 * current frame, the loops done, and a start delay ([speed]) counted down before the first frame.
 * Subclasses say where the animation's sounds play ([playSound]).
 *
 * A frame value of the type packs the frameset group in its top 16 bits and the frame within it in
 * the low 16 bits.
 */
open class Sequence(@JvmField val isInterface: Boolean) {
    /**
     * The frames and the render mask of the current position, once its framesets are loaded.
     */
    class FrameMask {
        @JvmField
        var currentFrameset: FrameSet? = null

        @JvmField
        var currentFrame: Int = -1

        @JvmField
        var nextFrameset: FrameSet? = null

        @JvmField
        var nextFrame: Int = -1

        @JvmField
        var functionMask: Int = 0

        @JvmField
        var functionmaskCalculated: Boolean = false
    }

    @JvmField
    var type: SeqType? = null

    @JvmField
    var currentFrameId: Int = 0

    /**
     * restart sets this again from the frame count; 1 holds only until then.
     */
    @JvmField
    var nextFrameId: Int = 1

    /**
     * Cycles spent in the current frame.
     */
    @JvmField
    var currentFrameDuration: Int = 0

    /**
     * Cycles still to wait before the animation starts.
     */
    @JvmField
    var speed: Int = 0

    @JvmField
    var loops: Int = 0

    @JvmField
    val currentMask: FrameMask = FrameMask()

    @get:JvmName("idValue")
    val id: Int
        get() = type?.id ?: -1

    /**
     * The id of the playing animation, -1 for none; the same as [id].
     */
    val sequenceId: Int
        get() = id

    fun getId(): Int = id

    @JvmName("typeOrNull")
    fun getType(): SeqType? = type

    fun hasType(): Boolean = type != null

    /**
     * True while the start delay still runs.
     */
    fun hasSpeed(): Boolean = speed != 0

    fun setSpeed(delay: Int) {
        speed = delay
    }

    /**
     * Whether the type tweens between frames: by its own flag, by the forced setting, or because
     * a plugin's animation filter asks for it (counted in [SeqType.pluginSmoothedCount]).
     */
    val tweening: Boolean
        get() = type?.tweened == true || SeqTypeList.forceTween ||
            type != null && PluginRuntime.smoothAnimation(type!!.id).also { if (it) SeqType.pluginSmoothedCount++ }

    @get:JvmName("functionMaskValue")
    val functionMask: Int
        get() = if (isMaskCalculated()) currentMask.functionMask else 0

    fun getFunctionMask(): Int = functionMask

    /**
     * Plays [sequenceId] from its start; -1 stops the animation.
     */
    fun update(sequenceId: Int) {
        setType(sequenceId)
        restart()
    }

    /**
     * Plays [sequenceId] unless it already plays, so a repeated request keeps its position.
     */
    fun animate(sequenceId: Int) {
        // With no type, id is -1, so animate(-1) on a stopped sequence does nothing.
        if (sequenceId == id) {
            return
        }
        update(sequenceId)
    }

    /**
     * Plays [sequenceId] after [delay] cycles. When it already plays, [replayMode] 1 restarts it, 2
     * only resets its loop count, and any other mode leaves it; [replay] restarts it whatever the
     * mode.
     */
    fun animateSequence(sequenceId: Int, delay: Int, replayMode: Int = 0, replay: Boolean = false) {
        // -1 never counts as already playing, so a stop always goes through update.
        if (sequenceId != -1 && sequenceId == id && !replay) {
            if (replayMode == 1) {
                restart()
                // The delay is set after restart because restart clears speed.
                speed = delay
            } else if (replayMode == 2) {
                loops = 0
            }
            return
        }
        update(sequenceId)
        // The delay is set after update for the same reason.
        speed = delay
    }

    /**
     * Forgets the animation.
     */
    fun resetSequence() {
        type = null
        restart()
    }

    /**
     * Starts the animation over from its first frame.
     */
    fun reset() {
        restart()
    }

    fun resetLoops() {
        loops = 0
    }

    private fun setType(sequenceId: Int) {
        // Needs TypeLists.SEQ loaded for any id other than -1.
        type = if (sequenceId == -1) null else TypeLists.SEQ!!.list(sequenceId)
    }

    private fun restart() {
        currentFrameId = 0
        // A single-frame animation has no next frame (-1).
        nextFrameId = if (frameCount() > 1) 1 else -1
        currentFrameDuration = 0
        loops = 0
        speed = 0
        currentMask.functionmaskCalculated = false
        // Restart plays frame 0's sound, but not after resetSequence, where the type is already
        // null.
        type?.let { playSound(it, 0) }
    }

    private fun frameCount(): Int = type?.frames?.size ?: 0

    private fun duration(frame: Int): Int {
        val durations = type?.durations ?: return 1
        // A missing duration counts as one cycle.
        return if (frame in durations.indices) durations[frame] else 1
    }

    /**
     * Whether [steps] more cycles would move to another frame.
     */
    fun wouldAdvanceFrame(steps: Int): Boolean {
        if (type == null) {
            return false
        }
        // Steps first pay off the start delay: speed 3 and steps 5 leave 2.
        var remaining = steps - speed
        if (remaining <= 0) {
            return false
        }
        // Strictly greater: with duration 4, a frame is left only once 5 cycles have been counted
        // in it.
        return currentFrameDuration + remaining > duration(currentFrameId)
    }

    /**
     * Runs the animation on by [steps] cycles, first using up the start delay. Returns true when
     * the current frame changed. At the end of the frames the animation loops back by the type's
     * replay interval; [needsReset] then tells whether it has played all its loops.
     */
    fun progressCycle(steps: Int): Boolean {
        val seqType = type ?: return false
        var remaining = steps
        if (speed > 0) {
            val used = minOf(speed, remaining)
            speed -= used
            remaining -= used
            if (remaining == 0) {
                return false
            }
        }
        val frames = seqType.frames ?: return false
        var changed = false
        currentFrameDuration += remaining
        // Overflow carries into later frames: duration 4, 3 cycles spent and 3 more gives 6, then
        // 2 into the next frame.
        while (currentFrameDuration > duration(currentFrameId)) {
            currentFrameDuration -= duration(currentFrameId)
            currentFrameId++
            changed = true
            if (currentFrameId >= frames.size) {
                loops++
                currentFrameId = if (seqType.replayInterval > 0 && seqType.replayInterval <= frames.size) frames.size - seqType.replayInterval else 0
                // Once every loop is played, play parks on frame 0, plays no sound for it and
                // drops any leftover cycles.
                if (needsReset()) {
                    currentFrameId = 0
                    currentFrameDuration = 0
                    break
                }
            }
            // A sound plays for each frame passed, including frames crossed within one call.
            playSound(seqType, currentFrameId)
        }
        nextFrameId = currentFrameId + 1
        if (nextFrameId >= frames.size) {
            nextFrameId = if (seqType.replayInterval > 0 && seqType.replayInterval <= frames.size) frames.size - seqType.replayInterval else -1
            // Without a replay interval, the next frame is 0 only while another loop remains: with
            // replayCount 3, loops 1 gives 0 and loops 2 gives -1.
            if (nextFrameId == -1 && loops + 1 < seqType.replayCount) {
                nextFrameId = 0
            }
        }
        if (changed) {
            // The mask is worked out again on the next draw, not here.
            currentMask.functionmaskCalculated = false
        }
        return changed
    }

    /**
     * True once the animation has played as many loops as its type allows.
     */
    fun needsReset(): Boolean {
        val seqType = type ?: return false
        // replayCount 1 stops after the first play-through, and 0 or less counts as done at once.
        return loops >= seqType.replayCount
    }

    /**
     * Loads the framesets of the current and next frame and works out the render mask; false while
     * a frameset is still loading.
     */
    open fun isMaskCalculated(): Boolean {
        if (currentMask.functionmaskCalculated) {
            return true
        }
        val seqType = type ?: return false
        val frames = seqType.frames ?: return false
        if (currentFrameId !in frames.indices) {
            return false
        }
        val list = seqType.seqtypelist ?: return false
        val current = frames[currentFrameId]
        // The top 16 bits pick the frameset group and the low 16 bits the frame: 0x00050003 is
        // frame 3 of group 5.
        val currentSet = list.listFrameset(current ushr 16) ?: return false
        var nextSet: FrameSet? = null
        var next = -1
        // The next frameset is loaded only when tweening, so an untweened animation never waits on
        // it.
        if (nextFrameId in frames.indices && tweening) {
            val nextValue = frames[nextFrameId]
            // Returning false here leaves currentMask untouched and uncalculated, so the next call
            // tries again.
            nextSet = list.listFrameset(nextValue ushr 16) ?: return false
            next = nextValue and 0xFFFF
        }
        currentMask.currentFrameset = currentSet
        currentMask.currentFrame = current and 0xFFFF
        currentMask.nextFrameset = nextSet
        currentMask.nextFrame = next
        // The base bit is always set; colour, alpha and billboard changes add their bits.
        var mask = 0x20
        if (currentSet.modifiesColors(current and 0xFFFF)) {
            mask = mask or 0x80
        }
        if (currentSet.modifiesAlpha(current and 0xFFFF)) {
            mask = mask or 0x100
        }
        if (currentSet.modifiesBillboards(current and 0xFFFF)) {
            mask = mask or 0x400
        }
        currentMask.functionMask = mask
        currentMask.functionmaskCalculated = true
        return true
    }

    /**
     * Whether the current frame is loaded and can be drawn.
     */
    fun poseReady(): Boolean = isMaskCalculated()

    /**
     * The tween spans the current frame's duration.
     */
    private fun nextFrameLength(): Int = duration(currentFrameId)

    /**
     * Applies the current frame, tweened toward the next, to [model] turned by [rotation].
     */
    fun animateRotatedModel(model: Model, rotation: Int) {
        if (!isMaskCalculated()) {
            return
        }
        model.animateModelFrame(
            currentMask.currentFrameset, currentMask.currentFrame, currentMask.nextFrameset, currentMask.nextFrame,
            currentFrameDuration, nextFrameLength(), rotation, type!!.lights
        )
    }

    /**
     * Applies the current frame to the parts of [model] in [submesh] only.
     */
    fun animateUnrotatedModel(model: Model, submesh: Int) {
        if (!isMaskCalculated()) {
            return
        }
        model.animateUnrotatedSubmesh(
            currentMask.currentFrameset, currentMask.currentFrame, currentMask.nextFrameset, currentMask.nextFrame,
            currentFrameDuration, nextFrameLength(), submesh, type!!.lights, null
        )
    }

    /**
     * Applies the current frame to a shadow model.
     */
    fun animateShadow(model: Model) {
        if (!isMaskCalculated()) {
            return
        }
        model.animateShadowFrame(currentMask.currentFrameset, currentMask.currentFrame)
    }

    /**
     * Plays the sound of frame [frameIndex] of [seqType]; silent unless a subclass says where.
     */
    open fun playSound(seqType: SeqType, frameIndex: Int) {
    }

    companion object {
        /**
         * Plays [animation] over [idle] on [model]: the groups the animation's interleave order marks
         * come from the animation, the rest from the idle animation.
         */
        @JvmStatic
        fun doubleAnimation(model: Model, animation: Sequence, idle: Sequence) {
            // When the animation's frame is not ready, the model is left as it is.
            if (!animation.isMaskCalculated()) {
                return
            }
            // When the idle frame is not ready, the animation plays alone.
            if (!idle.isMaskCalculated()) {
                animation.animateRotatedModel(model, 0)
                return
            }
            // Lights are used if either type has them.
            model.doubleAnimation(
                animation.currentMask.currentFrameset, animation.currentMask.currentFrame,
                animation.currentMask.nextFrameset, animation.currentMask.nextFrame,
                animation.currentFrameDuration, animation.nextFrameLength(),
                idle.currentMask.currentFrameset, idle.currentMask.currentFrame,
                idle.currentMask.nextFrameset, idle.currentMask.nextFrame,
                idle.currentFrameDuration, idle.nextFrameLength(),
                animation.type!!.interLeaveOrder, animation.type!!.lights || idle.type!!.lights
            )
        }
    }
}
