/*
 * Dims the whole canvas except a square hole around a target button, fading the dimming in and out
 * and drawing a soft-edged sprite over the hole plus a bobbing pointer sprite beside it. Each tick
 * frame() moves the shared alpha toward shown or hidden, and draw() reads that alpha to shade the
 * four bands, the feather and the pointer. Both sprites are built from generated images and kept
 * until the toolkit, hole width or pointer side changes. Any throwable during drawing latches
 * failed, which stops frame() and draw() until release().
 */
package com.allabex.game.runetek5.sanctum

import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.awt.image.BufferedImage
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

object SanctumSpotlight {

    private val DIM: Double = 0.66

    private val PAD: Int = 24

    private val FEATHER: Int = 18

    private val FADE_RATE: Double = 7.0

    private val VISIBLE: Double = 0.004

    private val POINTER_WIDTH: Int = 44

    private val POINTER_HEIGHT: Int = 34

    private val POINTER_GAP: Int = 6

    private val BOB_PIXELS: Double = 3.0

    private val BOB_SECONDS: Double = 1.1

    private val BLEND_ALPHA: Int = 1

    private val WHITE: Int = 16777215

    /**
     * Current fade level in 0..1; only frame(), reset(), release() and a draw failure change it.
     */
    private var alpha: Double = 0.0

    /**
     * Latched by any throwable in draw(); only release() clears it.
     */
    private var failed: Boolean = false

    private var featherSprite: NativeSprite? = null

    private var featherToolkit: AbstractToolkit? = null

    /**
     * Width of the cached feather image, compared with the hole width to decide when to rebuild.
     */
    private var featherSize: Int = 0

    private var pointerSprite: NativeSprite? = null

    private var pointerToolkit: AbstractToolkit? = null

    private var pointerSide: PointerSide? = null

    fun frame(want: Boolean, dt: Double) {
        if (failed) {
            return
        }
        alpha = fade(alpha, want, dt)
    }

    fun draw(toolkit: AbstractToolkit, canvasWidth: Int, canvasHeight: Int, button: SpotlightRect?, cueSeconds: Double) {
        // Below VISIBLE the overlay is treated as gone, so nothing is drawn, not even the pointer.
        if (failed || alpha <= SanctumSpotlight.VISIBLE) {
            return
        }
        val layout = SanctumSpotlightGeometry.layout(canvasWidth, canvasHeight, button, SanctumSpotlight.PAD) ?: return
        try {
            // Alpha goes in the top byte with zero colour bits, giving translucent black; at alpha
            // 1.0 this is round(0.66*255)=168.
            val dim = dimAlpha(alpha) shl 24
            for (band in layout.bands) {
                if (!band.isEmpty) {
                    toolkit.drawFilledRectangle(band.x, band.y, band.w, band.h, dim, SanctumSpotlight.BLEND_ALPHA)
                }
            }
            drawFeather(toolkit, layout.hole)
            drawPointer(toolkit, layout.hole, canvasWidth, canvasHeight, cueSeconds)
        } catch (failure: Throwable) {
            failed = true
            alpha = 0.0
            SanctumTour.log("spotlight failed: " + failure)
        }
    }

    /**
     * Clears only the fade; cached sprites and the failed latch stay.
     */
    fun reset() {
        alpha = 0.0
    }

    /**
     * Full teardown: frees both cached sprites and clears failed, so the spotlight can draw again.
     */
    fun release() {
        releaseFeather()
        releasePointer()
        alpha = 0.0
        failed = false
    }

    fun alpha(): Double = alpha

    internal fun dimAlpha(value: Double): Int = (SanctumSpotlight.DIM * value * 255).roundToInt().coerceIn(0, 255)

    internal fun featherTint(value: Double): Int = (dimAlpha(value) shl 24) or SanctumSpotlight.WHITE

    /**
     * Moves a fixed fraction of the remaining distance each call, the fraction being dt*FADE_RATE
     * capped at 1. From 0 toward 1 with dt=0.05 the step is 0.35, giving 0.35; any dt of at least
     * 1/7 second jumps straight to the target. Negative dt counts as zero.
     */
    internal fun fade(current: Double, want: Boolean, dt: Double): Double {
        val target = if (want) 1.0 else 0.0
        var next = current + (target - current) * (dt.coerceAtLeast(0.0) * SanctumSpotlight.FADE_RATE).coerceAtMost(1.0)
        // Snaps to the target once within VISIBLE, so the fade ends exactly at 0 or 1 and never
        // creeps forever.
        next = if (abs(target - next) < SanctumSpotlight.VISIBLE) target else next
        return next.coerceIn(0.0, 1.0)
    }

