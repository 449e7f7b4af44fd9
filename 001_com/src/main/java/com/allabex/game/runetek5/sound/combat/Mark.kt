package com.allabex.game.runetek5.sound.combat

/**
 * A sound event at time [tau], with an optional [element].
 */
class Mark(@JvmField val tau: Double, @JvmField val event: String, @JvmField val element: String? = null)
