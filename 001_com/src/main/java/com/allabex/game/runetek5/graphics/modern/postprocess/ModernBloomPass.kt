/*
 * Adds bloom to a rendered frame: begin lazily builds shaders and offscreen targets, then sends
 * later scene draws into a depth-backed scene framebuffer. composite then blits the scene down a
 * halving chain, bright-passes the smallest level into a 256x256 target, blurs horizontally into
 * the second target and vertically back, and draws scene plus bloom into the caller's framebuffer.
 * The active flag ties begin to the matching composite or abort. Any creation failure latches
 * failed, and begin refuses from then on.
 */
package com.allabex.game.runetek5.graphics.modern.postprocess

import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.ShaderResources
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.framebuffer.FilterType
import com.allabex.game.runetek5.graphics.modern.framebuffer.Framebuffer
import com.allabex.game.runetek5.utils.MathUtils
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL30

class ModernBloomPass {
    private var sceneFbo: Framebuffer? = null
    private val levels = ArrayList<Framebuffer>()
    private var bloomA: Framebuffer? = null
    private var bloomB: Framebuffer? = null
    private var brightShader: ShaderProgram? = null
    private var blurShader: ShaderProgram? = null
    private var compositeShader: ShaderProgram? = null
    private var vao: VertexArray? = null

    var width = 0; private set
    var height = 0; private set
    /** True only between [begin] and [composite] — the scene is redirected while set. */
    var active = false; private set
    var composites = 0L; private set
    var failed = false; private set

    /**
     * brightShader doubles as the "already built" marker. Shader sources load lazily inside this
     * try, so a missing resource is caught here like a compile error and sets failed.
     */
    private fun ensureShaders(): Boolean {
        if (brightShader != null) return true
        return try {
            brightShader = ShaderProgram.createFromSource(FULLSCREEN_VERT, BRIGHT_FRAG)
            blurShader = ShaderProgram.createFromSource(FULLSCREEN_VERT, BLUR_FRAG)
            compositeShader = ShaderProgram.createFromSource(FULLSCREEN_VERT, COMPOSITE_FRAG)
            vao = VertexArray()
            true
        } catch (t: Throwable) {
            System.err.println("[ModernBloomPass] shader creation failed: $t")
            failed = true
            false
        }
    }

    /**
     * Returns null when the framebuffer cannot be completed, after freeing the partly built
     * object.
     */
    private fun colorTarget(w: Int, h: Int, depth: Boolean): Framebuffer? {
        val fb = Framebuffer(w, h).addColorAttachment(0, FilterType.LINEAR)
        if (depth) fb.addDepthRenderbuffer()
        if (!fb.create()) {
            fb.destroy()
            return null
        }
        return fb
    }

    /**
     * Targets are reused only for an identical size. Any resize rebuilds the whole set, and a
     * failed allocation sets failed and returns false.
     */
    private fun ensureTargets(w: Int, h: Int): Boolean {
        if (sceneFbo != null && width == w && height == h) return true
        releaseTargets()
        width = w
        height = h

        // The scene needs a depth buffer; the downsample and blur targets do not.
        sceneFbo = colorTarget(w, h, depth = true) ?: run { failed = true; return false }

        // Progressive downsample chain: halve each side until both are <= 256,
        // then the two square 256x256 bloom targets.
        var lw = MathUtils.furtestBitValue(w)
        var lh = MathUtils.furtestBitValue(h)
        // Each side halves only while it is above 256, and each level is recorded before halving.
        // For example, starting at 1024x512 adds 1024x512 and 512x256, then stops at 256x256 with
        // two levels.
        while (lw > BLOOM_RES || lh > BLOOM_RES) {
            levels += colorTarget(lw, lh, depth = false) ?: run { failed = true; return false }
            if (lw > BLOOM_RES) lw = lw shr 1
            if (lh > BLOOM_RES) lh = lh shr 1
        }
        // Both bloom targets are fixed at 256x256 whatever the window size, so blur cost does not
        // grow with resolution.
        bloomA = colorTarget(BLOOM_RES, BLOOM_RES, depth = false) ?: run { failed = true; return false }
        bloomB = colorTarget(BLOOM_RES, BLOOM_RES, depth = false) ?: run { failed = true; return false }

        System.err.println("[ModernBloomPass] targets ${w}x$h, downsample levels=${levels.size}")
        return true
    }

    private fun releaseTargets() {
        sceneFbo?.destroy(); sceneFbo = null
        levels.forEach { it.destroy() }; levels.clear()
        bloomA?.destroy(); bloomA = null
        bloomB?.destroy(); bloomB = null
        width = 0; height = 0
    }

    /** Redirects subsequent draws into the scene target. */
    fun begin(w: Int, h: Int): Boolean {
        // failed is never reset, so after one failure every later begin returns false and the
        // caller keeps drawing unredirected.
        if (failed || w <= 0 || h <= 0) return false
        if (!ensureShaders() || !ensureTargets(w, h)) return false
        rebind()
        // This is set only after targets exist, so composite and abort can rely on the scene
        // target holding the frame.
        active = true
        return true
    }

