package com.allabex.game.runetek5.config.iftype

import kotlin.jvm.JvmField

/**
 * How a sub-interface is opened into its parent: as a modal the player must close, as an overlay
 * the server opened, or as an overlay the client opened for itself. [id] is the value reported to
 * plugins.
 */
enum class SubInterfaceType(@JvmField val id: Int) {
    /**
     * The ids are written out, so reordering the constants leaves the values plugins see
     * unchanged.
     */
    MODAL(0),
    OVERLAY(1),
    OVERLAY_CLIENT(2)
}
