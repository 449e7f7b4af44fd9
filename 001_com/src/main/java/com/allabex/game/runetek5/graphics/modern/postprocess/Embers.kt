package com.allabex.game.runetek5.graphics.modern.postprocess

import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import org.lwjgl.opengl.GL11.GL_BLEND
import org.lwjgl.opengl.GL11.GL_CULL_FACE
import org.lwjgl.opengl.GL11.GL_DEPTH_TEST
import org.lwjgl.opengl.GL11.GL_ONE
import org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA
import org.lwjgl.opengl.GL11.GL_SRC_ALPHA
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_TRIANGLE_STRIP
import org.lwjgl.opengl.GL13.GL_TEXTURE0
import org.lwjgl.opengl.GL33

/**
 * Draws the emitters in [EmberField] as instanced, attributeless quads, with particle positions
 * computed in the shader from the emitter parameters and the scene clock.
 */
class Embers {
    private var program: ShaderProgram? = null

    /** Empty VAO for the attributeless draw; 0 until created. */
    private var vertexArray = 0
    /**
     * Once set, the shader is never compiled again, so a failed compile disables embers until
     * restart.
     */
    private var failed = false

    /** Scratch buffers the pass packs one range of the emitter list into, reused every pass. */
    private val batch = EmberBatch()

    /** True when there are emitters to draw and the shader has not failed. */
    fun hasWork(): Boolean = !failed && EmberField.emitters.isNotEmpty()

    /** Builds the shader ahead of the first draw. Returns 1 if it was built now. */
    fun warmUp(): Int {
        // Returns 0 when the shader already exists or has failed.
        if (program != null || failed) return 0
        val compiled = compile() ?: return 0
        // Binding once right after building moves the first-use cost out of the first drawn frame.
        compiled.bind()
        compiled.unbind()
        return 1
    }

    fun draw(
        viewProjection: FloatArray,
        inverseProjection: FloatArray,
        camera: FloatArray,
        depthTexture: Int,
        uvOffsetX: Float,
        uvOffsetY: Float,
        uvScaleX: Float,
        uvScaleY: Float,
        viewportX: Int,
        viewportY: Int,
        viewportWidth: Int,
        viewportHeight: Int,
    ) {
        // The shader compiles lazily on the first draw if warmUp was never called.
        val p = program ?: compile() ?: return
        if (vertexArray == 0) vertexArray = GLWrapper.genVertexArrays()

        // Particles test depth themselves against uDepth, so the fixed-function depth test and
        // culling are off for the whole draw.
        GLWrapper.disable(GL_DEPTH_TEST)
        GLWrapper.disable(GL_CULL_FACE)
        GLWrapper.enable(GL_BLEND)
        /* Particles are blended over the scene and must not write depth. */
        GL33.glDepthMask(false)

        p.bind()

        GLWrapper.activeTexture(GL_TEXTURE0)
        GLWrapper.bindTexture(GL_TEXTURE_2D, depthTexture)
        p.setUniform("uDepth", 0)
        GLWrapper.uniformMatrix4fv(p.getUniformLocation("uViewProjection"), false, viewProjection)
        GLWrapper.uniformMatrix4fv(p.getUniformLocation("uInvProj"), false, inverseProjection)
        /* Maps screen coordinates onto the used region of the depth texture. */
        p.setUniform("uDepthUvOffset", uvOffsetX, uvOffsetY)
        p.setUniform("uDepthUvScale", uvScaleX, uvScaleY)
        p.setUniform("uViewportOrigin", viewportX.toFloat(), viewportY.toFloat())
        p.setUniform("uViewportSize", viewportWidth.toFloat(), viewportHeight.toFloat())
        p.setUniform("uCamera", camera[0], camera[1], camera[2])
        // The clock wraps every 7200 s, so motion driven by uNow jumps once each wrap.
        p.setUniform("uNow", (EmberField.now % CLOCK_WRAP).toFloat())
        p.setUniform("uWind", EmberField.wind[0], EmberField.wind[1], EmberField.wind[2])
        /* Ash lighting: a share of the sky glow plus half the ambient level. */
        p.setUniform(
            "uAshLight",
            0.35f * SceneLook.skyGlow[0] + 0.50f * SceneLook.ambient,
            0.30f * SceneLook.skyGlow[1] + 0.50f * SceneLook.ambient,
            0.25f * SceneLook.skyGlow[2] + 0.50f * SceneLook.ambient,
        )

        GLWrapper.bindVertexArray(vertexArray)
        /* Alpha-blended surface effects first, then the ash, then the additive emitters. */
        pass(p, ash = false, alphaSurface = true)
        pass(p, ash = true)
        pass(p, ash = false)
        GLWrapper.bindVertexArray(0)

        p.unbind()
        // Depth writes and the texture binding are restored for the passes that follow.
        GL33.glDepthMask(true)
        GLWrapper.bindTexture(GL_TEXTURE_2D, 0)
    }

