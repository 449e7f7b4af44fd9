package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.SettingsSchema
import com.allabex.game.runetek5.plugin.api.Skill
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import com.allabex.game.runetek5.plugin.api.events.StatChanged
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow

/**
 * Old School style XP drops: queues a drop for each XP gain and draws the drops through
 * [XpDropsOverlay].
 */
object XpDrops : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "xpdrops",
        name = "XP Drops",
        version = "2",
        apiVersion = 40,
        description = "Shows experience drops the Old School way, with adjustable position, size, " +
            "speed and colour, grouping, a counter and a progress bar (set up from the XP button).",
        author = "Tinder",
    )

    /** Where the drops appear. */
    @JvmField val POSITIONS = arrayOf("Right", "Middle", "Left")
    /** How large the drops are. */
    @JvmField val SIZES = arrayOf("Smallest", "Small", "Medium", "Large", "Largest")
    /** How long a drop lasts. */
    @JvmField val DURATIONS = arrayOf("Shortest", "Short", "Medium", "Long", "Longest")
    /** How fast they rise. */
    @JvmField val SPEEDS = arrayOf("Slower", "Default", "Faster")
    /** The drop colour choices. */
    @JvmField val COLOUR_NAMES = arrayOf("White", "Lilac", "Cyan", "Jade", "Lime", "Yellow", "Orange", "Pink")
    /** The RGB value of each [COLOUR_NAMES] entry. */
    @JvmField val COLOUR_VALUES = intArrayOf(
        0xFFFFFF, 0xC8A2FF, 0x00FFFF, 0x00C878, 0x9BFF00,
        0xFFFF00, 0xFF981F, 0xFF64DC,
    )

    /** Progress bar choices: none, the most recent skill, or a fixed skill. */
    @JvmField val PROGRESS_BARS = arrayOf("None", "Most recent") + Skill.NAMES

    /** How drops that happen close together are handled. */
    @JvmField val GROUPS = arrayOf("Individually", "Group drops")

    /** The running XP counter's look - leave it out, track the total or track the most recent drop. */
    @JvmField val COUNTERS = arrayOf("None", "Total XP", "Most recent")

    /** Position id values - match [POSITIONS]. */
    const val POSITION_RIGHT = 0
    const val POSITION_MIDDLE = 1
    const val POSITION_LEFT = 2

    /** Counter id values - match [COUNTERS]. */
    const val COUNTER_NONE = 0
    const val COUNTER_TOTAL = 1
    const val COUNTER_RECENT = 2

    /** Drop lifetime in client cycles, by the duration setting. */
    @JvmField val LIFETIMES = intArrayOf(50, 75, 100, 150, 200)
    /** Rise distance, one per speed setting. */
    @JvmField val RISES = intArrayOf(30, 45, 70)
    /** Client cycles per game tick. */
    const val CYCLES_PER_TICK = 30

    /** Default colour of a drop earned while a matching prayer is active. */
    const val PRAYER_DEFAULT = 0xFF1580AD.toInt()

    /** Prayer types a drop can be tinted for. */
    const val TYPE_NONE = 0
    const val TYPE_MELEE = 1
    const val TYPE_RANGE = 2
    const val TYPE_MAGIC = 3

    /** varp 1584 marks which prayer book is up: 1 for the Curses. */
    const val PRAYER_BOOK_VARP = 1584
    /** The active normal prayers, one bit each. */
    const val PRAYERS_VARP = 1395
    /** The active Curses prayers, one bit each. */
    const val CURSES_VARP = 1582

    private val MELEE_PRAYERS = intArrayOf(1, 2, 4, 5, 10, 11, 25, 26)
    private val RANGE_PRAYERS = intArrayOf(18, 20, 22, 29)
    private val MAGIC_PRAYERS = intArrayOf(19, 21, 23, 28)
    private val MELEE_CURSES = intArrayOf(10, 14, 19)
    private val RANGE_CURSES = intArrayOf(11)
    private val MAGIC_CURSES = intArrayOf(12)

    /** The XP button option whose widget gets this plugin's setup entry. */
    const val XP_BUTTON_OPTION = "Reset XP Total"

    private const val MAX_DROPS = 12

    // Settings - kept as values for the overlay's quick reads, refreshed by [readSettings].
    @JvmField var enabled = true
    @JvmField var position = 0
    @JvmField var size = 2
    @JvmField var duration = 2
    @JvmField var speed = 1
    @JvmField var colour = 0
    @JvmField var group = false
    @JvmField var counter = 0
    @JvmField var progressBar = 0
    @JvmField var hideSkillIcons = false
    @JvmField var standardColour: Int? = null
    @JvmField var meleePrayerColour = PRAYER_DEFAULT
    @JvmField var rangePrayerColour = PRAYER_DEFAULT
    @JvmField var magePrayerColour = PRAYER_DEFAULT
    @JvmField var fakeXpDropDelay = 0

    /** Live drops, oldest first, each with the client cycle it was queued at. */
    class Drop(@JvmField val skills: ArrayList<Int>, @JvmField var amount: Int, @JvmField val cycle: Int, @JvmField var colour: Int)
    @JvmField val drops = ArrayList<Drop>()

    /** The last total XP seen per skill, -1 until the first sample this session. */
    @JvmField val lastXp = IntArray(25) { -1 }
    /** The last gained XP and its skill, for the fake XP drop. */
    @JvmField var lastSkill = -1
    @JvmField var previousExpGained = 0
    /** Cycle of the most recent drop, real or fake. */
    private var lastDropCycle = 0

    /** Drops drawn on the last frame. */
    @JvmField var drawnLastFrame = 0
    /** The most recent drop's text, "+amount" with thousands separators. */
    @JvmField var lastDropText: String? = null

    private var context: PluginContext? = null
    private var setupAction = -1

    private val overlay = Overlay { g, view -> XpDropsOverlay.draw(g, view) }

    private val statListener = EventListener<StatChanged> { event ->
        statUpdated(context?.client(), event.skill, event.oldXp, event.newXp)
    }

    private val tickListener = EventListener<ClientTick> { event ->
        context?.client()?.let { client -> cycle(client, event.cycle) }
    }

    private val stateListener = EventListener<GameStateChanged> { event ->
        if (event.previous == GameState.LOGGED_IN) reset()
    }

    private val menuListener = EventListener<MenuEntryAdded> { event ->
        context?.client()?.let { client -> menuEntryAdded(client, event) }
    }

    /** Declares every setting in the schema. */
    private fun declareSettings(s: SettingsSchema) {
        s.toggle("enabled", "XP drops", true)
        s.choice("position", "Position", POSITIONS[0], POSITIONS)
        s.choice("size", "Size", SIZES[2], SIZES)
        s.choice("duration", "Duration", DURATIONS[2], DURATIONS)
        s.choice("speed", "Speed", SPEEDS[1], SPEEDS)
        s.choice("colour", "Colour", COLOUR_NAMES[0], COLOUR_NAMES)
        s.choice("group", "Group", GROUPS[0], GROUPS)
        s.choice("counter", "Counter", COUNTERS[0], COUNTERS)
        s.choice("progressBar", "Progress bar", PROGRESS_BARS[0], PROGRESS_BARS)
        s.toggle("hideSkillIcons", "Hide skill icons", false)
        s.toggle("useStandardColor", "Use a standard colour", false)
        s.colour("standardColor", "Standard colour", 0xFFFFFFFF.toInt(), false)
        s.colour("meleePrayerColor", "Melee prayer colour", PRAYER_DEFAULT, false)
        s.colour("rangePrayerColor", "Range prayer colour", PRAYER_DEFAULT, false)
        s.colour("magePrayerColor", "Mage prayer colour", PRAYER_DEFAULT, false)
        s.number("fakeXpDropDelay", "Fake XP drop delay (ticks)", 0, 0, 100, 1)
    }

    /** Picking a standard colour also switches the standard colour on. */
    @JvmStatic
    fun standardColourPicked(config: PluginConfig, key: String) {
        // Only turns the flag on if it is off, so picking again does not save the config again.
        if (key == "standardColor" && !config.getBoolean("useStandardColor", false)) {
            config.setBoolean("useStandardColor", true)
            config.save()
        }
    }

    /** Reads a choice setting back as its index into [options], falling back to [default] for unknown values. */
    private fun choice(config: PluginConfig, key: String, options: Array<String>, default: Int) =
        options.indexOf(config.get(key, options[default])).let { if (it < 0) default else it }

    /** Pulls every setting out of the config into the values the overlay reads. */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        position = choice(config, "position", POSITIONS, POSITION_RIGHT)
        size = choice(config, "size", SIZES, 2)
        duration = choice(config, "duration", DURATIONS, 2)
        speed = choice(config, "speed", SPEEDS, 1)
        colour = choice(config, "colour", COLOUR_NAMES, 0)
        // Index 1 is "Group drops". Any other value means individual drops.
        group = choice(config, "group", GROUPS, 0) == 1
        counter = choice(config, "counter", COUNTERS, COUNTER_NONE)
        progressBar = choice(config, "progressBar", PROGRESS_BARS, 0)
        hideSkillIcons = config.getBoolean("hideSkillIcons", false)
        // null means no standard colour. colourOf then falls back to the chosen palette colour.
        standardColour = if (config.getBoolean("useStandardColor", false)) {
            config.getColour("standardColor", 0xFFFFFFFF.toInt())
        } else {
            null
        }
        meleePrayerColour = config.getColour("meleePrayerColor", PRAYER_DEFAULT)
        rangePrayerColour = config.getColour("rangePrayerColor", PRAYER_DEFAULT)
        magePrayerColour = config.getColour("magePrayerColor", PRAYER_DEFAULT)
        fakeXpDropDelay = config.getInt("fakeXpDropDelay", 0)
    }

    override fun start(context: PluginContext) {
        this.context = context
        declareSettings(context.settings())
        readSettings(context.config())
        // The registered id is stored so menuEntryAdded can attach this action to the setup entry.
        setupAction = context.registerMenuAction { _, _, _, _ ->
            PluginManagerScreen.openSettings(DESCRIPTOR.id)?.let { context.client().consolePrint(it) }
        }
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.STAT_CHANGED, statListener)
        context.events().subscribe(Events.CLIENT_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.events().subscribe(Events.MENU_ENTRY_ADDED, menuListener)
        context.addOverlay(overlay)
        context.registerCommand("xpdrops", toggle)
    }

    override fun stop() {
        context = null
        // The context is cleared first, so listeners that fire late find no client and do nothing.
        reset()
    }

    /** Clears every stored XP total and drop. */
    @JvmStatic
    fun reset() {
        lastXp.fill(-1)
        drops.clear()
        lastDropText = null
        lastSkill = -1
        previousExpGained = 0
    }

    @JvmStatic
    fun dropCount() = drops.size

    @JvmStatic
    fun context(): PluginContext? = context

    /**
     * Records a skill's new total and queues a drop for the gain. The first sample of a skill this
     * session only sets its base and drops nothing.
     */
    @JvmStatic
    fun statUpdated(client: ClientApi?, skill: Int, oldXp: Int, newXp: Int) {
        // lastXp only has slots 0-24. Any other skill index is ignored rather than indexed.
        if (skill !in 0..24) return
        val lastBase = lastXp[skill]
        lastXp[skill] = newXp
        // lastXp was already replaced with newXp above. The next event measures from this sample
        // even though it produced no drop.
        if (lastBase < 0) return // the first sync establishes the base, it never drops

        // Measure from the higher of the recorded and the reported old total, so no gain counts twice.
        val gained = newXp - max(lastBase, oldXp)
        if (!enabled || gained <= 0) return

        lastSkill = skill
        previousExpGained = gained
        addDrop(client, skill, gained, client?.clientCycle() ?: 0)
    }

    /**
     * Queues a drop of [amount] XP in [skill]. With grouping on, a gain within [CYCLES_PER_TICK]
     * cycles of the newest drop is added to that drop instead.
     */
    @JvmStatic
    fun addDrop(client: ClientApi?, skill: Int, amount: Int, now: Int) {
        val newest = drops.lastOrNull()
        // The window is measured from the newest drop's first cycle, not its last merge. A chain
        // of gains can extend one grouped drop for at most CYCLES_PER_TICK cycles.
        if (group && newest != null && now - newest.cycle < CYCLES_PER_TICK) {
            if (skill !in newest.skills) newest.skills.add(skill)
            newest.amount += amount
            // Recoloured from the merged skill list, so a ranged gain joining a melee drop
            // switches it to the ranged tint.
            newest.colour = colourOf(client, newest.skills)
        } else {
            // Caps the list at MAX_DROPS by dropping the oldest entry. Drops are appended in cycle
            // order, so index 0 is always the oldest.
            if (drops.size >= MAX_DROPS) drops.removeAt(0)
            val skills = arrayListOf(skill)
            drops.add(Drop(skills, amount, now, colourOf(client, skills)))
        }
        // Set on merges as well as new drops. Grouped gains therefore also push back the next fake
        // drop.
        lastDropCycle = now
        // Shows the newest drop's total. After a merge that is the grouped sum, not the single
        // gain.
        lastDropText = "+${GroundItemRules.withCommas(drops.last().amount)}"
    }

    /** Removes expired drops and repeats the last drop once the fake XP drop delay has passed. */
    @JvmStatic
    fun cycle(client: ClientApi, now: Int) {
        val life = LIFETIMES[duration]
        // Expiry runs even when the plugin is disabled or logged out, so queued drops still fade
        // away.
        drops.removeAll { now - it.cycle >= life }
        // A delay of 0 turns fake drops off. lastSkill stays -1 until a real gain, and reset puts
        // it back to -1.
        if (!enabled || fakeXpDropDelay <= 0 || lastSkill < 0 || client.gameState() != GameState.LOGGED_IN) return
        // The delay is set in game ticks.
        if (now - lastDropCycle >= fakeXpDropDelay * CYCLES_PER_TICK) addDrop(client, lastSkill, previousExpGained, now)
    }

    // Prayer tinting

    /** The prayer type a drop's skills call for: ranged first, then magic, then melee. */
    @JvmStatic
    fun dropType(skills: List<Int>) = when {
        4 in skills -> TYPE_RANGE // Ranged
        6 in skills -> TYPE_MAGIC // Magic
        0 in skills || 2 in skills || 1 in skills -> TYPE_MELEE // Attack, Strength, Defence
        else -> TYPE_NONE
    }

    /** Whether a prayer of [type] is active, read bit by bit from the current prayer book's varp. */
    @JvmStatic
    fun prayerActive(client: ClientApi?, type: Int): Boolean {
        client ?: return false
        if (type == TYPE_NONE) return false
        // Varp 1584 selects which varp holds the active prayers and which bit lists apply.
        val curses = client.varp(PRAYER_BOOK_VARP) == 1
        val active = client.varp(if (curses) CURSES_VARP else PRAYERS_VARP)
        val bits = when (type) {
            TYPE_MELEE -> if (curses) MELEE_CURSES else MELEE_PRAYERS
            TYPE_RANGE -> if (curses) RANGE_CURSES else RANGE_PRAYERS
            else -> if (curses) MAGIC_CURSES else MAGIC_PRAYERS
        }
        // Each listed number is a bit position in the active-prayer varp. Any one set bit counts
        // as active.
        return bits.any { active and (1 shl it) != 0 }
    }

    /** A drop's colour: the prayer tint while a matching prayer is active, else the standard colour if set, else the chosen colour made opaque. */
    @JvmStatic
    fun colourOf(client: ClientApi?, skills: List<Int>): Int {
        val type = dropType(skills)
        if (prayerActive(client, type)) {
            val prayer = when (type) {
                TYPE_RANGE -> rangePrayerColour
                TYPE_MAGIC -> magePrayerColour
                else -> meleePrayerColour
            }
            return prayer
        }
        // The chosen RGB has no alpha, so full alpha is added. A standard colour is used as
        // stored.
        return standardColour ?: (0xFF000000.toInt() or COLOUR_VALUES[colour])
    }

    /** Adds this plugin's setup entry to the menu of the widget offering [XP_BUTTON_OPTION]. */
    private fun menuEntryAdded(client: ClientApi, event: MenuEntryAdded) {
        if (event.target != MenuTarget.WIDGET) return
        // The upper 16 bits of a widget id are its interface group.
        val group = event.widgetId ushr 16
        // Only widgets under the top-level interfaces 548 and 746 are checked.
        if (group != 548 && group != 746) return
        val widget = client.widgetById(event.widgetId) ?: return
        // Any action slot matching XP_BUTTON_OPTION qualifies, so the entry is added once per
        // matching widget.
        if ((0 until widget.actionCount()).any { widget.action(it) == XP_BUTTON_OPTION }) {
            client.addMenuEntry("Setup <col=ff9040>XP drops", setupAction)
        }
    }

    /**
     * Only this plugin's settings are handled. The standard-colour flag is updated before the
     * settings are re-read, so the new colour applies at once.
     */
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            context?.config()?.let {
                standardColourPicked(it, event.key)
                readSettings(it)
            }
        }
    }

    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        // The toggle is saved to config so it survives the next readSettings.
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        context?.client()?.consolePrint(if (enabled) "XP drops enabled." else "XP drops disabled.")
    }

    /** Total XP needed for each level; entry n is the threshold of level n. */
    private val XP_TABLE = IntArray(127).also {
        var points = 0
        for (level in 1 until 126) {
            // Each level adds floor(level + 300 * 2^(level / 7)) to a running sum, and the
            // threshold is a quarter of that sum. Level 2 is 83 and level 99 is 13,034,431.
            // Integer division keeps the stored value floored.
            points += floor(level + 300.0 * 2.0.pow(level / 7.0)).toInt()
            // Entry 1 is never written, so it stays 0. Entries 0 and 1 both mean "no XP needed".
            it[level + 1] = points / 4
        }
    }

    /** The total XP needed for [level], clamped to 1-126. */
    @JvmStatic
    fun xpForLevel(level: Int) = XP_TABLE[level.coerceIn(1, 126)]

    /** The highest level a total of [xp] has reached (1-126). */
    @JvmStatic
    fun levelForXp(xp: Int): Int {
        var level = 1
        // Stops at the first threshold above xp, so the result is never below 1. A negative xp
        // returns level 1.
        while (level < 126 && XP_TABLE[level + 1] <= xp) level++
        return level
    }
}
