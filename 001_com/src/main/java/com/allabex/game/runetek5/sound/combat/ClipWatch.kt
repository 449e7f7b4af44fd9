package com.allabex.game.runetek5.sound.combat

/** Fires one clip's [Mark]s on each crossing of the playing clip's time, replanning on clip change. */
class ClipWatch {
    private var playing: Any? = null
    private var lastTime = 0.0
    private var marks: List<Mark> = emptyList()
    private var next = 0

    /**
     * Drive with the playing clip (null when none plays), its time this frame, the instant it
     * started, the plan for its clip, and the per-mark sink. A restart of the same clip shows as
     * backwards time and replans.
     */
    fun update(
        current: Any?,
        time: Double,
        startAt: Double,
        plan: (startAt: Double) -> List<Mark>,
        fire: (Mark) -> Unit,
    ) {
        if (current == null) {
            playing = null
            marks = emptyList()
            return
        }
        // A different clip instance, or time going back beyond EPSILON, replans and restarts from
        // the first mark.
        if (current !== playing || time < lastTime - ClipMarks.EPSILON) {
            playing = current
            marks = plan(startAt)
            next = 0
        }
        lastTime = time
        // Fires every mark whose time has been reached, so several may fire in one frame after a
        // large step.
        while (next < marks.size && marks[next].tau <= time + ClipMarks.EPSILON) fire(marks[next++])
    }

    fun reset() {
        playing = null
        marks = emptyList()
        next = 0
    }
}
