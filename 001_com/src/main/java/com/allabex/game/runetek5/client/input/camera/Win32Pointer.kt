/*
 * Reads and moves the operating system cursor through User32, with all reads sharing one lazily
 * allocated POINT buffer under a lock.
 */
package com.allabex.game.runetek5.client.input.camera

import org.lwjgl.system.windows.POINT
import org.lwjgl.system.windows.User32

/** The OS pointer, through User32. */
public object Win32Pointer : PointerIO {
  private val point: POINT by lazy { POINT.calloc() }

  override fun read(out: IntArray): Boolean =
    synchronized(point) {
      // On failure, out is left untouched and false is returned.
      if (!User32.GetCursorPos(point)) return false
      out[0] = point.x()
      out[1] = point.y()
      true
    }

  override fun moveNow(x: Int, y: Int) {
    User32.SetCursorPos(x, y)
  }

  /**
   * Moves here apply at once, with no delay.
   */
  override fun moveAsync(x: Int, y: Int) = moveNow(x, y)
}
