/*
 * Plays a sound on every Nth server tick while the player is logged in, alternating between a tick
 * sound and a tock sound, each at its own volume. start registers the settings, loads them into
 * the shared fields, subscribes to setting-change and server-tick events, and registers a command
 * that flips enabled and saves it. A settings change re-runs readSettings, and each server tick
 * runs tick against the current client. stop clears the context, so the listeners and the command
 * do nothing afterwards.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.ServerTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField

object Metronome : Plugin {
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "metronome",
        "Metronome",
        "1",
        40,
        "Plays a tick and a tock on the game's ticks, for timing your actions.",
        "Sample Author",
    )

    const val TICK_SOUND = 1658
    const val TOCK_SOUND = 1735
    @JvmField val VOLUMES = arrayOf("Muted", "Low", "Medium low", "Medium high", "High")
    /**
     * Parallel to VOLUMES, so a stored choice index maps to a level, for example "Medium high" at
     * index 3 gives 192.
     */
    @JvmField val VOLUME_LEVELS = intArrayOf(0, 64, 128, 192, 255)

    @JvmField var enabled: Boolean = false
    @JvmField var tickCount: Int = 1
    @JvmField var tickVolume: Int = 3
    @JvmField var tockVolume: Int = 0

    /**
     * Counts ticks since the last sound slot and is reset to 0 each time a slot is reached.
     */
    @JvmField var ticksSince: Int = 0
    @JvmField var tockNext: Boolean = false
    /**
     * Both stay -1 until a sound is actually played.
     */
    @JvmField var lastSound: Int = -1
    @JvmField var lastVolume: Int = -1

    private var context: PluginContext? = null

    private val tickListener = EventListener<ServerTick> {
        context?.client()?.let { tick(it) }
    }

    private val settingListener = EventListener<SettingChanged> {
        if (it.pluginId == DESCRIPTOR.id) context?.config()?.let(::readSettings)
    }

    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        context?.client()?.consolePrint(if (enabled) "Metronome on." else "Metronome off.")
    }

    override fun start(context: PluginContext) {
        this.context = context
        context.settings().apply {
            toggle("enabled", "Metronome", false)
            number("tickCount", "Tick count", 1, 1, 100, 1)
            choice("tickVolume", "Tick volume", VOLUMES[3], VOLUMES)
            choice("tockVolume", "Tock volume", VOLUMES[0], VOLUMES)
        }
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.SERVER_TICK, tickListener)
        context.registerCommand("metronome", toggle)
    }

    override fun stop() {
        context = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        // A stored 0 or negative count becomes 1, which means a slot on every tick.
        tickCount = config.getInt("tickCount", 1).coerceAtLeast(/* Min is 1 */ 1)
        tickVolume = volume(config.get("tickVolume", VOLUMES[3]), 3)
        tockVolume = volume(config.get("tockVolume", VOLUMES[0]), 0)
    }

    /**
     * Returns the index of the stored name in VOLUMES, or the fallback when the name is not one of
     * the choices.
     */
    private fun volume(name: String, or: Int): Int = VOLUMES.indexOf(name).let { if (it < 0) or else it }

    @JvmStatic
    fun tick(client: ClientApi) {
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return
        // With tickCount 3, the first two ticks return here and the third resets the counter and
        // takes a slot.
        ticksSince++
        if (ticksSince < tickCount) return
        ticksSince = 0
        val tock = tockNext
        // The flip happens even when the chosen volume is muted, so with the default muted tock
        // only every other slot makes a sound.
        tockNext = !tockNext
        val volume = VOLUME_LEVELS[if (tock) tockVolume else tickVolume]
        // A muted slot returns before lastSound and lastVolume are updated.
        if (volume <= 0) return
        lastSound = if (tock) TOCK_SOUND else TICK_SOUND
        lastVolume = volume
        client.playSound(lastSound, volume)
    }
}
