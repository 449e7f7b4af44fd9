/*
 * Shows another player's hiscore levels in a panel overlay. A lookup starts from the hiscore
 * command or from a Lookup menu entry on players. start connects settings, a menu action, the
 * panel, two event listeners and the command to the plugin context, and stop drops the context and
 * the shown name. Both the command and the menu action call show, which stores the name and asks
 * HiscoreLookup for it. Each frame the panel's draw looks the name up again: it draws a one-line
 * status until a result is cached, then the skill grid with a tooltip for the hovered cell.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Skill
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object Hiscore : Plugin {

    @JvmField
    val DESCRIPTOR: PluginDescriptor =
        PluginDescriptor(
            "hiscore",
            "Hiscore",
            "1",
            40,
            "Look players up on the hiscores (::hiscore <name>, or Lookup on a player) and see their levels in a panel.",
            "Quillon",
        )

    /** Skill ids in display order, [COLUMNS] per row. */
    @JvmField
    val GRID: IntArray =
        intArrayOf(
            0,
            3,
            14,
            2,
            16,
            13,
            1,
            15,
            10,
            4,
            17,
            7,
            5,
            12,
            11,
            6,
            9,
            8,
            20,
            18,
            19,
            22,
            21,
            23,
            24,
        )

    /**
     * GRID holds 25 ids, so three columns give nine rows, and the last row has a single cell.
     */
    const val COLUMNS = 3
    const val CELL_WIDTH = 62
    const val CELL_HEIGHT = 26

    /**
     * Matches the grid: a 4 px left margin plus 3 × 62 px cells is 190, and another 4 px on the
     * right makes 194.
     */
    private const val WIDTH = 194
    private const val TITLE_COLOUR = -0x67e1
    private const val TEXT_COLOUR = -0x100
    private const val WHITE = -1
    private const val SHADOW = -0x1000000

    @JvmField var enabled: Boolean = true
    @JvmField var menuOption: Boolean = true

    /** The player being shown, null when closed. */
    @JvmField var shown: String? = null

    private var context: PluginContext? = null
    /**
     * Stays -1 until start registers the action; menuListener passes this id to addMenuEntry.
     */
    private var lookupAction = -1

    @JvmField
    val panel: PanelOverlay =
        object : PanelOverlay("HiscorePanel") {
            // Passes itself so draw can read the panel's background colour and screen bounds.
            override fun render(g: Graphics, view: Viewport): Size? = draw(g, this)
        }

    /**
     * The one instance is filled in and returned by every draw.
     */
    private val size = Size()

    override fun start(context: PluginContext) {
        this.context = context
        context.settings().apply {
            toggle("enabled", "Hiscore", true)
            toggle("menuOption", "Lookup on players", true)
        }
        readSettings(context.config())
        // The player index arrives as the fourth argument and is turned into a name when the entry
        // is clicked; after stop the null context makes it do nothing.
        lookupAction =
            context.registerMenuAction { _, _, _, index ->
                Hiscore.context?.client()?.playerByIndex(index)?.name()?.let { show(it) }
            }
        // Closing only clears shown; the cached result in HiscoreLookup is kept.
        panel.addMenuEntry("Close", "Hiscore") { shown = null }
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.MENU_ENTRY_ADDED, menuListener)
        context.addOverlay(panel)
        context.registerCommand("hiscore", command)
    }

    override fun stop() {
        context = null
        // With context null, draw, both listeners and the command return early.
        shown = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        menuOption = config.getBoolean("menuOption", true)
    }

    /** Show a player's stats and start their lookup. */
    @JvmStatic
    fun show(name: String) {
        shown = name.replace(' ', ' ').trim()
        // The result is ignored here; draw calls lookup again each frame and picks it up once
        // cached.
        HiscoreLookup.lookup(shown!!)
    }

    /** A grid cell from a panel-local point, or -1. */
    @JvmStatic
    fun cellAt(
        x: Int,
        y: Int,
        top: Int,
    ): Int {
        // Example: x = 70, y = top + 30 gives column 66 / 62 = 1 and row 1, so cell 4, which is
        // GRID[4] = skill 16; points past the 25th cell give -1.
        if (x < 4 || y < top) return -1
        val column = (x - 4) / CELL_WIDTH
        val row = (y - top) / CELL_HEIGHT
        val cell = row * COLUMNS + column
        if (column >= COLUMNS || cell >= GRID.size) return -1
        return cell
    }

    @JvmStatic
    fun tooltip(
        result: HiscoreLookup.Result,
        skill: Int,
    ): String {
        // A negative rank is how parse marks an unranked skill.
        if (result.ranks[skill] < 0) return Skill.name(skill) + ": not ranked"
        return Skill.name(skill) + ": rank " + InventoryValue.withCommas(result.ranks[skill]) +
            ", " + InventoryValue.withCommas(result.xp[skill]) + " xp"
    }

    private fun draw(
        g: Graphics,
        overlay: PanelOverlay,
    ): Size? {
        val client = context?.client() ?: return null
        val name = shown ?: return null
        if (!enabled || !g.fontReady() || client.gameState() != GameState.LOGGED_IN) return null

        // Returns null until the fetch stores a result; failed players are retried inside lookup
        // after its wait.
        val result = HiscoreLookup.lookup(name)
        g.font(2)
        val line = g.fontHeight()
        if (result == null) {
            // After a failed fetch this reads "No hiscores" until the retry starts, then "Looking
            // up" again.
            val title = if (HiscoreLookup.notFound(name)) "No hiscores for $name." else "Looking up $name..."
            // Widens the panel so a long title fits with 4 px on each side.
            val width = maxOf(WIDTH, g.textWidth(title) + 8)
            g.fillRect(0, 0, width, line + 8, overlay.backgroundColour)
            g.text(4, line + 2, title, WHITE, SHADOW)
            return size.set(width, line + 8)
        }

        val top = line + 6
        // Rounds up: (25 + 2) / 3 = 9 rows.
        val rows = (GRID.size + COLUMNS - 1) / COLUMNS
        // Title band, then 9 × 26 = 234 px of grid, then a footer one line tall plus 8 px.
        val height = top + rows * CELL_HEIGHT + line + 8
        g.fillRect(0, 0, WIDTH, height, overlay.backgroundColour)
        g.text(4, line + 1, result.player, TITLE_COLOUR, SHADOW)
        g.font(0)
        for (cell in GRID.indices) {
            val skill = GRID[cell]
            // Cell 4 lands at left 66, one row (26 px) below top.
            val left = 4 + (cell % COLUMNS) * CELL_WIDTH
            val row = top + (cell / COLUMNS) * CELL_HEIGHT
            g.spriteScaled(SkillSprites.ICONS[skill], left, row + 2, 22, 22)
            val level = result.levels[skill]
            g.text(left + 28, row + 18, if (level < 0) "--" else level.toString(), TEXT_COLOUR, SHADOW)
        }
        // For example "Total: 2020   Rank: 4,726"; the rank part is left out when the rank is
        // negative.
        val overall = "Total: " +
            (if (result.overallLevel < 0) "--" else result.overallLevel.toString()) +
            (if (result.overallRank < 0) "" else "   Rank: ${InventoryValue.withCommas(result.overallRank)}")
        g.text(4, height - 6, overall, WHITE, SHADOW)

        // The tooltip for the hovered cell (panel-local mouse).
        val cell = cellAt(client.mouseX() - overlay.boundsX, client.mouseY() - overlay.boundsY, top)
        // Subtracting the overlay bounds converts screen mouse coordinates into panel-local ones,
        // as cellAt expects.
        if (cell >= 0 && client.mouseY() - overlay.boundsY < top + rows * CELL_HEIGHT) {
            client.addTooltip(tooltip(result, GRID[cell]))
        }
        return size.set(WIDTH, height)
    }

    private val menuListener =
        EventListener<MenuEntryAdded> { event ->
            val client = context?.client() ?: return@EventListener
            // Adds Lookup only to menus that target a player.
            if (!enabled || !menuOption || event.target != MenuTarget.PLAYER) return@EventListener
            client.addMenuEntry("Lookup", lookupAction)
        }

    /**
     * Reloads the toggles only when a setting of this plugin changes.
     */
    private val settingListener =
        EventListener<SettingChanged> { event ->
            if (event.pluginId == DESCRIPTOR.id) context?.config()?.let { readSettings(it) }
        }

    private val command =
        CommandHandler { _, args ->
            val ctx = context ?: return@CommandHandler
            // No arguments closes the panel instead of starting a lookup.
            if (args.isEmpty()) {
                shown = null
                ctx.client().consolePrint("Hiscore panel closed.")
                return@CommandHandler
            }
            // Joins the arguments with spaces so names with several words survive.
            show(args.joinToString(" "))
            ctx.client().consolePrint("Looking up $shown.")
        }
}
