/*
 * Keeps a CPU-side copy of depth, blend, cull, winding, scissor, colour-mask and viewport state,
 * and forwards a change to GLWrapper only when the requested value differs from the cached one.
 * Each setter compares, updates the field, then calls GL, so the cache matches GL only while these
 * setters are the sole route for these states. The presets (reset, setOpaqueState,
 * setTransparentState, setUIState) are built from the single setters. capture copies the cached
 * fields into a StateSnapshot, and restore feeds them back through the same setters, so only
 * fields that changed cost a GL call.
 */
package com.allabex.game.runetek5.graphics.modern.state

import com.allabex.game.runetek5.graphics.modern.util.GLWrapper

// Tracks GL state and filters out calls that would not change it
class RenderState {
    // depth
    private var depthTestEnabled = false
    /**
     * Starts true, so a first setDepthWrite(true) sends no depthMask call.
     */
    private var depthWriteEnabled = true
    private var depthFunc: DepthFunc = DepthFunc.LESS

    // blending
    private var blendEnabled = false
    /**
     * CUSTOM here marks factors set directly through setBlendFunc or setBlendFuncSeparate.
     */
    private var blendMode: BlendMode = BlendMode.NONE

    // face culling
    private var cullFaceEnabled = false
    /**
     * Starts as BACK while culling is off; setCullFace checks both fields to decide whether
     * anything must change.
     */
    private var cullFace: CullFace = CullFace.BACK

    // winding order
    private var frontFace: FrontFace = FrontFace.CCW

    // scissor
    private var scissorEnabled = false
    /**
     * Last rectangle sent to GL; clearScissor leaves it in place.
     */
    private var scissorX = 0
    private var scissorY = 0
    private var scissorWidth = 0
    private var scissorHeight = 0

    // colour
    private var colorMaskR = true
    private var colorMaskG = true
    private var colorMaskB = true
    private var colorMaskA = true

    // viewport
    private var viewportX = 0
    private var viewportY = 0
    private var viewportWidth = 0
    private var viewportHeight = 0

    /** Enable/disable depth testing. */
    fun setDepthTest(enabled: Boolean) {
        if (depthTestEnabled != enabled) {
            depthTestEnabled = enabled
            // GL_DEPTH_TEST
            if (enabled) GLWrapper.enable(2929) else GLWrapper.disable(2929)
        }
    }

    /** Enable/disable depth buffer writing. */
    fun setDepthWrite(enabled: Boolean) {
        if (depthWriteEnabled != enabled) {
            depthWriteEnabled = enabled
            GLWrapper.depthMask(enabled)
        }
    }

    /** Set the depth comparison function. */
    fun setDepthFunc(func: DepthFunc) {
        if (depthFunc != func) {
            depthFunc = func
            GLWrapper.depthFunc(func.glValue)
        }
    }

    fun setBlendMode(mode: BlendMode) {
        // Repeated calls with the same mode return here, including a second setBlendMode(CUSTOM).
        if (blendMode == mode) return
        blendMode = mode

        // NONE turns blending off but leaves the last factors in GL; any other mode makes sure
        // GL_BLEND is on before picking factors.
        if (mode == BlendMode.NONE) {
            if (blendEnabled) {
                blendEnabled = false
                GLWrapper.disable(3042) // GL_BLEND
            }
        } else {
            if (!blendEnabled) {
                blendEnabled = true
                GLWrapper.enable(3042) // GL_BLEND
            }

            when (mode) {
                BlendMode.ALPHA -> GLWrapper.blendFunc(770, 771) // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
                BlendMode.ADDITIVE -> GLWrapper.blendFunc(770, 1) // GL_SRC_ALPHA, GL_ONE
                BlendMode.MULTIPLY -> GLWrapper.blendFunc(774, 0) // GL_DST_COLOR, GL_ZERO
                BlendMode.PREMULTIPLIED -> GLWrapper.blendFunc(1, 771) // GL_ONE, GL_ONE_MINUS_SRC_ALPHA
                // CUSTOM only enables blending and keeps whatever factors GL already has; the
                // custom setters supply them.
                BlendMode.CUSTOM -> {}
                BlendMode.NONE -> {}
            }
        }
    }

