package com.obnoria.duel

import com.allabex.game.runetek5.config.rsinterface.Component
import kotlin.jvm.JvmStatic

/**
 * The duel invitation overlay, hooked into the cinematic message stream (CinematicDirector),
 * the screen overlay pass, mouse presses (MouseManager) and the interface pass
 * (InterfaceComponentRenderer), like the onboarding and autodetect overlays beside it.
 *
 * No file of this build says which server cinematic message carries a duel invitation, nor how
 * the client answers one, so this overlay claims no message and never opens an invitation. With
 * no invitation open it draws nothing, consumes no click and lets every message and component
 * pass on to the other handlers.
 */
object DuelInvite {
    /** Whether an invitation is on screen. */
    private var open = false

    /** Closes any invitation (logout). */
    @JvmStatic
    fun reset() {
        // Called on logout, so the next session starts with no invitation showing.
        open = false
    }

    /** Per-tick update; nothing runs while no invitation is open. */
    @JvmStatic
    fun tick() {
        // Runs every tick, so the closed case returns at once.
        if (!open) return
    }

    /** Returns true when the server message was a duel invitation (consumed here); none is. */
    @JvmStatic
    fun onServer(kind: Int, movie: Int, cue: Int, dx: Int, dy: Int, flags: Int): Boolean = false

    /** Draws the open invitation on the screen overlay pass. */
    @JvmStatic
    fun drawScreen() {
        // With nothing open there is nothing to draw.
        if (!open) return
    }

    /** Returns true when the press hit the open invitation (the event is then consumed). */
    @JvmStatic
    fun mousePressed(x: Int, y: Int, button: Int): Boolean = open

    /** Sees each drawn interface component with its screen position. */
    @JvmStatic
    fun noteComponent(component: Component?, x: Int, y: Int) {
        // Called for every drawn component, so the closed check comes first.
        if (!open) return
    }
}
