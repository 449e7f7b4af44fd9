package com.obnoria.graphics.autodetect

/**
 * The decision logic, as pure functions over [HardwareProfile] so it can be
 * tested without touching the operating system.
 */
object TierPicker {

    /** The fps ceiling for Balanced and Performance. */
    const val SMOOTH_FPS = 60

    /** The fps ceiling assumed when the monitor's refresh rate cannot be read. */
    const val DEFAULT_CAP = 120

    /** The highest fps ceiling this tool ever chooses. */
    const val ULTRA_MAX_FPS = 240

    /* ---- VRAM breakpoints (MB) ----------------------------------------- */

    /** Below this: the ceiling drops to Performance. */
    private const val VRAM_PACK_MB = 1900

    /** Below this: the ceiling drops to Balanced. */
    private const val VRAM_BALANCED_MB = 3800

    /** Below this: the ceiling drops to High. */
    private const val VRAM_ULTRA_MB = 7600

    /** System RAM under this: lighter settings leave room for the game. */
    private const val RAM_MIN_MB = 7_000L

    /** System RAM under this: the ceiling drops to High. */
    private const val RAM_ULTRA_MB = 15_000L

    /** Heap under this: the ceiling drops to Performance. */
    private const val HEAP_PERFORMANCE_MB = 2_000L

    /** Heap under this: the ceiling drops to Balanced. */
    private const val HEAP_BALANCED_MB = 2_800L

    /** Heap under this, with plentiful RAM, gets a larger -Xmx suggested. */
    private const val HEAP_RECOMMENDED_MB = 3_900L

    /** RAM plentiful enough to be worth suggesting the larger -Xmx above. */
    private const val RAM_HEAP_HINT_MB = 12_000L

    /**
     * The hardware ceiling: the best tier this machine can drive, plus the
     * reasons that fixed it.
     */
    @JvmStatic fun ceiling(profile: HardwareProfile): Pair<QualityTier, List<String>> {
        // Each reason is appended only when it sets or keeps the ceiling, so the list reads in the
        // order the limits applied.
        val reasons = mutableListOf<String>()

        // Start from the GPU class; the raw figures below may only lower it.
        var ceiling = when (profile.gpuClass) {
            GpuClass.SOFTWARE, GpuClass.OLD_INTEGRATED -> QualityTier.PERFORMANCE
            GpuClass.MODERN_INTEGRATED, GpuClass.DISCRETE_ENTRY -> QualityTier.BALANCED
            GpuClass.DISCRETE_MID, GpuClass.UNKNOWN -> QualityTier.HIGH
            GpuClass.DISCRETE_HIGH -> QualityTier.ULTRA
        }
        // Applies only when limit's ordinal is at least the current ceiling's. An equal limit
        // still adds its reason. The raw figures below therefore never move the ceiling to a lower
        // ordinal than the GPU class gave.
        fun cap(limit: QualityTier, reason: String) {
            if (limit.ordinal >= ceiling.ordinal) {
                ceiling = limit
                reasons += reason
            }
        }

        // Exactly one GPU sentence always opens the list, before any limit reasons.
        reasons += when (profile.gpuClass) {
            GpuClass.SOFTWARE ->
                "Windows is drawing the game without a graphics driver."
            // UNKNOWN starts at HIGH here. The Balanced limit this text promises is applied later,
            // in pick.
            GpuClass.UNKNOWN ->
                "We don't know your ${profile.gpuName} yet, so it starts no higher " +
                    "than Balanced."
            else ->
                "Your ${profile.gpuName} is ${article(profile.gpuClass.description)} " +
                    "${profile.gpuClass.description}."
        }

        val vram = profile.vramMb
        // A vramMb of 0 or less counts as unknown. Integrated and software rendering skip this
        // check, so their shared memory never lowers the ceiling.
        if (vram > 0 && !profile.gpuClass.integrated && profile.gpuClass != GpuClass.SOFTWARE) {
            val gb = HardwareProfile.gb(vram.toLong())
            when {
                vram < VRAM_PACK_MB -> cap(
                    QualityTier.PERFORMANCE,
                    "$gb of video memory keeps the heavy effects off.",
                )
                vram < VRAM_BALANCED_MB -> cap(QualityTier.BALANCED, "$gb of video memory suits Balanced.")
                vram < VRAM_ULTRA_MB -> cap(QualityTier.HIGH, "$gb of video memory.")
            }
        }
        val ram = profile.ramMb
        // RAM, threads and heap each treat 0 as unknown and skip their check.
        if (ram > 0) {
            val gb = HardwareProfile.gb(ram)
            when {
                ram < RAM_MIN_MB -> cap(
                    QualityTier.PERFORMANCE,
                    "$gb of memory: the lighter settings leave room for the game.",
                )
                ram < RAM_ULTRA_MB -> cap(QualityTier.HIGH, "$gb of memory.")
            }
        }
        if (profile.threads > 0) {
            when {
                profile.threads < 4 -> cap(QualityTier.PERFORMANCE, "${profile.threads} processor threads.")
                profile.threads < 8 -> cap(QualityTier.HIGH, "${profile.threads} processor threads.")
            }
        }
        if (profile.heapMb > 0) {
            val heap = HardwareProfile.gb(profile.heapMb)
            when {
                profile.heapMb < HEAP_PERFORMANCE_MB -> cap(
                    QualityTier.PERFORMANCE,
                    "The game was started with $heap of Java memory.",
                )
                profile.heapMb < HEAP_BALANCED_MB -> cap(
                    QualityTier.BALANCED,
                    "The game was started with $heap of Java memory.",
                )
            }
        }

        // A launcher frame cap of 120 or less brings Ultra down to High.
        val launchFps = profile.launchFps
        // A launcher cap of null or 0 is ignored. For example, 144 keeps Ultra, while 100 drops
        // it.
        if (ceiling == QualityTier.ULTRA && launchFps != null && launchFps in 1..120) {
            ceiling = QualityTier.HIGH
            reasons += "Your launcher holds the game to $launchFps fps, so High " +
                "already gives you the full picture."
        }

        // A display of 120 Hz or less (or an unknown one) also brings Ultra
        // down to High.
        if (ceiling == QualityTier.ULTRA && profile.refreshHz <= 120) {
            // A refreshHz of 0 (unknown) also drops Ultra, but without a reason, since there is no
            // rate to quote.
            ceiling = QualityTier.HIGH
            if (profile.refreshHz > 0) {
                reasons += "Your ${profile.refreshHz} Hz display: up to " +
                    "${fpsCap(QualityTier.HIGH, profile.refreshHz)} fps."
            }
        }

        // Reached only when the display is above 120 Hz, so refreshHz here is always known.
        if (ceiling == QualityTier.ULTRA) {
            reasons += "Your ${profile.refreshHz} Hz display: the frame rate follows it."
        }

        return ceiling to reasons
    }

