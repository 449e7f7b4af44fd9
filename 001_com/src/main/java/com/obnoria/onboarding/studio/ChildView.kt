package com.obnoria.onboarding.studio

import com.allabex.game.runetek5.config.rsinterface.ComponentType

/**
 * The decoded contents of a child slot: what is needed to render it, and the op text used to
 * classify what the slot is.
 */
data class ChildView(
    /** The slot id. */
    val slot: Int,
    /** Decoded component type, or null. */
    val type: ComponentType?,
    /** Sprite id. */
    val sprite: Int,
    /** Colour. */
    val rgb: Int,
    /** Op string, used to classify the slot. */
    val op: String?,
    /** Whether this slot has a click action hooked. */
    val hooked: Boolean,
    /** Whether this slot is hidden. */
    val hidden: Boolean,
)
