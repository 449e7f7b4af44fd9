/*
 * Renders the scene into offscreen OpenGL targets and then runs a chain of post-process effects
 * over that image. prepareForRendering stores the frame size and calls rebuildFramebuffers, which
 * recreates depth targets, colour targets, attachments and the completeness check, each guarded by
 * its own dirty flag; it then binds activeDisplay and clears it. The caller draws the scene, and
 * compositeEffects then alternates between two colour textures for each effect pass, with the
 * final pass drawn as a quad at vertexCoordinateX/Y. addEffect and removeEffect edit effectsList
 * and call recalculateFormat, which merges every effect's needs into format, loadTexture and
 * texturedFaceCount and raises the matching dirty flags.
 */
package com.allabex.game.runetek5.graphics

import com.allabex.game.runetek5.buffer.OpenGlRenderBuffer
import com.allabex.game.runetek5.cache.node.LinkedList
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.graphics.texture.OpenGl2DTexture
import com.allabex.game.runetek5.graphics.texture.PostProcessEffect
import com.allabex.game.runetek5.imageproducer.AbstractDisplay
import com.allabex.game.runetek5.imageproducer.IntegratedGraphicsDisplayGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import prinevio.OpenGL

/**
 * Without the Intel GPU flag and rectangle-texture support, init creates no displays, so addEffect
 * and prepareForRendering always return false.
 */
class FramebufferCompositor(val activeToolkit: OpenGlToolkit) {

    /**
     * Depth target. It is multisampled when multisampleDisplay exists; otherwise a plain one is
     * created only while loadTexture is false.
     */
    var renderBuffer: OpenGlRenderBuffer? = null

    /**
     * Depth texture, created only while loadTexture is true; its render buffer is attached to
     * resolveDisplay.
     */
    var activeTexture: OpenGl2DTexture? = null

    /**
     * Multisampled colour target in multisampleDisplay's slot 0; it stays null without
     * multisampling.
     */
    var hdrRenderBuffer: OpenGlRenderBuffer? = null

    /**
     * Raised when loadTexture or the frame size changes; makes rebuildFramebuffers recreate
     * renderBuffer and activeTexture.
     */
    var isDepthBufferDirty: Boolean = true

    /**
     * Raised whenever a target is recreated or the capped pass count changes; makes
     * rebuildFramebuffers reattach targets to the displays.
     */
    var isFboAttachmentDirty: Boolean = true

    /**
     * Stays true until activeDisplay reports a complete framebuffer, so rebuildFramebuffers
     * repeats the check and returns false until then.
     */
    var isFramebufferDirty: Boolean = true

    /**
     * Serves as the colour-target dirty flag: raised on format, size or capped pass-count changes,
     * cleared once hdrRenderBuffer and textures2d are recreated.
     */
    var pixelFormatSet: Boolean = true

    /**
     * Set by a successful prepareForRendering and cleared by compositeEffects, so compositing runs
     * at most once per prepared frame.
     */
    var isCompositionPending: Boolean = false

    /**
     * prepareForRendering stores the frame width here and every buffer, texture and quad is sized
     * by it; shutdown resets it to 1.
     */
    var s: Int = 1

    /**
     * Frame height, used in the same way as s.
     */
    var t: Int = 1

    /**
     * Screen position of the final composited quad; prepareForRendering resets both to 0.
     */
    var vertexCoordinateX: Int = 0
    var vertexCoordinateY: Int = 0

    /**
     * Colour format with the most bytesPerEntry requested by any effect, never smaller than
     * PIXEL_FORMAT.
     */
    var format: GLActionFormat = GLActionFormat.PIXEL_FORMAT
    /**
     * True if any effect's loadTexture() is true; it selects a depth texture instead of a depth
     * render buffer.
     */
    var loadTexture: Boolean = false
    /**
     * Sum of getTexturedFaces() over all effects, which is the total pass count; the buffers only
     * depend on whether it exceeds 1.
     */
    var texturedFaceCount: Int = 0

    val effectsList: LinkedList = LinkedList()

    /**
     * Two colour textures that take turns as pass input and output; slot 1 is filled only when
     * there is more than one pass.
     */
    var textures2d: Array<OpenGl2DTexture?>? = arrayOfNulls(2)

