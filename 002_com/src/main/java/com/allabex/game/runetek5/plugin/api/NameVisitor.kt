/*
 * Single-method callback that receives a possibly null name, a world id and a rank.
 */
package com.allabex.game.runetek5.plugin.api

fun interface NameVisitor {
	fun visit(name: String?, worldId: Int, rank: Int)
}
