package com.allabex.game.runetek5.entity.pathingentity.player

import kotlin.jvm.JvmField

/**
 * How a stop slows the approach to its stop point.
 *
 * [distance] is the stretch before the stop point over which braking happens, and [pace] maps the ground
 * already covered inside that stretch to the fraction of the starting rate kept at that point.
 */
class Brake(@JvmField val distance: Double, @JvmField val pace: (Double) -> Double)
