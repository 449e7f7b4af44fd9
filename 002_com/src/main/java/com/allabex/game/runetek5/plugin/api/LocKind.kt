/*
 * Integer constants naming four loc kinds, numbered from 0 to 3.
 */
package com.allabex.game.runetek5.plugin.api

object LocKind {
	const val WALL = 0
	const val WALL_DECORATION = 1
	const val GROUND_DECORATION = 2
	const val INTERACTIVE = 3
}