    /**
     * resolveDisplay holds the textures. activeDisplay receives the scene and is
     * multisampleDisplay when that exists, otherwise resolveDisplay.
     */
    var resolveDisplay: IntegratedGraphicsDisplayGL? = null
    var activeDisplay: IntegratedGraphicsDisplayGL? = null
    var multisampleDisplay: IntegratedGraphicsDisplayGL? = null

    init {
        if (activeToolkit.intelGpu && activeToolkit.arbRectangleTexturesSupported) {

            resolveDisplay = IntegratedGraphicsDisplayGL(activeToolkit)
            activeDisplay = resolveDisplay
            // Multisampling needs a preference above one sample plus both blit and multisample
            // support.
            if (activeToolkit.multiSamplesPreference > 1 && activeToolkit.framebufferBlit && activeToolkit.framebufferMultisample) {
                multisampleDisplay = IntegratedGraphicsDisplayGL(activeToolkit)
                activeDisplay = multisampleDisplay
            }
        }
    }

    /**
     * Only the stages whose flags are set are rebuilt, in the order depth, colour, attachments,
     * completeness, and each rebuilt stage raises the flags of the later ones. Returns true only
     * when activeDisplay's framebuffer is complete.
     */
    fun rebuildFramebuffers(): Boolean {
        if (isDepthBufferDirty) {
            if (renderBuffer != null) {
                renderBuffer!!.deallocate()
                renderBuffer = null
            }
            if (activeTexture != null) {
                activeTexture!!.delete()
                activeTexture = null
            }
        }
        if (pixelFormatSet) {
            if (hdrRenderBuffer != null) {
                hdrRenderBuffer!!.deallocate()
                hdrRenderBuffer = null
            }
            if (textures2d?.get(0) != null) {
                textures2d?.get(0)?.delete()
                textures2d?.set(0, null)
            }
            if (textures2d?.get(1) != null) {
                textures2d?.get(1)?.delete()
                textures2d?.set(1, null)
            }
        }
        // With both multisampling and loadTexture, two depth targets exist: the multisampled
        // renderBuffer for multisampleDisplay and activeTexture for resolveDisplay.
        if (isDepthBufferDirty) {
            if (multisampleDisplay != null) {
                renderBuffer = OpenGlRenderBuffer(activeToolkit, GLFormat.DEPTH, GLActionFormat.DEPTH_COMPONENT_24, s, t, activeToolkit.multiSamplesPreference)
            }
            if (loadTexture) {
                activeTexture = OpenGl2DTexture(activeToolkit, 34037, GLFormat.DEPTH, GLActionFormat.DEPTH_COMPONENT_24, s, t)
            } else if (renderBuffer == null) {
                renderBuffer = OpenGlRenderBuffer(activeToolkit, GLFormat.DEPTH, GLActionFormat.DEPTH_COMPONENT_24, s, t)
            }
            isDepthBufferDirty = false
            isFboAttachmentDirty = true
            isFramebufferDirty = true
        }
        if (pixelFormatSet) {
            if (multisampleDisplay != null) {
                hdrRenderBuffer = OpenGlRenderBuffer(activeToolkit, GLFormat.RGBA, format, s, t, activeToolkit.multiSamplesPreference)
            }
            // The array is replaced, so slot 1 stays null for one pass or fewer. For example,
            // texturedFaceCount 1 gives one texture and 3 gives two.
            textures2d = arrayOfNulls(2)
            textures2d?.set(0, OpenGl2DTexture(activeToolkit, 34037, GLFormat.RGBA, format, s, t))
            textures2d?.set(1, if (texturedFaceCount > 1) OpenGl2DTexture(activeToolkit, 34037, GLFormat.RGBA, format, s, t) else null)
            pixelFormatSet = false
            isFboAttachmentDirty = true
            isFramebufferDirty = true
        }
        if (isFboAttachmentDirty) {
            // Multisampled layout: resolveDisplay gets the colour textures and the optional depth
            // texture, and multisampleDisplay gets hdrRenderBuffer and renderBuffer. Each display
            // is bound with setDisplay before its attachments change.
            if (multisampleDisplay != null) {
                activeToolkit.setDisplay(resolveDisplay!!)
                resolveDisplay!!.setRenderBuffer(null)
                resolveDisplay!!.setFramebuffer(0, null)
                resolveDisplay!!.setFramebuffer(1, null)
                val buffer: FrameBuffer? = textures2d?.get(0)?.createFrameBuffer()
                resolveDisplay!!.setFramebuffer(0, buffer)
                val buffer1: FrameBuffer? = if (texturedFaceCount > 1) textures2d?.get(1)?.createFrameBuffer() else null
                resolveDisplay!!.setFramebuffer(1, buffer1)
                if (loadTexture) {
                    resolveDisplay!!.setRenderBuffer(activeTexture!!.createRenderBuffer())
                }
                activeToolkit.resizeDisplay(resolveDisplay!!)
                activeToolkit.setDisplay(multisampleDisplay!!)
                multisampleDisplay!!.setRenderBuffer(null)
                multisampleDisplay!!.setFramebuffer(0, null)
                multisampleDisplay!!.setFramebuffer(0, hdrRenderBuffer)
                multisampleDisplay!!.setRenderBuffer(renderBuffer)
                activeToolkit.resizeDisplay(multisampleDisplay!!)
            } else {
                // Single-sample layout: resolveDisplay gets both colour textures and either the
                // depth texture or renderBuffer.
                activeToolkit.setDisplay(resolveDisplay!!)
                resolveDisplay!!.setRenderBuffer(null)
                resolveDisplay!!.setFramebuffer(0, null)
                resolveDisplay!!.setFramebuffer(1, null)
                val buffer: FrameBuffer? = textures2d?.get(0)?.createFrameBuffer()
                resolveDisplay!!.setFramebuffer(0, buffer)
                val buffer1: FrameBuffer? = if (texturedFaceCount > 1) textures2d?.get(1)?.createFrameBuffer() else null
                resolveDisplay!!.setFramebuffer(1, buffer1)
                if (loadTexture) {
                    resolveDisplay!!.setRenderBuffer(activeTexture!!.createRenderBuffer())
                } else {
                    resolveDisplay!!.setRenderBuffer(renderBuffer)
                }
                activeToolkit.resizeDisplay(resolveDisplay!!)
            }
            isFboAttachmentDirty = false
            isFramebufferDirty = true
        }
        if (isFramebufferDirty) {
            activeToolkit.setDisplay(activeDisplay!!)
            // If the framebuffer is incomplete the flag stays set, so the next call retries only
            // this check.
            isFramebufferDirty = !activeDisplay!!.isFramebufferComplete()
            activeToolkit.resizeDisplay(activeDisplay!!)
        }
        return !isFramebufferDirty
    }

