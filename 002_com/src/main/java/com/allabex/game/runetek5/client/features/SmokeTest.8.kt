package com.allabex.game.runetek5.client.features

import awt.image.BUFFERED_IMAGE_TYPE_INT_RGB
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.preference.GamePreferences
import java.awt.image.BufferedImage
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import lang.getInteger
import lang.getProperty

class SmokeTest {

    /**
     * Reads back the current frame, keeps it as the latest burst frame (the one before it becomes the
     * previous one) and, if [path] is given, saves it there as a png. Returns the mean brightness of
     * the sampled area.
     */
    private fun burstFrame(path: String?): Double {
        val toolkit = ClientState.activeToolkit!!
        val size = IntArray(2)
        toolkit.accumulateViewportDimensions(size)
        val width = size[0]
        val height = size[1]
        val pixels = toolkit.na(0, 0, width, height)!!
        // Order matters: the old latest frame must become the previous one before it is replaced,
        // or both would hold the same pixels.
        burstPrevious = burstPixels
        burstPixels = pixels
        burstWidth = width
        burstHeight = height
        if (path != null) {
            val shot = BufferedImage(width, height, BUFFERED_IMAGE_TYPE_INT_RGB)
            shot.setRGB(0, 0, width, height, pixels, 0, width)
            try {
                File(path).let { file ->
                    file.parentFile!!.mkdirs()
                    writePng(shot, file)
                }
            } catch (ex: Exception) {
                fail("cannot save $path: $ex")
            }
        }
        // Every second pixel is sampled, leaving out the top 40 rows, the right 260 columns and the
        // bottom 170 rows.
        val right = width - 260
        val bottom = height - 170
        var total = 0L
        var samples = 0
        var y = 40
        while (y < bottom) {
            var x = 0
            while (x < right) {
                val rgb = pixels[y * width + x]
                // These are the 299/587/114 luma weights, which sum to 1000, so the total divided
                // by 1000 stays in 0..255 per sample.
                total += (((rgb shr 16) and 0xff) * 299 + ((rgb shr 8) and 0xff) * 587 +
                        (rgb and 0xff) * 114).toLong()
                samples++
                x += 2
            }
            y += 2
        }
        // There are no samples when the frame is no taller than 210 rows or no wider than 260
        // columns; 0.0 is returned then instead of dividing by zero.
        return if (samples == 0) 0.0 else total.toDouble() / samples / 1000.0
    }

    private fun savePixels(
        pixels: IntArray, width: Int, height: Int, path: String) {
        val shot = BufferedImage(width, height, BUFFERED_IMAGE_TYPE_INT_RGB)
        shot.setRGB(0, 0, width, height, pixels, 0, width)
        try {
            File(path).also { file ->
                file.parentFile!!.mkdirs()
                writePng(shot, file)
            }
        } catch (ex: Exception) {
            fail("cannot save $path: $ex")
        }
    }

    /** Saves what is on screen as a png at `path`. */
    private fun saveFrame(path: String) {
        val toolkit = ClientState.activeToolkit!!
        val size = IntArray(2)
        toolkit.accumulateViewportDimensions(size)
        val pixels = toolkit.na(0, 0, size[0], size[1])!!
        val shot = BufferedImage(size[0], size[1], BUFFERED_IMAGE_TYPE_INT_RGB)
        shot.setRGB(0, 0, size[0], size[1], pixels, 0, size[0])
        val file = File(path)
        try {
            file.parentFile!!.mkdirs()
            writePng(shot, file)
        } catch (ex: Exception) {
            fail("cannot save $file: $ex")
        }
    }

