package com.allabex.game.runetek5.enemy

/**
 * A reaction received for one player, with where it comes from and goes to.
 */
class EnemyReaction(
    val playerIndex: Int,
    /** Against the local player. */
    val self: Boolean,
    val kind: Int,
    val durationMs: Int,
    val fromX: Int,
    val fromY: Int,
    val toX: Int,
    val toY: Int,
    val receivedAtMs: Long,
)
