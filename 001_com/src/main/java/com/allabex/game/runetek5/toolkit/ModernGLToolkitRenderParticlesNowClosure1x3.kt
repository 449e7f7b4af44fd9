/*
 * Wraps a toolkit as an Int function that returns lookupTextureScroll for each index.
 */
package com.allabex.game.runetek5.toolkit

internal class ModernGLToolkitRenderParticlesNowClosure1x3(private val toolkit: ModernGLToolkit) : (Int) -> Int {
    override fun invoke(index: Int): Int = toolkit.lookupTextureScroll(index)
}
