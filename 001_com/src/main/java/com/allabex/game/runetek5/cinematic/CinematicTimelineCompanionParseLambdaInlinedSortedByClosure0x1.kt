/*
 * Compares keyframes by their t field, so sorting puts them in ascending time order.
 */
package com.allabex.game.runetek5.cinematic

import kotlin.comparisons.compareValues

/** Orders keyframes by time. */
class CinematicTimelineCompanionParseLambdaInlinedSortedByClosure0x1 : Comparator<CineKey> {
  override fun compare(a: CineKey, b: CineKey): Int = compareValues(a.t, b.t)
}
