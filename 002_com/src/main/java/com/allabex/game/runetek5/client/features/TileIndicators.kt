/*
 * Draws up to three tile highlights each frame: the walk destination, the hovered tile and the
 * player's server-side tile. start declares the settings, loads them into the public fields, and
 * registers a settings listener, an overlay and a console command. The overlay calls draw, which
 * hands each enabled tile to TileOutline with its matching colour, fill and width and records the
 * result in drawn. The listener, the command and draw all go through context, so once stop clears
 * it they do nothing. Setting keys are repeated verbatim in declareSettings, readSettings and the
 * command, so renaming one means renaming all.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.SettingsSchema
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

/**
 * Outlines the destination tile you are walking to, the tile under your mouse, and your true tile
 * on the server.
 */
object TileIndicators : Plugin {

    /**
     * Registers each setting with its label and default. The defaults match those in readSettings
     * and the field initialisers, and the width settings pass 0 and MAX_WIDTH, the same bounds
     * readSettings clamps to.
     */
    private fun declareSettings(s: SettingsSchema) {
        s.toggle("enabled", "Tile indicators", false)

        s.toggle("highlightDestinationTile", "Highlight destination tile", true)
        s.colour("highlightDestinationColor", "Destination tile colour", GRAY, true)
        s.colour("destinationTileFillColor", "Destination tile fill colour", FILL, true)
        s.number("destinationTileBorderWidth", "Destination tile border width", DEFAULT_WIDTH, 0, MAX_WIDTH, 1)

        s.toggle("highlightHoveredTile", "Highlight hovered tile", false)
        // NONE has a zero top byte, so TileOutline paints no border for the hovered tile until a
        // colour is chosen; only the translucent fill shows.
        s.colour("highlightHoveredColor", "Hovered tile colour", NONE, true)
        s.colour("hoveredTileFillColor", "Hovered tile fill colour", FILL, true)
        s.number("hoveredTileBorderWidth", "Hovered tile border width", DEFAULT_WIDTH, 0, MAX_WIDTH, 1)

        s.toggle("highlightCurrentTile", "Highlight true tile", false)
        s.colour("highlightCurrentColor", "True tile colour", CYAN, true)
        s.colour("currentTileFillColor", "True tile fill colour", FILL, true)
        s.number("currentTileBorderWidth", "True tile border width", DEFAULT_WIDTH, 0, MAX_WIDTH, 1)
    }

    /**
     * Copies the stored config into the fields that draw reads. It is called at start and again on
     * every SETTING_CHANGED event for this plugin. Widths are clamped, so a stored 15 becomes 10
     * and -3 becomes 0; a width of 0 makes TileOutline skip the border.
     */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        highlightDestinationTile = config.getBoolean("highlightDestinationTile", true)
        destinationColour = config.getColour("highlightDestinationColor", GRAY)
        destinationFill = config.getColour("destinationTileFillColor", FILL)
        destinationWidth = config.getInt("destinationTileBorderWidth", DEFAULT_WIDTH).coerceIn(0, MAX_WIDTH)

        highlightHoveredTile = config.getBoolean("highlightHoveredTile", false)
        hoveredColour = config.getColour("highlightHoveredColor", NONE)
        hoveredFill = config.getColour("hoveredTileFillColor", FILL)
        hoveredWidth = config.getInt("hoveredTileBorderWidth", DEFAULT_WIDTH).coerceIn(0, MAX_WIDTH)

