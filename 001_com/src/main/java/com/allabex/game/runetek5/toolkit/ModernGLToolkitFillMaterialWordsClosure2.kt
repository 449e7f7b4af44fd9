/*
 * Wraps a toolkit as an Int function returning lookupCombineMode per index.
 */
package com.allabex.game.runetek5.toolkit

internal class ModernGLToolkitFillMaterialWordsClosure2(private val toolkit: ModernGLToolkit) : (Int) -> Int {
    override fun invoke(index: Int): Int = toolkit.lookupCombineMode(index)
}
