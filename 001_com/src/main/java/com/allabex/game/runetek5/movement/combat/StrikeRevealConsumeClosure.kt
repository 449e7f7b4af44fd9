package com.allabex.game.runetek5.movement.combat

/** True when the expected reveal is more than two seconds older than [nowMs]. */
internal class StrikeRevealConsumeClosure(private val nowMs: Long) : kotlin.jvm.functions.Function1<StrikeReveal.Expected, Boolean> {
    /**
     * The comparison is strict: a reveal exactly 2000 ms old is kept; at 2001 ms it is consumed.
     */
    override fun invoke(it: StrikeReveal.Expected): Boolean = nowMs - it.atMs > 2000L
}
