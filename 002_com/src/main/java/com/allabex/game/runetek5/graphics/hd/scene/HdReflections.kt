/*
 * Renders a mirrored view of the HD world into an offscreen half-size colour and depth target that
 * the water surface samples. render gets the water height from waterPlane and saves the GL
 * pipeline state it will change. It then builds mirror matrices from the current modelview and
 * projection and draws static models, dynamic models and sky with two lazily built shader
 * programs. Afterwards it restores the saved state and publishes the viewport. The programs,
 * framebuffer, texture and depth renderbuffer persist across frames and are reallocated only when
 * the viewport size changes. Lights, fog and matrices are read from HdGl.state, so the camera pass
 * must have set them before render is called.
 */
package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.hd.HdGround
import com.allabex.game.runetek5.graphics.hd.HdToolkit
import com.allabex.game.runetek5.graphics.hd.gl.CoreGl
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.graphics.hd.gl.HdShaders
import com.allabex.game.runetek5.graphics.hd.gl.Mat4
import com.allabex.game.runetek5.graphics.hd.gl.WebGLProgram
import com.allabex.game.runetek5.config.Resource

import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.util.Arrays

import javax.imageio.ImageIO

import kotlin.math.max

import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL33C

/**
 * Planar reflections of the HD world in the water surface.
 *
 * The world is drawn once into a half-resolution colour + depth target, from the camera
 * mirrored in the water plane, with the sky drawn into it too when the sky is on. The
 * result is left bound on [UNIT], and the GL state's hdReflection holds the viewport it
 * belongs to (its width stays 0 when no reflection was drawn).
 *
 * The knobs: HdSettings.reflections; client.test.hdReflectionParts picks what is drawn;
 * client.test.hdReflectionShot=path writes the reflection target out as a PNG every
 * 120 frames.
 */
class HdReflections {

    /**
     * Built on first use and kept for every later frame; each program's sampler bindings are set
     * once, when it is created.
     */
    private var program: WebGLProgram? = null
    private var dynamicProgram: WebGLProgram? = null

    /** Counts frames for the client.test.hdDebug readout, which prints every 60th. */
    private var debugFrame = 0

    /**
     * GL object names, where 0 means not yet created; width and height are the size the texture
     * and renderbuffer were last allocated at.
     */
    private var framebuffer: Int = 0
    private var texture: Int = 0
    private var depth: Int = 0
    private var width: Int = 0
    private var height: Int = 0

    /** client.test.hdReflectionShot=path writes the mirror image to a PNG every 120 frames. */
    private val SHOT: String? = System.getProperty("client.test.hdReflectionShot")

    /** What to draw: static, dynamic and sky, plus the nomirror, now and late switches. */
    private val PARTS: String = System.getProperty("client.test.hdReflectionParts") ?: "static,dynamic,sky"
    /**
     * Counts only frames that reach the shot check with SHOT set, because the && stops the
     * increment otherwise; the first PNG is written on the 120th such frame.
     */
    private var shotFrame = 0
    /**
     * A direct buffer reused every frame to receive the four colour write-mask flags from
     * glGetBooleanv, since LWJGL fills off-heap buffers.
     */
    private val colourMask: ByteBuffer = ByteBuffer.allocateDirect(4)

