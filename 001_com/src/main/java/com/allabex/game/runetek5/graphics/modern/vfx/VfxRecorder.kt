package com.allabex.game.runetek5.graphics.modern.vfx

import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import org.lwjgl.opengl.GL33
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * Records a fixed window of frames to numbered JPEGs for offline frame-by-frame review.
 *
 * On its own thread: try to capture every frame, but if frames arrive faster than the encoder +
 * disk can absorb, DROP the newest frame rather than stall the GL thread or grow the queue without
 * bound.
 *
 * Writes f%05d.jpg (f00000.jpg …) plus times.txt (index → ms since start, so dropped frames
 * translate to real time). Trigger:  vfx record 2.5   /   vfx record stop
 */
object VfxRecorder {
    private class Frame(val index: Int, val w: Int, val h: Int, val pixels: ByteBuffer, val atMs: Long)

    /**
     * Bounded at 48 frames; a full queue makes offer fail and the frame is counted as dropped
     * instead of blocking the GL thread.
     */
    private val queue = ArrayBlockingQueue<Frame>(48)
    private var dir: File? = null
    private var index = 0
    private var dropped = 0
    private var started = 0L
    private var fbo = 0
    private var tex = 0
    private var fboWidth = 0
    private var fboHeight = 0
    @Volatile private var writer: Thread? = null
    @Volatile private var armed = false
    private val times = StringBuilder()

    private const val MAX_W = 1280

