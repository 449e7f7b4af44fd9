/*
 * Compares shake events by their t field, so sorting puts them in ascending time order.
 */
package com.allabex.game.runetek5.cinematic

import kotlin.comparisons.compareValues

/** Orders shake events by time. */
class CinematicTimelineSpecialInlinedSortedByClosure : Comparator<CineShake> {
  override fun compare(a: CineShake, b: CineShake): Int = compareValues(a.t, b.t)
}
