package com.allabex.game.runetek5.graphics

import com.allabex.game.runetek5.GlRenderTarget
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.lru.OpenGlRenderBuffer
import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.graphics.gl.GlFramebuffer
import com.allabex.game.runetek5.graphics.gl.GlToolkit
import com.allabex.game.runetek5.graphics.gl.OpenGl2DTexture
import com.allabex.game.runetek5.graphics.texture.PostProcessEffect

import prinevio.OpenGL

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!hh")
class FramebufferCompositor(
    @OriginalArg(0)
    glToolkit: GlToolkit?
) {

    @OriginalMember(owner = "client!hh", name = "t", descriptor = "Z")
    private var isCompositionPending = false

    @OriginalMember(owner = "client!hh", name = "A", descriptor = "Lclient!kw;")
    private var hdrRenderBuffer: OpenGlRenderBuffer? = null

    @OriginalMember(owner = "client!hh", name = "C", descriptor = "Lclient!kw;")
    private var renderBuffer: OpenGlRenderBuffer? = null

    @OriginalMember(owner = "client!hh", name = "F", descriptor = "Lclient!tp;")
    private var activeTexture: OpenGl2DTexture? = null

    @OriginalMember(owner = "client!hh", name = "f", descriptor = "I")
    private var height = 1

    @OriginalMember(owner = "client!hh", name = "g", descriptor = "I")
    private var vertexCoordinateY = 0

    @OriginalMember(owner = "client!hh", name = "r", descriptor = "I")
    private var vertexCoordinateX = 0

    @OriginalMember(owner = "client!hh", name = "q", descriptor = "I")
    private var width = 1

    @OriginalMember(owner = "client!hh", name = "w", descriptor = "Lclient!uh;")
    private val effectsList = Deque<PostProcessEffect>()

    @OriginalMember(owner = "client!hh", name = "x", descriptor = "Z")
    private var isDepthBufferDirty = true

    @OriginalMember(owner = "client!hh", name = "z", descriptor = "[Lclient!tp;")
    private var textures2d: Array<OpenGl2DTexture?>? = arrayOfNulls(2)

    @OriginalMember(owner = "client!hh", name = "B", descriptor = "Z")
    private var pixelFormatSet = true

    @OriginalMember(owner = "client!hh", name = "y", descriptor = "Z")
    private var isFboAttachmentDirty = true

    @OriginalMember(owner = "client!hh", name = "D", descriptor = "Z")
    private var isFramebufferDirty = true

    @OriginalMember(owner = "client!hh", name = "I", descriptor = "I")
    private var texturedFaceCount = 0

    @OriginalMember(owner = "client!hh", name = "H", descriptor = "I")
    private var textureFormat = -1

    @OriginalMember(owner = "client!hh", name = "J", descriptor = "Z")
    private var loadTexture = false

    @OriginalMember(owner = "client!hh", name = "u", descriptor = "Lclient!qo;")
    private val activeToolkit: GlToolkit? = glToolkit

    @OriginalMember(owner = "client!hh", name = "l", descriptor = "Lclient!rg;")
    private var resolveDisplay: GlFramebuffer? = null

    @OriginalMember(owner = "client!hh", name = "o", descriptor = "Lclient!rg;")
    private var activeDisplay: GlFramebuffer? = null

    @OriginalMember(owner = "client!hh", name = "p", descriptor = "Lclient!rg;")
    private var multisampleDisplay: GlFramebuffer? = null

    init {
        // Both FBOs and rectangle textures are required. Without them activeDisplay stays null and
        // every effect call becomes a no-op returning false.
        if (activeToolkit!!.extFramebufferObject && activeToolkit.arbRectangleTexturesSupported) {
            resolveDisplay = GlFramebuffer(activeToolkit)
            activeDisplay = resolveDisplay
            // Multisampling is used only when more than one sample is wanted and the driver can
            // both blit and allocate multisampled renderbuffers. Rendering then goes to
            // multisampleDisplay.
            if (activeToolkit.multiSamplesPreference > 1 && activeToolkit.framebufferBlit && activeToolkit.framebufferMultisample) {
                multisampleDisplay = GlFramebuffer(activeToolkit)
                activeDisplay = multisampleDisplay
            }
        }
    }

    @OriginalMember(owner = "client!hh", name = "a", descriptor = "(I)V")
    fun compositeEffects() {
        if (!isCompositionPending) {
            return
        }
        if (this.multisampleDisplay != null) {
            activeToolkit!!.popDrawTarget(this.multisampleDisplay)
            var blitMask = OpenGL.GL_COLOR_BUFFER_BIT
            activeToolkit.pushDrawTarget(this.resolveDisplay)
            this.multisampleDisplay!!.readBuffer()
            this.resolveDisplay!!.drawBuffer(0)
            if (loadTexture) {
                blitMask = blitMask or OpenGL.GL_DEPTH_BUFFER_BIT
            }
            // With multisampling the scene is drawn into multisampleDisplay and resolved here into
            // resolveDisplay's attachment 0, because the effect passes sample the single-sample
            // textures. Depth is copied only when an effect reads it, and GL_NEAREST is used
            // because depth blits allow no filtering.
            OpenGL.glBlitFramebufferEXT(0, 0, width, height, 0, 0, width, height, blitMask, OpenGL.GL_NEAREST)
            activeToolkit.popReadTarget(this.multisampleDisplay)
            activeToolkit.pushReadTarget(this.resolveDisplay)
        }
        activeToolkit!!.setupSpriteRendering()
        activeToolkit.setBlendMode(0)
        activeToolkit.setColourOp(1)
        activeToolkit.la()
        var textureIndex = 0
        var colorAttachmentSlot = 1
        var glPostProcessFilter: PostProcessEffect? = null
        var glPostProcessFilter2: PostProcessEffect? = effectsList.first()
        while (glPostProcessFilter2 != null) {
            // The next effect is fetched before drawing so that the last effect can be detected by
            // a null successor.
            glPostProcessFilter = effectsList.next()
            val numTexturedFaces = glPostProcessFilter2.getPassCount()
            for (i in 0 until numTexturedFaces) {
                val activeTexture = this.activeTexture
                val textures2d = this.textures2d!!
                glPostProcessFilter2.draw(activeTexture, textures2d[textureIndex], i)
                // Only the last pass of the last effect draws to the outer target at the caller's
                // position. Every earlier pass renders full size at the origin into the off-screen
                // attachment.
                if (glPostProcessFilter == null && i == numTexturedFaces - 1) {
                    activeToolkit.popTarget(this.resolveDisplay)
                    activeToolkit.setViewportOffset(0, 0)
                    OpenGL.glBegin(OpenGL.GL_QUADS)
                    // Rectangle textures take texel coordinates, so unit 0 is addressed in pixels
                    // (0..width, 0..height) while unit 1 gets normalised 0..1 coordinates. The t
                    // coordinate is flipped against the vertex y.
                    OpenGL.glTexCoord2f(0f, height.toFloat())
                    OpenGL.glMultiTexCoord2f(OpenGL.GL_TEXTURE1, 0f, 1f)
                    OpenGL.glVertex2i(vertexCoordinateX, vertexCoordinateY)
                    OpenGL.glTexCoord2f(0f, 0f)
                    OpenGL.glMultiTexCoord2f(OpenGL.GL_TEXTURE1, 0f, 0f)
                    OpenGL.glVertex2i(vertexCoordinateX, vertexCoordinateY + height)
                    OpenGL.glTexCoord2f(width.toFloat(), 0f)
                    OpenGL.glMultiTexCoord2f(OpenGL.GL_TEXTURE1, 1f, 0f)
                    OpenGL.glVertex2i(vertexCoordinateX + width, vertexCoordinateY + height)
                    OpenGL.glTexCoord2f(width.toFloat(), height.toFloat())
                    OpenGL.glMultiTexCoord2f(OpenGL.GL_TEXTURE1, 1f, 1f)
                    OpenGL.glVertex2i(width + vertexCoordinateX, vertexCoordinateY)
                    OpenGL.glEnd()
                } else {
                    this.resolveDisplay!!.drawBuffer(colorAttachmentSlot)
                    OpenGL.glBegin(OpenGL.GL_QUADS)
                    OpenGL.glTexCoord2f(0f, height.toFloat())
                    OpenGL.glMultiTexCoord2f(OpenGL.GL_TEXTURE1, 0f, 1f)
                    OpenGL.glVertex2i(0, 0)
                    OpenGL.glTexCoord2f(0f, 0f)
                    OpenGL.glMultiTexCoord2f(OpenGL.GL_TEXTURE1, 0f, 0f)
                    OpenGL.glVertex2i(0, height)
                    OpenGL.glTexCoord2f(width.toFloat(), 0f)
                    OpenGL.glMultiTexCoord2f(OpenGL.GL_TEXTURE1, 1f, 0f)
                    OpenGL.glVertex2i(width, height)
                    OpenGL.glTexCoord2f(width.toFloat(), height.toFloat())
                    OpenGL.glMultiTexCoord2f(OpenGL.GL_TEXTURE1, 1f, 1f)
                    OpenGL.glVertex2i(width, 0)
                    OpenGL.glEnd()
                }
                glPostProcessFilter2.endPass(i)
                // The two textures form a ping-pong pair. Each pass reads textures2d[textureIndex]
                // and writes the other colour attachment, so index and slot always differ, for
                // example reading 0 and writing 1, then reading 1 and writing 0.
                textureIndex = textureIndex + 1 and 1
                colorAttachmentSlot = colorAttachmentSlot + 1 and 1
            }
            glPostProcessFilter2 = glPostProcessFilter
        }
        isCompositionPending = false
    }

    @OriginalMember(owner = "client!hh", name = "a", descriptor = "(Lclient!fba;Z)Z")
    fun addEffect(
        @OriginalArg(0)
        glPostProcessFilter: PostProcessEffect?
    ): Boolean {
        if (activeDisplay != null) {
            // An effect is accepted only if its shaders exist or can be built now. On any failure
            // it is removed again, which also undoes the format change made by recalculateFormat.
            if (glPostProcessFilter!!.isLoaded() || glPostProcessFilter.createShaders()) {
                effectsList.addLast(glPostProcessFilter)
                recalculateFormat()
                if (rebuildFramebuffers()) {
                    // The arguments are passed as (height, width), the same order
                    // prepareForRendering uses for resize.
                    if (width != -1 && height != -1) {
                        glPostProcessFilter.resize(height, width)
                    }
                    glPostProcessFilter.isActive = true
                    return true
                }
            }
            removeEffect(glPostProcessFilter)
        }
        return false
    }

    @OriginalMember(owner = "client!hh", name = "a", descriptor = "(IIIII)Z")
    fun prepareForRendering(
        @OriginalArg(0)
        width: Int,
        @OriginalArg(1)
        x: Int,
        @OriginalArg(2)
        height: Int,
        @OriginalArg(3)
        y: Int
    ): Boolean {
        // Composition is set up only when the FBO path exists and at least one effect is queued.
        // Otherwise the caller renders directly.
        if (this.activeDisplay != null && !effectsList.isEmpty()) {
            // A size change resizes every effect and forces depth, colour and attachments to be
            // rebuilt at the new size.
            if (width != this.width || height != this.height) {
                this.width = width
                this.height = height
                var node: Node? = effectsList.first()
                while (node != effectsList.sentinel) {
                    (node as PostProcessEffect).resize(this.height, this.width)
                    node = (node as PostProcessEffect).next
                }
                pixelFormatSet = true
                isDepthBufferDirty = true
                isFboAttachmentDirty = true
            }
            if (!rebuildFramebuffers()) {
                return false
            }
            // This flag arms compositeEffects, so it runs exactly once for each successful
            // prepareForRendering.
            isCompositionPending = true
            vertexCoordinateY = y
            vertexCoordinateX = x
            activeToolkit!!.pushTarget(this.activeDisplay)
            this.activeDisplay!!.drawBuffer(0)
            // This offsets the viewport so the region at (x, y) of the outer viewport lines up
            // with the framebuffer's origin. For example, with a viewport height of 600, y = 100
            // and height = 400, the vertical offset is -100.
            activeToolkit.setViewportOffset(this.height + vertexCoordinateY - activeToolkit.viewportHeight, -vertexCoordinateX)
            return true
        }
        return false
    }

    @OriginalMember(owner = "client!hh", name = "a", descriptor = "(Z)Z")
    private fun rebuildFramebuffers(): Boolean {
        if (isDepthBufferDirty) {
            if (this.renderBuffer != null) {
                this.renderBuffer!!.dispose()
                this.renderBuffer = null
            }
            if (this.activeTexture != null) {
                this.activeTexture!!.delete()
                this.activeTexture = null
            }
            if (this.multisampleDisplay != null) {
                val width = this.width
                val height = this.height
                // The multisampled depth buffer must match the sample count of the multisampled
                // colour buffer for the pair to be complete.
                this.renderBuffer = OpenGlRenderBuffer(activeToolkit, OpenGL.GL_DEPTH_COMPONENT, width, height, activeToolkit!!.multiSamplesPreference)
            }
            if (loadTexture) {
                this.activeTexture = OpenGl2DTexture(activeToolkit, OpenGL.GL_TEXTURE_RECTANGLE_ARB, OpenGL.GL_DEPTH_COMPONENT, this.width, this.height)
            } else if (this.renderBuffer == null) {
                this.renderBuffer = OpenGlRenderBuffer(activeToolkit, OpenGL.GL_DEPTH_COMPONENT, this.width, this.height)
            }
            isDepthBufferDirty = false
            isFboAttachmentDirty = true
            isFramebufferDirty = true
        }
        if (pixelFormatSet) {
            if (this.hdrRenderBuffer != null) {
                this.hdrRenderBuffer!!.dispose()
                this.hdrRenderBuffer = null
            }
            val textures2d = this.textures2d!!
            if (textures2d[0] != null) {
                textures2d[0]!!.delete()
                textures2d[0] = null
            }
            if (textures2d[1] != null) {
                textures2d[1]!!.delete()
                textures2d[1] = null
            }
            if (this.multisampleDisplay != null) {
                val textureFormat = this.textureFormat
                val width = this.width
                val height = this.height
                this.hdrRenderBuffer = OpenGlRenderBuffer(activeToolkit, textureFormat, width, height, activeToolkit!!.multiSamplesPreference)
            }
            textures2d[0] = OpenGl2DTexture(activeToolkit, OpenGL.GL_TEXTURE_RECTANGLE_ARB, this.textureFormat, this.width, this.height)
            textures2d[1] = if (texturedFaceCount > 1) OpenGl2DTexture(activeToolkit, OpenGL.GL_TEXTURE_RECTANGLE_ARB, this.textureFormat, this.width, this.height) else null
            isFboAttachmentDirty = true
            isFramebufferDirty = true
            pixelFormatSet = false
        }
        if (isFboAttachmentDirty) {
            if (this.multisampleDisplay == null) {
                activeToolkit!!.pushTarget(this.resolveDisplay)
                this.resolveDisplay!!.clearAttachment(0)
                this.resolveDisplay!!.clearAttachment(1)
                this.resolveDisplay!!.clearAttachment(8)
                this.resolveDisplay!!.attachTexture(this.textures2d!![0], 0)
                if (texturedFaceCount > 1) {
                    this.resolveDisplay!!.attachTexture(this.textures2d!![1], 1)
                }
                if (loadTexture) {
                    this.resolveDisplay!!.attachTexture(this.activeTexture, 8)
                } else {
                    // In the multisample branch below, resolveDisplay gets no depth renderbuffer,
                    // because depth is rendered on multisampleDisplay and blitted across only when
                    // a depth texture exists.
                    this.resolveDisplay!!.attachRenderbuffer(8, this.renderBuffer)
                }
                activeToolkit.popTarget(this.resolveDisplay)
            } else {
                activeToolkit!!.pushTarget(this.resolveDisplay)
                this.resolveDisplay!!.clearAttachment(0)
                this.resolveDisplay!!.clearAttachment(1)
                this.resolveDisplay!!.clearAttachment(8)
                this.resolveDisplay!!.attachTexture(this.textures2d!![0], 0)
                if (texturedFaceCount > 1) {
                    this.resolveDisplay!!.attachTexture(this.textures2d!![1], 1)
                }
                if (loadTexture) {
                    this.resolveDisplay!!.attachTexture(this.activeTexture, 8)
                }
                activeToolkit.popTarget(this.resolveDisplay)
                activeToolkit.pushTarget(this.multisampleDisplay)
                this.multisampleDisplay!!.clearAttachment(0)
                this.multisampleDisplay!!.clearAttachment(8)
                this.multisampleDisplay!!.attachRenderbuffer(0, this.hdrRenderBuffer)
                this.multisampleDisplay!!.attachRenderbuffer(8, this.renderBuffer)
                activeToolkit.popTarget(this.multisampleDisplay)
            }
            isFboAttachmentDirty = false
            isFramebufferDirty = true
        }
        if (isFramebufferDirty) {
            activeToolkit!!.pushTarget(this.activeDisplay)
            // The dirty flag stays set until the driver reports the framebuffer complete, so
            // failed setups are rechecked on every call.
            isFramebufferDirty = !this.activeDisplay!!.isFramebufferComplete()
            activeToolkit.popTarget(this.activeDisplay)
        }
        return !isFramebufferDirty
    }

    @OriginalMember(owner = "client!hh", name = "b", descriptor = "(Lclient!fba;Z)V")
    fun removeEffect(
        @OriginalArg(0)
        glPostProcessFilter: PostProcessEffect?
    ) {
        glPostProcessFilter!!.isActive = false
        glPostProcessFilter.destroy()
        glPostProcessFilter.unlink()
        recalculateFormat()
    }

    @OriginalMember(owner = "client!hh", name = "b", descriptor = "(B)V")
    fun shutdown() {
        hdrRenderBuffer = null
        multisampleDisplay = null
        activeDisplay = multisampleDisplay
        resolveDisplay = activeDisplay
        activeTexture = null
        renderBuffer = null
        textures2d = null
        if (!effectsList.isEmpty()) {
            var node: Node? = effectsList.first()
            while (node != effectsList.sentinel) {
                (node as PostProcessEffect).destroy()
                node = (node as PostProcessEffect).next
            }
        }
        width = 1
        // The size is reset to 1 by 1 so that the next prepareForRendering sees a change and
        // resizes everything.
        height = width
    }

    @OriginalMember(owner = "client!hh", name = "b", descriptor = "(I)Z")
    fun isDisplayAvailable(): Boolean {
        return activeDisplay != null
    }

    @OriginalMember(owner = "client!hh", name = "c", descriptor = "(B)V")
    private fun recalculateFormat() {
        var loadTexture = false
        var maxFormat = 0
        var texturedFaceCount = 0
        var glPostProcessFilter = effectsList.first()
        while (glPostProcessFilter != null) {
            val effectFormat = glPostProcessFilter.getFormat()
            texturedFaceCount += glPostProcessFilter.getPassCount()
            if (effectFormat > maxFormat) {
                maxFormat = effectFormat
            }
            loadTexture = loadTexture or glPostProcessFilter.requiresDepth()
            glPostProcessFilter = effectsList.next()
        }
        // GL internal formats: RGBA16F, RGBA32F, otherwise plain RGBA
        val internalFormat = when (maxFormat) {
            1 -> 34842
            2 -> 34836
            else -> 6408
        }
        if (textureFormat != internalFormat) {
            pixelFormatSet = true
            textureFormat = internalFormat
        }
        // Only one or two ping-pong textures are ever allocated, so pass counts above 2 are
        // clamped to 2. A change from 3 to 5 passes, for example, needs no reallocation, but a
        // change from 1 to 2 does.
        val currFaces = if (this.texturedFaceCount > 2) 2 else this.texturedFaceCount
        val newFaces = if (texturedFaceCount > 2) 2 else texturedFaceCount
        this.texturedFaceCount = texturedFaceCount
        if (loadTexture != this.loadTexture) {
            this.loadTexture = loadTexture
            isDepthBufferDirty = true
        }
        if (newFaces != currFaces) {
            pixelFormatSet = true
            isFboAttachmentDirty = pixelFormatSet
        }
    }
}
