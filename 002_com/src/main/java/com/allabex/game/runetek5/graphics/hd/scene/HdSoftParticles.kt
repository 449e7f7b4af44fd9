package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.graphics.hd.gl.HdGl

import java.nio.ByteBuffer

import org.lwjgl.opengl.GL33C

/**
 * Softens the edge where a particle meets solid geometry. The scene's depth is the
 * depth attachment of the framebuffer the particles are drawn into, so it is blitted
 * into a depth texture first, and the particle shaders fade against that copy.
 */
class HdSoftParticles {

    /** The depth copy and the framebuffer it is attached to, at the size last asked for. */
    private var texture = 0
    private var framebuffer = 0
    private var width = 0
    private var height = 0

    /** Set once the depth copy fails; soft particles stay off from then on. */
    private var failed = false

    /**
     * Copies the current draw framebuffer's depth into the texture on [UNIT] and turns
     * the fade on. Returns false when soft particles are off or the copy is not possible.
     */
    fun begin(width: Int, height: Int): Boolean {
        // After one failure, no later frame retries the copy.
        if (!HdSettings.softParticles || failed || width <= 0 || height <= 0) return false
        // Queued draws go out before the framebuffer bindings change.
        HdGl.flushImmediate()

        val target = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING)
        // Framebuffer 0 is the default one, whose depth is not copied here; the fade stays off.
        if (target == 0) return false

        // (Re)allocate the texture and the framebuffer that owns it, for this size of window.
        if (texture == 0 || this.width != width || this.height != height) {
            // Both objects are made afresh at a new size, never resized in place.
            release()
            this.width = width
            this.height = height

            texture = GL33C.glGenTextures()
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + UNIT)
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture)
            GL33C.glTexImage2D(
                GL33C.GL_TEXTURE_2D,
                0,
                GL33C.GL_DEPTH_COMPONENT24,
                width,
                height,
                0,
                GL33C.GL_DEPTH_COMPONENT,
                GL33C.GL_UNSIGNED_INT,
                null as ByteBuffer?,
            )
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE)
            val state = HdGl.state
            // The unit the state cache expects goes back before further binds.
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + state.activeTextureUnit)

            framebuffer = GL33C.glGenFramebuffers()
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, framebuffer)
            GL33C.glFramebufferTexture2D(
                GL33C.GL_DRAW_FRAMEBUFFER,
                GL33C.GL_DEPTH_ATTACHMENT,
                GL33C.GL_TEXTURE_2D,
                texture,
                0,
            )
            // Depth only: without a colour buffer the framebuffer would be incomplete with a draw
            // buffer set.
            GL33C.glDrawBuffer(GL33C.GL_NONE)
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, target)
        }

        // The scissor test clips a blit as it clips a draw, so it is off for the copy.
        val source = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING)
        val scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST)
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST)
        // Drain earlier errors, so the error read after the blit is about the blit.
        while (GL33C.glGetError() != GL33C.GL_NO_ERROR) { /* drain */ }
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, target)
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, framebuffer)
        // A depth blit must use nearest filtering and matching sizes, so width and height must be
        // the source's.
        GL33C.glBlitFramebuffer(
            0,
            0,
            width,
            height,
            0,
            0,
            width,
            height,
            GL33C.GL_DEPTH_BUFFER_BIT,
            GL33C.GL_NEAREST,
        )
        val error = GL33C.glGetError()
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, target)
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, source)
        if (scissor) GL33C.glEnable(GL33C.GL_SCISSOR_TEST)
        // Any error disables soft particles for the rest of the session, after bindings and
        // scissor are restored.
        if (error != GL33C.GL_NO_ERROR) {
            failed = true
            val message = "634HD: soft particles are off: the depth copy failed (GL error $error)"
            System.err.println(message)
            return false
        }

        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + UNIT)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture)
        // No sampler object on this unit, so the texture's own parameters apply.
        GL33C.glBindSampler(UNIT, 0)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + HdGl.state.activeTextureUnit)

        // The projection's depth terms and the inverse target size, for turning depth
        // samples back into distances.
        val state = HdGl.state
        val projection = state.matrixStack.projection()
        // Terms 10 and 14 of the projection are what turns a stored depth back into view distance.
        state.hdDepthParams[0] = projection[10]
        state.hdDepthParams[1] = projection[14]
        // Reciprocal size turns a fragment's window position into texture coordinates: 1/1280 for
        // a 1280 wide target.
        state.hdDepthParams[2] = 1.0f / width
        state.hdDepthParams[3] = 1.0f / height
        state.hdSoft = 1
        return true
    }

    /** Ends the range started by begin and leaves no fade state active. */
    fun end() {
        // The particles drawn with the fade go out before it is turned off.
        HdGl.flushImmediate()
        // Cleared even when begin returned false, so calling end is always harmless.
        HdGl.state.hdSoft = 0
    }

    fun release() {
        // Called before reallocating too; the size fields are kept, and begin sets them itself.
        if (texture != 0) GL33C.glDeleteTextures(texture)
        if (framebuffer != 0) GL33C.glDeleteFramebuffers(framebuffer)
        texture = 0
        framebuffer = 0
    }

    companion object {
        /**
         * Texture unit of the depth copy.
         */
        const val UNIT = 18
    }
}
