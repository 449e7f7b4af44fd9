/*
 * Builds a circular HUD from PNG assets. The frame and arc bitmaps are resampled radially onto a
 * 600x584 canvas by mapping measured source ring radii to fixed target radii. Icons and labels are
 * painted on top, and each canvas is halved by alpha-weighted averaging before it is uploaded as a
 * native sprite. The lazy values form a chain: layout properties and bitmaps load first, ring
 * circles are measured from the bitmaps, and the rasters are built from those circles. draw keeps
 * a static frame sprite and a state sprite that it rebuilds only when the state changes.
 */
package com.obnoria.hud

import com.obnoria.pregame.NsFonts
import com.obnoria.pregame.Pal
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.awt.image.RescaleOp
import java.util.Properties
import javax.imageio.ImageIO
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Orbital raster HUD drawn from PNG assets at twice its size and reduced before upload.
 */
object OrbitHudArt {
    /**
     * Logical size of the HUD: canvases are painted at SCALE times this size, and upload halves
     * them back to 300x292.
     */
    const val WIDTH = 300
    const val HEIGHT = 292
    /**
     * upload halves the image exactly once through areaReduce2x, so canvases only come out at
     * WIDTH by HEIGHT when this is 2.
     */
    private const val SCALE = 2
    /**
     * Ring center in logical pixels, shared by radialRaster, ringClip and the compass and
     * centre-clearing code in renderFrame.
     */
    private const val CX = 150.0
    private const val CY = 137.0
    private const val PREFIX = "/ns99/hud/orbit/"

    /**
     * bounds is the box of pixels with alpha of at least 32; fit centers and scales by it rather
     * than by the whole image.
     */
    private data class Bitmap(val image: BufferedImage, val bounds: Rectangle)
    /**
     * Ring center and inner and outer radii, all in source-image pixels.
     */
    private data class Circle(val x: Double, val y: Double, val inner: Double, val outer: Double)

    /**
     * If the layout file is missing, the Properties object stays empty and every num call returns
     * its fallback.
     */
    private val properties by lazy {
        Properties().also { p ->
            OrbitHudArt::class.java.getResourceAsStream("${PREFIX}layout.properties")
                ?.use { p.load(it) }
        }
    }

    /**
     * Every name is loaded, and load throws for a missing or empty PNG, so one absent asset fails
     * the whole bitmaps map.
     */
    private val names = listOf(
        "frame", "resource-arcs", "compass", "hp", "prayer", "run",
        "summon", "xp", "map", "pouch", "exit",
    )
    private val bitmaps by lazy { names.associateWith(::load) }
    /**
     * Highlighted variants multiply RGB by 1.2 and add 8, with alpha unchanged; 200 becomes 248,
     * and 220 gives 272, which RescaleOp clamps to 255.
     */
    private val bright by lazy {
        bitmaps.mapValues { (_, b) ->
            val out = RescaleOp(floatArrayOf(1.2f, 1.2f, 1.2f, 1f),
                floatArrayOf(8f, 8f, 8f, 0f), null).filter(b.image, null)
            Bitmap(out, b.bounds)
        }
    }
    private val frameCircle by lazy { circle("frame") }
    private val arcCircle by lazy { circle("resource-arcs") }
    /**
     * Five source radii map to logical radii 92 to 123, so each band is stretched on its own.
     * radialRaster throws unless the measured inner edge is below the configured track-inner
     * value.
     */
    private val frameRaster by lazy {
        radialRaster("frame", frameCircle, doubleArrayOf(
            frameCircle.inner, OrbitHudArt.num("frame.track-inner", 486.0),
            OrbitHudArt.num("frame.track-outer", 534.0),
            OrbitHudArt.num("frame.main-outer", 560.0),
            OrbitHudArt.num("frame.flourish-outer", 636.0),
        ), doubleArrayOf(92.0, 99.0, 108.0, 114.0, 123.0))
    }
    /**
     * The measured arc band is stretched onto logical radii 99 to 108, the same annulus that
     * ringClip cuts out.
     */
    private val arcsRaster by lazy {
        radialRaster("resource-arcs", arcCircle, doubleArrayOf(arcCircle.inner, arcCircle.outer),
            doubleArrayOf(99.0, 108.0))
    }