    /**
     * Runs every effect pass over the rendered frame. It does nothing unless prepareForRendering
     * succeeded since the last call.
     */
    fun compositeEffects() {
        if (isCompositionPending) {
            // With multisampling the scene sits in multisampleDisplay; it goes to bindFrameBuffer
            // while resolveDisplay is bound and drawing to slot 0, which the first pass reads as
            // textures2d[0].
            if (multisampleDisplay != null) {
                activeToolkit.resizeDisplay(multisampleDisplay!!)
                activeToolkit.setDisplay(resolveDisplay!!)
                resolveDisplay!!.drawBuffer(0)
                multisampleDisplay!!.bindFrameBuffer(s, t, loadTexture)
            }
            activeToolkit.setupSpriteRendering()
            activeToolkit.setBlendMode(0)
            activeToolkit.loadTextureCombineMode(1)
            activeToolkit.resetClipping()
            // Ping-pong between the two colour attachments / textures for each pass
            var textureIndex = 0
            // For example, the first pass reads texture 0 and writes slot 1, and the second reads
            // texture 1 and writes slot 0; the "and 1" toggles keep both values at 0 or 1.
            var colorAttachmentSlot = 1
            var prevEffect: PostProcessEffect? = null
            var effect: PostProcessEffect? = effectsList.tail as PostProcessEffect?
            while (effect != null) {
                // The next effect is fetched before the passes, so a null prevEffect marks the
                // last effect, and its last pass draws the screen quad.
                prevEffect = effectsList.previous as PostProcessEffect?
                val numTexturedFaces = effect.getTexturedFaces()
                for (face in 0 until numTexturedFaces) {
                    // When the needed texture is null the effect's draw is skipped, but the quad
                    // is still drawn.
                    textures2d?.get(textureIndex)?.let { effect.draw(it) }
                    if (prevEffect == null && face == numTexturedFaces - 1) {
                        // Final pass: after resizeDisplay(resolveDisplay) and a zero viewport
                        // offset, the quad covers s by t pixels starting at vertexCoordinateX/Y.
                        activeToolkit.resizeDisplay(resolveDisplay!!)
                        activeToolkit.setViewportOffset(0, 0)
                        activeToolkit.legacyDrawTrace()
                        OpenGL.glBegin(7)
                        // Unit-0 coordinates are in pixels, 0..s and 0..t, while the second set
                        // runs 0..1; texture row t sits at the vertex y and row 0 at y + t.
                        OpenGL.glTexCoord2f(0.0f, t.toFloat())
                        OpenGL.glMultiTexCoord2f(33985, 0.0f, 1.0f)
                        OpenGL.glVertex2i(vertexCoordinateX, vertexCoordinateY)
                        OpenGL.glTexCoord2f(0.0f, 0.0f)
                        OpenGL.glMultiTexCoord2f(33985, 0.0f, 0.0f)
                        OpenGL.glVertex2i(vertexCoordinateX, vertexCoordinateY + t)
                        OpenGL.glTexCoord2f(s.toFloat(), 0.0f)
                        OpenGL.glMultiTexCoord2f(33985, 1.0f, 0.0f)
                        OpenGL.glVertex2i(vertexCoordinateX + s, vertexCoordinateY + t)
                        OpenGL.glTexCoord2f(s.toFloat(), t.toFloat())
                        OpenGL.glMultiTexCoord2f(33985, 1.0f, 1.0f)
                        OpenGL.glVertex2i(vertexCoordinateX + s, vertexCoordinateY)
                    } else {
                        // Intermediate passes cover the whole s by t target from the origin,
                        // writing into the current attachment slot.
                        resolveDisplay!!.drawBuffer(colorAttachmentSlot)
                        activeToolkit.legacyDrawTrace()
                        OpenGL.glBegin(7)
                        OpenGL.glTexCoord2f(0.0f, t.toFloat())
                        OpenGL.glMultiTexCoord2f(33985, 0.0f, 1.0f)
                        OpenGL.glVertex2i(0, 0)
                        OpenGL.glTexCoord2f(0.0f, 0.0f)
                        OpenGL.glMultiTexCoord2f(33985, 0.0f, 0.0f)
                        OpenGL.glVertex2i(0, t)
                        OpenGL.glTexCoord2f(s.toFloat(), 0.0f)
                        OpenGL.glMultiTexCoord2f(33985, 1.0f, 0.0f)
                        OpenGL.glVertex2i(s, t)
                        OpenGL.glTexCoord2f(s.toFloat(), t.toFloat())
                        OpenGL.glMultiTexCoord2f(33985, 1.0f, 1.0f)
                        OpenGL.glVertex2i(s, 0)
                    }
                    OpenGL.glEnd()
                    effect.resetTexture()
                    colorAttachmentSlot = (colorAttachmentSlot + 1) and 1
                    textureIndex = (textureIndex + 1) and 1
                }
                effect = prevEffect
            }
            isCompositionPending = false
        }
    }