    /**
     * The recommended tier plus everything the UI needs to say why: the
     * [ceiling], its reasons, the fps cap, whether the heavy pack stays off
     * and an optional warning.
     */
    @JvmStatic fun pick(profile: HardwareProfile): Recommendation {
        // The reasons come from ceiling() and may mention a tier above the one recommended for an
        // unknown card.
        val (ceilingTier, reasons) = ceiling(profile)

        // An unknown card is never recommended above Balanced.
        val tier = if (profile.gpuClass == GpuClass.UNKNOWN)
            ceilingTier.atMost(QualityTier.BALANCED) else ceilingTier

        // The first match wins, so at most one warning shows: missing driver, then idle discrete
        // GPU, then small heap.
        val warning = when {
            profile.gpuClass == GpuClass.SOFTWARE ->
                "No graphics driver is installed. Install the latest driver from " +
                    "your PC or graphics card maker for a much better picture."
            profile.idleDiscrete != null ->
                "The game is running on the built-in graphics. Set Java to use " +
                    "your ${GpuCatalog.displayName(profile.idleDiscrete)} " +
                    "(Windows Settings > Display > Graphics) for a much better " +
                    "picture."
            // For example, a 3 GB heap on a 16 GB PC warns. An unknown heap (0) or an unknown RAM
            // figure never does.
            profile.heapMb in 1 until HEAP_RECOMMENDED_MB && profile.ramMb >= RAM_HEAP_HINT_MB ->
                "The game was started with ${HardwareProfile.gb(profile.heapMb)} of " +
                    "Java memory; this PC has ${HardwareProfile.gb(profile.ramMb)}, " +
                    "so start it with 4-5 GB (-Xmx5g) and big areas never run short."
            else -> null
        }

        // The pack stays off on low video memory (non-integrated), software
        // rendering, an old integrated GPU with little RAM, or a small heap.
        val packOff = when {
            (profile.vramMb in 1..(VRAM_PACK_MB - 1)) && !profile.gpuClass.integrated -> true
            profile.gpuClass == GpuClass.SOFTWARE -> true
            profile.gpuClass == GpuClass.OLD_INTEGRATED &&
                profile.ramMb in 1 until RAM_MIN_MB -> true
            profile.heapMb in 1 until HEAP_PERFORMANCE_MB -> true
            else -> false
        }
        // A launcher frame cap, when given, replaces the tier's cap in full, including values
        // above the refresh rate.
        val cap = profile.launchFps ?: fpsCap(tier, profile.refreshHz)
        return Recommendation(tier, ceilingTier, reasons, cap, packOff, warning)
    }

    /** The fps ceiling to apply for [tier] on a display of [refreshHz]. */
    @JvmStatic fun fpsCap(tier: QualityTier, refreshHz: Int): Int = when (tier) {
        // An unknown rate counts as 120. Examples: 144 gives 144, 60 gives 120, 300 gives 240.
        QualityTier.ULTRA -> (if (refreshHz > 0) refreshHz else 120).coerceIn(120, 240)
        // Examples: 144 gives 120, 75 gives 75, 50 gives 60, 0 gives 120.
        QualityTier.HIGH -> (if (refreshHz > 0) refreshHz else 120).coerceIn(60, 120)
        QualityTier.BALANCED, QualityTier.PERFORMANCE -> 60
    }

    /**
     * Throws on an empty description, because first() needs at least one character.
     */
    private fun article(word: String): String =
        if (word.first().lowercaseChar() in "aeiou") "an" else "a"
}
