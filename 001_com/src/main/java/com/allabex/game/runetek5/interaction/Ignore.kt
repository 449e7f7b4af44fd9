package com.allabex.game.runetek5.interaction

import kotlin.jvm.JvmField

/**
 * An entry in the player's ignorelist.
 */
class Ignore {

    @JvmField
    var unfilteredUsername: String? = null

    @JvmField
    var displayName: String? = null

    @JvmField
    var temporary = false
}
