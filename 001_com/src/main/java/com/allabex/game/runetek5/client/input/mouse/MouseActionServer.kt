/*
 * Turns raw mouse events into click-packet entries; each event is queued in MOUSE_ACTIONS with
 * screen coordinates and a raw clickMeta code. createMouseRecord takes an instance from the pool,
 * or allocates one, and stamps it with Utils.time(). cycle drains the queue, shifts each event
 * into canvas coordinates and hands on-canvas events that are not client-only to CLICK_PACKET.
 * refreshCache and unfocused cycles put events back in the pool. initialize must run before
 * pooling works.
 */
package com.allabex.game.runetek5.client.input.mouse

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.network.packet.MouseClickPacket
import com.allabex.game.runetek5.network.packet.MouseMovementPacket
import com.allabex.game.runetek5.utils.Utils

import java.awt.Point
import java.util.LinkedList
import java.util.Queue

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

open class MouseActionServer : MouseRecord() {
  @JvmField
  public var clickMeta: Int = 0

  @JvmField
  public var constant: Int = 0

  @JvmField
  public var time: Long = 0L

  @JvmField
  public var x: Int = 0
  
  @JvmField
  public var y: Int = 0

  public fun getConstant(): Int {
    return constant
  }

  public fun getClickMeta(): Int {
    return clickMeta
  }

  public override fun getX(): Int {
    return x
  }

  public override fun getY(): Int {
    return y
  }

  public override fun getTime(): Long {
    return time
  }

  public fun clientSidedOnly(): Boolean {
    // Codes 160..174, 672 and 674 count as client-only and are never sent to the click packet.
    return clickMeta in 160..174 || clickMeta == 672 || clickMeta == 674
  }

  public override fun getMeta(): Int {
    // 160 and 512 give 0, the listed codes give 2, and every other code, unknown ones included,
    // gives 1.
    return when(clickMeta) {
      160, 512 -> 0
      163, 166, 169, 173, 515, 518, 521, 525 -> 2
      else -> 1
    }
  }

  /**
   * Subtracts the canvas screen origin: a press at screen (500, 300) on a canvas at (100, 50)
   * becomes (400, 250).
   */
  public fun offsetBy(point: Point) {
    x -= point.x
    y -= point.y
  }

  public override fun getClickType(): Int {
    // Each code in 161..170 maps to the same value as the code 352 higher. For example, 166 and
    // 518 both give click type 2. 160 and 512 give -1, and all other codes give -2.
    return when(clickMeta) {
      161, 513, 163, 515 -> 0
      162, 514 -> 3
      164, 516, 166, 518 -> 2
      165, 517 -> 5
      167, 519, 169, 521 -> 1
      168, 520 -> 4
      170, 522 -> 6
      160, 512 -> -1
      else -> -2
    }
  }

  public override fun pushToTop() {
    synchronized(cache) {
      if (cachePtr < cacheSize - 1) {
        cache[cachePtr++] = this
      }
    }
  }

  companion object {
    @JvmField
    var cachePtr: Int = 0

    @JvmField
    var cacheSize: Int = 0

    @JvmField
    var cache: Array<MouseActionServer?> = arrayOfNulls(0)

    @JvmField
    var lastSubmitted: Long = -1L

    @JvmField
    var appletHasFocus: Boolean = true

    @JvmField
    public val MOVE_PACKET: MouseMovementPacket = MouseMovementPacket()

    @JvmField
    public val CLICK_PACKET: MouseClickPacket = MouseClickPacket()

    @JvmField
    public val MOUSE_ACTIONS: Queue<MouseActionServer> = LinkedList()

    @JvmStatic
    public fun initialize() {
      cacheSize = 100
      cache = arrayOfNulls(cacheSize)
      cachePtr = 0
    }

    @JvmStatic
    public fun createMouseRecord(x: Int, y: Int, meta: Int, constant: Int): MouseActionServer {
      synchronized(cache) {
        return (if (cachePtr == 0) MouseActionServer() else cache[--cachePtr]!!).apply {
          this.x = x
          this.y = y
          this.clickMeta = meta
          this.constant = constant

          this.time = Utils.time()
        }
      }
    }

    @JvmStatic
    public fun refreshCache() {
      synchronized(MOUSE_ACTIONS) {
        do {
          // Empties the pending queue without sending anything and returns each event to the pool.
          val mouseRecord = MOUSE_ACTIONS.poll() as MouseRecord? ?: break
          mouseRecord.pushToTop()
        } while (true)
      }

    }

    @JvmStatic
    public fun cycle() {
      synchronized(MOUSE_ACTIONS) {
        // The canvas origin is read once per drain, and only while the canvas is showing, because
        // locationOnScreen needs a showing component.
        val windowLocation = if (GameShell.gameCanvas!!.isShowing) {
          GameShell.gameCanvas!!.locationOnScreen
        } else {
          null
        }
        do {
          val nextAction = MOUSE_ACTIONS.poll() as MouseActionServer? ?: break

          if (windowLocation != null && GameShell.gameCanvas!!.isShowing && GameShell.appletHasFocus) {
            nextAction.offsetBy(windowLocation)

            if (!nextAction.clientSidedOnly()
                && nextAction.getX() < GameShell.screenCanvasWidth && nextAction.getY() < GameShell.screenCanvasHeight
                && nextAction.getX() >= 0 && nextAction.getY() >= 0) {
              val clickType = nextAction.getClickType()
              // Type -1 goes through append. Only code 512 can reach it, since 160 is client-only.
              // Other types go to addToQueue only when MouseRecord.clicktypeRequiresRecord accepts
              // them.
              if (nextAction.getClickType() == -1) {
                CLICK_PACKET.append(nextAction)
              } else if (MouseRecord.clicktypeRequiresRecord(clickType)) {
                CLICK_PACKET.addToQueue(nextAction)
              }
            }
          } else {
            // When the canvas is not showing or lacks focus, the event goes back to the pool
            // unsent.
            nextAction.pushToTop()
          }
        } while (true)
      }

    }

    @JvmStatic
    public fun reset() {
      MOVE_PACKET.reset()
      CLICK_PACKET.reset()
      lastSubmitted = -1L
      appletHasFocus = true
    }
  }
}
