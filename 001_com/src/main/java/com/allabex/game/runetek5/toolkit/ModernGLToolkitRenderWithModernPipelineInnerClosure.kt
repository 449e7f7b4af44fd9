/*
 * Wraps a toolkit as an Int predicate that answers with materialTextureHasAlpha for each given
 * index.
 */
package com.allabex.game.runetek5.toolkit

internal class ModernGLToolkitRenderWithModernPipelineInnerClosure(private val toolkit: ModernGLToolkit) : (Int) -> Boolean {
    override fun invoke(index: Int): Boolean = toolkit.materialTextureHasAlpha(index)
}