    /**
     * Prepares the offscreen target for one frame. A true result means the caller should render
     * the scene and then call compositeEffects.
     */
    fun prepareForRendering(width: Int, height: Int): Boolean {
        if (activeDisplay != null && !effectsList.isEmpty()) {
            // A size change recomputes each effect's mipmaps and marks colour, depth and
            // attachments dirty.
            if (width != s || height != t) {
                s = width
                t = height
                var effect: Any? = effectsList.tail
                var o: Any? = null
                // The walk starts at effectsList.tail and follows next until it reaches
                // effectsList.head.
                while (effect != effectsList.head) {
                    (effect as PostProcessEffect).calculateMipmaps(s, t)
                    val o1 = effect
                    o = if (o1 is Node<*>) o1 else null
                    effect = if (o != null) (o as Node<*>).next else null
                }
                pixelFormatSet = true
                isDepthBufferDirty = true
                isFboAttachmentDirty = true
            }
            if (rebuildFramebuffers()) {
                vertexCoordinateX = 0
                vertexCoordinateY = 0
                isCompositionPending = true
                // The current display's height is read before setDisplay switches to
                // activeDisplay. For example, height 600 and a display height of 768 give an
                // offset of (0, -168).
                val offsetX = -vertexCoordinateX
                val offsetY = height + vertexCoordinateY
                val display: AbstractDisplay = activeToolkit.display!!
                activeToolkit.setViewportOffset(offsetX, offsetY - display.getHeight())
                activeToolkit.setDisplay(activeDisplay!!)
                activeToolkit.applyClearFlags(3, 0)
                activeDisplay!!.drawBuffer(0)
                return true
            }
            return false
        }
        return false
    }

