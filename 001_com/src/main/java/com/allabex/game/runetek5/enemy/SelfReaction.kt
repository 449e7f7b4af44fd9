package com.allabex.game.runetek5.enemy

/**
 * The local player's current reaction: how long input is held and, for a knockback, the eased travel between two
 * points.
 */
public class SelfReaction {
    /** The active reaction kind, or [NONE]. */
    public var kind: Int = NONE
        private set

    /** Input is held until this time in milliseconds; later reactions only extend it. */
    private var holdUntilMs: Long = Long.MIN_VALUE

    /** Knockback travel: start time, length, and the endpoints it eases between. */
    private var forcedStartMs: Long = 0L
    private var forcedMs: Int = 0
    private var fromX: Int = 0
    private var fromY: Int = 0
    private var toX: Int = 0
    private var toY: Int = 0

    /**
     * Applies one reaction received at [nowMs]. A flinch (0) is ignored, a release (5) clears, and a knockback (4)
     * starts the forced travel.
     */
    public fun apply(kind: Int, durationMs: Int, fromX: Int, fromY: Int, toX: Int, toY: Int, nowMs: Long) {
        when (kind) {
            // A flinch returns before kind or hold change, so it never interrupts a current
            // reaction.
            0 -> return
            5 -> {
                clear()
                return
            }
            4 -> {
                forcedStartMs = nowMs
                // At least 1 ms, so the share of elapsed time below never divides by zero.
                forcedMs = maxOf(durationMs, 1)
                this.fromX = fromX; this.fromY = fromY
                this.toX = toX; this.toY = toY
            }
        }
        this.kind = kind
        // Holds are only extended: a shorter reaction arriving during a longer one keeps the later
        // end time.
        holdUntilMs = maxOf(holdUntilMs, nowMs + durationMs)
    }

    /** True while input is held at [nowMs]. */
    public fun holdsInput(nowMs: Long): Boolean = nowMs < holdUntilMs

    /** True while a knockback's travel is still running at [nowMs]. */
    public fun forced(nowMs: Long): Boolean =
        kind == 4 && nowMs < forcedStartMs + forcedMs

    /**
     * Writes the forced position at [nowMs] into [out] (game units) and returns true while a knockback is active.
     */
    public fun forcedPosition(nowMs: Long, out: DoubleArray): Boolean {
        if (!forced(nowMs)) return false
        val t = ((nowMs - forcedStartMs).toDouble() / forcedMs).coerceIn(0.0, 1.0)
        // Smoothstep easing.
        val eased = t * t * (3.0 - 2.0 * t)
        out[0] = fromX + (toX - fromX) * eased
        out[1] = fromY + (toY - fromY) * eased
        return true
    }

    /** Back to no reaction. */
    public fun clear() {
        kind = NONE
        // Long.MIN_VALUE makes holdsInput false for any time.
        holdUntilMs = Long.MIN_VALUE
        // Zero length ends any knockback travel at once even if kind were still 4.
        forcedMs = 0
    }

    public companion object {
        /** Sentinel for [kind]. */
        public const val NONE: Int = -1
    }
}