    /**
     * Returns the cached program, or compiles it and points its sampler uniforms at fixed texture
     * units. Those bindings are program state, so setting them once is enough. This leaves the
     * program bound, and render binds it again anyway.
     */
    private fun ensureProgram(): WebGLProgram {
        program?.let { return it }
        val p = HdShaders.program("reflect")
        GL33C.glUseProgram(p.id)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(p.id, "uMaterials"), 12)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(p.id, "uSmallLinear"), 8)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(p.id, "uLargeLinear"), 10)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(p.id, "uFineLinear"), 28)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(p.id, "uHdScene"), 1)
        program = p
        return p
    }

    private fun ensureDynamicProgram(): WebGLProgram {
        dynamicProgram?.let { return it }
        val p = HdShaders.program("reflect_dynamic")
        GL33C.glUseProgram(p.id)
        GL33C.glUniform1i(GL33C.glGetUniformLocation(p.id, "uHdScene"), 1)
        dynamicProgram = p
        return p
    }

    /**
     * Returns early when the target already has this size. The first call generates the names; a
     * resize reuses them and only reallocates storage. This leaves UNIT's texture and the draw
     * framebuffer bound, so render unbinds the texture at once.
     */
    private fun ensureTarget(w: Int, h: Int) {
        if (framebuffer != 0 && width == w && height == h) return
        if (framebuffer == 0) {
            framebuffer = GL33C.glGenFramebuffers()
            texture = GL33C.glGenTextures()
            depth = GL33C.glGenRenderbuffers()
        }
        width = w
        height = h

        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + UNIT)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture)
        // A null pointer allocates storage without uploading, so the contents are undefined until
        // render clears them.
        GL33C.glTexImage2D(
            GL33C.GL_TEXTURE_2D,
            0,
            GL33C.GL_RGBA8,
            w,
            h,
            0,
            GL33C.GL_RGBA,
            GL33C.GL_UNSIGNED_BYTE,
            null as ByteBuffer?,
        )
        // Linear filtering blends neighbouring texels of the half-size image, and clamping stops
        // lookups near an edge from wrapping to the opposite edge.
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR)
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR)
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE)
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE)

        GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, depth)
        // The depth buffer is a renderbuffer, not a texture, because it is only used for depth
        // testing within this pass and is never sampled.
        GL33C.glRenderbufferStorage(GL33C.GL_RENDERBUFFER, GL33C.GL_DEPTH_COMPONENT24, w, h)
        GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, 0)

        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, framebuffer)
        GL33C.glFramebufferTexture2D(
            GL33C.GL_DRAW_FRAMEBUFFER,
            GL33C.GL_COLOR_ATTACHMENT0,
            GL33C.GL_TEXTURE_2D,
            texture,
            0,
        )
        GL33C.glFramebufferRenderbuffer(
            GL33C.GL_DRAW_FRAMEBUFFER,
            GL33C.GL_DEPTH_ATTACHMENT,
            GL33C.GL_RENDERBUFFER,
            depth,
        )
    }

    /**
     * Renders the mirrored world into the reflection target and leaves it bound on [UNIT].
     * On success the GL state's hdReflection holds the viewport; otherwise its width is 0.
     */
    fun render(
        toolkit: HdToolkit,
        scene: HdSceneRenderer,
        post: HdPost,
        shadows: HdShadows,
    ) {
        // Zeroing the width first means every early return below leaves the published reflection
        // marked as absent.
        val s = HdGl.state
        s.hdReflection[2] = 0.0f
        if (!HdSettings.reflections || HdSettings.water == 0) return
        val plane = waterPlane()
        if (plane.isNaN()) return
        // Because of the short-circuit, debugFrame advances only while the property is set, so the
        // line prints on the 1st, 61st, 121st and later debug frames.
        if (System.getProperty("client.test.hdDebug") != null &&
            debugFrame++ % 60 == 0
        ) {
            val player = PlayerUpdate.MY_PLAYER
            System.out.println(
                "HDDEBUG reflection plane y " +
                    plane +
                    (if (player != null) " player " + player.x + "," + player.y + "," + player.z else ""),
            )
        }

        // Draws already queued are sent out before any binding changes, so they land in the camera
        // target.
        HdGl.flushImmediate()
        val savedFramebuffer = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING)
        val savedReadFramebuffer = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING)
        val viewport = IntArray(4)
        GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport)
        // This returns before any state is changed, so nothing needs restoring.
        if (viewport[2] < 2 || viewport[3] < 2) return

        // Snapshot of every piece of state the pass changes; the block at the end puts each one
        // back.
        val scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST)
        val blend = GL33C.glIsEnabled(GL33C.GL_BLEND)
        val cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE)
        val depthTest = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST)
        val depthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK)
        val depthFunc = GL33C.glGetInteger(GL33C.GL_DEPTH_FUNC)
        GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, colourMask)
        val elementBuffer = GL33C.glGetInteger(GL33C.GL_ELEMENT_ARRAY_BUFFER_BINDING)
        val activeTexture = s.activeTextureUnit

        val mv = s.matrixStack.modelview()
        // Copies keep the camera matrices fixed for the whole pass, whatever the stack holds
        // meanwhile.
        val view = Arrays.copyOf(mv, mv.size)
        val pm = s.matrixStack.projection()
        val projection = Arrays.copyOf(pm, pm.size)

        // The mirror of the view: first reflect the world in the plane, then look at
        // that place with the same lens.
        val reflect = Mat4.identity()
        // Column-major reflection in the plane y = plane, mapping y to 2·plane − y; with plane
        // 100, a point at y 130 maps to 70.
        reflect[5] = -1.0f
        reflect[13] = 2.0f * plane
        // view × reflect applies the reflection to world points before the camera's view.
        val mirrored = Mat4.multiply(view, reflect)

        // World to clip space, through the mirror.
        val worldToClip = Mat4.multiply(projection, mirrored)

        // If the view cannot be inverted, the pass is skipped before anything is bound.
        val invView = Mat4.invert(view) ?: return
        // Mirrors only the camera position's y in the inverse view: a camera at y 160 over a plane
        // at 100 moves to 40. The rotation columns are left as they are.
        invView[13] = 2.0f * plane - invView[13]
        // The combined matrix handed to the sky pass, built from the mirrored view and the inverse
        // view with its position mirrored.
        val pVreflectInv = Mat4.multiply(
            projection,
            Mat4.multiply(mirrored, invView),
        )

        // Half the viewport, clamped to at least 1; for example, a 1023×767 viewport gives
        // 511×383.
        ensureTarget(max(1, viewport[2] / 2), max(1, viewport[3] / 2))

        // Fixed state for the pass. Culling is off because a reflection reverses triangle winding,
        // so front faces would be culled.
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, framebuffer)
        GL33C.glViewport(0, 0, width, height)
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST)
        GL33C.glDisable(GL33C.GL_BLEND)
        GL33C.glDisable(GL33C.GL_CULL_FACE)
        GL33C.glEnable(GL33C.GL_DEPTH_TEST)
        GL33C.glDepthFunc(GL33C.GL_LESS)
        GL33C.glDepthMask(true)
        GL33C.glColorMask(true, true, true, true)
        // The reflection shaders clip against uPlane through clip distance 0.
        GL33C.glEnable(GL33C.GL_CLIP_DISTANCE0)
        // The reflection texture must not stay bound while it is the render target.
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + UNIT)
        // Sampling a texture while it is also the render target is a feedback loop, so UNIT is
        // emptied for the pass and rebound at the end.
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0)
        // Cleared to transparent black, so texels where nothing was drawn keep alpha 0.
        GL33C.glClearColor(0f, 0f, 0f, 0f)
        GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT or GL33C.GL_DEPTH_BUFFER_BIT)

        // The static draw gets the full mirrored transform, plus the plain and mirrored views
        // separately.
        val p = ensureProgram()
        GL33C.glUseProgram(p.id)
        GL33C.glUniformMatrix4fv(
            GL33C.glGetUniformLocation(p.id, "uWorldToClip"),
            false,
            worldToClip,
        )
        GL33C.glUniformMatrix4fv(
            GL33C.glGetUniformLocation(p.id, "uView"),
            false,
            view,
        )
        GL33C.glUniformMatrix4fv(
            GL33C.glGetUniformLocation(p.id, "uMirroredView"),
            false,
            mirrored,
        )
        GL33C.glUniform1f(GL33C.glGetUniformLocation(p.id, "uPlane"), plane)

        // Lights and fog follow the camera pass's own state.
        CoreGl.uniform4fv(GL33C.glGetUniformLocation(p.id, "uGlobalAmbient"), s.globalAmbient)
        // Two directional lights, with the enable flag carried in w as 1 or 0.
        for (i in 0 until 2) {
            val pos = s.lightPosition[i]
            GL33C.glUniform4f(
                GL33C.glGetUniformLocation(p.id, "uDirLight[$i]"),
                pos[0],
                pos[1],
                pos[2],
                if (s.lightEnabled[i]) 1f else 0f,
            )
            CoreGl.uniform4fv(GL33C.glGetUniformLocation(p.id, "uDirDiffuse[$i]"), s.lightDiffuse[i])
        }
        CoreGl.uniform4fv(GL33C.glGetUniformLocation(p.id, "uFogColor"), s.fogColor)
        // With fog off, start and end are pushed to 1e9 and 2e9, so no fragment in practice gets
        // any fog.
        GL33C.glUniform1f(
            GL33C.glGetUniformLocation(p.id, "uFogStart"),
            if (s.fogEnabled) s.fogStart else 1.0e9f,
        )
        GL33C.glUniform1f(
            GL33C.glGetUniformLocation(p.id, "uFogEnd"),
            if (s.fogEnabled) s.fogEnd else 2.0e9f,
        )

        // Materials are bound before the static draw that uses them.
        scene.bindMaterials()
        // PARTS is tested by substring, so "dynamic,sky" skips the static models.
        if (PARTS.contains("static")) {
            scene.drawAllForBake(p, MODELS_UNIT)
        }

        // Dynamic models use their own program.
        val dp = ensureDynamicProgram()
        // Uniforms belong to each program, so the same lights, fog and plane are set again on the
        // dynamic program.
        GL33C.glUseProgram(dp.id)
        GL33C.glUniformMatrix4fv(
            GL33C.glGetUniformLocation(dp.id, "uMirroredView"),
            false,
            mirrored,
        )
        GL33C.glUniform1f(GL33C.glGetUniformLocation(dp.id, "uPlane"), plane)
        CoreGl.uniform4fv(GL33C.glGetUniformLocation(dp.id, "uGlobalAmbient"), s.globalAmbient)
        for (i in 0 until 2) {
            val pos = s.lightPosition[i]
            GL33C.glUniform4f(
                GL33C.glGetUniformLocation(dp.id, "uDirLight[$i]"),
                pos[0],
                pos[1],
                pos[2],
                if (s.lightEnabled[i]) 1f else 0f,
            )
            CoreGl.uniform4fv(GL33C.glGetUniformLocation(dp.id, "uDirDiffuse[$i]"), s.lightDiffuse[i])
        }
        CoreGl.uniform4fv(GL33C.glGetUniformLocation(dp.id, "uFogColor"), s.fogColor)
        GL33C.glUniform1f(
            GL33C.glGetUniformLocation(dp.id, "uFogStart"),
            if (s.fogEnabled) s.fogStart else 1.0e9f,
        )
        GL33C.glUniform1f(
            GL33C.glGetUniformLocation(dp.id, "uFogEnd"),
            if (s.fogEnabled) s.fogEnd else 2.0e9f,
        )
        if (PARTS.contains("dynamic")) {
            // "nomirror" swaps in the unmirrored transform. "now" gives mode 1 and "late" gives
            // mode 2, with "now" winning when both are present; otherwise the mode is 0.
            shadows.drawReflected(
                dp,
                if (PARTS.contains("nomirror")) Mat4.multiply(projection, view) else worldToClip,
                view,
                DYNAMIC_TEXTURE_UNIT,
                if (PARTS.contains("now")) 1 else if (PARTS.contains("late")) 2 else 0,
                plane,
            )
        }
        // Clip distance 0 is turned off before the sky draw and stays off once the pass ends.
        GL33C.glDisable(GL33C.GL_CLIP_DISTANCE0)

        if (HdSettings.sky && PARTS.contains("sky")) {
            post.drawSky(pVreflectInv, true)
        }

        // Reads the target back through the read binding, which is then restored at once to the
        // saved value.
        if (SHOT != null && ++shotFrame % 120 == 0) {
            val pixels = BufferUtils.createByteBuffer(width * height * 4)
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, framebuffer)
            GL33C.glReadPixels(
                0,
                0,
                width,
                height,
                GL33C.GL_RGBA,
                GL33C.GL_UNSIGNED_BYTE,
                pixels,
            )
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, savedReadFramebuffer)
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Four bytes per pixel, in rows starting from the bottom; with width 512,
                    // pixel (3, 2) starts at (2·512+3)·4 = 4108.
                    val i = (y * width + x) * 4
                    val r = pixels.get(i).toInt() and 255
                    val g = pixels.get(i + 1).toInt() and 255
                    val b = pixels.get(i + 2).toInt() and 255
                    val a = pixels.get(i + 3).toInt() and 255
                    // flip vertically: GL rows are bottom-up
                    image.setRGB(x, height - 1 - y, (a shl 24) or (r shl 16) or (g shl 8) or b)
                }
            }
            ImageIO.write(image, "png", File(SHOT))
            println("HDDEBUG reflection saved $SHOT (${width}x$height)")
        }

        // Restore the target and the pipeline state saved above.
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, savedFramebuffer)
        // The full viewport comes back, not the half-size one used for the pass.
        GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
        if (scissor) GL33C.glEnable(GL33C.GL_SCISSOR_TEST)
        if (blend) GL33C.glEnable(GL33C.GL_BLEND)
        if (cull) GL33C.glEnable(GL33C.GL_CULL_FACE)
        // The pass enabled depth testing and disabled scissor, blend and cull, so each is flipped
        // back only if it differed before.
        if (!depthTest) GL33C.glDisable(GL33C.GL_DEPTH_TEST)
        GL33C.glDepthFunc(depthFunc)
        GL33C.glDepthMask(depthMask)
        GL33C.glColorMask(
            colourMask[0] != 0.toByte(),
            colourMask[1] != 0.toByte(),
            colourMask[2] != 0.toByte(),
            colourMask[3] != 0.toByte(),
        )
        // The vertex array and buffers are rebound from the tracked state and the saved element
        // binding, since the draws above may have changed them.
        GL33C.glBindVertexArray(s.vertexArray)
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, s.boundArrayBuffer?.id ?: 0)
        GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, elementBuffer)
        // The finished reflection is left on UNIT with no sampler object, so the texture's own
        // linear and clamp parameters apply.
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + UNIT)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture)
        GL33C.glBindSampler(UNIT, 0)
        // Restores the active unit the state tracker believes is current.
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + activeTexture)
        // The programs were switched directly through GL, so the state's program cache is
        // invalidated.
        s.invalidateProgramCache()
        // The full-size viewport is published. A nonzero width here is the only signal that a
        // reflection was drawn this frame.
        s.hdReflection[0] = viewport[0].toFloat()
        s.hdReflection[1] = viewport[1].toFloat()
        s.hdReflection[2] = viewport[2].toFloat()
        s.hdReflection[3] = viewport[3].toFloat()
    }

    /**
     * The water plane's y: the current level's if it has one, else the first level's
     * that does; NaN when there is none.
     */
    private fun waterPlane(): Float {
        // A missing region, scene or height map at any step gives NaN, so render skips the pass.
        val grounds = Resource.mapRegion?.scene?.surfaceHeightmap
        if (grounds == null) return Float.NaN

        // The current level first.
        val level = PlayerUpdate.MY_PLAYER_PLANE
        // A level outside the array skips straight to the scan below.
        if (level in grounds.indices) {
            // Entries that are not HdGround, or that have no water plane, count as having no
            // water.
            val plane = (grounds[level] as? HdGround)?.hdWaterPlaneY ?: Float.NaN
            if (!plane.isNaN()) return plane
        }
        // The scan starts at index 0, and the first level with water wins. If level 2 has none but
        // levels 0 and 1 do, level 0's height is used.
        for (ground in grounds) {
            val plane = (ground as? HdGround)?.hdWaterPlaneY ?: Float.NaN
            if (!plane.isNaN()) return plane
        }
        return Float.NaN
    }

    /**
     * UNIT is public so other passes can sample the reflection; the other two units are only
     * passed to the draw calls.
     */
    companion object {
        /** Texture unit the reflection image is left bound on. */
        const val UNIT: Int = 26

        /** Unit handed to the static scene draw. */
        private const val MODELS_UNIT: Int = 23

        /** Unit handed to the dynamic models' reflected draw. */
        private const val DYNAMIC_TEXTURE_UNIT: Int = 27
    }
}
