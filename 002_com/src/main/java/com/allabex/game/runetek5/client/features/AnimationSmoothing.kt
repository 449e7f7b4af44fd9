/*
 * Decides for each animation sequence id whether the client plays it smoothed, and installs that
 * decision as the context's animation filter. start registers two settings, loads them with
 * readSettings and calls refresh. Every later SettingChanged for this plugin repeats that
 * read-then-refresh pair. A sequence is smoothed only while enabled is true and its id is in
 * neither EXCLUDED nor the parsed player list.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.AnimationFilter
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Animation Smoothing. The exclusion list is parsed when the settings change.
 */
object AnimationSmoothing : Plugin {

    @JvmField val DESCRIPTOR = PluginDescriptor(
        id = "animationsmoothing",
        name = "Animation Smoothing",
        version = "1",
        apiVersion = 40,
        description = "Shows smoother player, NPC and object animations.",
        author = "Wren",
    )

    private const val MAX_TEXT = 500

    /** IDs that should never use smoothing, in addition to the settings exclusion list. */
    @JvmField val EXCLUDED: IntArray = intArrayOf()

    @JvmField var enabled: Boolean = false

    @JvmField var excludedByPlayer: IntArray = intArrayOf()

    private var context: PluginContext? = null
    private val filter = AnimationFilter { shouldSmooth(it) }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            // Settings are read before refresh so that the filter choice reflects the new enabled
            // value; with no context nothing is read and refresh does nothing.
            context?.let { readSettings(it.config()) }
            refresh()
        }
    }

    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Animation Smoothing", false)
        s.text("excluded", "Animations not smoothed (ids, comma separated)", "", MAX_TEXT)
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        readSettings(context.config())
        refresh()
    }

    override fun stop() {
        context = null
    }

    @JvmStatic
    fun refresh() {
        // When disabled, the filter is set to null rather than left in place.
        context?.setAnimationFilter(if (enabled) filter else null)
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        excludedByPlayer = parseIds(config.get("excluded", ""))
    }

    /** True when [sequenceId] should be played with smoothing. */
    @JvmStatic
    fun shouldSmooth(sequenceId: Int): Boolean =
        enabled && sequenceId !in EXCLUDED && sequenceId !in excludedByPlayer

    /**
     * Splits on commas and spaces and drops any token that is not an integer, e.g. "12, 34,x"
     * gives [12, 34]; an empty string gives an empty array.
     */
    @JvmStatic
    fun parseIds(text: String): IntArray =
        text.split(',', ' ')
            .mapNotNull { it.trim().toIntOrNull() }
            .toIntArray()
}
