package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Emulated display lists: between [newList] and [endList] every GL call is recorded (as a
 * closure) instead of run, and [callList] replays the recorded calls in order.
 */
class DisplayLists {
    private val lists = HashMap<Int, ArrayList<() -> Unit>>()
    private var nextId = 1
    private var recording: ArrayList<() -> Unit>? = null
    private var recordingId = 0

    val isRecording: Boolean
        get() = recording != null

    /** Reserves [range] consecutive list names and returns the first. */
    fun genLists(range: Int): Int {
        if (range <= 0) return 0
        val first = nextId
        nextId += range
        // Names come only from a growing counter and are never reused. Reserved lists start empty,
        // so calling them does nothing.
        for (id in first until first + range) lists[id] = ArrayList()
        return first
    }

    fun deleteLists(list: Int, range: Int) {
        for (id in list until list + range) lists.remove(id)
    }

    /** Starts recording into [list], replacing what it held. */
    fun newList(list: Int) {
        recordingId = list
        // The list keeps its old calls until endList stores the new recording.
        recording = ArrayList()
    }

    /** Stops recording and stores the list. */
    fun endList() {
        val calls = recording ?: return
        lists[recordingId] = calls
        recording = null
    }

    fun record(call: () -> Unit) {
        // Outside a recording the call is dropped.
        recording?.add(call)
    }

    /** Replays [list]; an unknown list does nothing. */
    fun callList(list: Int) {
        val calls = lists[list] ?: return
        for (call in calls) call()
    }
}
