package com.allabex.game.runetek5.plugin.api

/** plugin-side view of open-interface open types. */
object InterfaceOpenType {
    const val MODAL = 0
    const val OVERLAY = 1
    const val OVERLAY_CLIENT = 3

    /** returned for an open type not listed here. */
    const val UNKNOWN = -1
}
