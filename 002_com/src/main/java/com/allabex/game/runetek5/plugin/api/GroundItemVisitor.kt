package com.allabex.game.runetek5.plugin.api

/** visits each ground-item stack. */
fun interface GroundItemVisitor {
    fun visit(sceneX: Int, sceneY: Int, level: Int, itemId: Int, amount: Int)
}
