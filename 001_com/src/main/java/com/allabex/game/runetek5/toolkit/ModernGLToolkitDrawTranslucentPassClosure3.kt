/*
 * Wraps a toolkit as an Int function that returns lookupTextureHandle for each index.
 */
package com.allabex.game.runetek5.toolkit

internal class ModernGLToolkitDrawTranslucentPassClosure3(private val toolkit: ModernGLToolkit) : (Int) -> Int {
    override fun invoke(index: Int): Int = toolkit.lookupTextureHandle(index)
}
