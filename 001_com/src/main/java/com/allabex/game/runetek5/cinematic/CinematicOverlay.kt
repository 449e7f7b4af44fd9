package com.allabex.game.runetek5.cinematic

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * Renders the cutscene overlay effects onto the on-screen viewport. Normalised alpha (0-1) is
 * converted to the toolkit's 0xAARRGGBB via that native alpha byte. Without an active toolkit or
 * cinematic overlay the drawing methods below do nothing.
 */
internal object CinematicOverlay {
  private const val BLEND_ALPHA = 1
  private const val BLEND_ADD = 2
  private const val BLACK = 0x000000

  /**
   * Eyelid model, level with the camera eye: the world is hidden behind two bands leaving a
   * horizontal slot in the middle. slot=0 entirely shut, 0.5 heavy-lidded/asleep, 1 fully open.
   * -1 = outside the keys, eyes untouched.
   */
  fun eyelids(o: CineOverlay, t: Double): Double {
    val k = o.blink
    // Keys are [time, slot] pairs read in order, so they must be sorted by time; the last key's
    // time is exclusive, so a time exactly on it returns -1.
    if (k.isEmpty() || t < k.first()[0] || t >= k.last()[0]) return -1.0
    for (i in 0 until k.size - 1) {
      val a = k[i]
      val b = k[i + 1]
      if (t < b[0]) {
        // Two keys at the same time would divide by zero; u is forced to 1 so the later key's slot
        // wins.
        val u = if (b[0] - a[0] <= 0.0) 1.0 else ((t - a[0]) / (b[0] - a[0])).coerceIn(0.0, 1.0)
        return a[1] + (b[1] - a[1]) * smooth(u)
      }
    }
    return -1.0
  }

  /** Sharp attack, quick exponential decay - a strobe flash. */
  fun flash(o: CineOverlay, t: Double): Double {
    // A negative flashT disables the flash; the window is [flashT, flashT + flashDur).
    if (o.flashT < 0.0 || t < o.flashT || t >= o.flashT + o.flashDur) return 0.0
    val age = t - o.flashT
    val peakAt = 0.035
    // Rises linearly to full over 35 ms, then decays with e^-11 per second, so about 0.33 remains
    // 0.1 s after the peak.
    val shape = if (age < peakAt) age / peakAt else exp(-(age - peakAt) * 11.0)
    // The linear taper forces the flash to reach zero exactly at flashDur rather than being cut
    // off mid-decay.
    return o.flashPeak * shape * (1.0 - age / o.flashDur)
  }

  /** Blackness fraction 0-1 from the fade-in, the black ranges, the fade-out and the final hold. */
  fun blackness(o: CineOverlay, t: Double): Double {
    var a = 0.0
    // The fade-in only applies before its end time; at fadeIn[0] u is 0 so the screen is fully
    // black.
    if (t < o.fadeIn[1]) {
      val u = ((t - o.fadeIn[0]) / (o.fadeIn[1] - o.fadeIn[0])).coerceIn(0.0, 1.0)
      a = 1.0 - smooth(u)
    }
    // Black ranges are half-open and override the fade-in completely.
    for (rng in o.black) if (t >= rng[0] && t < rng[1]) a = 1.0
    if (t >= o.fadeOut[0]) {
      val u = ((t - o.fadeOut[0]) / (o.fadeOut[1] - o.fadeOut[0])).coerceIn(0.0, 1.0)
      // The fade-out takes the max, so it never lightens a screen already darker from a black
      // range.
      a = maxOf(a, smooth(u))
    }
    // After holdBlackFrom the screen stays fully black regardless of the other ranges.
    if (t >= o.holdBlackFrom) a = 1.0
    return a
  }

  /**
   * Rows to paint black at EACH end for a letterbox aspect, vertically centred. The black is drawn
   * across the full viewport width.
   */
  fun letterboxBar(w: Int, h: Int, aspect: Double): Int {
    if (aspect <= 0.0) return 0
    val target = (w / aspect).roundToInt()
    // Rounds up per bar, so an odd leftover covers one extra row. Example: w=1920, h=1080,
    // aspect=2.39 gives target 803 and bar (277+1)/2 = 139.
    return if (target >= h) 0 else (h - target + 1) / 2
  }

  /** Number of gradient steps used for each feathered eyelid edge. */
  private const val FEATHER_STRIPS = 24

