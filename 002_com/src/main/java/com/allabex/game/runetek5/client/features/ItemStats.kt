/*
 * Shows, in hover text, what a hovered consumable would do to the player's stats and how a hovered
 * equipable item compares with what is worn. start registers the settings and copies them into the
 * mutable fields below. It also subscribes to setting and menu events and installs the overlay.
 * Each menu build records the top entry's item and the client cycle. The overlay's render then
 * checks that record is fresh and builds tooltips: consumable effect arrays from ItemStatTables
 * are folded by changes and formatted by statChangeString, and statBonusString diffs item params
 * against the worn container.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.ItemContainer
import com.allabex.game.runetek5.plugin.api.ItemDefinition
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Skill
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MenuBuilt
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import kotlin.math.max
import kotlin.math.min

/**
 * Item stats - what a consumable restores, boosts or drains, how equipment compares with what is
 * worn, and the item's weight, in the hover text.
 */
object ItemStats : Plugin {

    /**
     * Null before start and after stop; the listeners, overlay and command all reach the client
     * through context?., so they do nothing while it is null.
     */
    private var context: PluginContext? = null

    /**
     * Its id is what settingListener compares against, so setting changes from other plugins are
     * ignored.
     */
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "itemstat", "Item Stats", "1", 40,
        "Shows what food and potions would restore or boost, and how equipment compares with what you wear, in a tooltip.",
        "Example Author",
    )

    override fun start(context: PluginContext) {
        this.context = context
        // The keys and defaults registered here are the same ones readSettings reads back.
        val s = context.settings()
        s.toggle("enabled", "Item stats", true)
        s.toggle("consumableStats", "Enable consumable stats", true)
        s.toggle("equipmentStats", "Enable equipment stats", true)
        s.toggle("relative", "Show relative", true)
        s.toggle("absolute", "Show absolute", true)
        s.toggle("theoretical", "Show theoretical", false)
        s.toggle("showWeight", "Show weight", true)
        s.toggle("showStatsInBank", "Show stats in bank", true)
        s.toggle("alwaysShowBaseStats", "Always show base stats", false)
        s.colour("colorBetterUncapped", "Better (uncapped)", 0xFF33EE33.toInt(), false)
        s.colour("colorBetterSomecapped", "Better (some capped)", 0xFF9CEE33.toInt(), false)
        s.colour("colorBetterCapped", "Better (capped)", 0xFFEEEE33.toInt(), false)
        s.colour("colorNoChange", "No change", 0xFFEEEEEE.toInt(), false)
        s.colour("colorWorse", "Worse", 0xFFEE3333.toInt(), false)
        // Read before the overlay is added, so the first render already sees the saved values.
        readSettings(context.config())

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.MENU_BUILT, menuListener)
        context.addOverlay(overlay)
        context.registerCommand("itemstats", toggle)
    }

    override fun stop() {
        context = null
        hoveredItem = -1
    }

    // configuration

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        consumableStats = config.getBoolean("consumableStats", true)
        equipmentStats = config.getBoolean("equipmentStats", true)
        relative = config.getBoolean("relative", true)
        absolute = config.getBoolean("absolute", true)
        theoretical = config.getBoolean("theoretical", false)
        showWeight = config.getBoolean("showWeight", true)
        showStatsInBank = config.getBoolean("showStatsInBank", true)
        alwaysShowBaseStats = config.getBoolean("alwaysShowBaseStats", false)
        colorBetterUncapped = config.getColour("colorBetterUncapped", 0xFF33EE33.toInt())
        colorBetterSomecapped = config.getColour("colorBetterSomecapped", 0xFF9CEE33.toInt())
        colorBetterCapped = config.getColour("colorBetterCapped", 0xFFEEEE33.toInt())
        colorNoChange = config.getColour("colorNoChange", 0xFFEEEEEE.toInt())
        colorWorse = config.getColour("colorWorse", 0xFFEE3333.toInt())
    }

    /**
     * Any change to one of this plugin's settings re-reads every field, not just the changed key.
     */
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.config()?.let(::readSettings)
    }

    // hover tracking (the top menu entry carries the hovered widget and item)

    private var hoveredItem = -1
    /**
     * Client cycle of the last menu build; render treats the hovered item as stale once this falls
     * more than one cycle behind.
     */
    private var builtCycle = -1

    private const val MENU_TARGET = "<col=ff9040>"
    private val menuListener = EventListener<MenuBuilt> {
        context?.client()?.let(::menuBuilt)
    }

    private fun menuBuilt(client: ClientApi) {
        val top = if (client.menuEntryCount() > 0) client.menuEntry(0) else null
        // The top entry's param1 is passed as the widget id; with no entries, or a widget that is
        // not shown, nothing is hovered.
        hoveredItem = top?.let { hoveredItem(it.param1(), it.itemId()) } ?: -1
        builtCycle = client.clientCycle()
    }

    const val BACKPACK = 0x950000
    const val WORN_INTERFACE = 387
    const val BANK = 49938525
    const val BANK_BACKPACK_INTERFACE = 763
    const val WORN = 94
    const val WEAPON_SLOT = 3
    const val SHIELD_SLOT = 5
    const val RUN_ENERGY = 100

    @JvmField val ATTACK_PARAMS = intArrayOf(0, 1, 2, 3, 4)
    @JvmField val DEFENCE_PARAMS = intArrayOf(5, 6, 7, 8, 9)
    const val PRAYER_PARAM = 11
    const val SPEED_PARAM = 14
    const val STRENGTH_PARAM = 641
    const val RANGED_STRENGTH_PARAM = 643
    const val MAGIC_DAMAGE_PARAM = 685
    const val UNARMED_SPEED = 4

    @JvmField val BONUS_NAMES = arrayOf("Stab", "Slash", "Crush", "Magic", "Range")

    /** The item in [widgetId] for [hoveredItem], -1 if no stats are to be shown. */
    @JvmStatic
    fun hoveredItem(widgetId: Int, itemId: Int): Int {
        if (itemId < 0) return -1
        // The group is the upper 16 bits, so a widget in group 387, child 13, yields 387; ushr
        // keeps a set top bit from sign-extending.
        val widgetGroup = widgetId ushr 16
        return when {
            // The backpack matches one exact widget, while any widget in the worn group counts.
            widgetId == BACKPACK || widgetGroup == WORN_INTERFACE -> itemId
            showStatsInBank && (widgetId == BANK || widgetGroup == BANK_BACKPACK_INTERFACE) -> itemId
            else -> -1
        }
    }

    // what changed: StatChange and its derivation

    /** One strip of the tooltip: what the item does to a single stat. */
    class StatChange(@JvmField val stat: Int) {
        @JvmField var relativeLow = 0
        @JvmField var relativeHigh = 0
        @JvmField var theoretical = 0
        @JvmField var theoreticalHigh = 0
        @JvmField var absoluteLow = 0
        @JvmField var absoluteHigh = 0
        @JvmField var positivity = NO_CHANGE
    }

    /**
     * Folds the effects into one [StatChange] per stat. Low and high differ only for heals, which
     * range from effect[2] to effect[3]; theoretical is the total before capping; an increase is
     * marked capped when any effect on the stat would have gone further without its cap.
     */
    @JvmStatic
    fun changes(client: ClientApi, effects: Array<IntArray>): List<StatChange> {
        val out = ArrayList<StatChange>()
        val startLevels = HashMap<Int, Int>()
        val lowLevels = HashMap<Int, Int>()
        val highLevels = HashMap<Int, Int>()
        val capped = HashMap<Int, Boolean>()
        for (effect in effects) {
            val stat = effect[1]
            // The first effect on a stat creates its entry and snapshots the current level as
            // start, low and high, so out keeps stats in first-seen order.
            val change = out.find { it.stat == stat } ?: StatChange(stat).also {
                out.add(it)
                val now = current(client, stat)
                startLevels[stat] = now
                lowLevels[stat] = now
                highLevels[stat] = now
            }
            val max = maximum(client, stat)
            // Both maps were filled when the entry was created just above.
            val low = lowLevels[stat]!!
            val high = highLevels[stat]!!
            // a heal ranges from effect[2] to effect[3]; other effects use effect[2] for both ends.
            val lowAmount = if (effect[0] == KIND_HEAL) effect[2] else effect[2]
            val highAmount = if (effect[0] == KIND_HEAL) effect[3] else effect[2]
            // Low and high run as separate paths, so each later effect on the same stat starts
            // from the earlier one's result; two heals of 2~4 from 10 (max 20) give 14~18.
            lowLevels[stat] = apply(effect, stat, low, max, lowAmount)
            highLevels[stat] = apply(effect, stat, high, max, highAmount)
            // Summed per effect from the level before it, so theoretical can exceed what the caps
            // allow.
            change.theoretical += theoreticalOf(effect, low, max, lowAmount)
            change.theoreticalHigh += theoreticalOf(effect, high, max, highAmount)

            // Capping is judged on the high path only.
            if (wouldCap(effect, stat, high, max, highAmount)) {
                capped[stat] = true
            }
        }
        // final values per stat, once all effects are applied.
        for (change in out) {
            val start = startLevels[change.stat]!!
            change.absoluteLow = lowLevels[change.stat]!!
            change.absoluteHigh = highLevels[change.stat]!!
            change.relativeLow = change.absoluteLow - start
            change.relativeHigh = change.absoluteHigh - start
            // A heal of 0~3 gives relativeHigh 3 and counts as better; an entry with high 0 and
            // low -2 counts as worse.
            change.positivity = when {
                change.relativeHigh > 0 -> if (capped[change.stat] == true) BETTER_CAPPED else BETTER_UNCAPPED
                change.relativeHigh == 0 && change.relativeLow == 0 -> NO_CHANGE
                else -> WORSE
            }
        }
        return out
    }

    /**
     * The level [cur] (maximum [max]) after applying [effect] with the flat [amount]. Boosts cap at
     * the maximum plus effect[4], or plus 26 (260 for stat 3) when that is unset; drains stop at 1
     * (0 for stats 3, 5 and 23); heals, restores and energy stop at the maximum.
     */
    @JvmStatic
    fun apply(effect: IntArray, stat: Int, cur: Int, max: Int, amount: Int): Int = when (effect[0]) {
        // Restores add the flat amount plus effect[3] per ten thousand of the maximum: cur 50, max
        // 99, amount 8, effect[3] 2500 gives 8 + 24 = 32, so 82.
        KIND_RESTORE ->
            if (cur >= max) cur else min(cur + amount + (max * effect[3] / 10000), max)

        KIND_BOOST -> {
            // The ceiling is the lower of max+bonus and max+delta, so repeated boosts don't stack
            // past one boost above the maximum: cur 110, max 99, amount 5, effect[3] 1500 gives
            // bonus 19, ceiling 118, result 118.
            val bonus = boostAmount(effect, cur, max, amount)
            val delta = if (effect[4] > 0) effect[4] else (if (stat == 3) 260 else 26)
            val maxBoost = min(max + bonus, max + delta)
            if (cur >= maxBoost) cur else min(cur + bonus, maxBoost)
        }

        KIND_HEAL -> if (cur >= max) cur else min(cur + amount, max)

        KIND_DRAIN -> {
            // minOf(floor, cur) stops a drain from lifting a level that is already below its
            // floor.
            val floor = when (stat) {
                3, 5, 23 -> 0
                else -> 1
            }
            // The percentage part uses the larger of cur and max: cur 99, max 99, amount 2,
            // effect[3] 1000 drains 2 + 9, leaving 88.
            max(cur - (amount + (max(cur, max) * effect[3] / 10000)), minOf(floor, cur))
        }

        KIND_ENERGY ->
            if (cur >= max) cur else min(cur + amount, max)

        // Damage grows by 10 per full hundred of the current level: 990 loses 9*10 + 20 = 110,
        // leaving 880.
        KIND_ZAMORAK -> max(0, cur - zamorakDamage(cur))

        else -> cur
    }

    /** A boost's amount at [cur]: the flat amount plus effect[3] per ten thousand of the capped level. */
    private fun boostAmount(effect: IntArray, cur: Int, max: Int, amount: Int): Int =
        amount + (min(cur, max) * effect[3] / 10000)

    /** The theoretical (pre-capping) change of one effect. */
    private fun theoreticalOf(effect: IntArray, cur: Int, max: Int, amount: Int): Int = when (effect[0]) {
        // Each case mirrors the arithmetic in apply without its cap; restore scales by the
        // maximum, drain by the larger of cur and max.
        KIND_BOOST -> boostAmount(effect, cur, max, amount)
        KIND_DRAIN -> -(amount + (max(cur, max) * effect[3] / 10000))
        KIND_ENERGY, KIND_HEAL -> amount
        KIND_RESTORE -> amount + max * effect[3] / 10000
        KIND_ZAMORAK -> -zamorakDamage(cur)
        else -> 0
    }

    private fun wouldCap(effect: IntArray, stat: Int, cur: Int, max: Int, amount: Int): Boolean {
        val theoretical = theoreticalOf(effect, cur, max, amount)
        // The boost from 110 above has theoretical 19 but gains only 8, so it counts as capped;
        // drains never do, since their theoretical is negative.
        return theoretical > 0 && apply(effect, stat, cur, max, amount) - cur < theoretical
    }

    private fun zamorakDamage(lifePoints: Int): Int = (lifePoints / 100) * 10 + 20

    @JvmStatic
    fun current(client: ClientApi, stat: Int): Int = when (stat) {
        // Stat 3 is read through StatusBars.lifePoints rather than the skill level.
        3 -> StatusBars.lifePoints(client)
        RUN_ENERGY -> client.runEnergy()
        else -> client.skillLevel(stat)
    }

    @JvmStatic
    fun maximum(client: ClientApi, stat: Int): Int = when (stat) {
        // Ten times the base level for stat 3, matching the 260 boost allowance in apply.
        3 -> client.skillBaseLevel(3) * 10
        RUN_ENERGY -> 100
        else -> client.skillBaseLevel(stat)
    }

    /** The skill name, or "Run Energy" for [RUN_ENERGY]. */
    private fun statName(stat: Int): String = if (stat == RUN_ENERGY) "Run Energy" else Skill.name(stat)

    // hover text formatting (tags are engine-interpreted markup: <col> hex, </col>, </br>)

    @JvmStatic
    fun statChangeString(c: StatChange): String {
        val b = StringBuilder()
        // With relative and absolute on, low 5, high 10 from 50 yields +5~+10 (55~60) and the stat
        // name; adding theoretical puts /+6 after the relative part.
        b.append(colourTag(positivityColour(c.positivity)))
        if (relative) b.append(range(c.relativeLow, c.relativeHigh, true))
        if (theoretical) {
            if (relative) b.append('/')
            b.append(range(c.theoretical, c.theoreticalHigh, true))
        }
        // Parentheses only when another figure precedes the absolute one.
        if (absolute && (relative || theoretical)) b.append(" (")
        if (absolute) b.append(range(c.absoluteLow, c.absoluteHigh, false))
        if (absolute && (relative || theoretical)) b.append(')')
        b.append(' ').append(statName(c.stat))
        b.append(TAG_BREAK)
        return b.toString()
    }

    private fun range(low: Int, high: Int, signed: Boolean): String {
        val lowText = if (signed) signed(low) else low.toString()
        // Equal ends print once, so non-heal effects show a single number.
        if (low == high) return lowText
        return lowText + TILDE + if (signed) signed(high) else high.toString()
    }

    /**
     * Zero prints as +0.
     */
    private fun signed(value: Int): String = if (value >= 0) "+$value" else value.toString()

    @JvmStatic
    fun positivityColour(positivity: Int): Int = when (positivity) {
        WORSE -> colorWorse
        NO_CHANGE -> colorNoChange
        BETTER_CAPPED -> colorBetterCapped
        BETTER_SOMECAPPED -> colorBetterSomecapped
        else -> colorBetterUncapped
    }

    /**
     * Alpha is masked off and the rest printed as six lowercase hex digits: 0xFF33EE33 gives
     * <col=33ee33>.
     */
    private fun colourTag(argb: Int): String =
        "<col=" + (argb and 0xFFFFFF).toString(16).padStart(6, '0') + ">"

    /**
     * 125 seconds gives 2:05.
     */
    @JvmStatic
    fun minutesSeconds(seconds: Int): String =
        (seconds / 60).toString() + ':' + (seconds % 60).toString().padStart(2, '0')

    // equipment bonuses

    @JvmStatic
    fun bonuses(item: ItemDefinition): Bonuses {
        val b = Bonuses()
        for (i in 0..4) {
            // Missing params read as 0, so an item without bonuses gives an all-zero Bonuses.
            b.attack[i] = item.intParam(ATTACK_PARAMS[i], 0)
            b.defence[i] = item.intParam(DEFENCE_PARAMS[i], 0)
        }
        b.prayer = item.intParam(PRAYER_PARAM, 0)
        b.speed = item.intParam(SPEED_PARAM, 0)
        b.strength = item.intParam(STRENGTH_PARAM, 0)
        b.rangedStrength = item.intParam(RANGED_STRENGTH_PARAM, 0)
        b.magicDamage = item.intParam(MAGIC_DAMAGE_PARAM, 0)
        return b
    }

    /** The equipment bonus params of one item. */
    class Bonuses {
        @JvmField val attack = IntArray(5)
        @JvmField val defence = IntArray(5)
        @JvmField var prayer = 0
        @JvmField var speed = 0
        @JvmField var strength = 0
        @JvmField var rangedStrength = 0
        @JvmField var magicDamage = 0

        /**
         * A null other counts as all zeros, so chained minus calls with nulls just copy the
         * receiver.
         */
        operator fun minus(other: Bonuses?): Bonuses = Bonuses().also { out ->
            for (i in 0..4) {
                out.attack[i] = attack[i] - (other?.attack?.get(i) ?: 0)
                out.defence[i] = defence[i] - (other?.defence?.get(i) ?: 0)
            }
            out.prayer = prayer - (other?.prayer ?: 0)
            out.speed = speed - (other?.speed ?: 0)
            out.strength = strength - (other?.strength ?: 0)
            out.rangedStrength = rangedStrength - (other?.rangedStrength ?: 0)
            out.magicDamage = magicDamage - (other?.magicDamage ?: 0)
        }
    }

    /**
     * All zero except speed 4, so a weapon compared with an empty slot gets UNARMED_SPEED taken
     * off its speed.
     */
    @JvmStatic
    fun unarmed(): Bonuses = Bonuses().also { it.speed = UNARMED_SPEED }

    /**
     * The equipment section of the hover text: compares the hovered item against what is worn
     * (subtracting the worn item's bonuses, the unarmed base for an empty weapon slot, and for a
     * two-handed weapon the off-hand's bonuses), and prints weight plus the prayer/speed/strength
     * strips and the attack/defence bonus sub-tooltips - or nothing at all.
     */
    @JvmStatic
    fun statBonusString(client: ClientApi, itemId: Int): String {
        val item = client.item(itemId) ?: return ""
        val slot = ItemStatTables.slot(itemId)
        // Noted items are never treated as equipable, even when their id maps to a slot.
        val equipable = slot >= 0 && !item.isNoted()
        val stats = bonuses(item)
        var other: Bonuses? = null

        val worn = client.itemContainer(WORN)
        var offHand: Bonuses? = null
        if (equipable && worn != null) {
            other = wornBonuses(client, worn, slot)
            // a shield replacing a worn two-handed weapon: compare against the weapon over unarmed.
            if (other == null && slot == SHIELD_SLOT) {
                val weapon = wornItem(worn, WEAPON_SLOT)
                if (weapon >= 0 && ItemStatTables.isTwoHanded(weapon)) {
                    other = client.item(weapon)?.let { bonuses(it).minus(unarmed()) }
                }
            }
            if (slot == WEAPON_SLOT) {
                // no weapon: diff against unarmed.
                if (other == null) other = unarmed()
                if (ItemStatTables.isTwoHanded(itemId)) {
                    // Equipping a two-hander also takes off the shield, so the shield's bonuses
                    // are subtracted as well.
                    offHand = wornBonuses(client, worn, SHIELD_SLOT)
                }
            }
        }
        // Stab 30 against a worn weapon's 20 and a shield's 5 gives an effective change of +5.
        val effective = stats.minus(other).minus(offHand)

        val b = StringBuilder()
        if (showWeight) {
            // Grams are shown in kilograms; a noted item or an unknown weight of 0 adds no row.
            val grams = if (item.isNoted()) 0 else ItemStatTables.grams(itemId)
            if (grams > 0) {
                // The weight is passed as both value and diff with inverse set, so a positive
                // weight prints in the worse colour; its base value is shown only for equipable
                // items.
                b.append(statRow("Weight", grams / 1000.0, grams / 1000.0, true, false, equipable))
            }
        }
        if (equipable) {
            b.append(statRow("Prayer", stats.prayer.toDouble(), effective.prayer.toDouble(), false, false, true))
            b.append(statRow("Speed", stats.speed.toDouble(), effective.speed.toDouble(), true, false, true))
            // Strength params are stored in tenths, so 25 prints as 2.5.
            b.append(statRow("Melee Str", stats.strength / 10.0, effective.strength / 10.0, false, false, true))
            b.append(statRow("Range Str", stats.rangedStrength / 10.0, effective.rangedStrength / 10.0, false, false, true))
            b.append(statRow("Magic Dmg", stats.magicDamage.toDouble(), effective.magicDamage.toDouble(), false, true, true))
            val attack = StringBuilder()
            val defence = StringBuilder()
            for (i in 0..4) {
                attack.append(statRow(BONUS_NAMES[i], stats.attack[i].toDouble(), effective.attack[i].toDouble(), false, false, true))
                defence.append(statRow(BONUS_NAMES[i], stats.defence[i].toDouble(), effective.defence[i].toDouble(), false, false, true))
            }
            // A header is added only when at least one of its five rows is non-empty.
            if (attack.isNotEmpty()) b.append(MENU_TARGET).append("Attack Bonus").append(TAG_BREAK).append("</col>").append(attack)
            if (defence.isNotEmpty()) b.append(MENU_TARGET).append("Defence Bonus").append(TAG_BREAK).append("</col>").append(defence)
        }
        return b.toString()
    }

    /**
     * A slot past the container's size counts as empty.
     */
    private fun wornItem(worn: ItemContainer, slot: Int): Int =
        if (slot < worn.size()) worn.itemId(slot) else -1

    private fun wornBonuses(client: ClientApi, worn: ItemContainer, slot: Int): Bonuses? {
        val id = wornItem(worn, slot)
        if (id < 0) return null
        return client.item(id)?.let(::bonuses)
    }

    /** One prayer/speed/... strip: "Stat: value (change) " - empty when nothing applies. */
    @JvmStatic
    fun statRow(
        label: String, value: Double, diff: Double, inverse: Boolean, percent: Boolean,
        showBase: Boolean,
    ): String {
        // A row disappears when the item has none of the bonus and the change is zero; otherwise,
        // with base stats off, it shows only a non-zero change.
        if (value == 0.0 && diff == 0.0) return ""
        val change = changeString(diff, inverse, percent)
        return if (alwaysShowBaseStats && showBase) {
            label + ": " + number(value) + (if (change.isNotEmpty()) " ($change) " else "") + TAG_BREAK
        } else {
            if (change.isNotEmpty()) label + ": " + change + TAG_BREAK else ""
        }
    }

    /** The coloured +-change value, positive = good unless [inverse] (speed: lower is faster). */
    @JvmStatic
    fun changeString(value: Double, inverse: Boolean, percent: Boolean): String {
        if (value == 0.0) return ""
        // Better when the sign disagrees with inverse: speed -1 with inverse set is shown in the
        // better colour, prayer -1 in the worse one.
        val color = if ((value > 0) != inverse) colorBetterUncapped else colorWorse
        return colourTag(color) + (if (value > 0) "+" else "") + number(value) +
            (if (percent) "%" else "") + "</col>"
    }

    /**
     * Grouped thousands and at most three fraction digits, rounded, without trailing zeros
     * (whole values get no fraction part).
     */
    @JvmStatic
    fun number(value: Double): String {
        // Rounded to thousandths with half to even: 1.5 gives milli 1500, whole 1, fraction 500,
        // trimmed to .5.
        val milli = Math.rint(value * 1000.0).toLong()
        val whole = milli / 1000
        val fraction = Math.abs(milli % 1000)
        // A value between -1 and 0 truncates to whole 0, so its minus is added here: -0.25 gives
        // -0.25.
        val negative = if (milli < 0 && whole == 0L) "-" else ""
        if (fraction == 0L) return negative + GroundItemRules.withCommas(whole)
        var f = fraction
        var digits = 3
        // Trailing zeros are dropped while digits keeps leading ones: fraction 250 gives .25,
        // fraction 5 gives .005.
        while (f % 10 == 0L) {
            f /= 10
            digits--
        }
        return negative + GroundItemRules.withCommas(whole) + '.' + f.toString().padStart(digits, '0')
    }

    // state

    const val KIND_BOOST = 66
    /**
     * These are compared against effect[0] in apply and theoreticalOf; any other kind leaves the
     * level unchanged and adds nothing to theoretical.
     */
    const val KIND_RESTORE = 82
    const val KIND_DRAIN = 68
    const val KIND_HEAL = 72
    const val KIND_ENERGY = 69
    const val KIND_ZAMORAK = 90

    /** An item to show stats for regardless of hover, -1 for none. */
    @JvmField var testItem = -1

    /** The tooltips added by the last render. */
    @JvmField val shown = ArrayList<String>()

    /**
     * Defaults match those registered in start; readSettings overwrites them all.
     */
    @JvmField var enabled = true
    @JvmField var consumableStats = true
    @JvmField var equipmentStats = true
    @JvmField var relative = true
    @JvmField var absolute = true
    @JvmField var theoretical = false
    @JvmField var showWeight = true
    @JvmField var showStatsInBank = true
    @JvmField var alwaysShowBaseStats = false

    @JvmField var colorBetterUncapped = 0xFF33EE33.toInt()
    @JvmField var colorBetterSomecapped = 0xFF9CEE33.toInt()
    @JvmField var colorBetterCapped = 0xFFEEEE33.toInt()
    @JvmField var colorNoChange = 0xFFEEEEEE.toInt()
    @JvmField var colorWorse = 0xFFEE3333.toInt()

    // positivity levels of a StatChange; positivityColour maps them onto the colour settings.
    const val WORSE = 0
    /**
     * positivityColour maps any value above BETTER_SOMECAPPED to the uncapped colour.
     */
    const val NO_CHANGE = 1
    const val BETTER_CAPPED = 2
    const val BETTER_SOMECAPPED = 3
    const val BETTER_UNCAPPED = 4

    /**
     * Separates the low and high ends of a heal's range.
     */
    private const val TILDE = "~"

    // line break of the tooltip markup.
    private const val TAG_BREAK = "</br>"

    /**
     * Renders only while a context and client are available.
     */
    @JvmField
    val overlay = Overlay { _, _ -> context?.client()?.let(::render) }

    /**
     * The flipped flag is written to config and saved, so it persists like the settings toggle.
     */
    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        context?.client()?.consolePrint("Item stats ${if (enabled) "enabled" else "disabled"}.")
    }

    private fun render(client: ClientApi) {
        // Cleared first, so shown is empty after any early return.
        shown.clear()
        val item = if (testItem >= 0) testItem else hoveredItem
        if (!enabled || client.gameState() != GameState.LOGGED_IN || item < 0) return
        // the hovered item is only current while its menu was built this or the previous cycle;
        // a test item is shown regardless.
        if (testItem < 0 && builtCycle < client.clientCycle() - 1) return
        // With all three display toggles off nothing is shown, equipment comparison included.
        if (!relative && !absolute && !theoretical) return
        for (tooltip in tooltips(client, item)) {
            client.addTooltip(tooltip)
            shown.add(tooltip)
        }
    }

    /** The hover text of one item: consumable effects + duration, then equipment comparison strips. */
    @JvmStatic
    fun tooltips(client: ClientApi, itemId: Int): List<String> {
        // Consumable strips are joined into one tooltip, duration gets its own, and equipment
        // comparison comes last; empty texts are skipped.
        val out = ArrayList<String>()
        if (consumableStats) {
            ItemStatTables.consumable(itemId)?.let { effects ->
                val text = changes(client, effects).joinToString(separator = "") { statChangeString(it) }
                if (text.isNotEmpty()) out.add(text)
            }
            ItemStatTables.duration(itemId)?.let { duration ->
                out.add("Duration: " + minutesSeconds(duration[0]))
            }
        }
        if (equipmentStats) {
            val text = statBonusString(client, itemId)
            if (text.isNotEmpty()) out.add(text)
        }
        return out
    }
}