    /**
     * Draws the emitters matching [ash] and [alphaSurface], one batch per draw call, until the
     * list or the particle budget runs out.
     */
    private fun pass(p: ShaderProgram, ash: Boolean, alphaSurface: Boolean = false) {
        val all = EmberField.emitters
        // The density scale is capped at 8 and floored at 0.
        val rate = SceneEffectSettings.emberRate.coerceIn(0f, 8f)
        var next = 0
        // Each pass gets its own full budget of MAX_PARTICLES.
        var remaining = Embers.MAX_PARTICLES
        var blendSet = false
        val b = batch
        while (next < all.size && remaining > 0) {
            /* `fill` returns where to resume in the list. */
            next = b.fill(all, next, ash, alphaSurface, rate, remaining)
            // No emitter that matches and has slots is left, so the pass ends.
            if (b.count == 0) break
            remaining -= b.total

            // Blend mode and uAsh are set once, only when the pass draws something.
            if (!blendSet) {
                /* Plain emitters are additive; ash and surface effects are alpha-blended. */
                if (!ash && !alphaSurface) GL33.glBlendFunc(GL_ONE, GL_ONE)
                else GL33.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
                p.setUniform("uAsh", if (ash) 1 else 0)
                blendSet = true
            }

            val n = b.count
            p.setUniform("uEmitterCount", n)
            p.setUniform("uEmitterBase", b.base)
            /* Only the filled part of each array is uploaded. */
            GL33.glUniform4fv(p.getUniformLocation("uBoxMin"), b.boxMin.copyOf(n * 4))
            GL33.glUniform4fv(p.getUniformLocation("uBoxMax"), b.boxMax.copyOf(n * 4))
            GL33.glUniform4fv(p.getUniformLocation("uMotion"), b.motion.copyOf(n * 4))
            GL33.glUniform4fv(p.getUniformLocation("uWindow"), b.window.copyOf(n * 4))
            GL33.glUniform4fv(p.getUniformLocation("uPortal"), b.portals.copyOf(n * 4))
            GL33.glUniform4fv(p.getUniformLocation("uTint"), b.tint.copyOf(n * 4))
            GL33.glUniform4fv(p.getUniformLocation("uBurst"), b.burst.copyOf(n * 4))
            GL33.glUniform1iv(p.getUniformLocation("uStart"), b.starts.copyOf(n + 1))
            GL33.glUniform1iv(p.getUniformLocation("uEffect"), b.effects.copyOf(n))
            // Four strip vertices form one quad, and one instance is drawn per slot.
            GL33.glDrawArraysInstanced(GL_TRIANGLE_STRIP, 0, 4, b.total)
            if (b.stopped) break
        }
        // The blend function is put back to alpha blending for whatever draws next.
        if (blendSet) GL33.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
    }

    fun release() {
        program?.destroy()
        program = null
        // Zero means the VAO was never created, so there is nothing to delete.
        if (vertexArray != 0) GLWrapper.deleteVertexArrays(vertexArray)
        // The shader and VAO are rebuilt on the next draw, but a failed compile stays failed.
        vertexArray = 0
    }

    private fun compile(): ShaderProgram? {
        if (failed) return null
        return try {
            ShaderProgram.createFromResources("/shaders/ember.vert", "/shaders/ember.frag").also {
                program = it
                System.err.println("[Embers] ready")
            }
        } catch (e: Exception) {
            System.err.println("[Embers] shader compile failed: ${e.message}")
            failed = true
            null
        }
    }

    companion object {
        /** Emitters drawn per batch. */
        const val MAX_EMITTERS = 32

        /** Most emitters the scene contributes into the field at once. */
        const val FIELD_MAX = 64

        /** Slot ceiling for a single emitter. */
        const val MAX_SLOTS_PER_EMITTER = 2500

        /** Particle budget for one pass. */
        const val MAX_PARTICLES = 12000

        /** Wrap for the clock handed to the shader, keeping float seconds precise. */
        private const val CLOCK_WRAP = 7200.0
    }
}