  /** Apply the whole overlay pipeline to the viewport [x,y,w,h]. */
  fun drawViewport(x: Int, y: Int, w: Int, h: Int, t: Double, black: Boolean, fx: Boolean) {
    val gl = Renderers.activeToolkit ?: return
    val o = CinematicDirector.timeline?.overlay ?: return
    // Every draw below is clipped to the viewport, so bars and feathers cannot spill outside it.
    gl.setClipping(x, y, x + w, y + h)

    // Opaque-black screen.
    if (black) {
      gl.drawFilledRectangle(x, y, w, h, opaque(BLACK), BLEND_ALPHA)
      return
    }

    // Letterbox bars span the viewport horizontally.
    val bar = letterboxBar(w, h, o.letterbox)
    val topY = y + bar
    val bodyH = h - 2 * bar

    if (fx) {
      val flashA = flash(o, t)
      // Additive blend brightens toward flashRgb; alphas under about 1/255 are skipped because
      // they round to zero anyway.
      if (flashA > 0.003) gl.drawFilledRectangle(x, topY, w, bodyH, argb(flashA, o.flashRgb), BLEND_ADD)
      val lids = eyelids(o, t)
      if (lids >= 0.0) drawEyelids(gl, x, topY, w, bodyH, lids)
      // Cutscene fade-to-black on top (so an eyelid-closed eye still fades out cleanly).
      val darkA = blackness(o, t)
      if (darkA > 0.002) gl.drawFilledRectangle(x, topY, w, bodyH, argb(darkA, BLACK), BLEND_ALPHA)
    }

    // Bars are drawn last and fully opaque so no effect ever shows in the letterbox area.
    if (bar > 0) {
      gl.drawFilledRectangle(x, y, w, bar, opaque(BLACK), BLEND_ALPHA)
      gl.drawFilledRectangle(x, y + h - bar, w, bar, opaque(BLACK), BLEND_ALPHA)
    }
  }

  /**
   * Closing eyelids = two dark bands grading from solid black at the eye edge to FULLY
   * TRANSPARENT toward centre, so the world shows through the eye opening. openness 0 = shut, 1 =
   * open. An overall dark layer fades with open so a shut eye reads dark, not bright through the
   * feather. Alpha-blended (ARGB).
   */
  private fun drawEyelids(gl: AbstractToolkit, x: Int, y: Int, w: Int, h: Int, openness: Double) {
    val o = openness.coerceIn(0.0, 1.0)
    // Near-shut eyes draw one opaque rectangle instead of building the feather.
    if (o <= 0.001) {
      gl.drawFilledRectangle(x, y, w, h, opaque(BLACK), BLEND_ALPHA); return
    }
    val half = h / 2.0
    val feather = h * 0.22
    // Example: h=400, o=0.5 gives half 200, feather 88 and edgeShow 100, so each solid band is 56
    // rows.
    val edgeShow = half * (1.0 - o)              // how far each lid eats into the screen
    // Solid black out to (edge - feather/2); the feather straddles the final eyelid edge.
    val solidW = (edgeShow - feather * 0.5).coerceAtLeast(0.0)
    val s = solidW.roundToInt()
    if (s > 0) {
      gl.drawFilledRectangle(x, y, w, s, opaque(BLACK), BLEND_ALPHA)
      gl.drawFilledRectangle(x, y + h - s, w, s, opaque(BLACK), BLEND_ALPHA)
    }
    // Feather, quadratic ease so it grades out quickly into a long fade.
    val step = feather / FEATHER_STRIPS
    for (i in 0 until FEATHER_STRIPS) {
      val from = solidW + i * step
      // Stops once the strips reach the middle so the top and bottom feathers do not cross over.
      if (from >= half) break
      // Strip alpha falls from about 0.96 at the solid edge to about 0.0004 at the inner end.
      val a = 1.0 - (i + 0.5) / FEATHER_STRIPS
      val alpha = a * a
      val s0 = (y + from).roundToInt()
      val s1 = (y + from + step).roundToInt()
      // Rounding can make a strip zero rows tall; at least one row is kept so no gap appears.
      val sh = (s1 - s0).coerceAtLeast(1)
      gl.drawFilledRectangle(x, s0, w, sh, argb(alpha, BLACK), BLEND_ALPHA)
      // Mirrors the strip around the bottom edge: the strip's bottom s1 maps to the row at the
      // same distance up from y + h.
      gl.drawFilledRectangle(x, y + h - (s1 - y), w, sh, argb(alpha, BLACK), BLEND_ALPHA) // mirrored
    }
    // Overall dim tied to open-ness (alpha-blended) so shut eyes aren't bright.
    val dim = (1.0 - o) * 0.55
    if (dim > 0.002) gl.drawFilledRectangle(x, y, w, h, argb(dim, BLACK), BLEND_ALPHA)
  }

  /**
   * Paint a solid-black overlay over the whole game canvas at [alpha] via the shared toolkit.
   * No-op without a toolkit or a sized canvas.
   */
  fun drawScreen(alpha: Double) {
    if (alpha <= 0.002) return
    val gl = Renderers.activeToolkit ?: return
    val canvas = GameShell.gameCanvas ?: return
    if (canvas.width <= 0 || canvas.height <= 0) return
    gl.resetClipping()
    // Clipping is reset first so this covers the whole canvas even after drawViewport left a
    // viewport clip in place.
    gl.drawFilledRectangle(0, 0, canvas.width, canvas.height, argb(alpha.coerceAtMost(1.0), BLACK), 1)
  }

  /**
   * Smoothstep: zero slope at 0 and 1, and 0.5 maps to 0.5.
   */
  private fun smooth(u: Double) = u * u * (3.0 - 2.0 * u)

  /** toolkit opaque colour (0xFFRRGGBB) from a 0xRRGGBB rgb. */
  private fun opaque(rgb: Int): Int = (0xFF shl 24) or rgb

  /** alpha-encoded colour (0xAARRGGBB, toolkit blend mode 1) from normalised alpha + 0xRRGGBB. */
  private fun argb(alpha: Double, rgb: Int): Int =
    (alpha.coerceIn(0.0, 1.0) * 255.0).roundToInt() shl 24 or (rgb and 0xFFFFFF)
}