    /**
     * Saves the current frame as the scene [name] and compares it, pixel by pixel, with the reference
     * scene [reference] for the reference toolkit. Returns a one-line result; blank frames, size
     * mismatches and frames with too many differing pixels count as scene failures.
     */
    private fun compareScene(name: String, reference: String): String {
        val toolkit = ClientState.activeToolkit!!
        val size = IntArray(2)
        toolkit.accumulateViewportDimensions(size)
        val width = size[0]
        val height = size[1]
        val pixels = toolkit.na(0, 0, width, height)!!
        val toolkitId = GamePreferences.uid!!.toolkit!!.getValue()
        val shot = BufferedImage(width, height, BUFFERED_IMAGE_TYPE_INT_RGB)
        shot.setRGB(0, 0, width, height, pixels, 0, width)
        val shotFile = File("build/smoke/scenes/scene-$name-toolkit$toolkitId.png")
        try {
            shotFile.parentFile!!.mkdirs()
            writePng(shot, shotFile)
        } catch (ex: Exception) {
            fail("cannot save $shotFile: $ex")
        }
        // A frame with nothing drawn in it could still match an all-black reference.
        val detail = spread(blocks(shot))
        // With brightness in 0..255, a spread under 8 means the block averages are nearly flat
        // across the frame.
        if (detail < 8.0) {
            sceneFailures++
            return "$name blank"
        }
        // Without a reference directory, the scene is only saved; this counts as neither a pass
        // nor a failure.
        if (REFERENCE.isEmpty()) return "$name saved"
        // With a reference toolkit set, every toolkit is checked against that one's images, not
        // its own.
        val toCompare = if (SCENE_REFERENCE_TOOLKIT >= 0) SCENE_REFERENCE_TOOLKIT else toolkitId
        val expectedFile = File(REFERENCE, "scene-$reference-toolkit$toCompare.png")
        // A missing reference is reported but not counted as a scene failure.
        if (!expectedFile.isFile) return "$name saved, no reference ${expectedFile.name}"
        val expected = try {
            readImage(expectedFile)
        } catch (ex: Exception) {
            fail("cannot read $expectedFile: $ex")
            return ""
        }
        // Sizes must match exactly, because pixels are compared by position.
        if (expected!!.width != width || expected.height != height) {
            sceneFailures++
            return "$name size ${width}x$height but the reference is ${expected.width}x${expected.height}"
        }
        var differing = 0
        var compared = 0
        val diff = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val rgb = pixels[y * width + x]
                // Pixels outside the centre region count neither as compared nor as differing, so
                // the ratio covers only the centre.
                if (compareCentre && (x < width / 3 || x >= width * 2 / 3 ||
                                y >= height * 4 / 5)) {
                    // Only the middle third of the columns, above the bottom fifth, is compared.
                    diff[y * width + x] = 0
                    continue
                }
                compared++
                val expectedRgb = expected.getRGB(x, y)
                val dr = abs(((rgb shr 16) and 0xff) - ((expectedRgb shr 16) and 0xff))
                val dg = abs(((rgb shr 8) and 0xff) - ((expectedRgb shr 8) and 0xff))
                val db = abs((rgb and 0xff) - (expectedRgb and 0xff))
                // A pixel differs when any single channel is off by more than the tolerance;
                // differences are not summed across channels.
                if (dr > SCENE_PIXEL_TOLERANCE || dg > SCENE_PIXEL_TOLERANCE ||
                        db > SCENE_PIXEL_TOLERANCE) {
                    differing++
                    diff[y * width + x] = 0xff0000
                } else {
                    // Each channel is divided by four to show matching pixels as dim context. The
                    // mask clears the two bits each channel would take from the one above it, so
                    // 0xffffff becomes 0x3f3f3f.
                    diff[y * width + x] = (rgb shr 2) and 0x3f3f3f
                }
            }
        }
        // The count is widened to Long because differing * 1000 overflows Int past about 2.1
        // million pixels. coerceAtLeast(1) keeps the division defined when the centre mask leaves
        // nothing compared. For example, 50 of 20000 compared pixels give 2 per thousand.
        val perThousand = (differing * 1000L / compared.coerceAtLeast(1)).toInt()
        // The difference image is written only when something differs.
        if (differing > 0) {
            val diffImage = BufferedImage(width, height, BUFFERED_IMAGE_TYPE_INT_RGB)
            diffImage.setRGB(0, 0, width, height, diff, 0, width)
            try {
                writePng(diffImage,
                    File("build/smoke/scenes/scene-$name-toolkit$toolkitId-diff.png"))
            } catch (ex: Exception) {
                fail("cannot save the diff image: $ex")
            }
        }
        // sceneLimit is a per-thousand count, so a limit of 0 passes only when no compared pixel
        // is outside the tolerance.
        val ok = perThousand <= sceneLimit
        if (!ok) sceneFailures++
        return "$name " + (if (ok) "ok " else "DIFFERS ") + "$perThousand/1000 pixels against ${expectedFile.name}"
    }

    /**
     * Saves the rendered frame as a png at [shotPath] and compares it with the closest of the numbered
     * reference images for [suffix].
     *
     * The frame is saved whether or not there is anything to compare with.
     */
    private fun checkImage(suffix: String, shotPath: String): String? {
        val toolkit = ClientState.activeToolkit!!
        val size = IntArray(2)
        toolkit.accumulateViewportDimensions(size)
        val width = size[0]
        val height = size[1]
        val shot = BufferedImage(width, height, BUFFERED_IMAGE_TYPE_INT_RGB)
        shot.setRGB(0, 0, width, height, toolkit.na(0, 0, width, height), 0, width)
        val toolkitId = GamePreferences.uid!!.toolkit!!.getValue()
        try {
            File(shotPath).let { file ->
                if (file.parentFile != null) file.parentFile!!.mkdirs()
                writePng(shot, file)
            }
        } catch (ex: Exception) {
            fail("cannot save $SHOT: $ex")
        }
        // A frame whose blocks barely differ in brightness is taken as blank.
        val shotBlocks = blocks(shot)
        val detail = spread(shotBlocks)
        if (detail < 8.0) {
            fail("the frame is blank: block brightness varies by ${format(detail)} " +
                    "(toolkit $toolkitId, ${width}x$height, saved to $shotPath)")
        }
        // Every numbered reference (name.png, name.2.png, ...) is tried, and the closest one is kept.
        var best: File? = null
        var bestScore = Double.MAX_VALUE
        var bestOneDifference = Double.MAX_VALUE
        val diffContrast = contrast(shot)
        val summary = "toolkit $toolkitId, ${width}x$height, detail ${format(detail)}"
        // The blank check above still runs when no reference is given.
        if (REFERENCE.isEmpty()) return "$summary, no reference given"
        var i = 1
        while (true) {
            val toCompare = if (SCENE_REFERENCE_TOOLKIT >= 0) SCENE_REFERENCE_TOOLKIT else toolkitId
            val expectedFile = File(REFERENCE,
                "smoke-toolkit$toCompare$suffix${if (i == 1) "" else ".$i"}.png")
            if (!expectedFile.isFile) break
            val expectedImage = try {
                readImage(expectedFile)
            } catch (ex: Exception) {
                fail("cannot read $expectedFile: $ex")
                return null
            }
            val one = difference(shotBlocks, blocks(expectedImage))
            val oneDetail = difference(diffContrast, contrast(expectedImage))
            // The closest reference is the one whose worse ratio to its tolerance is smallest, so
            // colour and detail weigh equally. For example, colour 6 of 12 and detail 4 of 6 give
            // max(0.5, 0.67) = 0.67, which beats colour 3 and detail 5 at max(0.25, 0.83) = 0.83.
            if (max(one / TOLERANCE, oneDetail / DETAIL_TOLERANCE) <
                    max(bestScore / TOLERANCE,
                        bestOneDifference / DETAIL_TOLERANCE)) {
                best = expectedFile
                bestScore = one
                bestOneDifference = oneDetail
            }
            i++
        }
        // best stays null only when even the unnumbered reference is missing.
        val expectedFile = best
            ?: return "$summary, no reference at ${File(REFERENCE,
                "smoke-toolkit${if (SCENE_REFERENCE_TOOLKIT >= 0) SCENE_REFERENCE_TOOLKIT else toolkitId}$suffix.png")}"
        val score = bestScore
        val oneDifference = bestOneDifference
        // Either measure on its own over its tolerance fails the frame, even for the closest
        // reference.
        if (score > TOLERANCE || oneDifference > DETAIL_TOLERANCE) {
            fail("the frame differs from its closest reference, $expectedFile: " +
                    "colour by ${format(score)} (at most $TOLERANCE), " +
                        "detail by ${format(oneDifference)} (at most $DETAIL_TOLERANCE); $summary, saved to $shotPath")
        }
        return "$summary, from the reference ${expectedFile.name}: colour ${format(score)}, detail ${format(oneDifference)}"
    }

    /** Averages the frame into a 32 by 24 grid of colours, three values per block. */
    private fun blocks(image: BufferedImage?): DoubleArray {
        // 32 * 24 blocks with three channels each is 2304 values, laid out as r, g, b for each
        // block in row order.
        val out = DoubleArray(2304)
        val width = image!!.width
        val height = image.height
        for (by in 0 until 24) {
            for (bx in 0 until 32) {
                // Integer division spreads the remainder across the blocks. With a width of 100,
                // block 0 covers x 0..2 and block 1 covers x 3..5.
                val x0 = bx * width / 32
                val x1 = (bx + 1) * width / 32
                val y0 = by * height / 24
                val y1 = (by + 1) * height / 24
                var r = 0L
                var g = 0L
                var b = 0L
                var samples = 0
                for (y in y0 until y1) {
                    for (x in x0 until x1) {
                        val rgb = image.getRGB(x, y)
                        r += (rgb shr 16) and 0xff
                        g += (rgb shr 8) and 0xff
                        b += rgb and 0xff
                        samples++
                    }
                }
                val at = (by * 32 + bx) * 3
                // A block narrower or shorter than one pixel (a frame under 32x24) takes no
                // samples and stays 0.
                if (samples > 0) {
                    out[at] = r.toDouble() / samples
                    out[at + 1] = g.toDouble() / samples
                    out[at + 2] = b.toDouble() / samples
                }
            }
        }
        return out
    }

    /** Per-block tonal spread (standard deviation of the brightness), the same grid as [blocks]. */
    private fun contrast(image: BufferedImage?): DoubleArray {
        // One value per block: 32 * 24 = 768.
        val out = DoubleArray(768)
        val width = image!!.width
        val height = image.height
        for (by in 0 until 24) {
            for (bx in 0 until 32) {
                var sum = 0.0
                var sumSq = 0.0
                var n = 0
                val y0 = by * height / 24
                val y1 = (by + 1) * height / 24
                for (y in y0 until y1) {
                    val x0 = bx * width / 32
                    val x1 = (bx + 1) * width / 32
                    for (x in x0 until x1) {
                        val rgb = image.getRGB(x, y)
                        val v = (((rgb shr 16) and 0xff) * 299 + ((rgb shr 8) and 0xff) * 587 +
                                (rgb and 0xff) * 114) / 1000.0
                        sum += v
                        sumSq += v * v
                        n++
                    }
                }
                if (n > 0) {
                    val mean = sum / n
                    // Variance is taken as E[v²] - mean². Rounding can push it slightly below
                    // zero, so it is clamped before the square root.
                    out[by * 32 + bx] = sqrt(max(0.0, sumSq / n - mean * mean))
                }
            }
        }
        return out
    }

    /** The spread of a frame's block brightness: near zero for a flat or blank image. */
    private fun spread(blocks: DoubleArray): Double {
        val n = blocks.size / 3
        var sum = 0.0
        var sumSq = 0.0
        for (i in 0 until n) {
            // Each block's brightness is the plain mean of its three channels, not the weighted
            // luma used elsewhere.
            val v = (blocks[i * 3] + blocks[i * 3 + 1] + blocks[i * 3 + 2]) / 3.0
            sum += v
            sumSq += v * v
        }
        val mean = sum / n
        return sqrt(max(0.0, sumSq / n - mean * mean))
    }

    /**
     * Mean absolute difference per element. Both arrays are expected to have the same length, as
     * blocks and contrast always give.
     */
    private fun difference(a: DoubleArray, b: DoubleArray): Double {
        var total = 0.0
        for (i in a.indices) total += abs(a[i] - b[i])
        return total / a.size
    }

    companion object {
        private val SHOT: String = getProperty("client.test.shot", "build/smoke/frame.png")
        private val REFERENCE: String = getProperty("client.test.reference", "")
        private val TOLERANCE: Int = getInteger("client.test.tolerance", 12)
        private val DETAIL_TOLERANCE: Int = getInteger("client.test.detailTolerance", 6)
        private var burstPixels: IntArray? = null
        private var burstPrevious: IntArray? = null
        private var burstWidth = 0
        private var burstHeight = 0
        private var burstFrame = 0
        // A negative value compares against the references of the toolkit in use.
        private val SCENE_REFERENCE_TOOLKIT: Int = getInteger("client.test.sceneReferenceToolkit", -1)
        private val SCENE_PIXEL_TOLERANCE: Int = getInteger("client.test.scenePixelTolerance", 16)
        private var sceneLimit = 0
        private var sceneFailures = 0
        private var compareCentre = false
    }
}