    /**
     * The keys are also the set of icons renderFrame draws. COMPASS has no entry, so renderState
     * highlights it through fit instead of icon.
     */
    private val iconName = mapOf(
        OrbitHudControl.HP to "hp", OrbitHudControl.PRAYER to "prayer", OrbitHudControl.RUN to "run",
        OrbitHudControl.SUMMON to "summon", OrbitHudControl.XP to "xp", OrbitHudControl.MAP to "map",
        OrbitHudControl.POUCH to "pouch", OrbitHudControl.EXIT to "exit",
    )

    /**
     * Toolkit that owns frame and changed; sprites are only reused while draw keeps receiving this
     * same toolkit.
     */
    private var owner: AbstractToolkit? = null
    private var frame: NativeSprite? = null
    private var changed: NativeSprite? = null
    private var lastState: OrbitHudState? = null

    /** False selects the original HUD when the raster assets cannot be loaded. */
    val assetsAvailable: Boolean by lazy {
        runCatching {
            require(bitmaps.values.all { it.bounds.width > 0 && it.bounds.height > 0 })
            require(frameRaster.width == WIDTH * SCALE &&
                arcsRaster.height == HEIGHT * SCALE)
            true
        }.getOrElse {
            println("[NS99-ORBIT] Original HUD selected because the raster asset pack is unavailable: ${it.message}")
            false
        }
    }

    /**
     * Draws the static frame sprite first and the state sprite over it, both at the same origin.
     */
    fun draw(toolkit: AbstractToolkit, originX: Int, originY: Int, state: OrbitHudState) {
        // Sprites made by another toolkit are not reused, so a toolkit change clears the whole
        // cache and rebuilds both layers.
        if (owner !== toolkit) {
            owner = toolkit
            frame = null
            changed = null
            lastState = null
        }
        if (frame == null) frame = upload(toolkit, renderFrame())
        // equals on OrbitHudState decides whether to re-render, so an unchanged state costs no
        // rendering or upload.
        if (lastState != state || changed == null) {
            val replacement = upload(toolkit, renderState(state))
            val old = changed
            // The old state texture is disposed only after its replacement has uploaded, and only
            // when the old sprite is a SpriteGL.
            if (old is SpriteGL) old.texture2d?.dispose()
            changed = replacement
            lastState = state
        }
        frame!!.draw(originX, originY)
        changed!!.draw(originX, originY)
    }

    /**
     * Passes the halved ARGB pixels with a scan width equal to the image width.
     */
    private fun upload(toolkit: AbstractToolkit, image: BufferedImage): NativeSprite {
        val smooth = areaReduce2x(image)
        val pixels = smooth.getRGB(0, 0, smooth.width, smooth.height, null, 0, smooth.width)
        return toolkit.createNativeSprite(pixels, smooth.width, smooth.width, smooth.height)
    }

    /**
     * Alpha-weighted 2x2 reduction to half size.
     */
    internal fun areaReduce2x(source: BufferedImage): BufferedImage {
        // Each output pixel reads a full 2x2 block, so both dimensions must be even and nonzero.
        require(source.width > 0 && source.height > 0 && source.width % 2 == 0 &&
            source.height % 2 == 0)
        val out = BufferedImage(source.width / 2, source.height / 2, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until out.height) {
            for (x in 0 until out.width) {
                var a = 0; var r = 0; var g = 0; var b = 0
                for (oy in 0 until 2) for (ox in 0 until 2) {
                    val p = source.getRGB(x * 2 + ox, y * 2 + oy)
                    val pa = ((p ushr 24) and 255)
                    a += pa
                    r += ((p ushr 16) and 255) * pa
                    g += ((p ushr 8) and 255) * pa
                    b += (p and 255) * pa
                }
                // Colors are weighted by alpha, so transparent pixels add nothing. With two opaque
                // white pixels and two clear ones, a is 510, avgA is 128 and rr is
                // (130050+255)/510, which is 255: a half-alpha white, not grey.
                val avgA = (a + 2) / 4
                // When avgA rounds to 0 (a from 0 to 1), the pixel stays fully transparent, which
                // also prevents dividing by zero.
                if (avgA != 0) {
                    val rr = (r + a / 2) / a
                    val gg = (g + a / 2) / a
                    val bb = (b + a / 2) / a
                    out.setRGB(x, y, (avgA shl 24) or (rr shl 16) or (gg shl 8) or bb)
                }
            }
        }
        return out
    }

