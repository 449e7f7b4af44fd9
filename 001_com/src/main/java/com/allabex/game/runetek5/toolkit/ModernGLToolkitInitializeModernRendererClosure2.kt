/*
 * Wraps a toolkit as an Int function that returns lookupTextureScroll for each index.
 */
package com.allabex.game.runetek5.toolkit

internal class ModernGLToolkitInitializeModernRendererClosure2(private val toolkit: ModernGLToolkit) : (Int) -> Int {
    override fun invoke(index: Int): Int = toolkit.lookupTextureScroll(index)
}
