package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.InfoBox
import com.allabex.game.runetek5.plugin.api.InfoBoxPriority
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import com.allabex.game.runetek5.plugin.api.events.VarpChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.max

import lang.currentTimeMillis

/**
 * Completion times for your farming patches, an infobox per kind of patch and a
 * notification when your crops are grown.
 *
 * Patch values are read from the client's varbits. Grows seen while logged in teach the
 * offset of the grow cycle, which is used to estimate when the next grows land. Patches,
 * settings and that offset are stored per account.
 */
object TimeTracking : Plugin {

    @JvmField val DESCRIPTOR = PluginDescriptor(
        "timetracking", "Time Tracking", "1", 40,
        "Times your farming patches: an infobox for each kind of patch and a notification when your crops are grown.",
        "Tallowmere",
    )

    const val EMPTY = 0
    const val GROWING = 1
    const val GROWN = 2
    const val DISEASED = 3
    const val DEAD = 4
    const val STUMP = 5

    /** Ticks after a login to let the patches settle before noticing changes. */
    const val SETTLE_TICKS = 250

    private const val GREEN = 0xFF00FF00.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()

    @JvmField var enabled = true
    @JvmField var infoboxes = true
    @JvmField var notifyGrown = true
    @JvmField var growthMinutes = 5

    /** The last value seen for each patch, in [FarmingPatchData.PATCHES] order. */
    @JvmField val values = IntArray(FarmingPatchData.PATCHES.size) { -1 }

    /** When each patch was last seen to grow, in minutes since the epoch. -1 if unknown. */
    @JvmField val grewAt = IntArray(FarmingPatchData.PATCHES.size) { -1 }

    /**
     * The longest grow cycle seen so far, and the minute of a grow on it modulo that cycle.
     */
    @JvmField var offsetModulus = 0
    @JvmField var offsetResidue = 0

    @JvmField var profile: String? = null
    @JvmField var ticksLoggedIn = 0
    private val grownWhileAway = ArrayList<Int>()

    /** The last notification sent. */
    @JvmField var lastMessage: String? = null

    private var context: PluginContext? = null
    private var dirty = false

    /** varbit value to the patch's name, decoded per set and cached. */
    private val names = arrayOfNulls<Array<String?>>(FarmingPatchData.VALUES.size)

    private val boxes = HashMap<FarmingCategory, PatchBox>()

    private val varpListener = EventListener<VarpChanged> { dirty = true }
    private val tickListener = EventListener<GameTick> { context?.let { tick(it) } }
    private val stateListener = EventListener<GameStateChanged> {
        // Leaving the logged-in state resets settling, so the next login collects grows again.
        if (it.state != GameState.LOGGED_IN) { ticksLoggedIn = 0; grownWhileAway.clear() }
    }
    private val settingListener = EventListener<SettingChanged> {
        if (it.pluginId == DESCRIPTOR.id) context?.config()?.let { cfg -> readSettings(cfg) }
    }
    private val print = CommandHandler { _, _ ->
        val ctx = context ?: return@CommandHandler
        // One timestamp for all lines, so they agree.
        val now = nowSeconds()
        var any = false
        for (i in FarmingPatchData.PATCHES.indices) {
            val line = describe(i, now) ?: continue
            any = true
            ctx.client().consolePrint("${FarmingPatchData.PATCHES[i].category.title}, $line")
        }
        if (!any) ctx.client().consolePrint("No farming patches in use.")
    }

    override fun start(context: PluginContext) {
        this.context = context
        context.settings().toggle("enabled", "Time Tracking", true)
        context.settings().toggle("infoboxes", "Farming infoboxes", true)
        context.settings().toggle("notifyGrown", "Notify when crops are grown", true)
        context.settings().number("growthMinutes", "Growth cycle (minutes)", 5, 1, 60, 1)
        readSettings(context.config())
        profile = null
        // When started while already logged in, the patches count as settled at once; the profile
        // check in tick still resets this to 1 on the first tick.
        ticksLoggedIn = if (context.client().gameState() == GameState.LOGGED_IN) SETTLE_TICKS else 0
        dirty = true
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.VARP_CHANGED, varpListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.registerCommand("farming", print)
    }

    /**
     * The listeners are not unsubscribed here. They stay inert because the tick and setting
     * listeners check context; the varp and state listeners still set flags.
     */
    override fun stop() { context = null; boxes.clear() }