    private fun load(name: String): Bitmap {
        val resource = "$PREFIX$name.png"
        val source = OrbitHudArt::class.java.getResourceAsStream(resource)?.use(ImageIO::read)
            ?: throw IllegalStateException("Missing ImageGen Orbit asset: $resource")
        // Rejects images wider or taller than 8192 pixels before they are copied and scanned pixel
        // by pixel.
        require(source.width <= 8_192 && source.height <= 8_192) {
            "Orbit asset is too large: $name"
        }
        // Copy into ARGB with the Src rule so transparent pixels keep their RGB.
        val image = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.composite = AlphaComposite.Src
        g.drawImage(source, 0, 0, null)
        g.dispose()
        // Starting with an inverted box means an image with no pixel at alpha 32 or above fails
        // the check below.
        var x0 = image.width; var y0 = image.height; var x1 = -1; var y1 = -1
        for (y in 0 until image.height) for (x in 0 until image.width) {
            if (((image.getRGB(x, y) ushr 24) and 255) >= 32) {
                x0 = minOf(x0, x); y0 = minOf(y0, y); x1 = maxOf(x1, x); y1 = maxOf(y1, y)
            }
        }
        require(x1 >= x0 && y1 >= y0) { "ImageGen Orbit asset is empty: $name" }
        // The top-left pixel must have alpha exactly 0, which rejects PNGs whose background was
        // flattened to opaque.
        require((image.getRGB(0, 0) ushr 24) == 0) { "Orbit asset needs real transparency: $name" }
        return Bitmap(image, Rectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1))
    }

    private fun num(key: String, fallback: Double): Double =
        properties.getProperty(key)?.toDoubleOrNull() ?: fallback

    /**
     * A transparent hole at the center is required, which the rings have.
     */
    private fun circle(name: String): Circle {
        val asset = bitmaps.getValue(name)
        val cx = num("$name.center-x", asset.bounds.centerX)
        val cy = num("$name.center-y", asset.bounds.centerY)
        require(asset.image.getRGB(cx.roundToInt(), cy.roundToInt()) ushr 24 < 16) {
            "Generated $name center must be transparent"
        }
        val starts = ArrayList<Double>()
        val ends = ArrayList<Double>()
        // Casts 72 rays, one every 5 degrees. Each ray records the first and last radius where
        // alpha reaches 64, and stops at the image edge or at half the smaller dimension.
        for (degree in 0 until 360 step 5) {
            val a = Math.toRadians(degree.toDouble())
            var start = -1.0
            var end = -1.0
            for (radius in 1 until min(asset.image.width, asset.image.height) / 2) {
                val x = (cx + cos(a) * radius).roundToInt()
                val y = (cy + sin(a) * radius).roundToInt()
                if (x !in 0 until asset.image.width || y !in 0 until asset.image.height) break
                if ((asset.image.getRGB(x, y) ushr 24) >= 64) {
                    if (start < 0.0) start = radius.toDouble()
                    end = radius.toDouble()
                }
            }
            // Rays that never hit the bezel are dropped; start is at least 1 whenever there was a
            // hit.
            if (start > 0.0) {
                starts += start
                ends += end
            }
        }
        // At least 40 of the 72 rays must hit, otherwise the ring is treated as broken.
        require(starts.size >= 40) { "Generated $name needs a complete circular bezel" }
        // Starts and ends are sorted separately and their medians are taken; with 72 hits, that is
        // index 36 of each list, which resists stray flourishes.
        starts.sort(); ends.sort()
        val inner = num("$name.inner-radius", starts[starts.size / 2])
        val outer = num("$name.outer-radius", ends[ends.size / 2])
        require(inner > 0.0 && outer > inner)
        return Circle(cx, cy, inner, outer)
    }

    /**
     * Every canvas is 600x584 ARGB while painting code works in 300x292 logical coordinates.
     */
    private fun canvas(paint: Graphics2D.() -> Unit): BufferedImage {
        val image = BufferedImage(WIDTH * SCALE, HEIGHT * SCALE, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // Paint in 300x292 logical pixels.
            g.scale(SCALE.toDouble(), SCALE.toDouble())
            g.paint()
        } finally { g.dispose() }
        return image
    }

    /**
     * Inverse mapping: each output pixel finds its logical radius, interpolates a source radius
     * within its segment and samples the source along the same direction from the calibrated
     * center.
     */
    private fun radialRaster(
        name: String, calibration: Circle,
        sourceRadii: DoubleArray, targetRadii: DoubleArray,
    ): BufferedImage {
        require(sourceRadii.size == targetRadii.size)
        require(sourceRadii.asList().zipWithNext().all { it.first < it.second })
        val source = bitmaps.getValue(name).image
        val out = BufferedImage(WIDTH * SCALE, HEIGHT * SCALE, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until out.height) for (x in 0 until out.width) {
            // Uses the pixel center, converted to logical units relative to the center.
            val lx = (x + 0.5) / SCALE - CX
            val ly = (y + 0.5) / SCALE - CY
            val r = hypot(lx, ly)
            // Pixels outside the target band stay transparent; this also skips r of 0, since the
            // first target radius is positive.
            if (r !in targetRadii.first()..targetRadii.last()) continue
            // With frame targets 92, 99, 108, 114 and 123, r of 103.5 picks segment 2 with t of
            // 0.5, giving source radius 486+0.5*48, which is 510 with the default radii.
            val segment = (1 until targetRadii.size).first { r <= targetRadii[it] }
            val t = (r - targetRadii[segment - 1]) /
                (targetRadii[segment] - targetRadii[segment - 1])
            val sourceRadius = sourceRadii[segment - 1] +
                t * (sourceRadii[segment] - sourceRadii[segment - 1])
            out.setRGB(x, y, sample(source,
                calibration.x + lx / r * sourceRadius, calibration.y + ly / r * sourceRadius))
        }
        return out
    }

    /**
     * Bilinear sample on each channel, alpha included. Coordinates without a full 2x2
     * neighbourhood inside the image return 0, which is transparent.
     */
    private fun sample(source: BufferedImage, x: Double, y: Double): Int {
        val x0 = floor(x).toInt()
        val y0 = floor(y).toInt()
        if (x0 !in 0 until source.width - 1 || y0 !in 0 until source.height - 1) return 0
        val dx = x - x0
        val dy = y - y0
        val pixels = intArrayOf(
            source.getRGB(x0, y0), source.getRGB(x0 + 1, y0),
            source.getRGB(x0, y0 + 1), source.getRGB(x0 + 1, y0 + 1),
        )
        val weights = doubleArrayOf(
            (1 - dx) * (1 - dy), dx * (1 - dy), (1 - dx) * dy, dx * dy,
        )
        var out = 0
        for (shift in intArrayOf(0, 8, 16, 24)) {
            var value = 0.0
            for (i in pixels.indices) value += ((pixels[i] ushr shift) and 255) * weights[i]
            out = out or (value.roundToInt().coerceIn(0, 255) shl shift)
        }
        return out
    }

    /**
     * Highlighted icons use the brightened bitmap; MAP and EXIT get their own box sizes.
     */
    private fun icon(g: Graphics2D, control: OrbitHudControl, highlighted: Boolean = false) {
        val asset = (if (highlighted) bright else bitmaps).getValue(iconName.getValue(control))
        val size = when (control) {
            OrbitHudControl.MAP -> 38.0
            OrbitHudControl.EXIT -> 32.0
            else -> 36.0
        }
        fit(g, asset, control.centerX.toDouble(), control.centerY.toDouble(), size, size)
    }

    /**
     * Scales uniformly to fit the box and places the opaque-bounds center at (cx, cy). A 72x144
     * bounds box fitted to 36x54 uses min(0.5, 0.375), which is 0.375.
     */
    private fun fit(g: Graphics2D, asset: Bitmap, cx: Double, cy: Double, maxW: Double, maxH: Double) {
        val scale = min(maxW / asset.bounds.width, maxH / asset.bounds.height)
        g.drawImage(asset.image, AffineTransform().apply {
            translate(cx, cy); scale(scale, scale)
            translate(-asset.bounds.centerX, -asset.bounds.centerY)
        }, null)
    }

    /**
     * The raster is drawn at logical size, which under the canvas scale is one to one with its
     * 600x584 pixels.
     */
    internal fun renderFrame(): BufferedImage = canvas {
        drawImage(frameRaster, 0, 0, WIDTH, HEIGHT, null)
        val previous = composite
        // Clear erases everything the frame raster left inside logical radius 92, so the HUD
        // centre is transparent.
        composite = AlphaComposite.Clear
        fill(Ellipse2D.Double(CX - 92.0, CY - 92.0, 184.0, 184.0))
        composite = previous
        fit(this, bitmaps.getValue("compass"), CX, 27.0, 36.0, 54.0)
        iconName.keys.forEach { icon(this, it) }
        text(this, "HP", 25.0, 50.0, NsFonts.display(9f, bold = true), Pal.IVORY)
        text(this, "PRAYER", 25.0, 206.0, NsFonts.display(8.3f, bold = true), Pal.IVORY)
        text(this, "RUN", 275.0, 50.0, NsFonts.display(9f, bold = true), Pal.IVORY)
        text(this, "SUMMON", 275.0, 206.0, NsFonts.display(8f, bold = true), Pal.IVORY)
    }

    /**
     * The arc band runs from radius 99 to 108. It excludes 20-unit discs around the four resource
     * controls and the 36x54 compass box at the top.
     */
    private fun ringClip(): Area {
        val ring = Area(Ellipse2D.Double(CX - 108.0, CY - 108.0, 216.0, 216.0))
        ring.subtract(Area(Ellipse2D.Double(CX - 99.0, CY - 99.0, 198.0, 198.0)))
        listOf(OrbitHudControl.HP, OrbitHudControl.PRAYER, OrbitHudControl.RUN, OrbitHudControl.SUMMON).forEach {
            ring.subtract(Area(Ellipse2D.Double(it.centerX - 20.0, it.centerY - 20.0, 40.0, 40.0)))
        }
        ring.subtract(Area(Rectangle2D.Double(132.0, 0.0, 36.0, 54.0)))
        return ring
    }

    /**
     * Each resource reveals the pre-rendered arc raster through a pie sector clipped to the ring,
     * then the numbers and highlights are painted over it.
     */
    internal fun renderState(state: OrbitHudState): BufferedImage = canvas {
        val originalClip = clip
        val ring = ringClip()
        listOf(
            90.0 to fraction(state.hitpoints, state.maxHitpoints),
            180.0 to fraction(state.prayer, state.maxPrayer),
            0.0 to fraction(state.run, 100),
            270.0 to fraction(state.summoning, state.maxSummoning),
        ).forEach { (start, amount) ->
            if (amount <= 0.0) return@forEach
            // Each resource fills up to 88 degrees of its quadrant, starting one degree in.
            val sector = Area(Arc2D.Double(CX - 110.0, CY - 110.0, 220.0, 220.0,
                start + 1.0, amount * 88.0, Arc2D.PIE))
            // The pie sector is cut down to the ring; Java2D angles run counterclockwise from
            // three o'clock. Half hitpoints, for example, covers 44 degrees, from 91 to 135.
            sector.intersect(Area(ring))
            clip = sector
            drawImage(arcsRaster, 0, 0, WIDTH, HEIGHT, null)
        }
        // Restores the clip so the labels and icons are not limited to the last sector.
        clip = originalClip
        text(this, state.hitpoints.toString(), 25.0, 68.0, NsFonts.display(17f, bold = true), Pal.IVORY)
        text(this, state.prayer.toString(), 25.0, 224.0, NsFonts.display(17f, bold = true), Pal.IVORY)
        // Run is always shown as a share of 100.
        text(this, "${state.run}%", 275.0, 68.0, NsFonts.display(16.3f, bold = true), Pal.IVORY)
        text(this, state.summoning.toString(), 275.0, 224.0, NsFonts.display(17f, bold = true), Pal.IVORY)
        if (state.prayerActive) icon(this, OrbitHudControl.PRAYER, true)
        if (state.runActive) icon(this, OrbitHudControl.RUN, true)
        // A hovered control is redrawn brightened over its normal icon in the frame sprite.
        when (val hover = state.hovered) {
            null -> Unit
            OrbitHudControl.COMPASS -> fit(this, bright.getValue("compass"), CX, 27.0, 36.0, 54.0)
            else -> icon(this, hover, true)
        }
    }

    /**
     * Centers the text horizontally on cx and draws a near-black copy offset by 0.8 under the
     * foreground color.
     */
    private fun text(g: Graphics2D, value: String, cx: Double, baseline: Double, font: Font, fg: Color) {
        g.font = font
        val x = (cx - g.fontMetrics.stringWidth(value) / 2.0).toFloat()
        g.color = Color(0, 5, 9, 235)
        g.drawString(value, x + 0.8f, baseline.toFloat() + 0.8f)
        g.color = fg
        g.drawString(value, x, baseline.toFloat())
    }

    /**
     * A max of zero or less gives 0, and results are clamped, so 150 of 100 fills to 1.0 and
     * negative values to 0.
     */
    internal fun fraction(value: Int, max: Int): Double =
        if (max <= 0) 0.0 else (value.toDouble() / max).coerceIn(0.0, 1.0)

    /** Source geometry diagnostic. */
    internal fun sourceCalibration(): String =
        "frame center=${frameCircle.x},${frameCircle.y} inner=${frameCircle.inner} outer=${frameCircle.outer}\n" +
            "resource-arcs center=${arcCircle.x},${arcCircle.y} inner=${arcCircle.inner} outer=${arcCircle.outer}"
}
