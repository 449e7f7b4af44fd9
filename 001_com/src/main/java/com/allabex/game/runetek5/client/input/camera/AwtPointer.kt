package com.allabex.game.runetek5.client.input.camera

import com.allabex.game.runetek5.client.input.mouse.CursorManager
import java.awt.MouseInfo

/**
 * Live desktop cursor. read() queries java.awt.MouseInfo and reports global
 * coordinates; it fails when the OS gives no pointer info. Moves go through
 * the CursorManager's Robot. moveNow() warps instantly, with no smoothing.
 */
object AwtPointer : PointerIO {
    override fun read(out: IntArray): Boolean {
        // A null pointer info yields false and leaves out untouched; callers need a buffer of at
        // least two ints.
        val location = MouseInfo.getPointerInfo()?.location ?: return false
        out[0] = location.x
        out[1] = location.y
        return true
    }

    /**
     * Both paths share the Robot move; if no CursorManager instance exists the move is silently
     * dropped.
     */
    override fun moveNow(x: Int, y: Int) = moveAsync(x, y)

    override fun moveAsync(x: Int, y: Int) {
        CursorManager.instance?.positionManager?.mouseMove(x, y)
    }
}
