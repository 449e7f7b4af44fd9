package com.allabex.game.runetek5.movement.motion

import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.config.sequence.frameset.AnimFrame
import com.allabex.game.runetek5.config.sequence.frameset.FrameSet

/**
 * Sequence hosting a single motion pose frame, so the client can play a pose as an animation.
 * Its frameset is [POSE_FRAMESET] with one frame slot, and [isMaskCalculated] stays false until the first frame is
 * shown.
 */
class PoseSequence : Sequence(false) {

	private val frameset = FrameSet(POSE_FRAMESET)

	init {
		type = SeqType().apply { id = POSE_SEQUENCE; frames = intArrayOf(0); durations = intArrayOf(1) }
		frameset.frames = arrayOfNulls(1)
		currentMask.currentFrameset = frameset
		currentMask.currentFrame = 0
		currentMask.nextFrameset = null
		// 0x20 is the base mask that show always begins from.
		currentMask.functionMask = 0x20
		currentMask.functionmaskCalculated = true
	}

	/**
	 * Until show is called, the single frame slot is null and the mask counts as not calculated.
	 */
	override fun isMaskCalculated(): Boolean = frameset.frames!![0] != null

	/**
	 * Load [frame] into the host frameset in place and recompute the function mask from its colour, alpha and
	 * billboard flags.
	 */
	fun show(frame: AnimFrame) {
		// The frame is replaced in place, so the sequence shows the most recent frame with no
		// copy.
		frameset.frames!![0] = frame
		var mask = 0x20
		if (frame.modifiesColor) mask = mask or 0x80
		if (frame.modifiesAlpha) mask = mask or 0x100
		if (frame.modifiesBillboard) mask = mask or 0x400
		// Flags are rebuilt on each call, so one frame's flags never carry over to the next.
		currentMask.functionMask = mask
	}

	private companion object {
		/**
		 * Placeholder ids for the host sequence and its frameset.
		 */
		const val POSE_SEQUENCE: Int = -2
		const val POSE_FRAMESET: Int = -2
	}
}
