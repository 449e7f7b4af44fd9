/*
 * Wraps a toolkit as a no-argument callback that runs its drawTranslucentPass.
 */
package com.allabex.game.runetek5.toolkit

internal class ModernGLToolkitRenderWithModernPipelineInnerClosure11(private val toolkit: ModernGLToolkit) : () -> Unit {
    override fun invoke() = toolkit.drawTranslucentPass()
}
