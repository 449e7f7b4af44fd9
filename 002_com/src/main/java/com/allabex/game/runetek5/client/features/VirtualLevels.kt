/*
 * Replaces the level numbers in the Stats tab, and optionally the total, with levels derived from
 * experience while the tab is drawn. start declares two toggles, loads them and subscribes to game
 * ticks, so update runs once per tick. update writes only where the virtual level exceeds the real
 * one and sets written. restore puts the real levels back, and it is called when the plugin is
 * turned off by a setting or the command, and at stop while context still reaches the client.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

/**
 * Virtual skill levels: shows the level your experience implies in the Stats tab level numbers,
 * and optionally a virtual total level.
 */
object VirtualLevels : Plugin {

    @JvmField var enabled: Boolean = true
    @JvmField var virtualTotalLevel: Boolean = true

    private var context: PluginContext? = null

    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Virtual Levels", true)
        s.toggle("virtualTotalLevel", "Virtual total level", true)
        readSettings(context.config())

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.registerCommand("virtuallevels", toggle)
    }

    /**
     * restore runs before context is cleared because it needs the client reached through context.
     */
    override fun stop() {
        context?.client()?.let { restore(it) }
        context = null
    }

    /**
     * Writes the virtual levels into the Stats tab while it is drawn.
     */
    @JvmStatic fun update(client: ClientApi) {
        // Nothing is written unless the player is logged in and the total component is drawn this
        // frame; a closed tab is left alone until a later tick finds it drawn.
        if (!enabled) return
        if (client.gameState() != GameState.LOGGED_IN) return
        val stats = client.widget(STATS_TAB, TOTAL) ?: return
        if (!stats.isDrawnThisFrame()) return

        var total = 0
        for (i in 0 until 25) {
            val real = client.skillBaseLevel(i)
            val virtual = virtualLevel(client.skillXp(i), real)
            // The total is added before the widget lookup, so a skill whose widget is missing
            // still counts toward it.
            total += if (virtualTotalLevel) virtual else real
            val w = client.widget(STATS_TAB, XpTracker.STATS_COMPONENTS[i] - BASE_OFFSET) ?: continue
            // Skills whose experience implies no more than the real level keep the game's own
            // text. For example, real 99 with virtual 105 writes "105", while real 80 with virtual
            // 80 writes nothing.
            if (virtual <= real) continue
            setIfChanged(w, virtual.toString())
            // Set even when setIfChanged found the text already in place, so restore runs after
            // any tick that reached this point.
            written = true
        }
        // With virtualTotalLevel off, total holds real levels but is never written, so the total
        // text stays as the game set it.
        if (virtualTotalLevel) {
            setIfChanged(stats, "Total Lvl: $total")
            written = true
        }
    }

    /** Whether any Stats tab text has been overwritten and needs restoring. */
    private var written: Boolean = false

    /**
     * Skips the write when the text already matches, so repeated ticks do not reset a widget to
     * the same value.
     */
    private fun setIfChanged(w: Widget, text: String) {
        if (w.text() == text) return
        w.setText(text)
    }

    /** Puts every real level back and forgets we touched them. */
    @JvmStatic fun restore(client: ClientApi) {
        // written is cleared before writing. All 25 skills and the total are then rewritten,
        // including those that update never changed.
        if (!written) return
        written = false
        var total = 0
        for (i in 0 until 25) {
            val real = client.skillBaseLevel(i)
            total += real
            client.widget(STATS_TAB, XpTracker.STATS_COMPONENTS[i] - BASE_OFFSET)?.setText(real.toString())
        }
        client.widget(STATS_TAB, TOTAL)?.setText("Total Lvl: $total")
    }

    /**
     * The level your experience implies, never below the real level.
     */
    @JvmStatic fun virtualLevel(xp: Int, real: Int): Int = maxOf(real, XpTrackerState.levelForXp(xp))

    /**
     * Runs update once per game tick, as long as a context is set.
     */
    private val tickListener: EventListener<GameTick> = EventListener { context?.client()?.let { update(it) } }

    private val settingListener: EventListener<SettingChanged> = EventListener { e ->
        if (e.pluginId == DESCRIPTOR.id) {
            // Settings are re-read before the enabled check, so restore sees the new value.
            // Turning off only virtualTotalLevel does not call restore.
            context?.config()?.let(::readSettings)
            context?.client()?.let { if (!enabled) restore(it) }
        }
    }

    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        context?.client()?.let { if (!enabled) restore(it) }
        context?.client()?.consolePrint(if (enabled) "Virtual levels on." else "Virtual levels off.")
    }

    @JvmStatic fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        virtualTotalLevel = config.getBoolean("virtualTotalLevel", true)
    }

    /**
     * The Stats tab's level numbers sit this many components before each entry of
     * XpTracker.STATS_COMPONENTS.
     */
    const val BASE_OFFSET: Int = 3

    /**
     * id is compared with SettingChanged.pluginId to pick out this plugin's setting events.
     */
    @JvmField val DESCRIPTOR: PluginDescriptor = PluginDescriptor(
        id = "virtuallevels",
        name = "Virtual Levels",
        version = "1",
        apiVersion = 40,
        description = "Shows levels past 99 (and Dungeoneering's 120) in the Stats tab, " +
            "from your experience.",
        author = "Quillon",
    )

    const val STATS_TAB: Int = 320
    /**
     * TOTAL is the component that update both checks for drawing and writes the total into; the
     * level components are looked up in the same STATS_TAB interface.
     */
    const val TOTAL: Int = 201
}
