package com.allabex.game.runetek5.plugin.api

/** receives the picked colour. */
fun interface ColourCallback {
    /**
     * The colour arrives packed as ARGB.
     */
    fun picked(argb: Int)
}
