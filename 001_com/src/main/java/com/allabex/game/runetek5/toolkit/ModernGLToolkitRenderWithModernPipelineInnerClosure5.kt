package com.allabex.game.runetek5.toolkit

/**
 * Wraps a toolkit as an Int predicate that answers with materialTextureHasAlpha for each given
 * index.
 */
internal class ModernGLToolkitRenderWithModernPipelineInnerClosure5(private val toolkit: ModernGLToolkit) : (Int) -> Boolean {
    override fun invoke(index: Int): Boolean = toolkit.materialTextureHasAlpha(index)
}
