/*
 * Returns the sum of two Long values; overflow wraps around silently.
 */
package com.allabex.game.runetek5.toolkit

internal object ModernGLToolkitCountLegacySkipClosure : (Long, Long) -> Long {
    override fun invoke(p1: Long, p2: Long): Long = p1 + p2
}
