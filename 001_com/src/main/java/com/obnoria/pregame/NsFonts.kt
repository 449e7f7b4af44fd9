package com.obnoria.pregame

import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.font.TextAttribute

/**
 * Font routing. The display face is **Cinzel**, bundled as a resource. When the font file is absent
 * the routing falls back to Palatino Linotype; body text everywhere is Segoe UI.
 */
object NsFonts {
    private val cache = HashMap<String, Font>()
    private val brandRegular: Font? by lazy { bundled("Cinzel-Regular.ttf") }
    /**
     * Bold tries the Bold file, then SemiBold, and display() finally derives bold from the regular
     * face.
     */
    private val brandBold: Font? by lazy { bundled("Cinzel-Bold.ttf") ?: bundled("Cinzel-SemiBold.ttf") }
    private val semibold: Boolean by lazy {
        GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames
            .any { it.equals("Segoe UI Semibold", ignoreCase = true) }
    }

    /**
     * A missing resource or an unreadable font file both yield null, which makes the callers fall
     * back to Palatino Linotype.
     */
    private fun bundled(name: String): Font? = runCatching {
        NsFonts::class.java.getResourceAsStream("/ns99/fonts/$name")?.use { Font.createFont(Font.TRUETYPE_FONT, it) }
    }.getOrNull()

    /** True when the bundled brand face actually loaded. */
    val brand: Boolean get() = brandRegular != null

    /** Display serif. */
    fun display(size: Float, bold: Boolean = false, tracking: Float = 0f): Font {
        // Every argument is part of the key, so size 14 bold with no tracking caches as
        // "dtrue14.0/0.0", apart from the plain entry.
        val key = "d$bold$size/$tracking"
        return cached(key) {
            val base = when {
                bold -> brandBold
                    ?: brandRegular?.deriveFont(Font.BOLD)
                    ?: Font("Palatino Linotype", Font.BOLD, 12)
                else -> brandRegular ?: Font("Palatino Linotype", Font.PLAIN, 12)
            }
            base.deriveFont(size).track(tracking)
        }
    }

    /** Engraved labels: the display face with wider default tracking. */
    fun label(size: Float, bold: Boolean = false, tracking: Float = 0.16f): Font =
        display(size, bold, tracking)

    /** Body UI text. */
    fun body(size: Float, bold: Boolean = false): Font =
        cached("b$bold$size") {
            val f = if (bold) {
                // The Semibold family is used only when installed; otherwise Segoe UI is
                // synthesised bold.
                if (semibold) Font("Segoe UI Semibold", Font.PLAIN, 12) else Font("Segoe UI", Font.BOLD, 12)
            } else {
                Font("Segoe UI", Font.PLAIN, 12)
            }
            f.deriveFont(size)
        }

    /**
     * Zero tracking returns the same font, avoiding an attribute-map derive for the common case.
     */
    private fun Font.track(tracking: Float): Font =
        if (tracking == 0f) this else deriveFont(mapOf(TextAttribute.TRACKING to tracking))

    /**
     * The lock makes lookup and creation atomic, so each key's font is built once even when
     * several threads paint.
     */
    private fun cached(key: String, make: () -> Font): Font =
        synchronized(cache) { cache.getOrPut(key) { make() } }
}