    /**
     * Also called by addEffect on failure. Afterwards the formats and dirty flags reflect only the
     * remaining effects.
     */
    fun removeEffect(effect: PostProcessEffect) {
        effect.isActive = false
        effect.destroy()
        effect.unlink()
        recalculateFormat()
    }

    /**
     * Recomputes the combined needs of all effects and raises only the flags whose inputs changed.
     */
    fun recalculateFormat() {
        var texturedFaces = 0
        var loadTexture = false
        var pixelFormat = GLActionFormat.PIXEL_FORMAT
        var effect: PostProcessEffect? = effectsList.tail as PostProcessEffect?
        while (effect != null) {
            val effectFormat = effect.getFormat()
            // The comparison is strict, so on a tie in bytesPerEntry the format found first is
            // kept.
            if (effectFormat.bytesPerEntry > pixelFormat.bytesPerEntry) pixelFormat = effectFormat
            loadTexture = loadTexture or effect.loadTexture()
            texturedFaces += effect.getTexturedFaces()
            effect = effectsList.previous as PostProcessEffect?
        }
        if (pixelFormat != format) {
            format = pixelFormat
            pixelFormatSet = true
        }
        // Pass counts are capped at 2 because at most two textures exist. For example, 1 to 3
        // passes compares 1 with 2 and rebuilds, while 2 to 5 compares 2 with 2 and does not.
        val currFaces = minOf(2, texturedFaceCount)
        val newFaces = minOf(2, texturedFaces)
        if (currFaces != newFaces) {
            pixelFormatSet = true
            isFboAttachmentDirty = true
        }
        if (loadTexture != this.loadTexture) {
            this.loadTexture = loadTexture
            isDepthBufferDirty = true
        }
        // The uncapped sum is stored, because compositeEffects and the texture-count check read
        // it.
        texturedFaceCount = texturedFaces
    }

    fun isDisplayAvailable(): Boolean {
        return activeDisplay != null
    }

    /**
     * Drops the display and target references and destroys each effect but leaves the effects in
     * effectsList. s and t return to 1.
     */
    fun shutdown() {
        resolveDisplay = null
        multisampleDisplay = null
        activeDisplay = null
        renderBuffer = null
        activeTexture = null
        textures2d = null
        hdrRenderBuffer = null
        if (!effectsList.isEmpty()) {
            var effect: Any? = effectsList.tail
            var o: Any? = null
            while (effect != effectsList.head) {
                (effect as PostProcessEffect).destroy()
                val o1 = effect
                o = if (o1 is Node<*>) o1 else null
                effect = if (o != null) (o as Node<*>).next else null
            }
        }
        t = 1
        s = 1
    }

    /**
     * Links the effect, updates formats and rebuilds the buffers. The effect becomes active only
     * if the framebuffer ends up complete.
     */
    fun addEffect(effect: PostProcessEffect): Boolean {
        if (activeDisplay != null) {
            if (effect.displayPresent() || effect.createShaders()) {
                effectsList.insertTail(effect)
                recalculateFormat()
                if (rebuildFramebuffers()) {
                    // Mipmaps are calculated only when neither size is -1.
                    if (s != -1 && t != -1) {
                        effect.calculateMipmaps(s, t)
                    }
                    effect.isActive = true
                    return true
                }
            }
            // Reached when shaders cannot be created or the framebuffer is incomplete; the effect
            // is deactivated, destroyed and unlinked, and false is returned.
            removeEffect(effect)
        }
        return false
    }
}
