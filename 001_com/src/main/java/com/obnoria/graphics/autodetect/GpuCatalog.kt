package com.obnoria.graphics.autodetect

/**
 * Classifies a renderer string into a [GpuClass].
 *
 * Brand alone is worth little: "Intel" spans old HD graphics to Arc/Iris Xe, so the classification
 * has to read the **model**. The tables below are approximate. When a card is unrecognised,
 * [GpuClass.UNKNOWN] is returned.
 */
public object GpuCatalog {

    /** Classify a reported [renderer]; [vendor] selects which model table is consulted. */
    @JvmStatic
    public fun classify(vendor: GpuVendor, renderer: String?): GpuClass {
        // Lowercased once, so every table below matches lowercase literals. A null renderer counts
        // as blank.
        val name = renderer.orEmpty().lowercase()
        if (name.isBlank()) return GpuClass.UNKNOWN
        // Checked before the vendor dispatch, so a software marker wins whatever vendor was
        // detected.
        if (isSoftware(name)) return GpuClass.SOFTWARE

        return when (vendor) {
            GpuVendor.NVIDIA -> nvidia(name)
            GpuVendor.AMD -> amd(name)
            GpuVendor.INTEL -> intel(name)
            // Apple silicon reports "Apple M…"; anything else from Apple is not recognised.
            GpuVendor.APPLE -> if (name.contains("apple m")) GpuClass.MODERN_INTEGRATED else GpuClass.UNKNOWN
            // Microsoft and Mesa renderers are treated as software even without a known marker.
            GpuVendor.MICROSOFT, GpuVendor.MESA -> GpuClass.SOFTWARE
            GpuVendor.OTHER -> GpuClass.UNKNOWN
        }
    }

    /** True when [name] looks like a software rasteriser rather than a hardware driver. */
    @JvmStatic
    public fun isSoftware(name: String): Boolean {
        // Lowercases again because public callers may pass the raw, mixed-case string.
        val n = name.lowercase()
        return n.contains("gdi generic")
            || n.contains("basic render")
            || n.contains("llvmpipe")
            || n.contains("softpipe")
            || n.contains("swiftshader")
            || n.contains("software rasterizer")
    }

    // ----- NVIDIA -------------------------------------------------------

    private fun nvidia(name: String): GpuClass {
        // Any RTX, Titan or Quadro RTX counts as high-end.
        if (name.contains(Regex("\\brtx\\b")) || name.contains("titan") || name.contains("quadro rtx")) {
            return GpuClass.DISCRETE_HIGH
        }
        // GT and MX parts are entry-level.
        if (name.contains(Regex("\\b(mx|gt)\\s?\\d")))
            // The \b and the digit that must follow keep "gtx 1060" from matching here, since "x"
            // is not a digit.
            return GpuClass.DISCRETE_ENTRY

        // GTX: 970-999 and 1060 upward are mid-range, the rest entry-level.
        name.containsTag(Regex("gtx\\s?(\\d{3,4})"))?.let { model ->
            return when {
                // The checks run from the top down. "gtx 1050" and "gtx 960" fall through to
                // entry, while "gtx 980" is mid.
                model >= 1600 -> GpuClass.DISCRETE_MID   // GTX 16-series
                model >= 1060 -> GpuClass.DISCRETE_MID   // GTX 10-series
                model in 970..999 -> GpuClass.DISCRETE_MID
                else -> GpuClass.DISCRETE_ENTRY
            }
        }
        // Only reached without a GTX number, e.g. a bare "760m".
        if (name.contains(Regex("\\b[6-9]\\d0mx?\\b"))) return GpuClass.DISCRETE_ENTRY // 6xx-9xx, optionally "m"/"mx"
        if (name.contains("quadro") || name.contains(Regex("\\brtx a\\d")) || name.contains(Regex("\\b[at]\\d{3,4}\\b"))) {
            return GpuClass.DISCRETE_MID
        }
        return GpuClass.UNKNOWN
    }

    // ----- AMD ----------------------------------------------------------

