/*
 * Keeps the overlay look and drag key in line with the user's stored choices. On start the context
 * is saved, each setting is registered with its default, the stored config is pushed into the
 * shared statics of ToolkitGraphics and OverlayLayout, and then the change listener is subscribed.
 * The listener ignores changes made by other plugins. After stop the context is null, so later
 * events change nothing.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.OverlayLayout
import com.allabex.game.runetek5.plugin.ToolkitGraphics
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
 * Overlay preferences: the default, tooltip, interface and infobox fonts, the tooltip position, the infobox
 * size and text outline, the overlay background colour and the drag hotkey.
 *
 * The stored values are pushed into `ToolkitGraphics` and `OverlayLayout` on start and again whenever one of
 * this plugin's settings changes.
 */
object OverlaySettings : Plugin {
    @JvmField
    val DESCRIPTOR = PluginDescriptor("overlays", "Overlays", "1", 40,
        "Sets the fonts, colour and infobox size of plugin overlays, and the key that moves them: hold Alt to drag a panel, Alt and right-click to put it back.", "PluginMaker")

    /**
     * Order matters: FONT_IDS maps each name by its position here, and the defaults in start and
     * apply pick entries by index.
     */
    @JvmField val FONTS = arrayOf("Regular", "Bold", "Small")

    // Font id for each entry of FONTS, by index.
    private val FONT_IDS = intArrayOf(1, 2, 0)
    /**
     * apply sets tooltipAbove only when the stored text equals entry 0.
     */
    @JvmField val TOOLTIP_POSITIONS = arrayOf("Above cursor", "Under cursor")

    private var context: PluginContext? = null
    /**
     * The safe call on context makes the listener do nothing once stop has cleared it.
     */
    private val settingListener = EventListener<SettingChanged> { e ->
        if (e.pluginId == DESCRIPTOR.id) context?.config()?.let { apply(it) }
    }

    override fun start(context: PluginContext) {
        // Set before subscribing, since the listener reads context.
        this.context = context
        val s = context.settings()
        s.choice("fontType", "Dynamic overlay font", FONTS[2], FONTS)
        s.choice("tooltipFontType", "Tooltip font", FONTS[2], FONTS)
        s.choice("interfaceFontType", "Interface font", FONTS[0], FONTS)
        s.choice("infoboxFontType", "Infobox font", FONTS[0], FONTS)
        s.choice("tooltipPosition", "Tooltip position", TOOLTIP_POSITIONS[1], TOOLTIP_POSITIONS)
        s.number("infoBoxSize", "Infobox size", 35, 2, 100, 1)
        s.toggle("infoBoxTextOutline", "Outline infobox text", false)
        s.colour("overlayBackgroundColor", "Overlay color", 0x9C463D32.toInt(), true)
        s.keybind("dragHotkey", "Drag hotkey", 86)
        // Applied before subscribing, so the renderers get the stored values without waiting for a
        // change event.
        apply(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
    }

    override fun stop() {
        context = null
    }

    /** Reads the stored values and pushes them into the renderers. */
    @JvmStatic
    fun apply(config: PluginConfig) {
        ToolkitGraphics.defaultFont = font(config, "fontType", 2)
        OverlayLayout.tooltipFont = font(config, "tooltipFontType", 2)
        OverlayLayout.interfaceFont = font(config, "interfaceFontType", 0)
        OverlayLayout.infoboxFont = font(config, "infoboxFontType", 0)
        OverlayLayout.tooltipAbove = config.get("tooltipPosition", TOOLTIP_POSITIONS[1]) == TOOLTIP_POSITIONS[0]
        // Clamped to the same range as the number setting, so a stored 150 becomes 100 and 1
        // becomes 2.
        OverlayLayout.infoBoxSize = config.getInt("infoBoxSize", 35).coerceIn(2, 100)
        OverlayLayout.infoBoxTextOutline = config.getBoolean("infoBoxTextOutline", false)
        OverlayLayout.background = config.getColour("overlayBackgroundColor", 0x9C463D32.toInt())
        OverlayLayout.dragKey = config.getInt("dragHotkey", 86)
    }

    /**
     * A name not in FONTS falls back to index i. For example, "Bold" has index 1 and gives id 2,
     * while an unknown name with i = 2 gives FONT_IDS[2], which is 0.
     */
    private fun font(config: PluginConfig, key: String, i: Int): Int {
        val chosen = config.get(key, FONTS[i])
        val index = FONTS.indexOf(chosen)
        return FONT_IDS[if (index < 0) i else index]
    }
}
