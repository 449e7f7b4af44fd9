package com.obnoria.graphics.autodetect

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.cycle.FrameLimiter
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings

/**
 * Writes a [QualityTier]'s choices into the live game state: the legacy preferences, the GPU
 * effects, and the frame-rate cap.
 */
object TierApplier {
    /** Effects whose `render.*` system property name differs from the effect name. */
    private val PROPERTY_NAMES = mapOf("fog" to "atmosfog")

    /**
     * Effect switch values as they stood before the first tier was applied.
     */
    private var baselineSwitches: Map<String, Boolean>? = null

    /**
     * Effect numeric values as they stood before the first tier was applied.
     */
    private var baselineValues: Map<String, Float>? = null

    /**
     * Applies a tier: preferences, effects and fps cap, in that order. `legacyLevel` is written to
     * the graphics preference and defaults to the tier's own level. Returns whether the map region
     * was reloaded.
     */
    @JvmStatic
    fun apply(tier: QualityTier, fpsCap: Int, legacyLevel: Int = tier.legacyLevel): Boolean {
        val noBake = applyPreferences(tier, legacyLevel)
        applyEffects(tier)
        applyFpsCap(fpsCap)

        // The cap printed is read back from FrameLimiter, so it shows the cap actually in force,
        // which may differ from fpsCap.
        println("[Autodetect] applied ${tier.label} (fps cap ${FrameLimiter.targetFps}, level $legacyLevel${if (noBake) ", map reload" else ""})")
        return noBake
    }

    /**
     * Writes the tier's legacy preferences. When a map region is loaded the graphic caches are
     * reset and, if the player is in game and a map-baked preference changed, the region is
     * reloaded. Returns whether that reload happened.
     */
    @JvmStatic
    fun applyPreferences(tier: QualityTier, legacyLevel: Int = tier.legacyLevel): Boolean {
        val prefs = PreferenceManager.preferences ?: return false
        val s = TierSettings.of(tier)
        // Snapshot taken before any write, so the comparison below sees only changes made by this
        // call.
        val before = mapBaked(prefs)

        prefs.setValue(prefs.removeRoofs!!, s.roofs)
        prefs.setValue(prefs.removeRoofsOptionOverride!!, s.roofs)
        prefs.setValue(prefs.groundDecoration!!, s.groundDecoration)
        prefs.setValue(prefs.goundBlending!!, 1)
        prefs.setValue(prefs.idleAnimations!!, s.idleAnimations)
        prefs.setValue(prefs.flickeringEffects!!, s.flicker)
        prefs.setValue(prefs.characterShadows!!, s.characterShadows)
        prefs.setValue(prefs.textures!!, s.textures)
        prefs.setValue(prefs.sceneryShadows!!, s.sceneryShadows)
        prefs.setValue(prefs.lightDetail!!, s.lightDetail)
        prefs.setValue(prefs.water!!, s.water)
        prefs.setValue(prefs.fog!!, s.fog)
        prefs.setValue(prefs.particles!!, s.particles)
        prefs.setValue(prefs.skyboxes!!, s.skyboxes)
        prefs.setValue(prefs.bloom!!, 0)

        // Runs after the detail preferences are written and before the screen size and graphics
        // level are set.
        PreferenceManager.setCpuPreference()

        prefs.setValue(prefs.maxScreenSize!!, 0)

        prefs.setValue(prefs.graphics!!, legacyLevel)

        val region = Resource.mapRegion ?: return false
        if (region.loctypeList == null) return false
        // Without a loaded region and a loader task holding loctypes, the caches and environment
        // stay as they are and no reload happens.
        if (Resource.mapRegionLoaderTask?.mapRegion?.loctypeList == null) return false

        // Cached graphics were built with the old preferences, so they are dropped before the
        // environment transition.
        GraphicsCache.resetGraphicCaches()

        region.environmentManager.requestDirectEnvironmentTransition()

        // Flags a resize so the client redoes its display setup with the new settings.
        Client.needsResize = true

        // Only a change in a map-baked preference needs the region rebuilt.
        if (Client.gameState == GameState.LOGGED_INGAME && mapBaked(prefs) != before) {
            region.reload()
            return true
        }
        return false
    }

