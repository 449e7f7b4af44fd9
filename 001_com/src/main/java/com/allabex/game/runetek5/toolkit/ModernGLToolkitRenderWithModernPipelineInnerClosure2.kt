package com.allabex.game.runetek5.toolkit

/**
 * Wraps a toolkit as an Int function that returns lookupTextureHandle for each index.
 */
internal class ModernGLToolkitRenderWithModernPipelineInnerClosure2(private val toolkit: ModernGLToolkit) : (Int) -> Int {
    override fun invoke(index: Int): Int = toolkit.lookupTextureHandle(index)
}
