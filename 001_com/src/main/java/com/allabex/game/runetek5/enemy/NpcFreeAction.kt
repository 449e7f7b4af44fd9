package com.allabex.game.runetek5.enemy

/**
 * An NPC combat action as received, with the time it arrived.
 */
public class NpcFreeAction(
    public val npcIndex: Int,
    public val moveId: Int,
    /** Impact offsets in milliseconds. */
    public val impactMs: IntArray,
    public val yaw: Int,
    public val originX: Int,
    public val originY: Int,
    public val size: Int,
    public val aimX: Int,
    public val aimY: Int,
    public val shape: Int,
    public val params: IntArray,
    public val flags: Int,
    /** Arrival time in milliseconds. */
    public val receivedAtMs: Long,
)
