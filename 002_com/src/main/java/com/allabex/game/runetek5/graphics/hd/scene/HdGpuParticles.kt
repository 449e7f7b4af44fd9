/*
 * Draws light-emitter particles each frame using one instanced draw call. It returns at once when
 * the setting is off or there are no emitters. On first use it creates the program, a vertex array
 * and a stream buffer with two per-emitter attributes. It then copies the emitter floats from
 * HdLights into a direct buffer and sends them to the GPU. It saves the blend, depth and cull
 * state, sets its own state, draws, and then restores that state and the shared bindings tracked
 * in HdGl.state. After release(), the next draw creates the GL objects again.
 */
package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.client.features.RenderStats
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.graphics.hd.gl.HdShaders
import com.allabex.game.runetek5.graphics.hd.gl.WebGLProgram
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL33C

/**
 * Draws the particles of light emitters as instanced quads, blended additively
 * and depth tested without depth writes. Off when the HD particle setting is off.
 */
class HdGpuParticles {

    private var program: WebGLProgram? = null
    private var vao = 0
    private var buffer = 0

    /** Emitter records uploaded each draw, 7 floats each. */
    private val upload: ByteBuffer = ByteBuffer.allocateDirect(7168)
        .order(ByteOrder.nativeOrder())

    /**
     * One 16-float buffer is reused for both the view and the projection matrix.
     */
    private val matrix: FloatBuffer = BufferUtils.createFloatBuffer(16)

    /** Particle instances drawn by the last draw, 0 when nothing was drawn. */
    var lastParticles: Int = 0
        private set

    fun draw(lights: HdLights, view: FloatArray) {
        // Reset first so that the early return below also reports 0.
        lastParticles = 0
        val emitters = lights.emitterCount
        if (!HdSettings.particles || emitters == 0) return
        HdGl.flushImmediate()

        // The program, vertex array and buffer are created together, keyed on program being null.
        if (program == null) {
            program = HdShaders.program("particles")
            vao = GL33C.glGenVertexArrays()
            buffer = GL33C.glGenBuffers()

            GL33C.glBindVertexArray(vao)
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, buffer)
            // The GPU buffer is sized once to the full capacity, and later draws only overwrite
            // its start.
            GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, upload.capacity().toLong(), GL33C.GL_STREAM_DRAW)
            // Per-emitter attributes: a vec4 at location 0 and a vec3 at location 1.
            GL33C.glEnableVertexAttribArray(0)
            // Each record is 28 bytes. Attribute 0 reads floats 0 to 3, and attribute 1 reads
            // floats 4 to 6 at byte offset 16.
            GL33C.glVertexAttribPointer(0, 4, GL33C.GL_FLOAT, false, 7 * 4, 0L)
            // With a divisor of PER_EMITTER, the attribute moves to the next record every 24
            // instances. Instances 0 to 23 read emitter 0, instances 24 to 47 read emitter 1, and
            // so on.
            GL33C.glVertexAttribDivisor(0, PER_EMITTER)
            GL33C.glEnableVertexAttribArray(1)
            GL33C.glVertexAttribPointer(1, 3, GL33C.GL_FLOAT, false, 7 * 4, 4L * 4)
            GL33C.glVertexAttribDivisor(1, PER_EMITTER)
        }
        val p = program!!

        upload.clear()
        // The float view starts at byte 0 and shares the bytes, so upload's own position stays at
        // 0. The limit then trims the data to the live records; 3 emitters, for example, give 21
        // floats, which is 84 bytes.
        upload.asFloatBuffer().put(lights.emitters, 0, emitters * 7)
        upload.limit(emitters * 7 * 4)

        GL33C.glBindVertexArray(vao)
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, buffer)
        GL33C.glBufferSubData(GL33C.GL_ARRAY_BUFFER, 0L, upload)

        // Blend, depth and cull state is saved here so the block after the draw can put it back.
        val blend = GL33C.glIsEnabled(GL33C.GL_BLEND)
        val src = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB)
        val dst = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB)
        val depthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK)
        val depthTest = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST)
        val cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE)

        // Additive blending, depth tested without depth writes.
        GL33C.glEnable(GL33C.GL_BLEND)
        GL33C.glBlendFunc(GL33C.GL_ONE, GL33C.GL_ONE)
        GL33C.glDepthMask(false)
        GL33C.glEnable(GL33C.GL_DEPTH_TEST)
        GL33C.glDisable(GL33C.GL_CULL_FACE)

        GL33C.glUseProgram(p.id)
        // Uniform locations are looked up by name on every draw.
        GL33C.glUniform1i(GL33C.glGetUniformLocation(p.id, "uHdScene"), 1)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(p.id, "uPerEmitter"), PER_EMITTER)
        matrix.clear(); matrix.put(view).flip()
        GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(p.id, "uView"), false, matrix)
        matrix.clear(); matrix.put(HdGl.state.matrixStack.projection()).flip()
        GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(p.id, "uProjection"), false, matrix)

        // Each instance is a 4-vertex triangle strip, one quad, and there are emitters × 24
        // instances. Ten emitters, for example, draw 240 quads.
        GL33C.glDrawArraysInstanced(GL33C.GL_TRIANGLE_STRIP, 0, 4, emitters * PER_EMITTER)
        RenderStats.drawCalls++
        lastParticles = emitters * PER_EMITTER

        // Because of the short-circuit, debugFrame advances only while the property is set, so one
        // line is printed every 200 draws.
        if (java.lang.System.getProperty("client.test.hdDebug") != null && debugFrame++ % 200 == 0) {
            println("HDDEBUG particles emitters=" + emitters)
        }

        // The flags are restored only where they differ from the state this method forced on.
        if (!blend) GL33C.glDisable(GL33C.GL_BLEND)
        GL33C.glBlendFunc(src, dst)
        GL33C.glDepthMask(depthMask)
        if (!depthTest) GL33C.glDisable(GL33C.GL_DEPTH_TEST)
        if (cull) GL33C.glEnable(GL33C.GL_CULL_FACE)

        // Rebinds the vertex array and array buffer recorded in HdGl.state, since this draw
        // replaced both.
        GL33C.glBindVertexArray(HdGl.state.vertexArray)
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, HdGl.state.boundArrayBuffer?.id ?: 0)
        // Restore the shared bindings and drop the cached program so the next draw rebinds.
        HdGl.state.invalidateProgramCache()
    }

    private var debugFrame = 0

    /**
     * Deletes whichever GL objects exist and zeroes the handles, so the next draw sets everything
     * up again.
     */
    fun release() {
        if (program != null) GL33C.glDeleteProgram(program!!.id)
        if (vao != 0) GL33C.glDeleteVertexArrays(vao)
        if (buffer != 0) GL33C.glDeleteBuffers(buffer)
        program = null
        vao = 0
        buffer = 0
    }

    companion object {
        /** Particle instances drawn per emitter. */
        const val PER_EMITTER = 24
    }
}
