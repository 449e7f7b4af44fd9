package com.obnoria.onboarding.studio

import com.obnoria.onboarding.OnboardingClient
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt

internal object StudioArt {

    /** Studio image assets: bundled on the classpath under /ns99/onboarding/studio/. */
    private const val FOLDER = "/ns99/onboarding/studio/"

    /** Near-black blue used as the vignette colour. */
    private const val SCRIM = 0x0B1A30

    /**
     * Raster of packed ARGB ints in row-major order, width * height long; index is y * width + x.
     */
    class Picture(val width: Int, val height: Int, val pixels: IntArray)

    @Volatile var sky: Picture? = null
        private set
    @Volatile var rays: Picture? = null
        private set
    @Volatile var clouds: Picture? = null
        private set

    @Volatile
    private var loading = false

    fun loadAsync() {
        // A second call while the worker runs, or after the sky has loaded, starts nothing. If the
        // sky failed to load, a later call tries all three assets again.
        if (loading || sky != null) {
            return
        }
        loading = true
        val worker = Thread({
            try {
                sky = read("studio-sky.jpg", opaque = true)
                rays = read("studio-rays.jpg", opaque = true)
                clouds = read("studio-clouds.png", opaque = false)
            } finally {
                // Cleared even when a read throws, so a failed load does not block a later retry.
                loading = false
            }
        }, "studio-art")
        // Daemon so the loader never keeps the JVM alive on exit.
        worker.isDaemon = true
        worker.priority = Thread.MIN_PRIORITY
        worker.start()
    }

    /**
     * Decodes one classpath asset to an ARGB raster via ImageIO; [opaque] forces
     * full alpha. Returns null when the asset is missing or cannot be decoded.
     */
    private fun read(name: String, opaque: Boolean): Picture? = runCatching {
        val stream = StudioArt::class.java.getResourceAsStream(FOLDER + name) ?: return@runCatching null
        val image = stream.use { ImageIO.read(it) } ?: return@runCatching null
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        if (opaque) {
            for (i in pixels.indices) {
                // JPEG decodes may carry zero or partial alpha; OR-ing in 0xFF000000 keeps RGB and
                // makes every pixel fully opaque.
                pixels[i] = pixels[i] or 0xFF000000.toInt()
            }
        }
        Picture(image.width, image.height, pixels)
    }.onFailure { OnboardingClient.log("studio art $name failed: $it") }.getOrNull()

    /** Procedural radial soft-light sprite (128²). */
    val glow: Picture by lazy { radial(128) { d -> exp(-d * d * 4.2).toFloat() } }

    /** Procedural vignette (256²): a dark scrim over the rim, the floor and the title band, clear in the centre. */
    val shade: Picture by lazy { vignette(256) }

    /** Procedural mote sprite (32²): a hot core with a soft body. */
    val mote: Picture by lazy {
        radial(32) { d -> (exp(-d * d * 10.0) + 0.25 * exp(-d * d * 2.5)).toFloat().coerceAtMost(1f) }
    }

    /** Procedural ray column (64×256): dark at the top, brightening downward. */
    val beam: Picture by lazy { beam(64, 256) }

    // Decoded sprite rasters by SpriteType id, and the ids the cache could not supply.
    private val sprites = ConcurrentHashMap<Int, BufferedImage>()
    private val missing = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Decodes the given sprite ids from the cache into [sprites]. Ids already
     * decoded or negative are skipped; ids the cache lacks are recorded in [missing].
     */
    fun prepareSprites(ids: Set<Int>) {
        for (id in ids) {
            // Cached ids are never decoded again; call clear first to force a reload.
            if (sprites.containsKey(id) || id < 0) {
                continue
            }
            val sprite = runCatching { SpriteType.listSingle(Resource.SPRITES, id) }.getOrNull()
            if (sprite == null) {
                missing += id
                continue
            }
            // An id that failed before but decodes now is no longer recorded as missing.
            missing -= id
            val w = sprite.widthSum()
            val h = sprite.heightSum()
            // A sprite of zero width or height is neither cached nor recorded as missing.
            if (w > 0 && h > 0) {
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
                image.setRGB(0, 0, w, h, sprite.getPixels(), 0, w)
                sprites[id] = image
            }
        }
    }

    fun sprite(id: Int): BufferedImage? = sprites[id]

    /** Drops the decoded sprites and the record of missing ids. */
    fun clear() {
        sprites.clear()
        missing.clear()
    }

    private fun radial(size: Int, falloff: (Double) -> Float): Picture {
        val pixels = IntArray(size * size)
        val c = (size - 1) / 2.0
        for (y in 0 until size) {
            for (x in 0 until size) {
                // Distance is normalised to the radius, so d is 0 at the centre and 1 at the edge
                // midpoints; corners reach about 1.41.
                val d = sqrt((x - c) * (x - c) + (y - c) * (y - c)) / c
                val v = (falloff(d) * 255).toInt().coerceIn(0, 255)
                pixels[y * size + x] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
            }
        }
        return Picture(size, size, pixels)
    }

    private fun vignette(size: Int): Picture {
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            for (x in 0 until size) {
                // Maps the column to -1..1 across the square, and v below does the same for rows,
                // with -1 at the top.
                val u = x / (size - 1.0) * 2.0 - 1.0
                val v = y / (size - 1.0) * 2.0 - 1.0
                // Unequal weights stretch the clear area into an ellipse, wider horizontally than
                // vertically.
                val r = sqrt(u * u * 0.85 + v * v * 0.60)
                val edge = (((r - 0.62) / 0.60).coerceIn(0.0, 1.0))
                val bottom = (((v - 0.55) / 0.45).coerceIn(0.0, 1.0)) // extra floor dim
                // The title band dims only the top 17% of rows (v below -0.66), and it fades
                // toward the left and right edges.
                val title = ((1.0 - (v + 1.0) / 0.34).coerceIn(0.0, 1.0)) * (1.0 - abs(u) * 0.55)
                // Taking the max rather than the sum keeps overlapping zones from stacking; alpha
                // peaks near 0.5 * 255 = 127 at the rim.
                val a = (max(max(edge * edge * 0.50, bottom * bottom * 0.40), title * title * 0.42) * 255).toInt().coerceIn(0, 255)
                pixels[y * size + x] = (a shl 24) or SCRIM // near-black blue scrim
            }
        }
        return Picture(size, size, pixels)
    }

    /** Vertical ray column: gaussian across x, brightening toward the bottom. */
    private fun beam(width: Int, height: Int): Picture {
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val u = x / (width - 1.0) * 2.0 - 1.0
                val v = y / (height - 1.0)
                // Squaring v makes brightness grow quadratically: it is a quarter of full at
                // mid-height and full at the bottom row.
                val intensity = exp(-u * u * 5.0) * v * v
                val value = (intensity * 255).toInt().coerceIn(0, 255)
                pixels[y * width + x] = (0xFF shl 24) or (value shl 16) or (value shl 8) or value
            }
        }
        return Picture(width, height, pixels)
    }
}
