package com.allabex.game.runetek5.client.input.camera

import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.ModernGLToolkit

// Kept apart from CameraTrace so the trace does not need the modern toolkit class.

/** The modern toolkit's retained-capture counters (all, priority, evicted), or null for any other toolkit. */
internal fun retainedCaptureCounts(toolkit: AbstractToolkit?): LongArray? {
    // A null toolkit or any non-modern one gives null, so callers must allow for no counts.
    val modern = toolkit as? ModernGLToolkit ?: return null
    return longArrayOf(modern.retainedCaptures, modern.retainedCapturesPriority, modern.retainedCapturesEvicted)
}
