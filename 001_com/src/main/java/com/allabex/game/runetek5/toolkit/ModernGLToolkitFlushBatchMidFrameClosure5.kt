/*
 * Wraps a toolkit as an Int function that returns lookupCombineMode for each index.
 */
package com.allabex.game.runetek5.toolkit

internal class ModernGLToolkitFlushBatchMidFrameClosure5(private val toolkit: ModernGLToolkit) : (Int) -> Int {
    override fun invoke(index: Int): Int = toolkit.lookupCombineMode(index)
}