    /** Capture the current frame if the window is active. Called right after the scene draw. */
    fun frame(vx: Int, vy: Int, vw: Int, vh: Int) {
        val now = System.currentTimeMillis()
        // Nothing to do unless a window was armed by command and not yet flushed.
        if (!armed) return
        if (now > VfxRibbons.recordUntil) {
            // Window over: disarm the recording and flush the time index.
            VfxRibbons.recordUntil = 0L
            armed = false
            File(dir, "times.txt").writeText(times.toString())
            System.err.println("[VfxRecorder] done: $index frames in ${now - started} ms, dropped $dropped, into ${dir?.path}")
            return
        }
        val target = GLWrapper.getInteger(GL33.GL_FRAMEBUFFER_BINDING)
        val sceneFbo = VfxRibbons.copySceneFor(target, vx, vy, vw, vh)
        if (sceneFbo == 0) return
        // Width is capped at MAX_W and height keeps the aspect ratio, rounded down to even.
        // Example: 1920x1080 gives w 1280, h 720; 1000x601 gives h 600.
        val w = minOf(vw, MAX_W); val h = ((vh.toLong() * w / vw).toInt()) and 1.inv()
        if (!ensure(w, h)) return
        // Downscale-blit the captured scene into our target at read size (bilinear).
        GLWrapper.bindFramebuffer(GL33.GL_READ_FRAMEBUFFER, sceneFbo)
        GLWrapper.bindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, fbo)
        GLWrapper.blitFramebuffer(0, 0, vw, vh, 0, 0, w, h, GL33.GL_COLOR_BUFFER_BIT, GL33.GL_LINEAR)
        GLWrapper.bindFramebuffer(GL33.GL_READ_FRAMEBUFFER, fbo)
        // Each frame gets a fresh direct buffer, handed to the writer thread with the frame, so it
        // is never reused while being encoded.
        val pixels = ByteBuffer.allocateDirect(w * h * 4)
        // Rows are read tightly packed; alignment goes back to 4 afterwards so later reads keep
        // the default.
        GL33.glPixelStorei(GL33.GL_PACK_ALIGNMENT, 1)
        GL33.glReadPixels(0, 0, w, h, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, pixels)
        GL33.glPixelStorei(GL33.GL_PACK_ALIGNMENT, 4)
        // Restores the framebuffer that was bound on entry so the rest of the draw is not
        // redirected.
        GLWrapper.bindFramebuffer(GL33.GL_FRAMEBUFFER, target)
        // index and times only advance for queued frames, so file numbers stay contiguous while
        // times.txt shows the gaps.
        if (!queue.offer(Frame(index, w, h, pixels, now - started))) dropped++ else { times.append(index).append(' ').append(now - started).append('\n'); index++ }
    }

    private fun ensure(w: Int, h: Int): Boolean {
        // The target is rebuilt only when the read size changes.
        if (fbo != 0 && fboWidth == w && fboHeight == h) return true
        if (fbo != 0) GLWrapper.deleteFramebuffers(fbo)
        if (tex != 0) GLWrapper.deleteTextures(tex)
        tex = GLWrapper.genTextures()
        GLWrapper.bindTexture(GL33.GL_TEXTURE_2D, tex)
        GLWrapper.texImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA8, w, h, 0, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, null)
        GLWrapper.bindTexture(GL33.GL_TEXTURE_2D, 0)
        fbo = GLWrapper.genFramebuffers()
        GLWrapper.bindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, fbo)
        GLWrapper.framebufferTexture2D(GL33.GL_DRAW_FRAMEBUFFER, GL33.GL_COLOR_ATTACHMENT0, GL33.GL_TEXTURE_2D, tex, 0)
        val ok = GLWrapper.checkFramebufferStatus(GL33.GL_DRAW_FRAMEBUFFER) == GL33.GL_FRAMEBUFFER_COMPLETE
        // The size is recorded even if the framebuffer is incomplete, so the same size returns
        // true next frame without rechecking.
        fboWidth = w; fboHeight = h
        return ok
    }

    /** Parse `vfx record <secs> [dir]` / `vfx record stop`, arm the window + spawn the writer. */
    fun command(args: List<String>): String {
        val a = args.firstOrNull() ?: return "Usage: vfx record <seconds> [dir] | stop"
        if (a == "stop") {
            VfxRibbons.recordUntil = 0; return "vfx record stopped at $index frames (dropped $dropped)"
        }
        // Seconds are clamped to 0.5..30; a non-number gives the usage text.
        val secs = a.toFloatOrNull()?.coerceIn(0.5f, 30f) ?: return "Usage: vfx record <seconds> [dir] | stop"
        val path = args.getOrNull(1)
            ?: System.getProperty("obnoria.vfx.recorddir")
            ?: (System.getProperty("user.home") + "/vfx-record")
        val out = File(path).apply { mkdirs() }
        dir = out
        // Counters reset before the window is armed so frames from the new window start at f00000.
        index = 0; dropped = 0; times.setLength(0)
        started = System.currentTimeMillis()
        startWriter()
        VfxRibbons.recordUntil = started + (secs * 1000).toLong()
        armed = true
        return "vfx record ${secs}s into ${out.path}"
    }

    /** The encoder/writer thread: drains the queue to disk, exits once the window is over and the queue stays empty. */
    private fun startWriter() {
        // A writer still draining an earlier window is reused, not duplicated.
        if (writer?.isAlive == true) return
        writer = Thread({
            val jpeg = ImageIO.getImageWritersByFormatName("jpg").next()
            val p = jpeg.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = 0.92f }
            while (true) {
                // Waits up to 30 s per poll; the thread exits only after a timeout with recording
                // disarmed.
                val f = queue.poll(30, TimeUnit.SECONDS)
                if (f == null) {
                    if (VfxRibbons.recordUntil == 0L) {
                        jpeg.dispose()
                        return@Thread
                    }
                    continue
                }
                val img = BufferedImage(f.w, f.h, BufferedImage.TYPE_INT_RGB)
                for (y in 0 until f.h) {          // GL row 0 = bottom → flip
                    val off = (f.h - 1 - y) * f.w * 4
                    for (x in 0 until f.w) {
                        val i = off + x * 4
                        // Takes R, G, B from each RGBA pixel and drops alpha, since the image is
                        // TYPE_INT_RGB.
                        img.setRGB(x, y, ((f.pixels.get(i).toInt() and 0xFF) shl 16) or ((f.pixels.get(i + 1).toInt() and 0xFF) shl 8) or (f.pixels.get(i + 2).toInt() and 0xFF))
                    }
                }
                ImageIO.createImageOutputStream(File(dir, "f%05d.jpg".format(f.index))).use { out -> jpeg.output = out; jpeg.write(null, IIOImage(img, null, null), p) }
            }
        }, "vfx-recorder").apply { isDaemon = true; priority = Thread.MIN_PRIORITY; start() }
    }
}