    /** Reads the settings from the plugin config. */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        infoboxes = config.getBoolean("infoboxes", true)
        notifyGrown = config.getBoolean("notifyGrown", true)
        growthMinutes = config.getInt("growthMinutes", 5).coerceIn(1, 60)
    }

    /**
     * Seconds since the epoch; minutes are this divided by 60, as an Int.
     */
    private fun nowSeconds(): Long = currentTimeMillis() / 1000L

    /** The varbit value to name table for one set, built from [FarmingPatchData.VALUES] and cached. */
    @JvmStatic
    fun names(set: Int): Array<String?> {
        names[set]?.let { return it }
        // Values outside 0..255 are dropped here, and getOrNull returns null for them later.
        val table = arrayOfNulls<String>(0x100)
        for (pair in FarmingPatchData.VALUES[set].split(',')) {
            val eq = pair.indexOf('=')
            // Every pair must hold '=' and a numeric key, or this throws.
            val value = pair.substring(0, eq).toInt()
            if (value in table.indices) table[value] = pair.substring(eq + 1)
        }
        names[set] = table
        return table
    }

    /** The kind of one value: one of the constants above. */
    @JvmStatic
    fun kind(name: String?): Int {
        if (name == null) return EMPTY
        if (name.startsWith("weeds") || name.startsWith("scarecrow")) return EMPTY
        // Both spellings are matched, as values in the data carry either one.
        if (name.contains("_diseased") || name.contains("_dieased")) return DISEASED
        if (name.contains("_dead")) return DEAD
        // Claimable values and end-of-life stages count as grown.
        if (name.endsWith("_claim")) return GROWN
        // With no underscore, lastIndexOf gives -1 and the tail is the whole name.
        val tail = name.substring(name.lastIndexOf('_') + 1)
        if (tail.startsWith("life")) return GROWN
        if (name.endsWith("_stump")) return STUMP
        return if (stage(name) >= 0) GROWING else EMPTY
    }

    /** The crop inside a value, without its stage and state suffixes. */
    @JvmStatic
    fun crop(name: String): String {
        // coerceAtLeast(0) keeps a name with no underscore from throwing; it gives an empty crop.
        var base = name.substring(0, name.lastIndexOf('_').coerceAtLeast(0))
        for (suf in arrayOf("_watered", "_diseased", "_dieased", "_dead")) {
            if (base.endsWith(suf)) base = base.substring(0, base.length - suf.length)
        }
        return base
    }

    /** The numeric stage of a value, or -1 when it is not a growing stage. */
    @JvmStatic
    fun stage(name: String): Int = name.substring(name.lastIndexOf('_') + 1).toIntOrNull() ?: -1

    /**
     * The grow cycles left before a patch is grown, counted up to the highest stage its crop
     * has in the set. A stump is one left; anything else is none.
     */
    @JvmStatic
    fun cyclesLeft(set: Int, name: String?): Int = when (kind(name)) {
        GROWING -> {
            val crop = crop(name!!)
            var last = 0
            names(set).forEach { if (it != null && kind(it) == GROWING && crop(it) == crop) last = max(last, stage(it)) }
            // Counts the current stage through the highest stage of the same crop, so the last
            // growing stage leaves one cycle.
            last - stage(name) + 1
        }
        STUMP -> 1
        else -> 0
    }

    /**
     * Whether a change from [before] to [after] is a single grow step of the same crop.
     */
    @JvmStatic
    fun grew(set: Int, before: String?, after: String?): Boolean {
        if (before == null || after == null || before == after) return false
        val was = kind(before)
        if (was != GROWING && was != STUMP && was != DISEASED) return false
        if (crop(before) != crop(after)) return false
        val now = kind(after)
        return when {
            was == GROWING && now == GROWING -> stage(after) == stage(before) + 1
            // Diseased to dead counts as a grow step, because it happens on a growth tick.
            was == DISEASED -> now == DEAD
            was == STUMP -> now == GROWN
            // The last growing stage turning grown, or a growing crop turning diseased.
            else -> now == GROWN && cyclesLeft(set, before) == 1 || now == DISEASED
        }
    }

    /** Remembers the residue of a seen grow when its cycle is longer than any seen so far. */
    @JvmStatic
    fun learnOffset(minute: Int, cycle: Int) {
        // Only a longer cycle replaces the offset, so a later grow on a shorter cycle never
        // overwrites it.
        if (cycle > offsetModulus) { offsetModulus = cycle; offsetResidue = minute % cycle }
    }

    /**
     * The minute of the next grow after [nowMinute] on a cycle of the given length, aligned to
     * the learned offset, or to zero when none is learned.
     */
    @JvmStatic
    fun nextGrowth(nowMinute: Int, cycle: Int): Int {
        // The residue was learned on the longest cycle seen, so reducing it by a shorter cycle
        // assumes the shorter cycles divide into the longer one.
        val offset = if (offsetModulus > 0) offsetResidue % cycle else 0
        // The next grow lies strictly after the current minute.
        val base = nowMinute + 1
        // Rounds base down to the last minute congruent to offset mod cycle; if that is not base
        // itself, adding a cycle lands strictly after nowMinute. E.g. now 12, cycle 10, offset 3:
        // base 13, back 0, t stays 13; now 13: base 14, t 13, then 23.
        var t = base - ((((base - offset) % cycle) + cycle) % cycle)
        if (t != base) t += cycle
        return t
    }

    /** Seconds until a patch is grown; -1 when unknown, 0 when it is grown now. */
    @JvmStatic
    fun secondsLeft(i: Int, now: Long): Long {
        val patch = FarmingPatchData.PATCHES[i]
        val left = cyclesLeft(patch.values, names(patch.values).getOrNull(values[i]))
        // With nothing left to grow, grown reads as 0 and every other state, including an unknown
        // value, as -1.
        if (left <= 0) return if (kind(names(patch.values).getOrNull(values[i])) == GROWN) 0L else -1L
        val cycle = growthMinutes * patch.cycles
        // The next grow finishes one cycle; each further one adds a full cycle. E.g. 5-minute
        // cycles, 3 left, next grow at minute 102: due at 112.
        val due = nextGrowth((now / 60).toInt(), cycle) + (left - 1) * cycle
        return (due * 60L - now).coerceAtLeast(0L)
    }

    /** How long is left, as the infoboxes read: minutes, then hours and minutes, rounding up to the next one. */
    @JvmStatic
    fun duration(seconds: Long): String {
        // Rounds up to whole minutes: 61 s reads 2m, and 3725 s is 63 minutes, which reads 1h03.
        val minutes = (seconds + 59) / 60
        if (minutes < 60) return "${minutes}m"
        val m = minutes % 60
        return "${minutes / 60}h" + (if (m < 10) "0" else "") + "${m}"
    }

    /** Describes one patch as "place: crop, state". Null when there is nothing. */
    @JvmStatic
    fun describe(i: Int, now: Long): String? {
        val patch = FarmingPatchData.PATCHES[i]
        val name = names(patch.values).getOrNull(values[i]) ?: return null
        val crop = crop(name).replace('_', ' ')
        val what = when (kind(name)) {
            GROWING, STUMP -> duration(secondsLeft(i, now))
            GROWN -> "grown"
            DISEASED -> "diseased"
            DEAD -> "dead"
            else -> return null
        }
        return "${patch.place}: $crop, $what"
    }

    private fun tick(ctx: PluginContext) {
        val client = ctx.client()
        if (client.gameState() != GameState.LOGGED_IN) return
        ticksLoggedIn++
        val profileName = client.localPlayer()?.name()?.lowercase() ?: return
        val config = ctx.config()
        // A new profile reloads that account's state and restarts the settle count, so the values
        // it loads are compared before anything gets announced.
        if (profileName != profile) { profile = profileName; load(config, profileName); ticksLoggedIn = 1; dirty = true }
        if (dirty) { dirty = false; scan(client, config, profileName) }
        // The away summary goes out once, on the exact tick settling ends; grows seen before then
        // are collected rather than announced.
        if (ticksLoggedIn == SETTLE_TICKS && grownWhileAway.isNotEmpty()) {
            val text = StringBuilder()
            for (i in grownWhileAway) text.append(if (text.isEmpty()) "" else ", ").append(grownText(i))
            tell(client, (if (grownWhileAway.size == 1) "Grown while you were away: " else "Grown while you were away (${grownWhileAway.size}): ") + "$text.")
            grownWhileAway.clear()
        }
        // Redraws every 50 ticks, so the times count down even when no varbit changes.
        if (ticksLoggedIn % 50 == 0) refreshBoxes(ctx)
    }

    private fun grownText(i: Int): String {
        val patch = FarmingPatchData.PATCHES[i]
        val name = names(patch.values).getOrNull(values[i]) ?: "?"
        return "${crop(name).replace('_', ' ')} at ${patch.place}"
    }

    /** Reads every patch, noting what grew and, once settled, that something has. */
    private fun scan(client: ClientApi, config: PluginConfig, profileName: String) {
        val minute = (nowSeconds() / 60).toInt()
        val settled = ticksLoggedIn >= SETTLE_TICKS
        var changed = false
        for (i in FarmingPatchData.PATCHES.indices) {
            val patch = FarmingPatchData.PATCHES[i]
            val value = client.varbit(patch.varbit)
            // Unchanged patches are skipped. After decode, values holds the stored values, so only
            // real changes since the last save are compared.
            if (value == values[i]) continue
            val set = patch.values
            val before = names(set).getOrNull(values[i])
            val after = names(set).getOrNull(value)
            values[i] = value
            changed = true
            // Before settling, the values jump from stored to live, and these jumps are not taken
            // as single grow steps.
            if (settled && grew(set, before, after)) {
                grewAt[i] = minute
                // Only grows seen after settling teach the cycle offset.
                learnOffset(minute, growthMinutes * patch.cycles)
            }
            // Newly grown: notify now once settled, otherwise collect it for the summary.
            if (kind(after) == GROWN && kind(before) != GROWN && before != null) {
                if (settled) {
                    if (enabled && notifyGrown) tell(client, "Your ${grownText(i)} is grown.")
                } else if (enabled && notifyGrown && (kind(before) == GROWING || kind(before) == STUMP)) {
                    grownWhileAway.add(i)
                }
            }
        }
        if (changed) {
            // Values, grow minutes and the offset are saved only when a patch changed, once per
            // scan.
            config.set("patches_$profileName", encode())
            config.set("offset_$profileName", "$offsetModulus:$offsetResidue")
            config.save()
            context?.let { refreshBoxes(it) }
        }
    }

    private fun tell(client: ClientApi, text: String) { lastMessage = text; client.chatMessage(text); client.notify(text) }

    private fun load(config: PluginConfig, profileName: String) {
        decode(config.get("patches_$profileName", ""))
        // A missing or malformed offset falls back to 0, and a modulus of 0 means no offset is
        // learned.
        val offset = config.get("offset_$profileName", "0:0").split(':')
        offsetModulus = offset.getOrNull(0)?.toIntOrNull() ?: 0
        offsetResidue = offset.getOrNull(1)?.toIntOrNull() ?: 0
        grownWhileAway.clear()
    }

    /** The patches to config text: "varbit=value@minute", comma separated. */
    @JvmStatic
    fun encode(): String {
        val out = StringBuilder()
        for (i in FarmingPatchData.PATCHES.indices) {
            // Patches never seen (-1) are not stored; decode resets them to -1 anyway.
            if (values[i] < 0) continue
            if (out.isNotEmpty()) out.append(',')
            out.append(FarmingPatchData.PATCHES[i].varbit).append('=').append(values[i]).append('@').append(grewAt[i])
        }
        return out.toString()
    }

    /** Loads patches from config text. */
    @JvmStatic
    fun decode(text: String) {
        values.fill(-1); grewAt.fill(-1)
        for (entry in text.split(',')) {
            val eq = entry.indexOf('='); val at = entry.indexOf('@')
            // Skips entries lacking '=' or with '@' before '='; an empty text gives one empty
            // entry, which is skipped.
            if (eq < 0 || at < eq) continue
            val varbit = entry.substring(0, eq).toIntOrNull() ?: continue
            val i = FarmingPatchData.PATCHES.indexOfFirst { it.varbit == varbit }
            if (i < 0) continue
            // A value that fails to parse becomes -1, which reads as unknown.
            values[i] = entry.substring(eq + 1, at).toIntOrNull() ?: -1
            grewAt[i] = entry.substring(at + 1).toIntOrNull() ?: -1
        }
    }

    /** One infobox per patch category, showing the longest time left in it. */
    class PatchBox(@JvmField val category: FarmingCategory) : InfoBox("TimeTracking " + category.title) {
        @JvmField var seconds = -1L

        init { itemId = category.itemId; priority = InfoBoxPriority.LOW }

        /**
         * Zero and negative both read "Done", but render hides the box at -1.
         */
        override fun text(): String? = if (seconds <= 0) "Done" else duration(seconds)
        override fun textColour(): Int = if (seconds <= 0) GREEN else WHITE
        override fun render(): Boolean = enabled && infoboxes && seconds >= 0

        /** Every patch in the category with its state. */
        override fun tooltip(): String? {
            val now = currentTimeMillis() / 1000L
            val out = StringBuilder(category.title)
            for (i in FarmingPatchData.PATCHES.indices) {
                val line = if (FarmingPatchData.PATCHES[i].category == category) describe(i, now) else null
                if (line != null) out.append("</br>").append(line)
            }
            return out.toString()
        }
    }

    private fun refreshBoxes(ctx: PluginContext) {
        val now = nowSeconds()
        for (category in FarmingCategory.entries) {
            var latest = -1L
            for (i in FarmingPatchData.PATCHES.indices) {
                if (FarmingPatchData.PATCHES[i].category == category) latest = max(latest, secondsLeft(i, now))
            }
            var box = boxes[category]
            if (box == null) {
                // A box is created only once a category has some timed or grown patch. After that
                // it stays, hidden by render when seconds is -1.
                if (latest < 0) continue
                box = PatchBox(category)
                boxes[category] = box
                ctx.addInfoBox(box)
            }
            box.seconds = latest
        }
    }
}
