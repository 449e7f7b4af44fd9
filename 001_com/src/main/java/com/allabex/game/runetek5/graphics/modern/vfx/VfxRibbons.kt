package com.allabex.game.runetek5.graphics.modern.vfx

import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import org.lwjgl.opengl.GL33
import org.lwjgl.system.MemoryUtil
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import javax.imageio.ImageIO
import kotlin.math.sqrt

/**
 * Ribbon trails (projectile streaks) drawn over the scene after post-processing. A ribbon follows
 * its [Anchor] while the anchor reports a position, then fades out over its persist time. Ribbons
 * are grouped by an owner key so a caller can cancel all of its own at once.
 */
object VfxRibbons {

    /** Writes the current world position into `out[0..2]`; returns false once the source is gone. */
    fun interface Anchor {
        fun sample(out: FloatArray): Boolean
    }

    /**
     * Points start at room for 64, double up to MAX_POINTS, then slide. The array never grows past
     * 1024 floats.
     */
    private class Ribbon(
        val owner: Int,
        val anchor: Anchor,
        val flightEndMs: Long,
        val persistMs: Int,
        val width: Float,
        val core: Int,
        val edge: Int,
        val yOffset: Float,
        val additive: Boolean,
    ) {
        var points = FloatArray(4 * 64) // x, y, z, time (ms since start) per point
        var count = 0
        /**
         * -1 while the ribbon still follows its anchor, otherwise the time the head was lost. The
         * fade and removal both count from this time.
         */
        var headGoneMs = -1L
        val startMs = System.currentTimeMillis()

        fun add(x: Float, y: Float, z: Float, now: Long) {
            if (count > 0) {
                val i = (count - 1) * 4
                val dx = x - points[i]
                val dy = y - points[i + 1]
                val dz = z - points[i + 2]
                // Points closer than a few units add nothing visible.
                if (dx * dx + dy * dy + dz * dz < 4f) return
            }
            if ((count + 1) * 4 > points.size) {
                // At MAX_POINTS the oldest point is dropped and the rest shift down, so count
                // stays at 256 and the tail shortens.
                if (count >= MAX_POINTS) {
                    System.arraycopy(points, 4, points, 0, (count - 1) * 4)
                    count--
                } else {
                    points = points.copyOf(points.size * 2)
                }
            }
            val i = count * 4
            points[i] = x
            points[i + 1] = y
            points[i + 2] = z
            // Time is stored relative to startMs. A raw epoch millisecond value would lose its low
            // digits in a Float.
            points[i + 3] = (now - startMs).toFloat()
            count++
        }
    }

    private const val MAX_POINTS = 256
    private const val MAX_RIBBONS = 64
    private const val FLOATS_PER_VERTEX = 7

    private val ribbons = ArrayList<Ribbon>()
    /**
     * Scratch for anchor samples, shared by streak and frame.
     */
    private val sample = FloatArray(3)

    /** Wall-clock time until which [VfxRecorder] captures frames; 0 when not recording. */
    @JvmField
    @Volatile
    var recordUntil: Long = 0L

    private var program: ShaderProgram? = null
    private var failed = false
    private var vao = 0
    private var vbo = 0
    private var vertices: FloatBuffer? = null
    private var lastDrawMs = 0L

    private var copyFbo = 0
    private var copyTexture = 0
    private var copyWidth = 0
    private var copyHeight = 0

    /**
     * Queues a streak that follows [head] for [flightMs], then fades over [persistMs]. [core] and
     * [edge] are ARGB colours for the centre line and the sides. Returns false when the streak
     * cannot be drawn (renderer down or too many ribbons).
     */
    fun streak(owner: Int, head: Anchor, flightMs: Int, persistMs: Int, width: Float, core: Int, edge: Int, yOffset: Float, additive: Boolean): Boolean {
        if (failed || ribbons.size >= MAX_RIBBONS) return false
        val now = System.currentTimeMillis()
        val ribbon = Ribbon(owner, head, now + flightMs, persistMs, width, core, edge, yOffset, additive)
        // If the anchor is already gone, the ribbon starts empty, and the next frame marks its
        // head as lost.
        if (head.sample(sample)) ribbon.add(sample[0], sample[1] + yOffset, sample[2], now)
        synchronized(ribbons) { ribbons += ribbon }
        return true
    }

