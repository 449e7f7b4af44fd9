package com.allabex.game.runetek5.movement

/**
 * Whether a text surface holds focus, asked the same way by movement, typing and the chat gate.
 *
 * Pure functions of explicit inputs, so the rule is testable off the surface it guards.
 */
public object TextFocus {

    /** Focus is held when the hash is positive, its interface (the high 16 bits) is open and the
     *  component is shown. */
    public inline fun focused(
        hash: Int,
        interfaceOpen: (groupId: Int) -> Boolean,
        shown: (componentHash: Int) -> Boolean,
    ): Boolean =
        hash > 0 && interfaceOpen(hash ushr 16) && shown(hash)

    /** Keyboard walking is allowed unless a text surface has focus. */
    public inline fun movement(usual: Boolean, focused: () -> Boolean): Boolean = usual && !focused()

    /** Typing passes when either the usual test or local focus holds. */
    public fun typing(focused: Boolean, usual: Boolean): Boolean = usual || focused

    /** Chat is blocked when either the usual test or local focus holds. */
    public fun chatBlocked(focused: Boolean, usual: Boolean): Boolean = usual || focused
}
