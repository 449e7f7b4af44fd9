/*
 * A pooled client-side mouse event that implements MouseRecord with plain fields. insert takes an
 * instance from the shared cache stack, or allocates one when the stack is empty, and overwrites
 * every field. pushToTop puts an instance back on the stack. initialize must run first, because
 * until then cache has length zero and capacity is zero.
 */
package com.allabex.game.runetek5.client.input.mouse

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class MouseActionClient : MouseRecord() {

  @JvmField
  public var mouseX: Int = 0

  @JvmField
  public var mouseY: Int = 0

  @JvmField
  public var time: Long = 0L

  @JvmField
  public var clickType: Int = 0

  @JvmField
  public var meta: Int = 0

  @JvmField
  public var aimedInteraction: Boolean = false

  public override fun getClickType(): Int {
    return clickType
  }

  public override fun getX(): Int {
    return mouseX
  }

  public override fun getY(): Int {
    return mouseY
  }

  public override fun getMeta(): Int {
    return meta
  }

  public override fun getTime(): Long {
    return time
  }

  public override fun pushToTop() {
    synchronized(cache) {
      // The stack keeps at most capacity - 1 entries; any instance returned beyond that is
      // dropped.
      if (cursorPos < capacity - 1) {
        cache[cursorPos++] = this
      }
    }
  }

  companion object {

    @JvmField
    var capacity: Int = 0

    @JvmStatic
    public fun initialize() {
      capacity = 100
      cache = arrayOfNulls(capacity)
      cursorPos = 0
    }

    @JvmStatic
    public fun insert(clickType: Int, mouseX: Int, mouseY: Int, time: Long, meta: Int): MouseActionClient {
      synchronized(cache) {
        // cursorPos counts the stored entries, so the pre-decrement reads the top one.
        return (if (cursorPos == 0) MouseActionClient() else cache[--cursorPos]!!)
            .apply {
              this.clickType = clickType
              this.mouseX = mouseX
              this.mouseY = mouseY
              this.time = time
              this.meta = meta
              this.aimedInteraction = false
            }
      }
    }

    @JvmField
    var cache: Array<MouseActionClient?> = arrayOfNulls(0)

    @JvmField
    var cursorPos: Int = 0
  }
}
