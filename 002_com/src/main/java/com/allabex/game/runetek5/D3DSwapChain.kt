package com.allabex.game.runetek5

import com.allabex.game.runetek5.imageproducer.DelegatingDisplay
import com.allabex.game.runetek5.toolkit.D3DToolkit

import jagdx.IDirect3DDevice
import jagdx.IDirect3DSurface
import jagdx.IDirect3DSwapChain
import jagdx.ue

import java.awt.Canvas

/**
 * The display of a canvas under Direct3D: a swap chain and its depth-stencil surface. Making it
 * current points the device's render target at the swap chain's back buffer; drawing presents it.
 * The toolkit resets the device (and re-binds the chain through setSwapChain) when the canvas is
 * resized.
 */
class D3DSwapChain(
    @JvmField val canvas: Canvas?,
    private val device: IDirect3DDevice?,
    private var swapChain: IDirect3DSwapChain?,
    private var depthStencil: IDirect3DSurface?,
) : DelegatingDisplay() {
    /** The toolkit drawing into this chain; it presents through [D3DToolkit.flip]. */
    @JvmField
    var toolkit: D3DToolkit? = null

    /**
     * This is false after release until setSwapChain supplies a new chain.
     */
    fun isValid(): Boolean = swapChain != null

    /** Presents the back buffer; the device result. */
    fun present(): Int = swapChain!!.Present()

    fun setSwapChain(swapChain: IDirect3DSwapChain?, depthStencil: IDirect3DSurface?) {
        this.swapChain = swapChain
        this.depthStencil = depthStencil
    }

    fun release() {
        swapChain?.a(9275)
        depthStencil?.a(9275)
        // The fields are nulled after the calls, so a second release, or cleanup after release,
        // makes no further calls on the device objects.
        swapChain = null
        depthStencil = null
    }

    override fun reload(): Boolean {
        // With no swap chain (after release), reload fails without touching the device.
        val backBuffer = swapChain?.GetBackBuffer(0) ?: return false
        val result = device!!.SetRenderTarget(0, backBuffer)
        // The back buffer gets the same a(9275) call as in release, right after SetRenderTarget,
        // whether or not that call succeeded.
        backBuffer.a(9275)
        // && stops at the first failure: the depth-stencil surface is set only when the render
        // target was.
        return ue.a(result, false) && setDepthStencilSurface()
    }

    override fun setDepthStencilSurface(): Boolean = ue.a(device!!.SetDepthStencilSurface(depthStencil), false)

    override fun getWidth(): Int = canvas?.width ?: 0

    override fun getHeight(): Int = canvas?.height ?: 0

    override fun cleanup() {
        release()
    }

    override fun resize(width: Int, height: Int) {
        // width and height are ignored, because the toolkit sizes the surface from the canvas
        // itself.
        toolkit?.resizeSurface(canvas)
    }

    override fun draw(): Int = draw(0, 0)

    override fun draw(x: Int, y: Int): Int {
        // Presenting goes through the attached toolkit, so toolkit must be set before drawing. The
        // result is always 0.
        toolkit!!.flip(x, y)
        return 0
    }
}
