/*
 * Adds prayer helpers to the client: a tick-timed flick marker, a pulsing ring when a backpack
 * item's restore fits the missing points, a bar over the local player, an orb tooltip, optional
 * orb text showing time left, and infoboxes for active prayers. start registers the settings,
 * copies them into the mutable fields through readSettings, then subscribes four listeners and an
 * overlay. Server ticks only record a timestamp, which tickProgress turns into the flick marker's
 * phase. Game ticks rebuild the infoboxes and orb text, frame draws paint the orb, and the overlay
 * paints the bar and tooltip. Most listeners and helpers read context and do nothing while it is
 * null, which stop restores.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.InfoBox
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.PanelComponent
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.ServerTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

import lang.currentTimeMillis

object Prayer : Plugin {
    /**
     * Settings are declared before readSettings runs so that every key has a registered default,
     * and the subscriptions come last so no listener fires before the fields are filled.
     */
    override fun start(context: PluginContext) {
        this.context = context
        context.settings().apply {
            toggle("enabled", "Prayer", true)
            choice("prayerFlickLocation", "Pray flick location", FLICK_LOCATIONS[1],
                FLICK_LOCATIONS)
            toggle("prayerFlickAlwaysOn", "Never hide prayer flick helper", false)
            toggle("prayerIndicator", "Boost indicator", false)
            toggle("prayerIndicatorOverheads", "Overhead indicator", false)
            toggle("showPrayerDoseIndicator", "Show prayer dose indicator", true)
            toggle("showPrayerTooltip", "Show prayer orb tooltip", true)
            toggle("showPrayerBar", "Show prayer bar", false)
            toggle("prayerBarHideIfNotPraying", "Hide bar while prayer is inactive", true)
            toggle("prayerBarHideIfNonCombat", "Hide bar while out-of-combat", false)
            toggle("replaceOrbText", "Replace orb text with prayer time left", false)
        }
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.SERVER_TICK, serverTickListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.FRAME_DRAW, frameListener)
        context.addOverlay(overlay)
        context.registerCommand("prayerbar", toggle)
    }

    override fun stop() {
        // Infoboxes are removed before context is cleared because removeInfoboxes reaches the
        // context to take each box off screen.
        removeInfoboxes()
        context?.client()?.let(::resetOrbText)
        context = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        // A stored choice that is not one of FLICK_LOCATIONS gives indexOf -1, which falls back to
        // the position of "Prayer orb", so the field always holds 0 to 3.
        prayerFlickLocation =
            FLICK_LOCATIONS.indexOf(config.get("prayerFlickLocation", FLICK_LOCATIONS[1])).let { if (it < 0) FLICK_LOCATIONS.indexOf(FLICK_LOCATIONS[1]) else it }
        prayerFlickAlwaysOn = config.getBoolean("prayerFlickAlwaysOn", false)
        prayerIndicator = config.getBoolean("prayerIndicator", false)
        prayerIndicatorOverheads = config.getBoolean("prayerIndicatorOverheads", false)
        showPrayerDoseIndicator = config.getBoolean("showPrayerDoseIndicator", true)
        showPrayerStatistics = config.getBoolean("showPrayerTooltip", true)
        showPrayerBar = config.getBoolean("showPrayerBar", false)
        hideIfNotPraying = config.getBoolean("prayerBarHideIfNotPraying", true)
        hideIfOutOfCombat = config.getBoolean("prayerBarHideIfNonCombat", false)
        replaceOrbText = config.getBoolean("replaceOrbText", false)
    }

    /**
     * One entry of a prayer book: drain is the points cost summed per tick by drainPerTick, index
     * selects the sprite from PRAYER_SPRITES or CURSE_SPRITES, and overhead marks entries that the
     * overhead setting can filter out of the infoboxes.
     */
    class Kind(
        @JvmField val name: String,
        @JvmField val drain: Int,
        @JvmField val index: Int,
        @JvmField val overhead: Boolean,
    )

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "prayer",
        "Prayer",
        "1",
        40,
        "A prayer flick helper, the time your prayer points last, a dose indicator and infoboxes for active prayers.",
        "Quillon",
    )
    @JvmField
    val FLICK_LOCATIONS = arrayOf("None", "Prayer orb", "Prayer bar", "Both")
    const val FLICK_NONE = 0
    const val FLICK_ORB = 1
    const val FLICK_BAR = 2
    const val FLICK_BOTH = 3
    const val PRAYER_BOOK_VARP = 1584
    const val PRAYERS_VARP = 1395
    const val CURSES_VARP = 1582
    const val PRAYER_ORB = 749
    const val ORB_CIRCLE = 2
    const val ORB_TEXT = 4
    const val BACKPACK = 93
    const val WORN = 94
    const val PRAYER_BONUS_PARAM = 11
    const val DRAIN_RESISTANCE = 60
    /**
     * Length of one game tick; it scales both the drain-time estimate and the flick sweep.
     */
    const val TICK_MILLIS = 600L
    /**
     * Key offset between books in infoboxes; it must be larger than the longer book (30 entries)
     * so keys from the two books never collide.
     */
    private const val BOOK = 32
    private const val HOUR = 3600
    private const val MINUTE = 60
    private const val TEN = 10
    private const val PULSE_MILLIS = 1500L
    private const val DOSE_ALPHA = 255
    private const val DOSE_RGB = 65535
    private const val RING_POINTS = 32
    private const val CYAN = -16711681.toInt()
    private const val MILLIS = 1000.0
    @JvmField
    val PRAYERS = arrayOf(
        Kind("Thick Skin", 3, 0, false),
        Kind("Burst of Strength", 3, 1, false),
        Kind("Clarity of Thought", 3, 2, false),
        Kind("Rock Skin", 6, 5, false),
        Kind("Superhuman Strength", 6, 6, false),
        Kind("Improved Reflexes", 6, 7, false),
        Kind("Rapid Restore", 1, 8, false),
        Kind("Rapid Heal", 2, 9, false),
        Kind("Protect Item", 2, 10, false),
        Kind("Steel Skin", 12, 13, false),
        Kind("Ultimate Strength", 12, 14, false),
        Kind("Incredible Reflexes", 12, 15, false),
        Kind("Protect from Magic", 12, 17, true),
        Kind("Protect from Missiles", 12, 18, true),
        Kind("Protect from Melee", 12, 19, true),
        Kind("Retribution", 3, 22, true),
        Kind("Redemption", 6, 23, true),
        Kind("Smite", 18, 24, true),
        Kind("Sharp Eye", 3, 3, false),
        Kind("Mystic Will", 3, 4, false),
        Kind("Hawk Eye", 6, 11, false),
        Kind("Mystic Lore", 6, 12, false),
        Kind("Eagle Eye", 12, 20, false),
        Kind("Mystic Might", 12, 21, false),
        Kind("Protect from Summoning", 12, 16, true),
        Kind("Chivalry", 18, 25, false),
        Kind("Piety", 20, 27, false),
        Kind("Rapid Renewal", 14, 26, false),
        Kind("Augury", 18, 29, false),
        Kind("Rigour", 16, 28, false),
    )
    @JvmField
    val CURSES = arrayOf(
        Kind("Protect Item", 2, 0, false),
        Kind("Sap Warrior", 14, 1, false),
        Kind("Sap Ranger", 14, 2, false),
        Kind("Sap Mage", 14, 3, false),
        Kind("Sap Spirit", 14, 4, false),
        Kind("Berserker", 2, 5, false),
        Kind("Deflect Summoning", 12, 6, true),
        Kind("Deflect Magic", 12, 7, true),
        Kind("Deflect Missiles", 12, 8, true),
        Kind("Deflect Melee", 12, 9, true),
        Kind("Leech Attack", 10, 10, false),
        Kind("Leech Ranged", 10, 11, false),
        Kind("Leech Magic", 10, 12, false),
        Kind("Leech Defence", 10, 13, false),
        Kind("Leech Strength", 10, 14, false),
        Kind("Leech Energy", 10, 15, false),
        Kind("Leech Special Attack", 10, 16, false),
        Kind("Wrath", 3, 17, true),
        Kind("Soul Split", 16, 18, true),
        Kind("Turmoil", 16, 19, false),
    )
    /**
     * Indexed by Kind.index, not by the entry's position in PRAYERS.
     */
    @JvmField
    val PRAYER_SPRITES = intArrayOf(135, 136, 137, 153, 154, 138, 139, 140, 141, 142, 143, 506, 507, 144, 145, 146, 948, 147, 148, 149, 508, 509, 151, 150, 152, 949, 3045, 950, 508, 3044)
    @JvmField
    val CURSE_SPRITES = intArrayOf(2355, 2351, 2352, 2350, 2349, 2371, 2365, 2367, 2366, 2354, 2357, 2358, 2359, 2360, 2362, 2363, 2372, 2348, 2356, 2347)
    @JvmField
    var enabled = true
    @JvmField
    var prayerFlickLocation = 1
    @JvmField
    var prayerFlickAlwaysOn = false
    @JvmField
    var prayerIndicator = false
    @JvmField
    var prayerIndicatorOverheads = false
    @JvmField
    var showPrayerDoseIndicator = true
    @JvmField
    var showPrayerStatistics = true
    @JvmField
    var showPrayerBar = false
    @JvmField
    var hideIfNotPraying = true
    @JvmField
    var hideIfOutOfCombat = false
    @JvmField
    var replaceOrbText = false

    @JvmStatic
    fun curses(client: ClientApi): Boolean {
        return client.varp(PRAYER_BOOK_VARP) == 1
    }

    @JvmStatic
    fun activeBits(client: ClientApi): Int {
        // The book flag selects which varp holds the active-prayer bitmask, so the same bits mean
        // different prayers in each book.
        return client.varp(if (curses(client)) CURSES_VARP else PRAYERS_VARP)
    }

    @JvmStatic
    fun praying(client: ClientApi): Boolean {
        return activeBits(client) != 0
    }

    @JvmStatic
    fun drainPerTick(curses: Boolean, bits: Int): Int {
        val kinds = if (curses) CURSES else PRAYERS
        var total = 0
        // Bit n maps to the entry at array position n, not to Kind.index; for example bits 0b101
        // in the normal book are Thick Skin and Clarity of Thought, 3 + 3 = 6 per tick, and bits
        // beyond the array are ignored.
        for (bit in kinds.indices) if (bits ushr bit and 1 == 1) total += kinds[bit].drain
        return total
    }

    @JvmStatic
    fun secondsLeft(points: Int, drain: Int): Double {
        // A drain of zero or less returns -1 as a "no estimate" value, which tooltip shows as N/A.
        if (drain <= 0) return -1.0
        // Points times the resistance gives drain units, divided by the per-tick drain gives
        // ticks, then converted to seconds; 70 points at drain 12 is 4200 / 12 = 350 ticks, which
        // is 210 seconds.
        return points.toDouble() * DRAIN_RESISTANCE / drain * TICK_MILLIS / MILLIS
    }

    @JvmStatic
    fun formatTime(seconds: Double): String {
        // Truncates to whole seconds; 210 gives "3:30" and 3725 gives "1:02:05", and minutes are
        // padded only when an hour part is shown.
        val total = seconds.toInt()
        val h = total / HOUR
        val m = total % HOUR / MINUTE
        val s = total % MINUTE
        val ss = (if (s < TEN) "0" else "") + s
        return if (h > 0) "$h:" + (if (m < TEN) "0" else "") + "$m:$ss" else "$m:$ss"
    }

    @JvmStatic
    fun prayerBonus(client: ClientApi): Int {
        // Sums the prayer-bonus parameter over every worn slot, skipping negative ids and items
        // the client cannot resolve; with no worn container it reports 0.
        val worn = client.itemContainer(WORN) ?: return 0
        var total = 0
        for (slot in 0 until worn.size()) {
            val id = worn.itemId(slot)
            if (id >= 0) total += client.item(id)?.intParam(PRAYER_BONUS_PARAM, 0) ?: 0
        }
        return total
    }

    /**
     * The fraction of a tick since the last server tick is capped at 1 and mapped to 0..π; after
     * 300 ms it is π/2, and after a full tick it stays at π until the next server tick.
     */
    @JvmStatic
    fun tickProgress(): Double = min((clock() - lastTick).toDouble() / TICK_MILLIS, 1.0) * PI

    @JvmStatic
    fun tick(client: ClientApi) {
        // Outside LOGGED_IN nothing changes, not even a pending orb-text reset.
        if (client.gameState() != GameState.LOGGED_IN) return
        updateInfoboxes(client)
        // Skill 5 is Prayer.
        if (replaceOrbText && praying(client)) {
            val wanted = formatTime(secondsLeft(client.skillLevel(5), drainPerTick(curses(client), activeBits(client))))
            val text = client.widget(PRAYER_ORB, ORB_TEXT)
            if (text != null && text.text() != wanted) text.setText(wanted)
            orbTextReplaced = true
            return
        }
        resetOrbText(client)
    }

    private fun resetOrbText(client: ClientApi) {
        // The flag makes this a no-op unless tick replaced the text, so the skill level is written
        // back only once.
        if (!orbTextReplaced) return
        orbTextReplaced = false
        client.widget(PRAYER_ORB, ORB_TEXT)?.setText(client.skillLevel(5).toString())
    }

    private fun updateInfoboxes(client: ClientApi) {
        val ctx = context ?: return
        val cursesActive = curses(client)
        // With the indicator off the mask is treated as empty, so the loops below remove every
        // existing box.
        val bits = if (prayerIndicator) activeBits(client) else 0
        val kinds = if (cursesActive) CURSES else PRAYERS
        val book = if (cursesActive) 1 else 0
        val wanted = HashSet<Int>()
        // Keys carry the prayer book above the bit index so both books share one map.
        for (bit in kinds.indices) if (bits ushr bit and 1 == 1 && (prayerIndicatorOverheads || !kinds[bit].overhead)) wanted.add(book * BOOK + bit)
        // The keys are copied by filter before removal so the map is not changed while it is being
        // iterated; switching books removes every box from the other book this way.
        for (key in infoboxes.keys.filter { it !in wanted }) infoboxes.remove(key)?.let(ctx::removeInfoBox)
        for (key in wanted) {
            if (key in infoboxes) continue
            // Existing keys are skipped, so each box is created once and persists across ticks
            // while its prayer stays active.
            val kind = kinds[key % BOOK]
            val box = PrayerUpdateInfoboxesBoxClosure()
            box.spriteId = if (cursesActive) CURSE_SPRITES[kind.index] else PRAYER_SPRITES[kind.index]
            box.tooltip = kind.name
            infoboxes[key] = box
            ctx.addInfoBox(box)
        }
    }

    private fun removeInfoboxes() {
        for (box in infoboxes.values) context?.removeInfoBox(box)
        infoboxes.clear()
    }

    @JvmStatic
    fun doseFits(client: ClientApi): Boolean {
        // Returns true at the first backpack item whose restore, as ItemHeals.restore reports it,
        // is positive and no larger than the points missing; at base 99 and current 80, an item
        // restoring 19 fits but one restoring 20 does not.
        val backpack = client.itemContainer(BACKPACK) ?: return false
        val max = client.skillBaseLevel(5)
        val missing = max - client.skillLevel(5)
        for (slot in 0 until backpack.size()) {
            val id = backpack.itemId(slot)
            val restore = if (id < 0) 0 else ItemHeals.restore(id, 1, max)
            if (restore in 1..missing) return true
        }
        return false
    }

    /**
     * Every timing in this object reads this function, so reassigning it changes the flick phase,
     * the pulse and lastTick together.
     */
    @JvmField
    var clock: () -> Long = { currentTimeMillis() }
    /**
     * Set by serverTickListener; while it is 0, tickProgress is capped at π.
     */
    @JvmField
    var lastTick = 0L
    @JvmField
    val infoboxes = HashMap<Int, InfoBox>()
    /**
     * These flags are reset at the start of each draw and set only when that element was actually
     * painted in the current frame.
     */
    @JvmField
    var flickDrawn = false
    @JvmField
    var doseDrawn = false
    @JvmField
    var barDrawn = false
    private var orbTextReplaced = false
    private var context: PluginContext? = null
    /**
     * Receives the projected screen position from projectActor, x in slot 0 and y in slot 1, and
     * is reused on every overlay pass.
     */
    private val point = IntArray(2)

    /**
     * The bar and tooltip go through the overlay, which gets a Viewport for offsetting, while the
     * orb is drawn from the FrameDraw event.
     */
    private val overlay = Overlay { g, view ->
        context?.client()?.let { client ->
            if (enabled) {
                drawBar(g, view, client)
                tooltip(client)
            }
        }
    }

    private val frameListener = EventListener<FrameDraw> { event ->
        if (enabled) context?.client()?.let { drawOrb(event.graphics, it) }
    }

    private val serverTickListener = EventListener<ServerTick> { _ -> lastTick = clock() }

    private val tickListener = EventListener<GameTick> { _ ->
        if (enabled) context?.client()?.let(::tick)
    }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            // Settings are reread, then boxes and orb text are cleared and one tick is run, so a
            // changed option shows at once instead of at the next game tick.
            context?.config()?.let(::readSettings)
            context?.client()?.let {
                removeInfoboxes()
                resetOrbText(it)
                if (enabled) tick(it)
            }
        }
    }

    private fun drawOrb(g: Graphics, client: ClientApi) {
        // The flags are cleared before any early return, so a hidden orb or a logged-out state
        // leaves both false.
        flickDrawn = false
        doseDrawn = false
        if (client.gameState() != GameState.LOGGED_IN) return
        val orb = client.widget(PRAYER_ORB, ORB_CIRCLE) ?: return
        if (orb.isHidden() || !orb.isDrawnThisFrame()) return
        val x = orb.screenX()
        val y = orb.screenY()
        val w = orb.width()
        val h = orb.height()
        if (showPrayerDoseIndicator && doseFits(client)) {
            // The pulse repeats every 1.5 s; at t = 0.25 the sine is 1 and the alpha is 255, while
            // at t = 0 it is 127.
            val t = (clock() % PULSE_MILLIS).toDouble() / PULSE_MILLIS
            val alpha = (DOSE_ALPHA * (0.5 + 0.5 * sin(t * 2 * PI))).toInt()
            ring(g, x + w / 2, y + h / 2, w / 2, (alpha shl 24) or DOSE_RGB)
            doseDrawn = true
        }
        // Values 1 and 3 are the orb and both locations; the marker shows while praying unless
        // always-on is set.
        if ((prayerFlickLocation == 1 || prayerFlickLocation == 3) && (prayerFlickAlwaysOn || praying(client))) {
            val t = tickProgress()
            // The marker sweeps left to right once per tick and is tallest mid-sweep: at phase 0
            // it sits at the left edge, at π/2 in the centre with full orb height, and at π on the
            // right edge, with max keeping it at least 1 pixel tall.
            val xOffset = (-cos(t) * w / 2).toInt() + w / 2
            val indicatorHeight = (sin(t) * h).toInt()
            val yOffset = h / 2 - indicatorHeight / 2
            g.fillRect(x + xOffset, y + yOffset, 1, max(1, indicatorHeight), CYAN)
            flickDrawn = true
        }
    }
    /**
     * Shared by every ring call, and each call overwrites all 32 points.
     */
    private val ringXs = IntArray(RING_POINTS)
    private val ringYs = IntArray(RING_POINTS)

    private fun ring(g: Graphics, cx: Int, cy: Int, radius: Int, argb: Int) {
        for (i in 0 until RING_POINTS) {
            // The 32 vertices are spaced evenly around the full circle, so the polygon
            // approximates a circle of the given radius.
            val a = i * 2 * PI / RING_POINTS
            ringXs[i] = cx + (cos(a) * radius).toInt()
            ringYs[i] = cy + (sin(a) * radius).toInt()
        }
        g.polygon(ringXs, ringYs, RING_POINTS, argb)
    }

    private const val BAR_WIDTH = 30
    private const val BAR_HEIGHT = 5
    private const val BAR_RAISE = 10
    private const val BAR_BACKGROUND = -6941676
    private const val BAR_FOREGROUND = -16736032
    private const val WHITE = -1

    private fun drawBar(g: Graphics, view: Viewport, client: ClientApi) {
        barDrawn = false
        val player = client.localPlayer() ?: return
        // The local player is checked first, so with no player nothing is drawn even when the bar
        // is enabled.
        if (!showPrayerBar || client.gameState() != GameState.LOGGED_IN) return
        val isPraying = praying(client)
        if (hideIfNotPraying && !isPraying) return
        if (hideIfOutOfCombat && player.interacting() == null) return
        // If the point above the player's head cannot be projected to the screen, the bar is
        // skipped for this frame.
        if (!client.projectActor(player, player.overheadHeight() + BAR_RAISE, point)) return
        val x = view.x + point[0] - BAR_WIDTH / 2
        val y = view.y + point[1]
        // The base level is kept at least 1 to avoid dividing by zero, and filled is capped so a
        // boosted level cannot overdraw; level 45 of 90 fills 15 of 30 pixels.
        val max = max(1, client.skillBaseLevel(5))
        val filled = min(BAR_WIDTH, BAR_WIDTH * client.skillLevel(5) / max)
        g.fillRect(x, y, BAR_WIDTH, BAR_HEIGHT, BAR_BACKGROUND)
        g.fillRect(x, y, filled, BAR_HEIGHT, BAR_FOREGROUND)
        if ((prayerFlickLocation == 2 || prayerFlickLocation == 3) && (prayerFlickAlwaysOn || isPraying)) {
            // The same sweep as on the orb, spanning the bar width, drawn one pixel taller than
            // the bar on each side.
            val xOffset = (-cos(tickProgress()) * BAR_WIDTH / 2).toInt() + BAR_WIDTH / 2
            g.fillRect(x + xOffset, y - 1, 1, BAR_HEIGHT + 2, WHITE)
        }
        barDrawn = true
    }

    private fun tooltip(client: ClientApi) {
        if (!showPrayerStatistics || client.gameState() != GameState.LOGGED_IN) return
        val orb = client.widget(PRAYER_ORB, ORB_CIRCLE) ?: return
        if (orb.isHidden() || !orb.isDrawnThisFrame()) return
        val mx = client.mouseX() - orb.screenX()
        val my = client.mouseY() - orb.screenY()
        // The tooltip is added only while the mouse lies within the orb's bounds in the current
        // frame.
        if (mx < 0 || my < 0 || mx >= orb.width() || my >= orb.height()) return
        val seconds = secondsLeft(client.skillLevel(5), drainPerTick(curses(client), activeBits(client)))
        val panel = PanelComponent()
        panel.addLine("Time Remaining:", WHITE, if (seconds < 0) "N/A" else formatTime(seconds), WHITE)
        panel.addLine("Prayer Bonus:", WHITE, prayerBonus(client).toString(), WHITE)
        client.addTooltip(panel)
    }

    /**
     * Toggles the bar for the console command, saves the new value and prints the state; the
     * arguments are ignored.
     */
    private val toggle = CommandHandler { _, _ ->
        showPrayerBar = !showPrayerBar
        context?.config()?.setBoolean("showPrayerBar", showPrayerBar)
        context?.config()?.save()
        context?.client()?.consolePrint(if (showPrayerBar) "Prayer bar on." else "Prayer bar off.")
    }
}
