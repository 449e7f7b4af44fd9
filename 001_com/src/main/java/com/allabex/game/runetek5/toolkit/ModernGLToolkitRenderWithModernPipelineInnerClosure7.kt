package com.allabex.game.runetek5.toolkit

/**
 * Wraps a toolkit as an Int function that returns lookupCombineMode for each index.
 */
internal class ModernGLToolkitRenderWithModernPipelineInnerClosure7(private val toolkit: ModernGLToolkit) : (Int) -> Int {
    override fun invoke(index: Int): Int = toolkit.lookupCombineMode(index)
}
