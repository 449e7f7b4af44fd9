package com.allabex.game.runetek5.graphics.modern.debug

import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import prinevio.OpenGL
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * One-shot debug helper: set -Dminimap.dump=/some/path in the JVM to dump
 * the minimap texture RGBA to /some/path-<tag>-<WxH>.png the first time it
 * is seen. Optionally -Dminimap.dump.tag=<tag> limits the dump to one tag.
 * It is a no-op when the property is unset.
 */
object MinimapDump {

    /**
     * Set once a dump has been attempted, so later calls skip even if the write failed; it is
     * never reset for the life of the JVM.
     */
    private var done = false

    @JvmStatic
    fun dump(sprite: NativeSprite?, tag: String) {
        val prefix = System.getProperty("minimap.dump") ?: return
        val requestedTag = System.getProperty("minimap.dump.tag")
        // When a tag filter is set, calls with any other tag return before touching done, so they
        // do not use up the single dump.
        if (requestedTag != null && requestedTag != tag) return
        if (done) return
        val gl = sprite as? SpriteGL ?: return
        val handle = gl.texture2d.activeHandle
        // A handle of zero or less means no texture is live yet; done stays false so a later call
        // can still dump.
        if (handle <= 0) return
        done = true
        try {
            // 3553 = GL_TEXTURE_2D, 4096/4097 = GL_TEXTURE_WIDTH/GL_TEXTURE_HEIGHT
            OpenGL.glBindTexture(3553, handle)
            val w = OpenGL.glGetTexLevelParameteriv(3553, 0, 4096)
            val h = OpenGL.glGetTexLevelParameteriv(3553, 0, 4097)
            if (w <= 0 || h <= 0) return
            // Four bytes per pixel for RGBA, e.g. a 512x512 texture needs 1,048,576 bytes.
            val buf = ByteArray(w * h * 4)
            // 3333 = GL_PACK_ALIGNMENT; 6408/5121 = GL_RGBA/GL_UNSIGNED_BYTE
            OpenGL.glPixelStorei(3333, 1)
            OpenGL.glGetTexImageub(3553, 0, 6408, 5121, buf, 0)
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            var i = 0
            // Rows are written in GL order, so the first texture row becomes the top row of the
            // PNG.
            for (y in 0 until h) for (x in 0 until w) {
                val r = buf[i++].toInt() and 0xff
                val g = buf[i++].toInt() and 0xff
                val b = buf[i++].toInt() and 0xff
                val a = buf[i++].toInt() and 0xff
                // Repacks the RGBA bytes into the ARGB int layout TYPE_INT_ARGB expects.
                img.setRGB(x, y, (a shl 24) or (r shl 16) or (g shl 8) or b)
            }
            val out = File("$prefix-$tag-${w}x$h.png")
            ImageIO.write(img, "png", out)
            System.err.println("[MinimapDump] wrote ${out.absolutePath}")
        } catch (t: Throwable) {
            System.err.println("[MinimapDump] failed: $t")
        }
    }
}