    private fun drawFeather(toolkit: AbstractToolkit, hole: SpotlightRect) {
        if (hole.w <= 0) {
            return
        }
        // Cache key is sprite present, same toolkit instance and same hole width; any mismatch
        // rebuilds.
        if (featherSprite == null || featherToolkit !== toolkit || featherSize != hole.w) {
            releaseFeather()
            val image = SanctumTourArt.feather(hole.w, SanctumSpotlight.FEATHER)
            featherSprite = sprite(toolkit, image)
            featherToolkit = toolkit
            featherSize = image.width
        }
        // The feather uses the same alpha scaling as the bands so its edge matches their darkness.
        featherSprite?.draw(hole.x, hole.y, 0, featherTint(alpha), SanctumSpotlight.BLEND_ALPHA)
    }

    private fun drawPointer(toolkit: AbstractToolkit, hole: SpotlightRect, canvasWidth: Int, canvasHeight: Int, cueSeconds: Double) {
        val placement = SanctumSpotlightGeometry.pointer(hole, canvasWidth, canvasHeight, SanctumSpotlight.POINTER_WIDTH, SanctumSpotlight.POINTER_HEIGHT, SanctumSpotlight.POINTER_GAP) ?: return
        if (pointerSprite == null || pointerToolkit !== toolkit || pointerSide != placement.side) {
            releasePointer()
            val image = SanctumTourArt.pointer(placement.side, SanctumSpotlight.POINTER_WIDTH, SanctumSpotlight.POINTER_HEIGHT)
            pointerSprite = sprite(toolkit, image)
            pointerToolkit = toolkit
            pointerSide = placement.side
        }
        // A sine wave with a BOB_SECONDS period and an amplitude of BOB_PIXELS. At cueSeconds
        // 0.275, a quarter period, sin is 1 and bob is 3.
        val bob = (sin(cueSeconds * 2.0 * PI / SanctumSpotlight.BOB_SECONDS) * SanctumSpotlight.BOB_PIXELS).roundToInt()
        val rect = placement.rect
        // Signs are chosen so a positive bob moves the pointer toward the hole: right when it sits
        // to the left, down when it sits above.
        val x = when (placement.side) {
            PointerSide.LEFT -> rect.x + bob
            PointerSide.RIGHT -> rect.x - bob
            else -> rect.x
        }
        val y = when (placement.side) {
            PointerSide.ABOVE -> rect.y + bob
            PointerSide.BELOW -> rect.y - bob
            else -> rect.y
        }
        // Unlike the feather, the pointer uses the full alpha without DIM, so it stays brighter
        // than the overlay.
        pointerSprite?.draw(x, y, 0, tint(alpha), SanctumSpotlight.BLEND_ALPHA)
    }

    private fun sprite(toolkit: AbstractToolkit, image: BufferedImage): NativeSprite {
        // Reads the whole image as row-major ARGB ints, with a scan width equal to the image
        // width.
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        return toolkit.createNativeSprite(pixels, image.width, image.width, image.height)
    }

    private fun tint(value: Double): Int = ((value * 255).roundToInt().coerceIn(0, 255) shl 24) or SanctumSpotlight.WHITE

    private fun releaseFeather() {
        val old = featherSprite ?: return
        // The GL texture is disposed only while its toolkit is still the active one; otherwise the
        // reference is just dropped.
        if (featherToolkit === Renderers.activeToolkit) {
            (old as? SpriteGL)?.texture2d?.dispose()
        }
        featherSprite = null
        featherToolkit = null
        featherSize = 0
    }

    private fun releasePointer() {
        val old = pointerSprite ?: return
        if (pointerToolkit === Renderers.activeToolkit) {
            (old as? SpriteGL)?.texture2d?.dispose()
        }
        pointerSprite = null
        pointerToolkit = null
        pointerSide = null
    }
}