    /**
     * Current values of the preferences baked into the map, compared before and after a write to
     * decide whether the region has to be reloaded.
     */
    private fun mapBaked(
        prefs: com.allabex.game.runetek5.preference.GamePreferences
    ): List<Int?> =
        listOf(
            prefs.textures,
            prefs.groundDecoration,
            prefs.water,
            prefs.lightDetail,
            prefs.flickeringEffects,
            prefs.sceneryShadows,
            prefs.characterShadows,
            prefs.fog,
            prefs.goundBlending,
        ).map { it?.getValue() }

    @JvmStatic
    fun applyEffects(tier: QualityTier) {
        captureBaseline()
        val s = TierSettings.of(tier)
        for ((name, property) in SceneEffectSettings.switches) {
            // Effects no tier ever touches are never written, and an effect pinned by its render
            // property is left alone.
            if (name !in TierSettings.touchedSwitches || explicit(name)) continue
            // An effect the tier leaves unset returns to its baseline; the live value is used only
            // if the baseline lacks the name.
            property.set(s.switches[name] ?: baselineSwitches!![name] ?: property.get() as Boolean)
        }
        for ((name, property) in SceneEffectSettings.values) {
            if (name !in TierSettings.touchedValues || explicit(name)) continue
            property.set(s.values[name] ?: baselineValues!![name] ?: (property.get() as Number).toFloat())
        }
    }

    @JvmStatic
    fun applyFpsCap(fpsCap: Int) {
        // A frame limit set at launch pins the cap: the "fps" property, or --fps's "client.fps" when
        // it is not the launcher's default. A negative fpsCap leaves the current cap unchanged.
        val pinned = System.getProperty("fps") != null ||
            System.getProperty("client.fps") != null && System.getProperty("client.fps.default") == null
        if (!pinned && fpsCap >= 0) FrameLimiter.targetFps = fpsCap
    }

    @JvmStatic
    fun applyTexturePack(off: Boolean) {
        // An explicitly set render.texturepack property is never overridden, and passing false
        // never turns the pack back on.
        if (off && System.getProperty("render.texturepack") == null) {
            System.setProperty("render.texturepack", "off")
            println("[Autodetect] HD texture pack off for this PC (video memory, driver or Java memory)")
        }
    }

    /**
     * Switches to toolkit 3 unless it is already the active one. Returns whether it changed the
     * toolkit.
     */
    @JvmStatic
    fun ensureModernToolkit(): Boolean {
        val prefs = PreferenceManager.preferences ?: return false
        // Checks the active toolkit, not the stored preference, so a pending switch to 3 still
        // triggers a reload.
        if (prefs.activeToolkit?.getValue() == 3) return false
        prefs.setValue(prefs.toolkitDefault!!, 3)
        // Assets are reloaded at once so the new toolkit takes effect without a restart.
        Client.loadAssets(3, false)
        return true
    }

    /** Whether toolkit 3 is the active one. */
    @JvmStatic
    fun isModernToolkit(): Boolean =
        PreferenceManager.preferences?.activeToolkit?.getValue() == 3

    private fun captureBaseline() {
        // Captured only once, on the first applyEffects call, so later tiers fall back to the
        // values seen before any tier was applied, not to what the previous tier wrote.
        if (baselineSwitches != null) return
        baselineSwitches = SceneEffectSettings.switches
            .filterKeys { it in TierSettings.touchedSwitches }
            .mapValues { it.value.get() as Boolean }
        baselineValues = SceneEffectSettings.values
            .filterKeys { it in TierSettings.touchedValues }
            .mapValues { (it.value.get() as Number).toFloat() }
    }

    /** An effect with its `render.*` system property set is left as that property made it. */
    private fun explicit(name: String) = System.getProperty("render.${PROPERTY_NAMES[name] ?: name}") != null
}
