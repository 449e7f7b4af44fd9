package com.allabex.game.runetek5.plugin.api

/** Decides which actors get drawn. */
fun interface ActorFilter {
    /**
     * Called separately for the scene pass and the UI pass, which drawingUI tells apart.
     */
    fun shouldDraw(actor: Actor, drawingUI: Boolean): Boolean
}