    /** Re-binds the scene target and its viewport after a framebuffer change. */
    fun rebind() {
        // This does nothing before the first successful begin.
        val fb = sceneFbo ?: return
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fb.id)
        GL11.glViewport(0, 0, width, height)
    }

    private fun drawFullscreen() = GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3)

    /**
     * Stretches the whole source over the whole destination with linear filtering, so each chain
     * step averages the larger image down.
     */
    private fun blit(src: Framebuffer, dst: Framebuffer) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, src.id)
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, dst.id)
        GL30.glBlitFramebuffer(
            0, 0, src.width, src.height,
            0, 0, dst.width, dst.height,
            GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR,
        )
    }

    /** Runs bloom and composites onto [targetFbo] at [targetW] x [targetH]. */
    fun composite(targetFbo: Int, targetW: Int, targetH: Int, whitePoint: Float, bloom: Float, brightpass: Float) {
        val scene = sceneFbo
        val a = bloomA
        val b = bloomB
        val bright = brightShader
        val blur = blurShader
        val comp = compositeShader
        val quad = vao
        // A missing begin or any missing resource falls back to abort, which still gets the frame
        // to the target.
        if (!active || scene == null || a == null || b == null ||
            bright == null || blur == null || comp == null || quad == null
        ) {
            abort(targetFbo, targetW, targetH)
            return
        }
        // This is cleared before drawing, so a second composite without a new begin goes through
        // abort.
        active = false

        // These are turned off so fullscreen passes are not depth-rejected, blended, clipped or
        // culled. They are not restored afterwards.
        GL11.glDisable(GL11.GL_DEPTH_TEST)
        GL11.glDisable(GL11.GL_BLEND)
        GL11.glDisable(GL11.GL_SCISSOR_TEST)
        GL11.glDisable(GL11.GL_CULL_FACE)

        // 1. The downsample chain, via linearly filtered blits.
        var src: Framebuffer = scene
        // After the loop, src is the smallest level, or the scene itself when both sides already
        // fit within 256 and there are no levels.
        for (level in levels) {
            blit(src, level)
            src = level
        }

        quad.bind()
        GL13.glActiveTexture(GL13.GL_TEXTURE0)

        // 2. Bright pass: smallest chain level -> bloomA(256).
        a.bind()
        bright.bind()
        bright.setUniform("uSceneTex", 0)
        bright.setUniform("uWhitePoint", whitePoint)
        // whitePoint is used only here, and it thresholds the downsampled image into bloomA.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, src.getColorTexture(0))
        drawFullscreen()

        // 3. Blur, ping-pong: horizontal into bloomB, vertical back into bloomA.
        //    The texel step matches the 256x256 targets.
        blur.bind()
        blur.setUniform("uBaseTex", 0)
        // One texel of the 256-wide bloom targets, applied along x first and then along y.
        val step = BLUR_STEP
        b.bind()
        blur.setUniform("uStep", step, 0f)
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, a.getColorTexture(0))
        drawFullscreen()
        // The vertical pass writes back into a, so a ends up holding the final blurred bloom
        // sampled below.
        a.bind()
        blur.setUniform("uStep", 0f, step)
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, b.getColorTexture(0))
        drawFullscreen()

        // 4. Composite to the real target at full size.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, targetFbo)
        // The viewport is set explicitly to the target size so the composite covers the whole
        // output.
        GL11.glViewport(0, 0, targetW, targetH)
        comp.bind()
        comp.setUniform("uSceneTex", 0)
        comp.setUniform("uBloomTex", 1)
        // Two components in this order: brightpass first, then bloom strength.
        comp.setUniform("uParams", brightpass, bloom)
        GL13.glActiveTexture(GL13.GL_TEXTURE1)
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, a.getColorTexture(0))
        GL13.glActiveTexture(GL13.GL_TEXTURE0)
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, scene.getColorTexture(0))
        drawFullscreen()

        // Both units are cleared and unit 0 is left active for later draws.
        GL13.glActiveTexture(GL13.GL_TEXTURE1)
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0)
        GL13.glActiveTexture(GL13.GL_TEXTURE0)
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0)
        comp.unbind()
        quad.unbind()
        // This counts only composites that ran the full pipeline, not aborts.
        composites++
    }

    /**
     * Recovery path: if [begin] redirected the frame into the scene target, the
     * frame is still copied to the real target with a filtered blit.
     */
    fun abort(targetFbo: Int, targetW: Int, targetH: Int) {
        // The scene copy happens only when begin had redirected the frame. Otherwise this just
        // restores the target framebuffer and viewport.
        val scene = sceneFbo
        val wasActive = active
        active = false
        if (wasActive && scene != null) {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, scene.id)
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, targetFbo)
            // Blits respect the scissor test, so a leftover scissor rectangle would clip the copy.
            GL11.glDisable(GL11.GL_SCISSOR_TEST)
            GL30.glBlitFramebuffer(
                0, 0, scene.width, scene.height,
                0, 0, targetW, targetH,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR,
            )
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, targetFbo)
        GL11.glViewport(0, 0, targetW, targetH)
    }

    /** Deletes every GL object. */
    fun destroy() {
        // Shaders are rebuilt on the next begin because brightShader becomes null, but a latched
        // failed still blocks begin.
        active = false
        releaseTargets()
        brightShader?.destroy(); brightShader = null
        blurShader?.destroy(); blurShader = null
        compositeShader?.destroy(); compositeShader = null
        vao?.destroy(); vao = null
    }

    companion object {
        /**
         * This is both the downsample stop threshold and the side length of the two bloom targets.
         */
        private const val BLOOM_RES = 256
        private const val BLUR_STEP = 1f / 256f

        private val FULLSCREEN_VERT by lazy { ShaderResources.loadText("/shaders/bloomFullscreen.vert") }
        private val BRIGHT_FRAG by lazy { ShaderResources.loadText("/shaders/bloomBright.frag") }
        private val BLUR_FRAG by lazy { ShaderResources.loadText("/shaders/bloomBlur.frag") }
        private val COMPOSITE_FRAG by lazy { ShaderResources.loadText("/shaders/bloomComposite.frag") }
    }

}
