package com.allabex.game.runetek5.client.input.camera

import kotlin.collections.ArrayDeque

/**
 * A pointer that follows [hand] plus an offset. Moves set the offset so the pointer lands on the
 * requested position; asynchronous moves land [lagNanos] later.
 */
public class VirtualPointer(
  private val clock: () -> Long,
  private val hand: (Long, LongArray) -> Unit,
  private val lagNanos: Long,
) : PointerIO {
  private var offsetX = 0L
  private var offsetY = 0L

  /** Moves in flight: landing time, then the cursor position to land on. */
  private val landings = ArrayDeque<LongArray>()

  /** Buffer the hand position is written into. */
  private val h = LongArray(2)

  /** Moves issued so far. */
  public var moves: Int = 0
    private set

  /** Puts the pointer at [x],[y] now, dropping any moves still in flight. */
  public fun place(x: Int, y: Int) {
    landings.clear()
    hand(clock(), h)
    // The offset is taken against the hand position now, so the next read returns exactly x,y.
    offsetX = x - h[0]
    offsetY = y - h[1]
  }

  override fun read(out: IntArray): Boolean {
    val now = clock()
    // Pending moves must be applied before reading, otherwise an arrived move would be missed.
    settle(now)
    hand(now, h)
    out[0] = (h[0] + offsetX).toInt()
    out[1] = (h[1] + offsetY).toInt()
    return true
  }

  override fun moveNow(x: Int, y: Int) {
    val now = clock()
    settle(now)
    moves++
    hand(now, h)
    offsetX = x - h[0]
    offsetY = y - h[1]
  }

  override fun moveAsync(x: Int, y: Int) {
    if (lagNanos <= 0) {
      moveNow(x, y)
      return
    }
    moves++
    landings.addLast(longArrayOf(clock() + lagNanos, x.toLong(), y.toLong()))
  }

  /** Applies every queued move whose landing time is not after [now]. */
  private fun settle(now: Long) {
    // Landings are appended with nondecreasing times when the clock is monotonic, so stopping at
    // the first future one is enough.
    while (landings.isNotEmpty() && landings.first()[0] <= now) {
      val landing = landings.removeFirst()
      // The offset is computed against the hand position at landing time, not at the current time,
      // so later hand motion still carries over.
      hand(landing[0], h)
      offsetX = landing[1] - h[0]
      offsetY = landing[2] - h[1]
    }
  }
}
