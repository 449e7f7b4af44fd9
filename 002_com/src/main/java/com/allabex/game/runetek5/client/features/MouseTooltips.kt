/*
 * Each frame, shows the top menu entry's option and target as a tooltip beside the mouse, leaving
 * out "Walk here" and "Cancel" unless showWalkHere is on. start keeps the context, registers two
 * settings and loads them, then subscribes a frame listener that runs frame and a setting listener
 * that rereads the config. A console command flips enabled and saves it. After stop the listeners
 * and the command do nothing, because each reaches the client and config only through the cleared
 * context.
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
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

/**
 * Mouse Tooltips: shows the top menu entry (what a left click would do) as a tooltip beside the
 * mouse. "Walk here" and "Cancel" are left out unless asked for.
 */
object MouseTooltips : Plugin {

    @JvmField val DESCRIPTOR = PluginDescriptor(
        id = "mousetooltips",
        name = "Mouse Tooltips",
        version = "1",
        apiVersion = 40,
        description = "Shows what a left click would do as a tooltip beside the mouse.",
        author = "Wren",
    )

    /**
     * Both flags mirror the "enabled" and "showWalkHere" config keys, and readSettings overwrites
     * them.
     */
    @JvmField var enabled: Boolean = true
    @JvmField var showWalkHere: Boolean = false

    /** The tooltip text added last frame, null when none. */
    @JvmField var shown: String? = null

    private var context: PluginContext? = null

    private val frameListener = EventListener<FrameDraw> { _ ->
        context?.client()?.let { frame(it) }
    }

    /**
     * Changes made by other plugins are ignored; only this plugin's id triggers a reread.
     */
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.config()?.let { readSettings(it) }
    }

    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        context?.config()?.setBoolean("enabled", enabled)
        // Saving right after setBoolean keeps the flipped value past a restart.
        context?.config()?.save()
        context?.client()?.consolePrint(if (enabled) "Mouse tooltips enabled." else "Mouse tooltips disabled.")
    }

    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Mouse tooltips", true)
        s.toggle("showWalkHere", "Show Walk here and Cancel", false)
        // Stored values are read before the listeners subscribe, so the first drawn frame already
        // uses them.
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.FRAME_DRAW, frameListener)
        context.registerCommand("mousetooltips", toggle)
    }

    override fun stop() {
        context = null
        shown = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        showWalkHere = config.getBoolean("showWalkHere", false)
    }

    /** The tooltip for a menu entry, or null when it shows none. */
    @JvmStatic
    fun text(option: String?, target: String?): String? {
        val op = option?.trim().orEmpty()
        if (op.isEmpty()) return null
        // For example, " Walk here " trims to "Walk here" and gives null while showWalkHere is
        // false, "Attack" with target "Goblin" gives "Attack Goblin", and a blank target gives the
        // option alone.
        if (!showWalkHere && (op == "Walk here" || op == "Cancel")) return null
        val tgt = target?.trim().orEmpty()
        return if (tgt.isEmpty()) op else "$op $tgt"
    }

    @JvmStatic
    fun frame(client: ClientApi) {
        // Cleared first so that any early return leaves shown null for this frame.
        shown = null
        if (!enabled || client.gameState() != GameState.LOGGED_IN || client.menuEntryCount() <= 0) return
        val top = client.menuEntry(0) ?: return
        val text = text(top.option(), top.target()) ?: return
        client.addTooltip(text)
        shown = text
    }
}