    /** Drops every ribbon queued by [owner]. */
    fun cancel(owner: Int) {
        synchronized(ribbons) { ribbons.removeAll { it.owner == owner } }
    }

    fun hasWork(): Boolean = synchronized(ribbons) { ribbons.isNotEmpty() }

    /** True until the ribbon program has been built (or has failed to build). */
    fun warmDue(): Boolean = program == null && !failed

    /** True while the post-process pass that draws ribbons has run in the last second. */
    fun rendererLive(): Boolean = !failed && System.currentTimeMillis() - lastDrawMs < 1_000L

    /** Builds the ribbon program ahead of first use; returns the number of programs built. */
    fun warmUp(): Int = if (ensureProgram()) 1 else 0

    /** Samples the anchors of live ribbons and retires faded ones. Called once per frame. */
    fun frame() {
        val now = System.currentTimeMillis()
        synchronized(ribbons) {
            val it = ribbons.iterator()
            while (it.hasNext()) {
                val r = it.next()
                if (r.headGoneMs < 0L) {
                    // Following stops at flightEndMs even while the anchor still reports a
                    // position.
                    if (now <= r.flightEndMs && r.anchor.sample(sample)) {
                        r.add(sample[0], sample[1] + r.yOffset, sample[2], now)
                    } else {
                        r.headGoneMs = now
                    }
                }
                // Removed only once persistMs has passed since the head was lost. Until then the
                // ribbon keeps fading in build.
                if (r.headGoneMs >= 0L && now - r.headGoneMs > r.persistMs) it.remove()
            }
        }
    }

    /**
     * Draws every ribbon into the bound framebuffer. [depthTexture] is the scene depth copy, read
     * through [uvOffsetX]/[uvOffsetY]/[uvScaleX]/[uvScaleY] at viewport ([vx], [vy], [vw], [vh]).
     */
    fun draw(
        viewProjection: FloatArray, inverseProjection: FloatArray, cameraPosition: FloatArray, depthTexture: Int,
        uvOffsetX: Float, uvOffsetY: Float, uvScaleX: Float, uvScaleY: Float,
        vx: Int, vy: Int, vw: Int, vh: Int,
    ) {
        // Stamped before any early return, so rendererLive reports that the pass runs, not that
        // anything was drawn.
        lastDrawMs = System.currentTimeMillis()
        if (!ensureProgram()) return
        val now = lastDrawMs
        // Geometry is built under the lock because frame adds points and removes ribbons
        // concurrently.
        val buffer = synchronized(ribbons) {
            // This return leaves draw, and the inline synchronized releases the lock.
            if (ribbons.isEmpty()) return
            build(now, cameraPosition)
        }
        val vertexCount = buffer.limit() / FLOATS_PER_VERTEX
        if (vertexCount == 0) return
        val shader = program!!

        val blend = GL33.glIsEnabled(GL33.GL_BLEND)
        val depthTest = GL33.glIsEnabled(GL33.GL_DEPTH_TEST)
        val cull = GL33.glIsEnabled(GL33.GL_CULL_FACE)
        val previousVao = GL33.glGetInteger(GL33.GL_VERTEX_ARRAY_BINDING)
        val previousTexture = GL33.glGetInteger(GL33.GL_TEXTURE_BINDING_2D)
        GL33.glEnable(GL33.GL_BLEND)
        // Depth testing is off. The scene depth reaches the shader as the uDepth texture on unit 0
        // instead.
        GL33.glDisable(GL33.GL_DEPTH_TEST)
        GL33.glDisable(GL33.GL_CULL_FACE)

        shader.bind()
        GL33.glUniformMatrix4fv(shader.getUniformLocation("uViewProjection"), false, viewProjection)
        GL33.glUniform2f(shader.getUniformLocation("uViewportOrigin"), vx.toFloat(), vy.toFloat())
        GL33.glUniform2f(shader.getUniformLocation("uViewportSize"), vw.toFloat(), vh.toFloat())
        GL33.glUniform2f(shader.getUniformLocation("uDepthUvOffset"), uvOffsetX, uvOffsetY)
        GL33.glUniform2f(shader.getUniformLocation("uDepthUvScale"), uvScaleX, uvScaleY)
        GL33.glUniform1i(shader.getUniformLocation("uDepth"), 0)
        GL33.glActiveTexture(GL33.GL_TEXTURE0)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, depthTexture)

