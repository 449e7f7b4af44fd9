package com.allabex.game.runetek5.toolkit

/**
 * Wraps a toolkit as an Int predicate that answers with materialNeedsBlend for each index.
 */
internal class ModernGLToolkitRenderWithModernPipelineInnerClosure4(private val toolkit: ModernGLToolkit) : (Int) -> Boolean {
    override fun invoke(index: Int): Boolean = toolkit.materialNeedsBlend(index)
}
