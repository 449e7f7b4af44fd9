package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.PanelComponent
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.ranges.IntRange

/**
 * Combat-tab combat level. Three things, one plugin:
 *
 * - **Precise level** to three places.
 * - **Next level**: the levels left in each skill until the combat level rises,
 *   shown as a tooltip over the combat level text.
 * - **Wilderness attack range**, shown in the Wilderness level panel.
 */
object CombatLevel : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "combatlevel",
        name = "Combat Level",
        version = "1",
        apiVersion = 40,
        description = "Shows your combat level to three places, the levels to the next one, and the Wilderness attack range.",
        author = "Tessaly",
    )

    // Master switch for the panel update and the tooltip.
    @JvmField
    var enabled: Boolean = true

    // Combat tab and its combat level text.
    const val COMBAT_TAB = 884
    const val COMBAT_LEVEL_TEXT = 1
    const val WILDERNESS = 381

    // Fixed and resizable variants of the Wilderness level text; both are written.
    const val WILDERNESS_FIXED_TEXT = 1
    const val WILDERNESS_RESIZABLE_TEXT = 5

    @JvmField
    var showLevelsUntil: Boolean = true

    @JvmField
    var showPreciseCombatLevel: Boolean = true

    @JvmField
    var wildernessAttackLevelRange: Boolean = true

    // Set while the combat text shows the precise level, so it can be put back.
    private var replaced = false

    private var context: PluginContext? = null

    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        settings.toggle("enabled", "Combat Level", true)
        settings.toggle("showLevelsUntil", "Calculate next level", true)
        settings.toggle("showPreciseCombatLevel", "Show precise combat level", true)
        settings.toggle("wildernessAttackLevelRange", "Show level range in wilderness", true)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.addOverlay(overlay)
        context.registerCommand("combatlevel", toggle)
    }

    override fun stop() {
        // Restores the panel while the client is still reachable, then drops the context.
        context?.client()?.let { off(it) }
        context = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        // Every setting defaults to true when no value is stored.
        enabled = config.getBoolean("enabled", true)
        showLevelsUntil = config.getBoolean("showLevelsUntil", true)
        showPreciseCombatLevel = config.getBoolean("showPreciseCombatLevel", true)
        wildernessAttackLevelRange = config.getBoolean("wildernessAttackLevelRange", true)
    }

    private val tickListener = EventListener<GameTick> {
        // When disabled, neither the combat text nor the Wilderness text is touched.
        if (!enabled) return@EventListener
        context?.client()?.let { update(it) }
    }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId != DESCRIPTOR.id) return@EventListener
        // Reread first so `enabled` is accurate before it is tested.
        context?.config()?.let { readSettings(it) }
        // Disabled: restore the combat text and clear the Wilderness text.
        if (!enabled) context?.client()?.let { off(it) }
    }

    // Flips the precise level setting, saves it and reports the new state.
    private val toggle = CommandHandler { _, _ ->
        showPreciseCombatLevel = !showPreciseCombatLevel
        context?.config()?.setBoolean("showPreciseCombatLevel", showPreciseCombatLevel)
        context?.config()?.save()
        context?.client()?.consolePrint(
            if (showPreciseCombatLevel) "Precise combat level on." else "Precise combat level off.",
        )
    }

    private val overlay = Overlay { _, _ ->
        if (!enabled) return@Overlay
        context?.client()?.let { tooltip(it) }
    }

    /**
     * Slots in [Levels.values]: the seven combat skills, and [SUMM], which only
     * counts for members.
     */
    const val ATT = 0
    const val STR = 1
    const val DEF = 2
    const val HP = 3
    const val RNG = 4
    const val MAG = 5
    const val PRAY = 6
    const val SUMM = 7

    private const val MAX_LEVEL = 99

    private const val THOUSAND = 1000

    private const val MAX_COMBAT = 138

    private const val WHITE = 0xFFFF_FFFF.toInt()

    private const val GREEN = 0xFF0D_C10D.toInt()

    /** The levels the combat formula reads. */
    class Levels(@JvmField val values: IntArray, @JvmField val members: Boolean)

    /**
     * Base skill levels (not boosted), placed in the slots above, with the
     * player's membership.
     */
    @JvmStatic
    fun levels(client: ClientApi): Levels {
        val values = IntArray(8)
        values[ATT] = client.skillBaseLevel(0) // attack
        values[STR] = client.skillBaseLevel(2) // strength
        values[DEF] = client.skillBaseLevel(1) // defence
        values[HP] = client.skillBaseLevel(3) // hitpoints
        values[RNG] = client.skillBaseLevel(4) // ranged
        values[MAG] = client.skillBaseLevel(6) // magic
        values[PRAY] = client.skillBaseLevel(5) // prayer
        values[SUMM] = client.skillBaseLevel(23) // summoning
        return Levels(values, client.isMember())
    }

    /** Combat level as a fraction, before truncation. */
    @JvmStatic
    fun precise(l: IntArray, members: Boolean): Double {
        // (attack+strength)*13 set against ranged*19.5 and magic*19.5
        val highest = maxOf(
            l[ATT] + l[STR],
            maxOf(l[RNG] * 3 / 2, l[MAG] * 3 / 2),
        ) * 13
        var defensive = l[DEF] + l[HP] + l[PRAY] / 2
        // Summoning counts only for members, again halved with truncation.
        if (members) defensive += l[SUMM] / 2
        return (highest / 10.0 + defensive) / 4.0
    }

    /** Truncating integer level (floor; the value is never negative). */
    @JvmStatic
    fun level(l: IntArray, members: Boolean): Int = precise(l, members).toInt()

    /**
     * Number of additional levels in [skill] (then in [partner], once [skill] is
     * at 99) needed to lift combat to the next level. 0 when the skills run out
     * at 99 first.
     */
    @JvmStatic
    fun levelsUntilNext(l: IntArray, members: Boolean, skill: Int, partner: Int = -1): Int {
        val levelNow = level(l, members)
        val sim = l.copyOf()
        var gain = 0
        // Terminates: each pass raises one level by one and returns 0 once both skills are at 99.
        // Works on a copy so the caller's array is left unchanged.
        while (level(sim, members) == levelNow) {
            if (sim[skill] < MAX_LEVEL) {
                sim[skill]++
            } else if (partner >= 0 && sim[partner] < MAX_LEVEL) {
                sim[partner]++
            } else {
                return 0 // no skill left to raise
            }
            gain++
        }
        return gain
    }

    /**
     * The Wilderness level at world coordinates ([x], [y]), or 0 outside it. Two
     * areas, 8 tiles per level, capped at 60.
     */
    @JvmStatic
    fun wildernessLevel(x: Int, y: Int): Int {
        val level = when {
            // Example: y 9920 is level 1, and each further 8 tiles adds one.
            x in 3008..3135 && y in 9920..10367 -> (y - 9920) / 8 + 1
            // Levels here count from y 3520 while the area starts at 3525. Example: y 3525 gives 5
            // / 8 + 1 = 1, and y 3967 gives 447 / 8 + 1 = 56.
            x in 2944..3392 && y in 3525..3967 -> (y - 3520) / 8 + 1
            else -> 0
        }
        return level.coerceIn(0, 60)
    }

    /** Combat levels that can attack or be attacked by [combat] at [wilderness], from at least 20 or [combat], whichever is lower. */
    @JvmStatic
    fun combatRange(combat: Int, wilderness: Int): IntRange {
        // Uses combat / 10 with integer truncation. The lower bound never drops below 20 or [combat],
        // whichever is lower.
        val min = (combat - (wilderness + 5 + combat / 10)).coerceAtLeast(minOf(20, combat))
        // Widen [max] exclusively, then return [max - 1] as the inclusive bound.
        var max = (combat + (wilderness + 5 + combat / 10)).coerceAtMost(MAX_COMBAT)
        // Raises max while an opponent at max could still reach [combat], then stops one past the
        // last such level. Example: combat 100, Wilderness 10 gives a spread of 10 + 5 + 10 = 25,
        // so min 75 and a starting max of 125. The loop stops at 128 (128 - 27 = 101), so the
        // range is 75..127.
        while (max < MAX_COMBAT + 1 && (max - (wilderness + 5 + max / 10)) <= combat) max++
        return min..(max - 1)
    }

    /**
     * Writes the precise combat level in place of the plain one, restores the
     * plain one when switched off, and updates the Wilderness range text.
     */
    @JvmStatic
    fun update(client: ClientApi) {
        // Only runs when logged in. Skill levels and widgets are read from the client.
        if (client.gameState() != GameState.LOGGED_IN) return

        val l = levels(client)
        val combat = client.widget(COMBAT_TAB, COMBAT_LEVEL_TEXT)
        if (showPreciseCombatLevel && combat != null) {
            val text = "Combat Lvl: ${format(precise(l.values, l.members))}"
            // Compares before writing so the widget is only set when the text changes.
            if (combat.text() != text) combat.setText(text)
            // Our text is on the panel now; [restore] puts the plain level back.
            replaced = true
        } else if (replaced) {
            restore(client)
        }

        wildernessRange(client, l)
    }

    // Fill the Wilderness panel with the level and attack range, or clear it.
    // Both the fixed and the resizable text are written.
    private fun wildernessRange(client: ClientApi, l: Levels) {
        // No local player: leave the panel as it is.
        val player: Player = client.localPlayer() ?: return

        val level = wildernessLevel(player.tileX() + client.sceneBaseX(), player.tileY() + client.sceneBaseY())
        val text = when {
            // An empty string also clears both Wilderness texts when the range is off or outside
            // the Wilderness.
            !wildernessAttackLevelRange || level == 0 -> ""
            else -> {
                val range = combatRange(level(l.values, l.members), level)
                "Level: $level<br>${range.first}-${range.last}"
            }
        }

        for (id in intArrayOf(WILDERNESS_FIXED_TEXT, WILDERNESS_RESIZABLE_TEXT)) {
            client.widget(WILDERNESS, id)?.let { if (it.text() != text) it.setText(text) }
        }
    }

    private fun off(client: ClientApi) {
        restore(client)
        for (id in intArrayOf(WILDERNESS_FIXED_TEXT, WILDERNESS_RESIZABLE_TEXT)) {
            client.widget(WILDERNESS, id)?.setText("")
        }
    }

    // Put the plain integer level back on the combat text.
    private fun restore(client: ClientApi) {
        replaced = false
        val l = levels(client)
        client.widget(COMBAT_TAB, COMBAT_LEVEL_TEXT)?.setText("Combat Lvl: ${level(l.values, l.members)}")
    }

    /**
     * Up to three decimals, trailing zeros trimmed: 90.045, 89.98, 89.4, 89.
     * The value is rounded once, to whole thousandths.
     */
    @JvmStatic
    fun format(value: Double): String {
        // Rounds once, half to even, so the whole part and the decimals cannot disagree. Example:
        // 89.98 becomes 89980, giving whole 89 and "980", which trims to "98".
        val thousandths = (Math.rint(value * THOUSAND)).toLong()
        // padStart keeps leading zeros. Example: 45 thousandths becomes "045", not "45".
        val digits = (thousandths % THOUSAND).toString().padStart(3, '0').trimEnd('0')
        val whole = (thousandths / THOUSAND).toString()
        return if (digits.isEmpty()) whole else "$whole.$digits"
    }

    // While the mouse is over the combat level text, show the levels needed in
    // each skill for the next combat level.
    private fun tooltip(client: ClientApi) {
        if (!showLevelsUntil || client.gameState() != GameState.LOGGED_IN) return

        val combat = client.widget(COMBAT_TAB, COMBAT_LEVEL_TEXT) ?: return
        if (combat.isHidden() || !combat.isDrawnThisFrame()) return

        val mx = client.mouseX() - combat.screenX()
        val my = client.mouseY() - combat.screenY()
        // Half-open bounds: a mouse on the right or bottom edge pixel is outside.
        if (mx < 0 || my < 0 || mx >= combat.width() || my >= combat.height()) return

        val l = levels(client)
        val panel = PanelComponent()
        panel.addTitle("Next combat level:", WHITE)
        line(panel, "Attack/Strength", levelsUntilNext(l.values, l.members, ATT, STR))
        line(panel, "Defence/Constitution", levelsUntilNext(l.values, l.members, DEF, HP))
        line(panel, "Ranged", levelsUntilNext(l.values, l.members, RNG))
        line(panel, "Magic", levelsUntilNext(l.values, l.members, MAG))
        line(panel, "Prayer", levelsUntilNext(l.values, l.members, PRAY))
        // Summoning is only listed for members, matching the formula.
        if (l.members) line(panel, "Summoning", levelsUntilNext(l.values, l.members, SUMM))
        client.addTooltip(panel)
    }

    private fun line(panel: PanelComponent, name: String, levels: Int) {
        // Skills that can no longer raise combat (result 0) get no line.
        if (levels > 0) panel.addLine("$name:", WHITE, levels.toString(), GREEN)
    }
}
