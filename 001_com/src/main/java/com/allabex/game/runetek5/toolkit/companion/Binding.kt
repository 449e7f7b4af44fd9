package com.allabex.game.runetek5.toolkit.companion

/**
 * Anything holding a native or GL resource that must be released explicitly.
 */
interface Binding {
    fun deallocate()
}