        highlightCurrentTile = config.getBoolean("highlightCurrentTile", false)
        currentColour = config.getColour("highlightCurrentColor", CYAN)
        currentFill = config.getColour("currentTileFillColor", FILL)
        currentWidth = config.getInt("currentTileBorderWidth", DEFAULT_WIDTH).coerceIn(0, MAX_WIDTH)
    }

    @JvmField var enabled: Boolean = false
    @JvmField var highlightDestinationTile: Boolean = true
    @JvmField var destinationColour: Int = GRAY
    @JvmField var destinationFill: Int = FILL
    @JvmField var destinationWidth: Int = DEFAULT_WIDTH

    @JvmField var highlightHoveredTile: Boolean = false
    @JvmField var hoveredColour: Int = NONE
    @JvmField var hoveredFill: Int = FILL
    @JvmField var hoveredWidth: Int = DEFAULT_WIDTH

    @JvmField var highlightCurrentTile: Boolean = false
    @JvmField var currentColour: Int = CYAN
    @JvmField var currentFill: Int = FILL
    @JvmField var currentWidth: Int = DEFAULT_WIDTH

    /**
     * What [draw] managed to paint this frame: destination, hovered, true tile.
     */
    @JvmField val drawn = BooleanArray(3)

    // Reused every frame.
    private val xs = IntArray(4)
    /**
     * TileOutline writes each polygon into these arrays in place and then shifts it by the
     * viewport origin, so after a successful call they hold absolute screen coordinates.
     */
    private val ys = IntArray(4)

    private var context: PluginContext? = null

    /**
     * context is stored first because the listener, overlay and command all read it. Settings are
     * declared and read before the overlay is added, so the first frame already uses the
     * configured values.
     */
    override fun start(context: PluginContext) {
        this.context = context
        declareSettings(context.settings())
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.addOverlay(overlay)
        context.registerCommand("tileindicators", toggle)
    }

    /**
     * Clearing drawn means anything that reads it after stop sees no tile reported as painted.
     */
    override fun stop() {
        context = null
        drawn.fill(false)
    }

    private val overlay: Overlay = Overlay { g, view -> draw(g, view) }

    /**
     * Events for other plugins' settings are filtered out by comparing against DESCRIPTOR.id.
     */
    private val settingListener: EventListener<SettingChanged> = EventListener { e ->
        if (e.pluginId == DESCRIPTOR.id) context?.let { readSettings(it.config()) }
    }

    /**
     * Flips enabled, persists it at once with save, then prints the new state to the console. With
     * no context the command returns before the flip, so nothing changes.
     */
    private val toggle = CommandHandler { _, _ ->
        val c = context ?: return@CommandHandler
        enabled = !enabled
        c.config().setBoolean("enabled", enabled)
        c.config().save()
        c.client().consolePrint(if (enabled) "Tile indicators on." else "Tile indicators off.")
    }

    private fun draw(g: Graphics, v: Viewport) {
        // Cleared first so that every early return below, including being disabled or logged out,
        // leaves all three entries false.
        drawn.fill(false)
        val client = context?.client() ?: return
        val me = client.localPlayer() ?: return
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return
        // All three outlines use the local player's level, so the destination and hovered tiles
        // are projected on the player's own level.
        val level = me.level()

        // Hovered is painted first, destination second and the true tile last, so where they
        // overlap the later outlines cover the earlier ones. A negative X is treated as no tile
        // and skipped.
        if (highlightHoveredTile && client.hoveredTileX() >= 0) {
            drawn[1] = TileOutline.draw(
                g, v, client, client.hoveredTileX(), client.hoveredTileY(), level, 1,
                hoveredColour, hoveredFill, hoveredWidth, xs, ys,
            )
        }
        if (highlightDestinationTile && client.destinationTileX() >= 0) {
            drawn[0] = TileOutline.draw(
                g, v, client, client.destinationTileX(), client.destinationTileY(), level, 1,
                destinationColour, destinationFill, destinationWidth, xs, ys,
            )
        }
        // There is no sentinel check here: the server tile is always passed on, and drawn[2] is
        // false only when TileOutline gets no polygon.
        if (highlightCurrentTile) {
            drawn[2] = TileOutline.draw(
                g, v, client, me.serverTileX(), me.serverTileY(), level, 1,
                currentColour, currentFill, currentWidth, xs, ys,
            )
        }
    }

    /**
     * id is the value settingListener compares against, and it is the same string as the console
     * command name.
     */
    @JvmField val DESCRIPTOR: PluginDescriptor = PluginDescriptor(
        id = "tileindicators",
        name = "Tile Indicators",
        version = "1",
        apiVersion = 40,
        description = "Highlights the tile you are walking to, the tile under your mouse " +
            "and your true tile on the server.",
        author = "Quillon",
    )

    /**
     * Colours keep alpha in the top byte, as TileOutline's ushr 24 checks show. GRAY and CYAN are
     * opaque, FILL is black with partial alpha, and NONE is fully transparent, so nothing is
     * painted with it.
     */
    const val GRAY = 0xFF808080.toInt()
    const val CYAN = 0xFF00FFFF.toInt()
    const val FILL = 0x32000000
    const val NONE = 0
    const val DEFAULT_WIDTH = 2
    private const val MAX_WIDTH = 10
}
