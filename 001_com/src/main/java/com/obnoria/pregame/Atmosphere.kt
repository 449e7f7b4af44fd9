/*
 * Renders a layered Swing backdrop: scene artwork with a slow per-scene pan and zoom that
 * cross-fades from the previous scene, a blurred copy of it, mood-dependent light rays and glow,
 * drifting particles, and cached color-grade overlays. scene() sets the current name and mood and
 * calls request, which decodes and scales the artwork on one loader thread. The loader puts its
 * result into the concurrent `prepared` map and posts a repaint to the Swing thread. The paint
 * methods take a time t in seconds. paintAir advances the particle simulation by the change in t
 * since its last call. The other mutable fields are plain fields that the loader thread never
 * touches.
 */
package com.obnoria.pregame

import java.awt.Color
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.MultipleGradientPaint
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.geom.Point2D
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Painted scene artwork with a slow drift and cross-fades, plus light rays, particles and color grades.
 *
 * Artwork is decoded on a daemon thread and prepared with a 1.12 margin over the target size, which
 * covers the drift's zoom and slide.
 */
class Atmosphere(private val repaint: () -> Unit) {
    /** Single daemon thread that decodes and prepares artwork off the Swing thread. */
    private val loader = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ns99-art").apply {
            // A daemon thread does not keep the JVM alive at exit, and the lowered priority lets
            // Swing painting run ahead of decoding.
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }
    /**
     * Maps a name to its sharp and soft images. The loader thread writes it and painting reads it.
     * touch evicts an entry once its name falls out of the three most recent.
     */
    private val prepared = ConcurrentHashMap<String, Prepared>()
    /**
     * Names with a load in flight. Because add returns false for a name already present, a
     * duplicate request does nothing until the job's finally block removes the name.
     */
    private val queued = ConcurrentHashMap.newKeySet<String>()
    /**
     * Most recently selected scene names, newest first, capped at three by touch.
     */
    private val recent = ArrayList<String>()
    /**
     * Empty until the first scene call; request ignores the empty name.
     */
    private var current = ""
    /**
     * Drawn under the current scene while it fades in. It is set only when the old art was
     * resident, and paintScene clears it once the fade completes.
     */
    private var previous: String? = null
    /**
     * Time of the last scene change. fade measures from the later of this and the moment the art
     * was first seen ready.
     */
    private var changedAt = 0.0
    /**
     * Selects the drift override, the rays, the wilds glow and the particle set.
     */
    private var mood = Mood.BOOT

    // Atmosphere state: ambient particles, volumetric light and their renders, and the static color
    // grades composed once per (grade, size).
    private var particles = ArrayList<Particle>()
    /**
     * Starts null, so the first stepParticles spawns a full set for the mood.
     */
    private var particleMood: Mood? = null
    /**
     * Two unscaled 480×270 ray renders, rebuilt whenever raysMood differs from mood.
     */
    private var rays = arrayOfNulls<BufferedImage>(2)
    private var raysMood: Mood? = null
    /**
     * The ray renders scaled to the last window size; null forces a rescale on the next paintAir.
     */
    private var scaledRays: Array<BufferedImage>? = null
    /**
     * Identifies what gradeImage was rendered for; any change of grade, width or height makes
     * paintGrade render it again.
     */
    private var gradeCache: Triple<Grade, Int, Int>? = null
    private var gradeImage: BufferedImage? = null
    /**
     * Sprite images keyed by sprite kind, built lazily by sprite().
     */
    private val sprites = HashMap<Int, BufferedImage>()
    /**
     * NaN means no earlier frame, so the first paintAir uses a step of zero.
     */
    private var lastStep = Double.NaN

    /** The pixel size artwork is prepared for. Written from the Swing side, read by prepare on the
     *  loader thread — hence volatile. */
    @Volatile var targetWidth = 1600
    /**
     * request copies both target fields into locals before queuing, so the job works with the
     * values seen at request time.
     */
    @Volatile
    var targetHeight = 900
    /**
     * Per-name drift parameters. They are derived from the name's hash, so a scene drifts the same
     * way each time it is shown.
     */
    private val paths = HashMap<String, DriftPath>()
    /**
     * First time each name was seen ready while fading. scene removes the entry so the fade
     * restarts for a name shown again.
     */
    private val readyAt = HashMap<String, Double>()

    /** Restarted on every resize from the Swing thread, so the artwork is prepared only once the
     *  size has settled. */
    private val resizeSettle = javax.swing.Timer(450) { request(current) }
        .apply { isRepeats = false }
    /**
     * The fixed seed makes particle layouts repeat for the same sequence of moods and window
     * sizes.
     */
    private val random = Random(99)

    /**
     * Switching to a new name at t=10 keeps the old name as previous if it is prepared, records
     * changedAt=10 and moves the new name to the front of recent. Calling again with the same name
     * only updates the mood and re-requests, which returns early when the art is already large
     * enough.
     */
    fun scene(name: String, nextMood: Mood, t: Double) {
        if (name != current) {
            val old = current
            previous = if (old.isNotEmpty() && prepared.containsKey(old)) old else null
            current = name
            changedAt = t
            readyAt.remove(name)
            touch(name)
        }
        mood = nextMood
        request(name)
    }

    /**
     * True for any resident entry, even one prepared for a smaller window than the current one.
     */
    fun isReady(name: String = current): Boolean = prepared[name] != null

    /**
     * Returns early for the empty name, for an entry at least as large as the current target, and
     * for a name already queued. Otherwise it queues one decode job on the loader thread.
     */
    fun request(name: String) {
        if (name.isEmpty()) return
        val have = prepared[name]
        val w = targetWidth
        val h = targetHeight
        // Ready-but-undersized still loads.
        if (have != null && have.width >= w && have.height >= h) return
        if (!queued.add(name)) return
        loader.execute {
            try {
                // A null result (missing resource or no image reader) leaves any existing entry in
                // place, so smaller art keeps being drawn stretched.
                prepare(name, w, h)?.let { prepared[name] = it }
            } catch (failure: Throwable) {
                // Only the exception class is printed. Because finally clears queued, the name can
                // be requested again later.
                System.err.println("[NewSchool99] Unable to prepare artwork $name: ${failure.javaClass.simpleName}")
            } finally {
                queued.remove(name)
                // The repaint is posted whether the job succeeded, returned null or failed.
                SwingUtilities.invokeLater { repaint() }
            }
        }
    }

    /**
     * Runs prepare on the calling thread, with no queue and no size check, and replaces any entry.
     * Decoding exceptions are not caught here.
     */
    fun prepareNow(name: String) {
        prepare(name, targetWidth, targetHeight)?.let { prepared[name] = it }
    }

    /**
     * Moves name to the front of recent. Example: recent [c, b, a] and touch(d) gives [d, c, b,
     * a], then a is removed from both recent and prepared.
     */
    private fun touch(name: String) {
        recent.remove(name)
        recent.add(0, name)
        while (recent.size > 3) prepared.remove(recent.removeAt(recent.size - 1))
    }

    /**
     * Loads the classpath resource under /ns99/. Returns null when the resource is missing or
     * ImageIO has no reader for it.
     */
    private fun prepare(name: String, w: Int, h: Int): Prepared? {
        val stream = javaClass.getResourceAsStream("/ns99/$name") ?: return null
        val image = stream.use { input ->
            javax.imageio.ImageIO.createImageInputStream(input).use { iis ->
                val reader = javax.imageio.ImageIO.getImageReaders(iis).asSequence().firstOrNull() ?: return null
                try {
                    reader.setInput(iis)
                    val iw = reader.getWidth(0)
                    val ih = reader.getHeight(0)
                    // Subsampled read: decode at 1/N scale when the target is much smaller than the file.
                    val cover = maxOf(w.toDouble() / iw, h.toDouble() / ih) * 1.12
                    val step = kotlin.math.floor(1.0 / cover).toInt().coerceIn(1, 4)
                    val param = reader.defaultReadParam
                    if (step > 1) param.setSourceSubsampling(step, step, 0, 0)
                    reader.read(0, param)
                } finally {
                    reader.dispose()
                }
            }
        } ?: return null
        // Recomputed against the decoded size. Continuing the example, max(1600/2134, 900/1200) =
        // 0.75, times 1.12 gives 0.84, so the sharp image is 1793×1008, which is the target plus
        // the 1.12 margin.
        val cover = maxOf(w.toDouble() / image.width, h.toDouble() / image.height) * 1.12
        val tw = maxOf(1, (image.width * cover).roundToInt())
        val th = maxOf(1, (image.height * cover).roundToInt())
        val sharp = scaled(image, tw, th)
        // The soft image is about a tenth of the sharp one, never below 16×9; 1793×1008 gives
        // 179×100.
        val soft = blurred(sharp, maxOf(16, tw / 10), maxOf(9, th / 10))
        // The stored width and height are the target size, not the image size; request compares
        // against these.
        return Prepared(sharp, soft, w, h)
    }

    /** Halve repeatedly, then finish at the exact size. */
    private fun scaled(source: BufferedImage, tw: Int, th: Int): BufferedImage {
        // Halves while both halves still reach the target, so each bilinear pass averages
        // neighbours instead of skipping pixels. Example: 1793×1008 to 179×100 goes through
        // 896×504, 448×252 and 224×126, then one final draw to 179×100. For an upscale the loop
        // never runs.
        var image = source
        var cw = source.width
        var ch = source.height
        while (cw / 2 >= tw && ch / 2 >= th) {
            cw /= 2
            ch /= 2
            image = drawn(image, cw, ch)
        }
        return drawn(image, tw, th)
    }

    /** Downsample the backdrop, then blur it ahead of time, so each frame only draws the small image. */
    private fun blurred(source: BufferedImage, tw: Int, th: Int): BufferedImage {
        // Two blurs of radius 2, each a horizontal and a vertical pass of width 5, smooth more
        // than one pass would.
        val small = scaled(source, tw, th)
        return boxBlur(boxBlur(small, 2), 2)
    }

    private fun drawn(source: BufferedImage, w: Int, h: Int): BufferedImage {
        // TYPE_INT_RGB keeps no alpha, so the result is opaque.
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.drawImage(source, 0, 0, w, h, null)
        g.dispose()
        return out
    }

    /** Horizontal box pass → vertical box pass over raw pixels. */
    private fun boxBlur(src: BufferedImage, radius: Int): BufferedImage {
        val w = src.width
        val h = src.height
        // getRGB returns packed ARGB ints, row-major with a stride of w.
        val input = src.getRGB(0, 0, w, h, null, 0, w)
        val temp = IntArray(w * h)
        val output = IntArray(w * h)
        // Note the argument order: boxBlurPass takes height before width.
        boxBlurPass(h, w, radius, input, temp, true)
        boxBlurPass(h, w, radius, temp, output, false)
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        out.setRGB(0, 0, w, h, output, 0, w)
        return out
    }

    /**
     * Random seeded with the name's hash gives the same values for the same name. Ranges: near
     * 1.0–1.025, far 1.075–1.115, period 26–34 s, offset 0–1, horizontal pan ends −0.8..0.8,
     * vertical pan ends −0.5..0.5.
     */
    private fun path(name: String): DriftPath = paths.getOrPut(name) {
        val r = Random(name.hashCode())
        DriftPath(
            r.nextBoolean(),
            1.0 + r.nextDouble() * 0.025,
            1.075 + r.nextDouble() * 0.04,
            26.0 + r.nextDouble() * 8.0,
            r.nextDouble(),
            r.nextDouble() * 1.6 - 0.8,
            r.nextDouble() * 1.6 - 0.8,
            r.nextDouble() - 0.5,
            r.nextDouble() - 0.5
        )
    }

    /**
     * Returns zoom, horizontal pan and vertical pan, with each pan in −1..1. The phase is a
     * triangle wave of period 2 × period, eased by smooth. Example: period 30 and offset 0.5 give
     * u = 1 at t=15, when the zoom reaches far on a zoom-in path, and u = 0 again at t=45.
     */
    private fun drift(name: String, t: Double, animated: Boolean): DoubleArray {
        if (!animated) return doubleArrayOf(1.035, 0.0, 0.0)
        val p = path(name)
        // The GATE mood forces zoom-in whatever the path chose.
        val zoomIn = mood == Mood.GATE || p.zoomIn
        val phase = (t / p.period + p.offset) % 2.0
        val u = smooth(if (phase < 1.0) phase else 2 - phase)
        val zoom = if (zoomIn) p.near + (p.far - p.near) * u else p.far - (p.far - p.near) * u
        // 1.12 is the margin baked into `prepared` — never zoom past it.
        return doubleArrayOf(
            minOf(zoom, 1.12),
            p.px0 + (p.px1 - p.px0) * u,
            p.py0 + (p.py1 - p.py0) * u
        )
    }

    /**
     * Smoothstep maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so the drift
     * eases through its turning points.
     */
    private fun smooth(x: Double): Double = x * x * (3 - 2 * x)
    private fun smoothF(x: Float): Float = x * x * (3 - 2 * x)

    /**
     * Alpha is 0 until the art is ready, then ramps over 1.1 s from the later of the change and
     * the ready time. Example: change at 10, ready at 10.4, t = 11.05 gives x = 0.59 and an alpha
     * of about 0.63. Whichever paint method calls first records readyAt.
     */
    private fun fade(name: String, t: Double): Float {
        if (!isReady(name)) return 0f
        val since = readyAt.getOrPut(name) { t }
        return smoothF(((t - maxOf(changedAt, since)) / 1.1).toFloat().coerceIn(0f, 1f))
    }

    /** Draws the prepared artwork covering the window, with the drift's zoom and slide applied. */
    private fun drawPainting(
        g: Graphics2D, name: String, w: Int, h: Int, t: Double, animated: Boolean, soft: Boolean, alpha: Float
    ) {
        // Draws nothing when the art is missing or alpha is zero.
        val p = prepared[name] ?: return
        if (alpha <= 0f) return
        val d = drift(name, t, animated)
        // Cover the window *as it is now*.
        val cover = maxOf(w.toDouble() / p.sharp.width, h.toDouble() / p.sharp.height)
        // Once the size has settled, cover is about 1/1.12, so zoom capped at 1.12 keeps the scale
        // at or below one image pixel per screen pixel. A zoom of at least 1 keeps the window
        // covered.
        val dw = p.sharp.width * cover * d[0]
        val dh = p.sharp.height * cover * d[0]
        // A pan of +1 puts the image's left edge at x=0 and −1 puts its right edge at the window's
        // right edge. Example: dw = 1657 in a 1600 window with pan 0.5 gives dx = −28.5 + 14.25 =
        // −14.25.
        val dx = (w - dw) / 2 + d[1] * (dw - w) / 2
        val dy = (h - dh) / 2 + d[2] * (dh - h) / 2
        val image = if (soft) p.soft else p.sharp
        val old = g.composite
        // The composite is swapped only for partial alpha and restored after drawing.
        if (alpha < 1f) g.composite = java.awt.AlphaComposite.SrcOver.derive(alpha.coerceIn(0f, 1f))
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // The transform stretches the soft image roughly tenfold; bilinear interpolation keeps the
        // enlargement smooth.
        g.drawImage(image, java.awt.geom.AffineTransform(dw / image.width, 0.0, 0.0, dh / image.height, dx, dy), null)
        g.composite = old
    }

    /** Sharp scene artwork. The previous artwork stays underneath while the new one fades in. */
    fun paintScene(g: Graphics2D, w: Int, h: Int, t: Double, animated: Boolean) {
        // Fills with Pal.INK, draws the previous art opaque beneath, then the current art at the
        // fade alpha. Once f reaches 1, previous is dropped and later frames draw only the current
        // art.
        g.color = Pal.INK
        g.fillRect(0, 0, w, h)
        val f = fade(current, t)
        val prev = previous
        // isReady(prev) guards against touch having evicted the old art.
        if (prev != null && f < 1f && isReady(prev)) drawPainting(g, prev, w, h, t, animated, false, 1f)
        drawPainting(g, current, w, h, t, animated, false, f)
        if (f >= 1f) previous = null
    }

    /** Blurred scene artwork. */
    fun paintBackdrop(g: Graphics2D, w: Int, h: Int, t: Double, animated: Boolean) {
        // Same layering with the soft images, but with no fill. Whatever is under it shows through
        // until art is ready, and previous is cleared only by paintScene.
        val f = fade(current, t)
        val prev = previous
        if (prev != null && f < 1f && isReady(prev)) drawPainting(g, prev, w, h, t, animated, true, 1f)
        drawPainting(g, current, w, h, t, animated, true, f)
    }

    /** Prepare the artwork for the new pixel size. Resident artwork is drawn stretched meanwhile.
     *  On the Swing EDT the request goes through the resize settle (see [resizeSettle]); elsewhere it
     *  is requested right away. */
    fun resize(w: Int, h: Int) {
        // Zero or negative sizes and unchanged sizes are ignored.
        if (w > 0 && h > 0 && (w != targetWidth || h != targetHeight)) {
            targetWidth = w
            targetHeight = h
            // On the event thread, each restart pushes back the 450 ms timer, so a burst of resize
            // events ends in a single request(current).
            if (SwingUtilities.isEventDispatchThread()) {
                resizeSettle.restart()
            } else {
                request(current)
            }
        }
    }

    // ── Specs and generators ──────────────────────────────────────────────

    private fun raySpec(m: Mood): RaySpec? = when (m) {
        Mood.KINGDOM -> RaySpec(-0.04f, -0.18f, Color(255, 226, 168), 0.55f, 8)
        Mood.SANCTUM -> RaySpec(0.10f, -0.12f, Color(236, 255, 200), 0.62f, 9)
        Mood.FROST -> RaySpec(0.62f, -0.25f, Color(206, 236, 255), 0.30f, 6)
        Mood.SHADOW -> RaySpec(0.38f, 0.08f, Color(190, 214, 255), 0.22f, 6)
        Mood.GATE -> RaySpec(0.74f, -0.20f, Color(255, 230, 175), 0.50f, 8)
        Mood.HALL -> RaySpec(0.80f, -0.10f, Color(255, 214, 150), 0.45f, 7)
        Mood.WILDS, Mood.BOOT -> null
    }

    /**
     * Light source fractions, beam color, overall opacity, and number of beams.
     */
    private class RaySpec(val sx: Float, val sy: Float, val color: Color, val strength: Float, val beams: Int)

    /** Light rays rendered once per mood: beam gradients fanning out from a light source, at a small
     *  fixed size that paintAir scales to the window. */
    private fun renderRays(spec: RaySpec, seed: Int): BufferedImage {
        /**
         * Rendered at a fixed 480×270 and scaled to the window by paintAir.
         */
        val w = 480
        val h = 270
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val r = Random(seed)
        val sx = spec.sx * w
        val sy = spec.sy * h
        /**
         * Beams aim at the point at half width and 62% height, each turned up to ±0.625 rad from
         * that direction.
         */
        val toward = atan2(h * 0.62 - sy, w * 0.5 - sx)
        /**
         * A reach of 1.25 diagonals lets beams run past the far corners from a source on or near
         * the frame.
         */
        val reach = kotlin.math.hypot(w.toDouble(), h.toDouble()).toFloat() * 1.25f
        for (i in 0 until spec.beams) {
            val angle = toward + (r.nextDouble() - 0.5) * 1.25
            val spread = 0.025 + r.nextDouble() * 0.070
            val a = (0.10 + r.nextDouble() * 0.22).toFloat()
            val beam = java.awt.geom.Path2D.Float()
            beam.moveTo(sx, sy)
            beam.lineTo((sx + cos(angle - spread) * reach).toFloat(), (sy + sin(angle - spread) * reach).toFloat())
            beam.lineTo((sx + cos(angle + spread) * reach).toFloat(), (sy + sin(angle + spread) * reach).toFloat())
            beam.closePath()
            // The radial fade radius is 55–90% of reach, so each beam fades out before its far
            // end.
            val f1 = reach * (0.55f + r.nextFloat() * 0.35f)
            g.paint = RadialGradientPaint(
                sx, sy, f1,
                floatArrayOf(0f, 0.45f, 1f),
                arrayOf(
                    Pal.a(spec.color, a),
                    Pal.a(spec.color, a * 0.35f),
                    Pal.a(spec.color, 0f)
                )
            )
            g.fill(beam)
        }
        g.dispose()
        // Soften via a cheap down/up scale.
        val tiny = BufferedImage(w / 6, h / 6, BufferedImage.TYPE_INT_ARGB)
        val gTiny = tiny.createGraphics()
        gTiny.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        gTiny.drawImage(image, 0, 0, w / 6, h / 6, null)
        gTiny.dispose()
        val soft = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val gSoft = soft.createGraphics()
        gSoft.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        gSoft.drawImage(tiny, 0, 0, w, h, null)
        gSoft.dispose()
        return soft
    }

    // ── Particles ─────────────────────────────────────────────────────────

    fun paintAir(g: Graphics2D, w: Int, h: Int, t: Double, animated: Boolean, intensity: Float = 1f) {
        // dt is computed before the animated check, so lastStep stays current while paused. The
        // clamp to 0–0.1 s keeps a long gap or a backwards time from jumping particles.
        val dt = if (lastStep.isNaN()) 0.0 else (t - lastStep).coerceIn(0.0, 0.1)
        lastStep = t
        if (!animated) return
        val spec = raySpec(mood)
        if (spec != null) {
            if (raysMood != mood) {
                // Two renders with different seeds, derived from the mood's ordinal, so a mood
                // always gets the same pair.
                rays = arrayOf(renderRays(spec, mood.ordinal * 31 + 7), renderRays(spec, mood.ordinal * 57 + 3))
                raysMood = mood
                scaledRays = null
            }
            // The two ray renders are kept pre-scaled to the current window size.
            val sized = scaledRays?.takeIf { it[0].width == w && it[0].height == h } ?: Array(2) { i ->
                val image = BufferedImage(maxOf(1, w), maxOf(1, h), BufferedImage.TYPE_INT_ARGB)
                val out = image.createGraphics()
                out.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                out.drawImage(rays[i], 0, 0, w, h, null)
                out.dispose()
                image
            }.also { scaledRays = it }
            // breathe swings between 0.56 and 1 over about 20 s, and mixA cross-fades the two
            // renders over about 37 s. Example: strength 0.55, breathe 1 and mixA 0.5 draw each
            // render at alpha 0.275.
            val breathe = (0.78 + 0.22 * sin(t * 0.31)).toFloat()
            val mixA = (0.5 + 0.5 * sin(t * 0.17)).toFloat()
            val old = g.composite
            g.composite = java.awt.AlphaComposite.SrcOver.derive(
                (spec.strength * breathe * mixA * intensity).coerceIn(0f, 1f)
            )
            g.drawImage(sized[0], 0, 0, null)
            g.composite = java.awt.AlphaComposite.SrcOver.derive(
                (spec.strength * breathe * (1 - mixA) * intensity).coerceIn(0f, 1f)
            )
            g.drawImage(sized[1], 0, 0, null)
            g.composite = old
        }
        // A pulsing warm glow rising from the bottom of the wilds.
        if (mood == Mood.WILDS) {
            // The product of the two sines lies in −1..1, so the pulse stays between 0.5 and 1,
            // and the glow alpha stays at or below 46 out of 255.
            val pulse = (0.75 + 0.25 * sin(t * 0.9) * sin(t * 0.37 + 1)).toFloat()
            g.paint = LinearGradientPaint(
                0f, h * 0.55f, 0f, h.toFloat(),
                floatArrayOf(0f, 1f),
                arrayOf(Color(255, 70, 20, 0), Color(255, 80, 24, (46 * pulse * intensity).roundToInt().coerceIn(0, 255)))
            )
            // Fills from 55% of the height to the bottom, matching the gradient's span.
            g.fillRect(0, (h * 0.55f).roundToInt(), w, h - (h * 0.55f).roundToInt())
        }
        // Particles move and are drawn after the rays and glow, so they appear on top.
        stepParticles(dt.toFloat(), w, h)
        drawParticles(g, w, h, t, intensity)
    }

    /**
     * Kind 7 is a 128 px soft blob with a dim white centre; the others are 64 px. The gradient
     * stops are 0, core/2, core and 1. For kind 7, core is 0 and the maxOf guards give 0, 0.01,
     * 0.02 and 1, keeping the stops strictly increasing as RadialGradientPaint requires.
     */
    private fun sprite(kind: Int): BufferedImage = sprites.getOrPut(kind) {
        val size = if (kind == 7) 128 else 64
        val (color, core) = when (kind) {
            0 -> Color(255, 214, 140) to 0.55f
            1 -> Color(255, 240, 214) to 0.45f
            2 -> Color(214, 255, 150) to 0.35f
            3 -> Color(150, 218, 255) to 0.40f
            4 -> Color(255, 140, 56) to 0.40f
            5 -> Color(244, 250, 255) to 0.62f
            6 -> Color(150, 150, 150) to 0.70f
            else -> Color(200, 214, 224) to 0f
        }
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        val c = size / 2f
        g.paint = RadialGradientPaint(
            c, c, c,
            floatArrayOf(0f, maxOf(0.01f, core * 0.5f), core.coerceAtLeast(0.02f), 1f),
            arrayOf(
                Color(255, 255, 255, if (kind == 7) 90 else 255),
                Pal.a(color, if (kind == 7) 0.32f else 0.95f),
                Pal.a(color, if (kind == 7) 0.18f else 0.35f),
                Pal.a(color, 0f)
            )
        )
        g.fillRect(0, 0, size, size)
        g.dispose()
        image
    }

    /** (Re)spawns a particle for the current mood in the 1600×900 baseline frame. Initial spawns are
     *  placed anywhere with a random age; later ones enter from the mood's edge. */
    private fun spawn(p: Particle?, r: Random, initial: Boolean): Particle {
        // A recycled particle is overwritten in place; null creates a new one. Positions and
        // velocities are in the 1600×900 frame, per second.
        val q = p ?: Particle(0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0, 1f)
        q.age = 0f
        q.phase = r.nextFloat() * 6.283f
        when (mood) {
            Mood.KINGDOM, Mood.GATE, Mood.BOOT -> {
                q.sprite = if (r.nextFloat() < 0.65f) 0 else 1
                q.size = if (mood == Mood.BOOT) 2f + r.nextFloat() * 4f else 2.5f + r.nextFloat() * 6f
                q.vx = 3f + r.nextFloat() * 12f
                q.vy = -(4 + r.nextFloat() * 14)
                q.life = 8 + r.nextFloat() * 10
                q.alpha = if (mood == Mood.BOOT) 0.35f + r.nextFloat() * 0.4f else 0.4f + r.nextFloat() * 0.55f
                if (initial) spawnAnywhere(q, r) else {
                    q.x = r.nextFloat() * 1600; q.y = 300 + r.nextFloat() * 640
                }
            }
            Mood.SANCTUM, Mood.SHADOW -> {
                val rune = mood == Mood.SANCTUM && r.nextFloat() < 0.38f
                q.sprite = if (rune) 3 else if (mood == Mood.SHADOW && r.nextFloat() < 0.5f) 1 else 2
                q.size = if (rune) 2.5f + r.nextFloat() * 3.5f else 3f + r.nextFloat() * 5f
                q.vx = (r.nextFloat() - 0.5f) * 10
                q.vy = if (rune) -(10 + r.nextFloat() * 22) else (r.nextFloat() - 0.6f) * 8
                q.life = 6 + r.nextFloat() * 9
                q.alpha = 0.55f + r.nextFloat() * 0.45f
                if (initial) spawnAnywhere(q, r) else {
                    q.x = r.nextFloat() * 1600; q.y = if (rune) 520 + r.nextFloat() * 380 else 260 + r.nextFloat() * 600
                }
            }
            Mood.FROST -> {
                q.sprite = 5
                // Multiplying two random floats skews the flakes toward small sizes, and vy grows
                // with size, so larger flakes fall faster.
                q.size = 2f + r.nextFloat() * r.nextFloat() * 9f
                q.vx = -(6 + r.nextFloat() * 18)
                q.vy = 22 + q.size * 6 + r.nextFloat() * 14
                q.life = 30f
                q.alpha = 0.45f + r.nextFloat() * 0.5f
                if (initial) spawnAnywhere(q, r) else {
                    // Flakes enter at the top across up to 1800 px, since their leftward velocity
                    // carries them back over the frame.
                    q.x = r.nextFloat() * 1800; q.y = -20f
                }
            }
            Mood.HALL -> {
                q.sprite = if (r.nextFloat() < 0.5f) 4 else 0
                q.size = 1.8f + r.nextFloat() * 3.5f
                q.vx = (r.nextFloat() - 0.5f) * 8
                q.vy = -(6 + r.nextFloat() * 14)
                q.life = 6 + r.nextFloat() * 8
                q.alpha = 0.4f + r.nextFloat() * 0.5f
                if (initial) spawnAnywhere(q, r) else {
                    q.x = r.nextFloat() * 1600; q.y = 500 + r.nextFloat() * 400
                }
            }
            Mood.WILDS -> {
                // Embers drift up; ash drifts down through the same pass.
                val ash = r.nextFloat() < 0.28f
                q.sprite = if (ash) 6 else 4
                q.size = if (ash) 2f + r.nextFloat() * 3f else 2f + r.nextFloat() * 5f
                q.vx = (r.nextFloat() - 0.3f) * 24
                q.vy = if (ash) 10 + r.nextFloat() * 16 else -(18 + r.nextFloat() * 46)
                q.life = 5 + r.nextFloat() * 8
                q.alpha = 0.5f + r.nextFloat() * 0.5f
                if (initial) spawnAnywhere(q, r) else {
                    q.x = r.nextFloat() * 1600; q.y = if (ash) -10f else 820 + r.nextFloat() * 100
                }
            }
        }
        // A random initial age staggers the first set, so they neither fade in nor expire
        // together.
        if (initial) q.age = r.nextFloat() * q.life
        return q
    }

    private fun spawnAnywhere(q: Particle, r: Random) {
        q.x = r.nextFloat() * 1600
        q.y = r.nextFloat() * 900
    }

    private class Particle(
        var x: Float, var y: Float, var vx: Float, var vy: Float,
        var size: Float, var phase: Float, var age: Float, var life: Float,
        var sprite: Int, var alpha: Float
    )

    /**
     * Rebuilds the set only when the mood changes, not on resize. Example: FROST at 1280×720 gives
     * an area ratio of 0.64 and 77 particles plus 5 mist banks; at 2560×1440 the ratio is clamped
     * to 1.4, giving 168.
     */
    private fun stepParticles(dt: Float, w: Int, h: Int) {
        if (particleMood != mood) {
            particleMood = mood
            // Scale the budget by canvas area, within limits.
            val count = when (mood) {
                Mood.KINGDOM, Mood.GATE -> 54
                Mood.SANCTUM -> 46
                Mood.FROST -> 120
                Mood.SHADOW -> 30
                Mood.HALL -> 40
                Mood.BOOT -> 40
                Mood.WILDS -> 70
            } * (w.toFloat() * h / (1600f * 900f)).coerceIn(0.6f, 1.4f)
            particles = ArrayList((0 until count.roundToInt()).map { spawn(null, random, true) })
            // Slow mist banks crossing the lower half — in shadow, and fewer in frost.
            if (mood == Mood.SHADOW || mood == Mood.FROST) {
                val banks = if (mood == Mood.SHADOW) 9 else 5
                for (i in 0 until banks) {
                    // Mist banks use sprite 7, a life of 1e9 so age never expires them, no
                    // vertical speed, and a size of 260–640.
                    particles.add(
                        Particle(
                            random.nextFloat() * 1600, 520f + random.nextFloat() * 360,
                            6f + random.nextFloat() * 10, 0f,
                            260 + random.nextFloat() * 380, random.nextFloat() * 6f, 0f, 1e9f, 7,
                            0.55f + random.nextFloat() * 0.45f
                        )
                    )
                }
            }
        }
        for (p in particles) {
            p.age += dt
            if (p.sprite == 7) {
                p.x += p.vx * dt
                // Mist wraps from past 1650 back to fully off the left edge and skips the respawn
                // check.
                if (p.x - p.size / 2 > 1650f) p.x = -p.size / 2
                continue
            }
            // Sway is a sine of age plus the particle's own phase, so neighbouring particles
            // wobble out of step.
            val sway = sin(p.age * 1.3f + p.phase)
            when (p.sprite) {
                1, 2 -> {
                    p.x += (p.vx + sway * 9f) * dt
                    p.y += (p.vy + cos(p.age * 0.9f + p.phase) * 7f) * dt
                }
                5 -> {
                    p.x += (p.vx + sway * 10f) * dt
                    p.y += p.vy * dt
                }
                else -> {
                    p.x += (p.vx + sway * 4f) * dt
                    p.y += p.vy * dt
                }
            }
            // Respawns at the mood's entry edge when expired or once outside a margin around the
            // 1600×900 frame.
            if (p.age > p.life || p.y < -40 || p.y > 960 || p.x < -60 || p.x > 1700) spawn(p, random, false)
        }
    }

    /**
     * Alpha is the base alpha times the smaller of a 1.4 s fade-in and a 1.6 s fade-out, times
     * intensity. Example: alpha 0.8 at age 0.7 of life 10 gives 0.4 before the flicker.
     */
    private fun drawParticles(g: Graphics2D, w: Int, h: Int, t: Double, intensity: Float) {
        // Particles live in the 1600×900 baseline frame and are stretched to the window.
        val sx = w / 1600f
        val sy = h / 900f
        // Positions use separate x and y scales, but sizes use the smaller one so sprites stay
        // round.
        val unit = minOf(sx, sy)
        val old = g.composite
        for (p in particles) {
            val fadeIn = (p.age / 1.4f).coerceIn(0f, 1f)
            val fadeOut = ((p.life - p.age) / 1.6f).coerceIn(0f, 1f)
            var a = p.alpha * minOf(fadeIn, fadeOut) * intensity
            when (p.sprite) {
                0, 1, 3, 4 -> a *= 0.7f + 0.3f * sin(p.age * 5f + p.phase)
                // Squaring the positive half of a sine gives firefly blinks over a floor of 0.35.
                2 -> a *= 0.35f + 0.65f * maxOf(0f, sin(p.age * 2.6f + p.phase)).toDouble().pow(2.0).toFloat()
                // Mist ignores the age fades and keeps half its alpha.
                7 -> a = p.alpha * 0.5f * intensity
            }
            if (a <= 0.01f) continue
            // Glow sprites are drawn 3.2 times the particle size; mist is drawn at its raw size.
            val size = p.size * unit * (if (p.sprite == 7) 1f else 3.2f)
            g.composite = java.awt.AlphaComposite.SrcOver.derive(a.coerceIn(0f, 1f))
            g.drawImage(
                sprite(p.sprite),
                (p.x * sx - size / 2).roundToInt(), (p.y * sy - size / 2).roundToInt(),
                maxOf(size.roundToInt(), 1), maxOf(size.roundToInt(), 1), null
            )
        }
        g.composite = old
    }

    // ── Color grades ──────────────────────────────────────────────────────

    fun paintGrade(g: Graphics2D, w: Int, h: Int, grade: Grade) {
        // The overlay is rendered once per grade and size, and then only blitted.
        val key = Triple(grade, w, h)
        if (gradeCache != key || gradeImage == null) {
            gradeImage = renderGrade(grade, w, h)
            gradeCache = key
        }
        g.drawImage(gradeImage, 0, 0, null)
    }

    /**
     * Builds a transparent ARGB overlay of ink-colored bands, shades and a vignette for the given
     * grade.
     */
    private fun renderGrade(grade: Grade, w: Int, h: Int): BufferedImage {
        val image = BufferedImage(maxOf(1, w), maxOf(1, h), BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        val fw = w.toFloat().coerceAtLeast(1f)
        val fh = h.toFloat().coerceAtLeast(1f)
        val diag = kotlin.math.hypot(fw.toDouble(), fh.toDouble()).toFloat()

        // from and to are fractions of the height, and a0 and a1 are alphas out of 255. The end
        // point is kept at least 1 px past the start so the gradient never has zero length. The +1
        // on the band height avoids a gap at the band's edge.
        fun vertical(from: Float, to: Float, a0: Int, a1: Int, color: Color = Pal.INK) {
            g.paint = LinearGradientPaint(
                0f, fh * from, 0f, maxOf(fh * to, fh * from + 1f),
                floatArrayOf(0f, 1f),
                arrayOf(Pal.a(color, a0 / 255f), Pal.a(color, a1 / 255f))
            )
            g.fillRect(0, (fh * minOf(from, to)).roundToInt(), w, (fh * abs(to - from)).roundToInt() + 1)
        }

        // Clear inside 52% of the radius, darkening to strength/255 at the edge. The radius is
        // reach times the diagonal.
        fun vignette(strength: Int, cy: Float = 0.46f, reach: Float = 0.72f) {
            g.paint = RadialGradientPaint(
                fw / 2, fh * cy, diag * reach,
                floatArrayOf(0f, 0.52f, 1f),
                arrayOf(Color(0, 0, 0, 0), Color(0, 0, 0, 0), Pal.a(Pal.INK, strength / 255f))
            )
            g.fillRect(0, 0, w, h)
        }

        when (grade) {
            Grade.LOBBY -> {
                g.color = Pal.a(Pal.INK, 0.30f)
                g.fillRect(0, 0, w, h)
                vertical(0f, 0.19f, 236, 0)
                vertical(0.78f, 1f, 0, 220)
                // Darken the left side.
                g.paint = LinearGradientPaint(
                    0f, 0f, fw * 0.55f, 0f,
                    floatArrayOf(0f, 1f),
                    arrayOf(Pal.a(Pal.INK, 0.55f), Pal.a(Pal.INK, 0f))
                )
                g.fillRect(0, 0, w, h)
                vignette(190)
            }
            // The ground deepens under a wide elliptical pool of shade.
            Grade.WORLD -> {
                vertical(0.46f, 1f, 0, 244)
                vertical(0f, 0.20f, 110, 0)
                // The transform maps x to 1.9x − 0.45·fw, which leaves the centre column in place
                // and stretches the shade into an ellipse 1.9 times wider than tall.
                g.paint = RadialGradientPaint(
                    Point2D.Float(fw / 2, fh * 0.76f), fh * 0.56f,
                    Point2D.Float(fw / 2, fh * 0.76f),
                    floatArrayOf(0f, 0.55f, 1f),
                    arrayOf(
                        Pal.a(Pal.INK, 0.66f),
                        Pal.a(Pal.INK, 0.38f),
                        Pal.a(Pal.INK, 0f)
                    ),
                    MultipleGradientPaint.CycleMethod.NO_CYCLE,
                    MultipleGradientPaint.ColorSpaceType.SRGB,
                    java.awt.geom.AffineTransform(1.90, 0.0, 0.0, 1.0, -fw / 2 * 0.90, 0.0)
                )
                g.fillRect(0, 0, w, h)
                vignette(160, 0.42f, 0.80f)
            }
            Grade.LOADING -> {
                vertical(0.46f, 1f, 0, 248)
                vertical(0f, 0.22f, 120, 0)
                g.paint = RadialGradientPaint(
                    fw * 0.20f, fh * 0.76f, fh * 0.50f,
                    floatArrayOf(0f, 0.60f, 1f),
                    arrayOf(Pal.a(Pal.INK, 0.62f), Pal.a(Pal.INK, 0.35f), Pal.a(Pal.INK, 0f))
                )
                g.fillRect(0, 0, w, h)
                g.paint = RadialGradientPaint(
                    fw * 0.80f, fh * 0.76f, fh * 0.42f,
                    floatArrayOf(0f, 1f),
                    arrayOf(Pal.a(Pal.INK, 0.45f), Pal.a(Pal.INK, 0f))
                )
                g.fillRect(0, 0, w, h)
                g.paint = RadialGradientPaint(
                    fw * 0.10f, fh * 0.08f, fh * 0.42f,
                    floatArrayOf(0f, 1f),
                    arrayOf(Pal.a(Pal.INK, 0.50f), Pal.a(Pal.INK, 0f))
                )
                g.fillRect(0, 0, w, h)
                vignette(170, 0.40f, 0.80f)
            }
            // Boot: a dark veil with a warm glow in the middle.
            Grade.BOOT -> {
                g.color = Pal.a(Pal.INK, 0.78f)
                g.fillRect(0, 0, w, h)
                g.paint = RadialGradientPaint(
                    fw / 2, fh * 0.44f, fh * 0.55f,
                    floatArrayOf(0f, 1f),
                    arrayOf(Color(255, 206, 120, 34), Color(255, 206, 120, 0))
                )
                g.fillRect(0, 0, w, h)
                vignette(230)
            }
            // Top and bottom bands plus a soft shade below the center.
            Grade.CENTER -> {
                vertical(0f, 0.34f, 150, 0)
                vertical(0.72f, 1f, 0, 200)
                g.paint = RadialGradientPaint(
                    fw / 2, fh * 0.62f, fh * 0.52f,
                    floatArrayOf(0f, 1f),
                    arrayOf(Pal.a(Pal.INK, 0.38f), Pal.a(Pal.INK, 0f))
                )
                g.fillRect(0, 0, w, h)
                vignette(215)
            }
        }
        g.dispose()
        return image
    }

    // ── Types ─────────────────────────────────────────────────────────────

    private class Prepared(val sharp: BufferedImage, val soft: BufferedImage, val width: Int, val height: Int)

    private class DriftPath(
        val zoomIn: Boolean, val near: Double, val far: Double, val period: Double,
        val offset: Double, val px0: Double, val px1: Double, val py0: Double, val py1: Double
    )

    private companion object {
        /**
         * Equals the 1.12 margin written literally in prepare and drift.
         */
        const val DRIFT = 1.12

        // Particle sprite kinds.
        const val GOLD = 0
        const val WARM = 1
        const val FIREFLY = 2
        const val RUNE = 3
        const val EMBER = 4
        const val SNOW = 5
        const val ASH = 6
        const val MIST = 7
    }

}

/** One box-blur pass along rows or columns, clamped at the edges. */
private fun boxBlurPass(h: Int, w: Int, radius: Int, from: IntArray, to: IntArray, horizontal: Boolean) {
    // Horizontal passes walk each row; vertical passes walk each column of the row-major array.
    val outer = if (horizontal) h else w
    val inner = if (horizontal) w else h
    for (o in 0 until outer) {
        for (i in 0 until inner) {
            var r = 0
            var gg = 0
            var b = 0
            var n = 0
            for (k in -radius..radius) {
                // Clamping repeats the edge pixel, so n is always 2·radius+1. Example: radius 2 at
                // i=0 samples positions 0, 0, 0, 1 and 2.
                val p = (i + k).coerceIn(0, inner - 1)
                val px = if (horizontal) from[o * w + p] else from[p * w + o]
                r += (px shr 16) and 0xff
                gg += (px shr 8) and 0xff
                b += px and 0xff
                n++
            }
            val index = if (horizontal) o * w + i else i * w + o
            // Alpha is forced to 255, so the output is opaque whatever the input alpha.
            to[index] = (0xff shl 24) or ((r / n) shl 16) or ((gg / n) shl 8) or (b / n)
        }
    }
}
