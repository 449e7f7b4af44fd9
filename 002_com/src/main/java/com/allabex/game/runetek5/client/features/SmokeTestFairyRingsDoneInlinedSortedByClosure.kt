package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.Widget

/**
 * Orders widgets by their screen y, top to bottom.
 */
class SmokeTestFairyRingsDoneInlinedSortedByClosure<T> : Comparator<T> {
  /**
   * Throws ClassCastException if an element is not a Widget, whatever T is.
   */
  override fun compare(a: T, b: T): Int =
    compareValues((a as Widget).screenY(), (b as Widget).screenY())
}
