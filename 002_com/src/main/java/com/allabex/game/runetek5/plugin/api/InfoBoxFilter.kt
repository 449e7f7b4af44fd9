package com.allabex.game.runetek5.plugin.api

/** Decides which info boxes are shown. */
fun interface InfoBoxFilter {
    /**
     * Returning true keeps the box shown.
     */
    fun test(box: InfoBox): Boolean
}
