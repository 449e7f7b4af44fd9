/*
 * Declares a single abstract transition step for subclasses to implement.
 */
package com.allabex.game.runetek5.sound

abstract class AbstractSongTransition {
    abstract fun transition()
}