    /** Set a custom blend function. */
    fun setBlendFunc(
        srcFactor: Int,
        dstFactor: Int,
    ) {
        if (!blendEnabled) {
            blendEnabled = true
            GLWrapper.enable(3042) // GL_BLEND
        }
        // Marking the mode CUSTOM makes a later setBlendMode with any preset differ, so that
        // preset re-sends its own factors.
        blendMode = BlendMode.CUSTOM
        // The factors are not cached, so this call is forwarded even when repeated with the same
        // values.
        GLWrapper.blendFunc(srcFactor, dstFactor)
    }

    /** Set separate blend functions for RGB and alpha channels. */
    fun setBlendFuncSeparate(
        srcRGB: Int,
        dstRGB: Int,
        srcAlpha: Int,
        dstAlpha: Int,
    ) {
        if (!blendEnabled) {
            blendEnabled = true
            GLWrapper.enable(3042) // GL_BLEND
        }
        // Same rule as setBlendFunc: the mode becomes CUSTOM and the separate factors are sent
        // every time.
        blendMode = BlendMode.CUSTOM
        GLWrapper.blendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha)
    }

    fun setCullFace(face: CullFace) {
        // Returns only when the face is unchanged and the enable flag already matches it. Example:
        // a fresh instance holds BACK with culling off, so setCullFace(BACK) does not return here;
        // it enables GL_CULL_FACE and sends 1029.
        if (cullFace == face && (face == CullFace.NONE) == !cullFaceEnabled) return

        // NONE is stored as the face too, so capture records it and restore turns culling off
        // again; its glValue of 0 is never sent.
        cullFace = face
        if (face == CullFace.NONE) {
            if (cullFaceEnabled) {
                cullFaceEnabled = false
                GLWrapper.disable(2884) // GL_CULL_FACE
            }
        } else {
            if (!cullFaceEnabled) {
                cullFaceEnabled = true
                GLWrapper.enable(2884) // GL_CULL_FACE
            }
            // Sent for any non-NONE face that gets past the early return, even when only the
            // enable flag changed.
            GLWrapper.cullFace(face.glValue)
        }
    }

    fun setFrontFace(face: FrontFace) {
        if (frontFace != face) {
            frontFace = face
            GLWrapper.frontFace(face.glValue)
        }
    }

    /** Enable scissor test with the given rectangle. */
    fun setScissor(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
    ) {
        // Setting a rectangle always turns the test on; the enable and the rectangle are checked
        // separately, so each issues its own call only when needed.
        if (!scissorEnabled) {
            scissorEnabled = true
            GLWrapper.enable(3089) // GL_SCISSOR_TEST
        }
        if (scissorX != x || scissorY != y || scissorWidth != width || scissorHeight != height) {
            scissorX = x
            scissorY = y
            scissorWidth = width
            scissorHeight = height
            GLWrapper.scissor(x, y, width, height)
        }
    }

    /**
     * Only the flag is cleared, so re-enabling later with the same rectangle skips the scissor
     * call.
     */
    fun clearScissor() {
        if (scissorEnabled) {
            scissorEnabled = false
            GLWrapper.disable(3089) // GL_SCISSOR_TEST
        }
    }

    fun setColorMask(
        r: Boolean,
        g: Boolean,
        b: Boolean,
        a: Boolean,
    ) {
        // The four channels are compared together and sent in one call if any of them differs.
        if (colorMaskR != r || colorMaskG != g || colorMaskB != b || colorMaskA != a) {
            colorMaskR = r
            colorMaskG = g
            colorMaskB = b
            colorMaskA = a
            GLWrapper.colorMask(r, g, b, a)
        }
    }

    fun setViewport(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
    ) {
        // The viewport is not touched by reset, capture or restore. The cache starts at all zeros,
        // so setViewport(0, 0, 0, 0) on a fresh instance sends nothing.
        if (viewportX != x || viewportY != y || viewportWidth != width || viewportHeight != height) {
            viewportX = x
            viewportY = y
            viewportWidth = width
            viewportHeight = height
            GLWrapper.viewport(x, y, width, height)
        }
    }

    /**
     * Builds a new array from the cache on each read, as x, y, width, height; writing to it does
     * not change the state.
     */
    val viewport: IntArray get() = intArrayOf(viewportX, viewportY, viewportWidth, viewportHeight)

    /** Reset state to known defaults. */
    fun reset() {
        // Depth testing ends up on here, although a fresh instance starts with it off.
        setDepthTest(true)
        setDepthWrite(true)
        setDepthFunc(DepthFunc.LESS)

        // Blending is disabled, but the blend factors in GL stay as they were.
        setBlendMode(BlendMode.NONE)

        setCullFace(CullFace.BACK)
        setFrontFace(FrontFace.CCW)

        clearScissor()

        setColorMask(true, true, true, true)
    }

    /** Set up state for rendering opaque 3D geometry. */
    fun setOpaqueState() {
        // None of the three presets changes the depth func or the front face.
        setDepthTest(true)
        setDepthWrite(true)
        setBlendMode(BlendMode.NONE)
        setCullFace(CullFace.BACK)
    }

    /** Set up state for rendering transparent 3D geometry. */
    fun setTransparentState() {
        setDepthTest(true)
        // Transparent surfaces are still tested against existing depth but do not write it.
        setDepthWrite(false)
        setBlendMode(BlendMode.ALPHA)
        setCullFace(CullFace.BACK)
    }

    /** Set up state for rendering 2D UI elements. */
    fun setUIState() {
        // With depth test and write both off and culling disabled through CullFace.NONE, draw
        // order alone decides what appears on top.
        setDepthTest(false)
        setDepthWrite(false)
        setBlendMode(BlendMode.ALPHA)
        setCullFace(CullFace.NONE)
    }

    /** Capture current state for later restoration. */
    fun capture(): StateSnapshot =
        StateSnapshot(
            depthTestEnabled = depthTestEnabled,
            depthWriteEnabled = depthWriteEnabled,
            depthFunc = depthFunc,
            blendEnabled = blendEnabled,
            blendMode = blendMode,
            cullFaceEnabled = cullFaceEnabled,
            cullFace = cullFace,
            frontFace = frontFace,
            scissorEnabled = scissorEnabled,
            scissorX = scissorX,
            scissorY = scissorY,
            scissorWidth = scissorWidth,
            scissorHeight = scissorHeight,
            colorMaskR = colorMaskR,
            colorMaskG = colorMaskG,
            colorMaskB = colorMaskB,
            colorMaskA = colorMaskA,
        )

    /** Restore state from a previous snapshot. */
    fun restore(snapshot: StateSnapshot) {
        // The snapshot's blendEnabled and cullFaceEnabled flags are not read; the setters derive
        // those flags from blendMode and cullFace.
        setDepthTest(snapshot.depthTestEnabled)
        setDepthWrite(snapshot.depthWriteEnabled)
        setDepthFunc(snapshot.depthFunc)
        // A CUSTOM snapshot enables blending but sends no factors, since custom factors are not
        // cached.
        setBlendMode(snapshot.blendMode)
        setCullFace(snapshot.cullFace)
        setFrontFace(snapshot.frontFace)

        // When the snapshot has scissor on, its rectangle is restored too; when off, the cached
        // rectangle is left as it is.
        if (snapshot.scissorEnabled) {
            setScissor(snapshot.scissorX, snapshot.scissorY, snapshot.scissorWidth, snapshot.scissorHeight)
        } else {
            clearScissor()
        }

        setColorMask(snapshot.colorMaskR, snapshot.colorMaskG, snapshot.colorMaskB, snapshot.colorMaskA)
    }
}