    private fun amd(name: String): GpuClass {
        // Mobile integrated "NNNm" parts: 660M and up are modern, older ones are not.
        name.containsTag(Regex("\\b(\\d{3})m\\b"))?.let { model ->
            return if (model >= 660) GpuClass.MODERN_INTEGRATED else GpuClass.OLD_INTEGRATED
        }
        // Integrated Vega 3/6/7/8/9/10/11.
        if (name.contains("vega") && name.contains(Regex("vega\\s?(3|6|7|8|9|10|11)\\b"))) {
            return GpuClass.OLD_INTEGRATED
        }
        // The captured number can be 3 or 4 digits, so both ranges share one ladder that runs from
        // high to low.
        name.containsTag(Regex("\\brx\\s?(\\d{3,4})"))?.let { model ->
            return when {
                model >= 9000 -> GpuClass.DISCRETE_HIGH   // RX 9000
                model >= 7600 -> GpuClass.DISCRETE_HIGH   // RX 7600+
                model in 7000..7599 -> GpuClass.DISCRETE_MID
                model >= 6600 -> GpuClass.DISCRETE_HIGH   // RX 6600+
                model in 6000..6599 -> GpuClass.DISCRETE_ENTRY
                model >= 5500 -> GpuClass.DISCRETE_MID    // RX 5500+
                model in 5000..5499 -> GpuClass.DISCRETE_ENTRY
                model >= 570 -> GpuClass.DISCRETE_MID     // RX 570+
                model >= 500 -> GpuClass.DISCRETE_ENTRY
                model >= 470 -> GpuClass.DISCRETE_MID     // RX 470/480
                else -> GpuClass.DISCRETE_ENTRY
            }
        }
        if (name.contains("vega 56") || name.contains("vega 64") || name.contains("radeon vii") || name.contains("radeon pro")) {
            return GpuClass.DISCRETE_MID
        }
        // Plain "AMD Radeon(TM) Graphics" is a modern integrated GPU.
        if (name.contains(Regex("radeon\\(tm\\) graphics|radeon graphics"))) return GpuClass.MODERN_INTEGRATED
        // Older HD/R5/R7/R9 cards: entry-level.
        if (name.contains(Regex("\\b(r[579]|hd)\\s?\\d"))) return GpuClass.DISCRETE_ENTRY
        return GpuClass.UNKNOWN
    }

    // ----- Intel --------------------------------------------------------

    private fun intel(name: String): GpuClass {
        // Arc strings read "Arc(TM) A370M" / "Arc B580"; A-series below 500 is mid, the rest high.
        Regex("arc(\\(tm\\))?\\s+([ab])(\\d{3})").find(name)?.let { match ->
            val series = match.groupValues[2]
            // The group is exactly three digits, so toInt cannot throw.
            val model = match.groupValues[3].toInt()
            // "arc a770" gives high, "arc a370" gives mid, and any B-series part gives high.
            return if (series == "b" || model >= 500) GpuClass.DISCRETE_HIGH else GpuClass.DISCRETE_MID
        }
        // Reached when "arc" has no A/B model number, and then treated as integrated.
        if (name.contains("arc") || name.contains("iris(r) xe") || name.contains("iris xe")) return GpuClass.MODERN_INTEGRATED
        // UHD/HD graphics and classic Iris.
        if (name.contains("uhd") || name.contains("hd graphics") || name.contains("iris") || name.contains(Regex("\\bhd \\d{3,4}"))) {
            return GpuClass.OLD_INTEGRATED
        }
        return GpuClass.OLD_INTEGRATED // any remaining Intel GPU is treated as older integrated
    }

    // ----- display name -------------------------------------------------

    /**
     * A compact model name for the UI: the device name with the SSE/PCIe suffix, any " (0x…" tail
     * and the `(R)`/`(TM)` trademark marks dropped. "Intel(R) UHD Graphics 630 /SSE2" becomes
     * "Intel UHD Graphics 630". Falls back to the trimmed raw string if nothing is left.
     */
    @JvmStatic
    public fun displayName(renderer: String?): String {
        val raw = renderer.orEmpty().trim()
        // A null or whitespace-only renderer gets a fixed label instead of an empty string.
        if (raw.isEmpty()) return "Unknown graphics"
        return raw
            .substringBefore("/PCIe")
            .substringBefore("/SSE")
            .substringBefore(" (0x")
            .replace("(R)", "").replace("(TM)", "").replace("(tm)", "")
            .replace(Regex("\\s+"), " ")
            .trim()
            .ifEmpty { raw }
    }
}

/** Numeric first capture from a model regex, or null when it does not match. */
private fun String.containsTag(pattern: Regex): Int? =
    pattern.find(this)?.groupValues?.get(1)?.toIntOrNull()
