/*
 * Single-method callback that receives a loc's id, kind, rotation and shape.
 */
package com.allabex.game.runetek5.plugin.api

fun interface LocVisitor {
	fun visit(id: Int, kind: Int, rotation: Int, shape: Int)
}