        GL33.glBindVertexArray(vao)
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo)
        GL33.glBufferData(GL33.GL_ARRAY_BUFFER, buffer, GL33.GL_STREAM_DRAW)
        // Additive ribbons are drawn in their own pass, after the alpha-blended ones.
        var first = 0
        for (additive in booleanArrayOf(false, true)) {
            // alphaVertices comes from build. The first alphaVertices vertices are alpha-blended
            // and the rest additive.
            val count = if (additive) vertexCount - alphaVertices else alphaVertices
            if (count > 0) {
                if (additive) GL33.glBlendFunc(GL33.GL_SRC_ALPHA, GL33.GL_ONE) else GL33.glBlendFunc(GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA)
                GL33.glDrawArrays(GL33.GL_TRIANGLES, first, count)
            }
            first += count
        }
        GL33.glBindVertexArray(previousVao)
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, previousTexture)
        shader.unbind()

        GL33.glBlendFunc(GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA)
        if (!blend) GL33.glDisable(GL33.GL_BLEND)
        if (depthTest) GL33.glEnable(GL33.GL_DEPTH_TEST)
        if (cull) GL33.glEnable(GL33.GL_CULL_FACE)
    }

    /**
     * Written by build and read by draw for the same buffer.
     */
    private var alphaVertices = 0

    /** Camera-facing geometry of every ribbon: alpha-blended ribbons first, then additive ones. */
    private fun build(now: Long, camera: FloatArray): FloatBuffer {
        var segments = 0
        for (r in ribbons) if (r.count > 1) segments += r.count - 1
        // Each segment is two quads (edge-centre-edge), six vertices each.
        val needed = segments * 12 * FLOATS_PER_VERTEX
        var out = vertices
        if (out == null || out.capacity() < needed) {
            if (out != null) MemoryUtil.memFree(out)
            // The buffer never shrinks, holds at least 4096 floats, and the old one is freed only
            // when it is replaced.
            out = MemoryUtil.memAllocFloat(maxOf(needed, 4096))
            vertices = out
        }
        out!!.clear()
        alphaVertices = 0
        for (additive in booleanArrayOf(false, true)) {
            for (r in ribbons) {
                if (r.additive != additive || r.count < 2) continue
                // The fade is 1 while following, then falls linearly to 0 over persistMs.
                // maxOf(..., 1) keeps persistMs 0 from dividing by zero.
                val fade = if (r.headGoneMs < 0L) 1f else (1f - (now - r.headGoneMs).toFloat() / maxOf(r.persistMs, 1)).coerceIn(0f, 1f)
                for (s in 0 until r.count - 1) segment(out, r, s, fade, camera)
            }
            // Taken after the alpha pass, so it counts only the vertices written for non-additive
            // ribbons.
            if (!additive) alphaVertices = out.position() / FLOATS_PER_VERTEX
        }
        out.flip()
        return out
    }

    private fun segment(out: FloatBuffer, r: Ribbon, s: Int, fade: Float, camera: FloatArray) {
        val p = r.points
        val a = s * 4
        val b = a + 4
        val dx = p[b] - p[a]
        val dy = p[b + 1] - p[a + 1]
        val dz = p[b + 2] - p[a + 2]
        // Side vector: perpendicular to the segment and to the view direction.
        val cx = camera[0] - p[a]
        val cy = camera[1] - p[a + 1]
        val cz = camera[2] - p[a + 2]
        var sx = dy * cz - dz * cy
        var sy = dz * cx - dx * cz
        var sz = dx * cy - dy * cx
        val len = sqrt(sx * sx + sy * sy + sz * sz)
        // A segment pointing at the camera has no side vector and is skipped. Its vertices are
        // simply absent, and vertexCount comes from the buffer limit.
        if (len < 1e-4f) return
        // Scales the cross product to half the ribbon width.
        val half = r.width * 0.5f / len
        sx *= half; sy *= half; sz *= half
        // Older points are fainter, so the tail tapers off.
        val n = (r.count - 1).toFloat()
        // The oldest point is index 0 and has alpha 0. With 5 points, segment 0 runs 0 to 0.25 and
        // segment 3 runs 0.75 to 1, each times fade.
        val ta = fade * (s / n)
        val tb = fade * ((s + 1) / n)
        val core = r.core
        val edge = r.edge
        // left edge -> centre
        quad(out, p[a] - sx, p[a + 1] - sy, p[a + 2] - sz, p[b] - sx, p[b + 1] - sy, p[b + 2] - sz,
            p[a], p[a + 1], p[a + 2], p[b], p[b + 1], p[b + 2], edge, core, ta, tb)
        // centre -> right edge
        quad(out, p[a], p[a + 1], p[a + 2], p[b], p[b + 1], p[b + 2],
            p[a] + sx, p[a + 1] + sy, p[a + 2] + sz, p[b] + sx, p[b + 1] + sy, p[b + 2] + sz, core, edge, ta, tb)
    }

    private fun quad(
        out: FloatBuffer,
        ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float,
        cx: Float, cy: Float, cz: Float, dx: Float, dy: Float, dz: Float,
        colourAB: Int, colourCD: Int, alphaA: Float, alphaB: Float,
    ) {
        // Two triangles per quad: a-b-c and c-b-d. a and b lie on one side, c and d on the other.
        vertex(out, ax, ay, az, colourAB, alphaA)
        vertex(out, bx, by, bz, colourAB, alphaB)
        vertex(out, cx, cy, cz, colourCD, alphaA)
        vertex(out, cx, cy, cz, colourCD, alphaA)
        vertex(out, bx, by, bz, colourAB, alphaB)
        vertex(out, dx, dy, dz, colourCD, alphaB)
    }

    private fun vertex(out: FloatBuffer, x: Float, y: Float, z: Float, argb: Int, alpha: Float) {
        // ushr keeps the alpha byte unsigned for colours with the top bit set.
        val a = (argb ushr 24) and 0xFF
        out.put(x).put(y).put(z)
        // Each vertex takes FLOATS_PER_VERTEX floats: position xyz, then rgba.
        out.put(((argb shr 16) and 0xFF) / 255f).put(((argb shr 8) and 0xFF) / 255f).put((argb and 0xFF) / 255f)
        // A colour with no alpha byte is taken as opaque.
        out.put((if (a == 0) 1f else a / 255f) * alpha)
    }

    private fun ensureProgram(): Boolean {
        if (program != null) return true
        if (failed) return false
        try {
            program = ShaderProgram.createFromResources("/shaders/vfxRibbon.vert", "/shaders/vfxRibbon.frag")
            vao = GL33.glGenVertexArrays()
            vbo = GL33.glGenBuffers()
            GL33.glBindVertexArray(vao)
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo)
            // The stride is 28 bytes. The colour attribute starts at byte 12, after xyz.
            GL33.glVertexAttribPointer(0, 3, GL33.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, 0L)
            GL33.glEnableVertexAttribArray(0)
            GL33.glVertexAttribPointer(1, 4, GL33.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, 12L)
            GL33.glEnableVertexAttribArray(1)
            GL33.glBindVertexArray(0)
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, 0)
            return true
        } catch (e: RuntimeException) {
            // failed stays set until destroy, so streak refuses new ribbons and draw does nothing.
            failed = true
            System.err.println("[VfxRibbons] disabled: $e")
            return false
        }
    }

    /**
     * Copies the viewport ([vx], [vy], [vw], [vh]) of framebuffer [target] into a framebuffer of
     * its own, sized to the viewport, and returns that framebuffer (0 on failure). The caller's
     * framebuffer bindings are restored.
     */
    fun copySceneFor(target: Int, vx: Int, vy: Int, vw: Int, vh: Int): Int {
        if (vw <= 0 || vh <= 0) return 0
        val previousRead = GL33.glGetInteger(GL33.GL_READ_FRAMEBUFFER_BINDING)
        val previousDraw = GL33.glGetInteger(GL33.GL_DRAW_FRAMEBUFFER_BINDING)
        // The framebuffer and texture are created once. Texture storage is reallocated only when
        // the viewport size changes.
        if (copyFbo == 0 || copyWidth != vw || copyHeight != vh) {
            if (copyFbo == 0) {
                copyFbo = GL33.glGenFramebuffers()
                copyTexture = GL33.glGenTextures()
            }
            val previousTexture = GL33.glGetInteger(GL33.GL_TEXTURE_BINDING_2D)
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, copyTexture)
            GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA8, vw, vh, 0, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, null as ByteBuffer?)
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR)
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR)
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, previousTexture)
            GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, copyFbo)
            GL33.glFramebufferTexture2D(GL33.GL_FRAMEBUFFER, GL33.GL_COLOR_ATTACHMENT0, GL33.GL_TEXTURE_2D, copyTexture, 0)
            val complete = GL33.glCheckFramebufferStatus(GL33.GL_FRAMEBUFFER) == GL33.GL_FRAMEBUFFER_COMPLETE
            GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, previousRead)
            GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, previousDraw)
            // Bindings are already restored here. copyWidth stays unchanged, so the next call
            // tries to reallocate again.
            if (!complete) return 0
            copyWidth = vw
            copyHeight = vh
        }
        GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, target)
        GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, copyFbo)
        // Source and destination are the same size, so NEAREST gives a 1:1 copy.
        GL33.glBlitFramebuffer(vx, vy, vx + vw, vy + vh, 0, 0, vw, vh, GL33.GL_COLOR_BUFFER_BIT, GL33.GL_NEAREST)
        GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, previousRead)
        GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, previousDraw)
        return copyFbo
    }

    /**
     * A single-channel texture holding the luminance of the image at [path], or of one mid-grey
     * texel when the image is missing. Returns the GL texture name.
     */
    fun greyTexture(path: String): Int {
        val image: BufferedImage? = try {
            // A missing resource, or one ImageIO cannot read, leaves image null and gives a 1x1
            // texel of 128.
            VfxRibbons::class.java.getResourceAsStream(path)?.use { ImageIO.read(it) }
        } catch (e: java.io.IOException) {
            null
        }
        val w = image?.width ?: 1
        val h = image?.height ?: 1
        val pixels = MemoryUtil.memAlloc(w * h)
        try {
            for (y in 0 until h) for (x in 0 until w) {
                val v = if (image == null) 128 else {
                    val rgb = image.getRGB(x, y)
                    (((rgb shr 16) and 0xFF) * 299 + ((rgb shr 8) and 0xFF) * 587 + (rgb and 0xFF) * 114) / 1000
                }
                pixels.put(v.toByte())
            }
            pixels.flip()
            val texture = GL33.glGenTextures()
            val previous = GL33.glGetInteger(GL33.GL_TEXTURE_BINDING_2D)
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, texture)
            // Each row is w bytes, which need not be a multiple of 4. Unpack alignment is 1 for
            // the upload and back to GL's default 4 afterwards.
            GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, 1)
            GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_R8, w, h, 0, GL33.GL_RED, GL33.GL_UNSIGNED_BYTE, pixels)
            GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, 4)
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR)
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR)
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_REPEAT)
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_REPEAT)
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, previous)
            return texture
        } finally {
            // glTexImage2D has copied the data by the time it returns, so the staging bytes can be
            // freed even after an exception.
            MemoryUtil.memFree(pixels)
        }
    }

    /** Releases every GL object and drops all ribbons. */
    fun destroy() {
        synchronized(ribbons) { ribbons.clear() }
        program?.destroy()
        program = null
        if (vao != 0) GL33.glDeleteVertexArrays(vao)
        if (vbo != 0) GL33.glDeleteBuffers(vbo)
        if (copyFbo != 0) GL33.glDeleteFramebuffers(copyFbo)
        if (copyTexture != 0) GL33.glDeleteTextures(copyTexture)
        vao = 0; vbo = 0; copyFbo = 0; copyTexture = 0; copyWidth = 0; copyHeight = 0
        vertices?.let { MemoryUtil.memFree(it) }
        vertices = null
        // Cleared so the next use tries to build the program again.
        failed = false
    }
}
