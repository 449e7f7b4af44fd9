/*
 * Binds mouse look to client key 66, labelled C, typed as c.
 */
package com.allabex.game.runetek5.movement

object MouseLookBinding {

    val TYPED: Char = LABEL.lowercase().single()

    const val CLIENT_KEY = 66
    const val LABEL = "C"
}
