package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.OverlayPanel
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.LocChanged
import com.allabex.game.runetek5.plugin.api.events.StatChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.currentTimeMillis

/**
 * Agility.
 *
 * Tracks agility laps, finds the obstacles and shortcuts in the loaded scene,
 * draws their clickboxes and owns the agility settings and the lap-count
 * overlay panel with its reset entry.
 *
 * State: enabled (the feature gate, default on); the course catalogue; the lap
 * [Session]; the clickbox draw counter. An agility XP gain matching a course
 * bonus counts a lap; locChanged keeps the found list in step with the scene;
 * a scene change re-scans. [toggle] is the `agility` command.
 */
object Agility : Plugin {

    /** A tracked agility course: a label, its lap-bonus XP amounts and its lap XP. */
    class Course(@JvmField val name: String, @JvmField val bonuses: IntArray, @JvmField val lapXp: Double)

    /** The running lap-count session for a [course]. */
    class Session(@JvmField val course: Course) {
        @JvmField var lastLapCompleted = 0L
        @JvmField var totalLaps = 0
        @JvmField var lapsTillGoal = 0
        @JvmField var lapsPerHour = 0
        @JvmField val lapTimes = ArrayList<Long>()
        @JvmField var xpSinceLap = 0
        @JvmField var measuredLapXp = 0
    }

    @JvmField val DESCRIPTOR = PluginDescriptor("agility", "Agility", "1", 40,
        "Shows the agility obstacles and shortcuts, and counts your laps, the laps to your goal and the laps an hour.",
        "Wrenfold")

    /** Whether agility tracking runs. */
    @JvmField var enabled = true

    /** Agility courses, checked against XP drops. */
    @JvmField val COURSES = arrayOf(
        Course("Gnome Stronghold", intArrayOf(39), 86.5),
        Course("Gnome Stronghold advanced", intArrayOf(605), 705.0),
        Course("Barbarian Outpost", intArrayOf(46, 47), 153.3),
        Course("Barbarian Outpost advanced", intArrayOf(615), 705.0),
        Course("Wilderness", intArrayOf(499), 571.5),
        Course("Ape Atoll", intArrayOf(200), 580.0),
    )

    /** Agility obstacle ids detected in the scene. */
    @JvmField val OBSTACLES = intArrayOf(1948, 2283, 2285, 2286, 2288, 2295, 2297, 2302, 2307,
        2308, 2309, 2312, 2314, 2328, 4059, 12568, 12570, 12573, 12576, 12578, 12618, 20210,
        20211, 35970, 37704, 43526, 43527, 43528, 43529, 43531, 43532, 43533, 43539, 43543,
        43544, 43581, 43587, 43595, 43597)

    /** Agility shortcut ids detected in the scene. */
    @JvmField val SHORTCUTS = intArrayOf(51, 993, 2296, 2333, 2334, 2335, 3730, 3931, 3932,
        3933, 5099, 5100, 5948, 7527, 9301, 9302, 9309, 9310, 9311, 9312, 9315, 10536, 11844,
        17034, 17036, 17037, 17038, 17039, 17040, 17041, 17042, 17043, 17047, 17048, 17049, 17050,
        17051, 17052, 17062, 17063, 17065, 17067, 17068, 18411, 19222, 29370, 29460, 34776, 35997,
        35999, 45205, 48208)

    /** Agility display settings. */
    @JvmField var showClickboxes = true
    @JvmField var showLapCount = true
    @JvmField var lapTimeout = 5
    @JvmField var lapsToLevel = true
    @JvmField var lapsPerHour = true
    @JvmField var overlayColor = 0xFF00FF00.toInt()
    @JvmField var highlightShortcuts = true

    /** The running lap-count session, or null. */
    @JvmField var session: Session? = null

    /** The agility obstacles/shortcuts found in the loaded scene. */
    @JvmField val found = ArrayList<IntArray>() // [x, y, level, id, shortcut]

    /** The clickboxes drawn in the last frame. */
    @JvmField var drawnLastFrame = 0

    /** The clock the lap logic runs on. */
    @JvmField var clock: () -> Long = { currentTimeMillis() }

    private var sceneBaseX = -1
    private var sceneBaseY = -1
    private val xs = IntArray(64)
    private val ys = IntArray(64)
    private var context: PluginContext? = null

    /**
     * The lap-count overlay panel (LapCounterOverlay) with a reset entry. It renders
     * only when [enabled], a [session] exists, [showLapCount] is on and a lap was
     * completed within the last [lapTimeout] minutes: Total Laps, then Laps until
     * goal when [lapsToLevel] is on and Laps per hour when [lapsPerHour] is on,
     * each of the latter two only if positive.
     */
    @JvmField val panel = object : OverlayPanel("LapCounterOverlay") {
        init {
            addMenuEntry("Reset", "Agility overlay") {
                session = null
            }
        }

        override fun render(g: Graphics, view: Viewport): Size? {
            if (!enabled) return null
            val current = session ?: return null
            if (!showLapCount || current.lastLapCompleted == 0L) return null
            // lapTimeout is in minutes. Clearing lastLapCompleted keeps the panel hidden until the
            // next lap. It also makes the next lap skip timing, so a long pause never enters the
            // average.
            if (clock() - current.lastLapCompleted >= lapTimeout * 60_000L) {
                current.lastLapCompleted = 0 // the lap count has timed out
                return null
            }
            // The lines are added on each render before super.render draws them.
            panelComponent.addLine("Total Laps:", -1, "${current.totalLaps}", -1)
            if (lapsToLevel && current.lapsTillGoal > 0) {
                panelComponent.addLine("Laps until goal:", -1, "${current.lapsTillGoal}", -1)
            }
            if (lapsPerHour && current.lapsPerHour > 0) {
                panelComponent.addLine("Laps per hour:", -1, "${current.lapsPerHour}", -1)
            }
            return super.render(g, view)
        }
    }

    @JvmField val overlay = Overlay { g, view ->
        if (enabled) context?.client()?.let { draw(g, view, it) }
    }

    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Agility", true)
        s.toggle("showClickboxes", "Show clickboxes", true)
        s.toggle("showLapCount", "Show lap count", true)
        s.number("lapTimeout", "Hide lap count (minutes)", 5, 1, 60, 1)
        s.toggle("lapsToLevel", "Show laps until goal", true)
        s.toggle("lapsPerHour", "Show laps per hour", true)
        s.colour("overlayColor", "Overlay color", 0xFF00FF00.toInt(), false)
        s.toggle("highlightShortcuts", "Highlight agility shortcuts", true)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED) {
            // Only changes to this plugin's settings are read back.
            if (it.pluginId == DESCRIPTOR.id) Agility.context?.config()?.let { config -> readSettings(config) }
        }
        context.events().subscribe(Events.STAT_CHANGED) { if (enabled) statChanged(it) }
        context.events().subscribe(Events.GAME_TICK) { if (enabled) Agility.context?.client()?.let { tick(it) } }
        context.events().subscribe(Events.LOC_CHANGED) { locChanged(it) }
        context.events().subscribe(Events.GAME_STATE_CHANGED) {
            // Leaving the logged-in state clears the list. Resetting sceneBaseX makes the next
            // tick re-scan even if the base is unchanged.
            if (it.state != GameState.LOGGED_IN) {
                found.clear()
                sceneBaseX = -1
            }
        }
        context.addOverlay(panel)
        context.addOverlay(overlay)
        context.registerCommand("agility", toggle)
    }

    override fun stop() {
        // Clearing the context makes the overlay, tick and command handlers no-ops after stop.
        context = null
        session = null
        found.clear()
        sceneBaseX = -1
    }

    /**
     * The `agility` command: toggles [showClickboxes], writes it to the plugin
     * config and saves, printing `Agility click boxes on.`/`off.`.
     */
    private val toggle = CommandHandler { _, _ ->
        showClickboxes = !showClickboxes
        // Written to config so the toggle lasts and matches the settings entry.
        context?.config()?.setBoolean("showClickboxes", showClickboxes)
        context?.config()?.save()
        context?.client()?.consolePrint(if (showClickboxes) "Agility click boxes on." else "Agility click boxes off.")
    }

    /** Read the agility settings from the plugin config, falling back to the defaults. */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        showClickboxes = config.getBoolean("showClickboxes", true)
        showLapCount = config.getBoolean("showLapCount", true)
        lapTimeout = config.getInt("lapTimeout", 5)
        lapsToLevel = config.getBoolean("lapsToLevel", true)
        lapsPerHour = config.getBoolean("lapsPerHour", true)
        overlayColor = config.getColour("overlayColor", 0xFF00FF00.toInt())
        highlightShortcuts = config.getBoolean("highlightShortcuts", true)
    }

    /** The course whose lap XP bonus is [gain], or null. */
    @JvmStatic
    fun courseForBonus(gain: Int): Course? = COURSES.firstOrNull { gain in it.bonuses }

    /** An Agility XP gain matching a course lap bonus registers a lap. */
    @JvmStatic
    fun statChanged(event: StatChanged) {
        // Only skill 16 counts. An oldXp of zero or less is skipped, which also leaves out the
        // first XP value reported for the skill. Losses and equal values are skipped too.
        if (event.skill != 16 || event.oldXp <= 0 || event.newXp <= event.oldXp) return
        val gain = event.newXp - event.oldXp
        val course = courseForBonus(gain)
        if (course == null) {
            // Non-bonus gains are obstacle XP. They pile up toward the measured lap XP, but only
            // while a session exists.
            session?.let { it.xpSinceLap += gain }
            return
        }
        var lap = session
        // A bonus from a different course starts a fresh session, dropping the old course's laps,
        // times and measured XP.
        if (lap == null || lap.course !== course) {
            lap = Session(course)
            session = lap
        }
        lap.xpSinceLap += gain
        // The first lap of a session has no full lap behind it, so only from the second bonus on
        // does xpSinceLap hold a whole lap's XP. For example, obstacle gains of 100 plus a bonus
        // of 39 give 139 as the measured lap XP.
        if (lap.totalLaps > 0) lap.measuredLapXp = lap.xpSinceLap
        // Reset after the bonus so the next lap's obstacle gains start from zero.
        lap.xpSinceLap = 0
        lapCompleted(lap, event.newXp)
    }

    @JvmStatic
    fun lapCompleted(lap: Session, xp: Int) {
        val now = clock()
        // Skips the first lap, which has no earlier lap to time against. It also skips a clock
        // that went backwards, so a lap time is never negative.
        if (lap.lastLapCompleted != 0L && now >= lap.lastLapCompleted) {
            lap.lapTimes.add(now - lap.lastLapCompleted)
            // Keeps a rolling window of the last 30 lap times.
            if (lap.lapTimes.size > 30) lap.lapTimes.removeAt(0)
            val average = lap.lapTimes.sum() / lap.lapTimes.size
            // Lap times are in milliseconds. An average of 60_000 ms gives 3_600_000 / 60_000 = 60
            // laps an hour.
            lap.lapsPerHour = if (average > 0) (3_600_000L / average).toInt() else 0
        }
        lap.lastLapCompleted = now
        lap.totalLaps++
        val remaining = XpTrackerState.xpForLevel(XpTrackerState.levelForXp(xp) + 1) - xp
        val perLap = if (lap.measuredLapXp > 0) lap.measuredLapXp.toDouble() else lap.course.lapXp
        // Rounds up so a partial lap still counts as one. For example, 1000 XP left at 86.5 per
        // lap gives ceil(11.56) = 12.
        lap.lapsTillGoal = if (remaining > 0) Math.ceil(remaining / perLap).toInt() else 0
    }

    /** Game tick: re-scan when the loaded scene moves. */
    @JvmStatic
    fun tick(client: ClientApi) {
        if (client.gameState() != GameState.LOGGED_IN) return
        // Only a move of the scene base triggers a full scan. Changes within one scene come
        // through locChanged.
        if (client.sceneBaseX() != sceneBaseX || client.sceneBaseY() != sceneBaseY) {
            sceneBaseX = client.sceneBaseX()
            sceneBaseY = client.sceneBaseY()
            scan(client)
        }
    }

    /** Scan the scene for agility obstacles/shortcuts. */
    @JvmStatic
    fun scan(client: ClientApi) {
        // Cleared first so a re-scan replaces the old scene's entries instead of adding to them.
        found.clear()
        val size = client.sceneSize()
        // Four levels, every tile in the scene, and every loc on each tile.
        for (level in 0 until 4) for (x in 0 until size) for (y in 0 until size) {
            client.locsAt(x, y, level) { id, _, _, _ -> add(x, y, level, id) }
        }
    }

    private fun add(x: Int, y: Int, level: Int, id: Int) {
        val shortcut = id in SHORTCUTS
        if (!shortcut && id !in OBSTACLES) return
        // Treats the same id on the same level within 2 tiles on both axes as one object, so a loc
        // spanning several tiles is listed once.
        val duplicate = found.any { it[3] == id && it[2] == level && kotlin.math.abs(it[0] - x) <= 2 && kotlin.math.abs(it[1] - y) <= 2 }
        // Row layout: x, y, level, id, and 1 if the loc is a shortcut, else 0.
        if (!duplicate) found.add(intArrayOf(x, y, level, id, if (shortcut) 1 else 0))
    }

    /** Keep the found-object list in lockstep with scene loc changes. */
    @JvmStatic
    fun locChanged(event: LocChanged) {
        // Removes the old loc only at its exact tile. A duplicate that add merged away is not
        // listed, so nothing extra is removed.
        found.removeAll { it[0] == event.sceneX && it[1] == event.sceneY && it[2] == event.level && it[3] == event.oldId }
        // A negative newId means the loc was removed, so there is nothing to add.
        if (event.newId >= 0) add(event.sceneX, event.sceneY, event.level, event.newId)
    }

    private fun draw(g: Graphics, view: Viewport, client: ClientApi) {
        // Reset every frame, so the count covers only this frame, including when drawing is
        // switched off.
        drawnLastFrame = 0
        if (!showClickboxes || client.gameState() != GameState.LOGGED_IN) return
        val mouseX = client.mouseX() - view.x
        val mouseY = client.mouseY() - view.y
        for (f in found) {
            val shortcut = f[4] != 0
            if (shortcut && !highlightShortcuts) continue
            if (drawClickbox(g, view, client, f, mouseX, mouseY)) drawnLastFrame++
        }
    }

    private fun drawClickbox(g: Graphics, view: Viewport, client: ClientApi, f: IntArray, mouseX: Int, mouseY: Int): Boolean {
        // xs and ys are shared 64-entry buffers, refilled for each loc. n is the vertex count.
        val n = client.locClickbox(f[0], f[1], f[2], f[3], xs, ys)
        // Fewer than 3 points cannot form a polygon, so nothing is drawn or counted.
        if (n < 3) return false
        // Hover is tested in viewport-relative coordinates before the points are shifted to screen
        // space.
        val hovered = inside(xs, ys, n, mouseX, mouseY)
        for (i in 0 until n) {
            xs[i] += view.x
            ys[i] += view.y
        }
        // Fill uses the overlay colour's RGB with alpha forced to 0x32, whatever alpha the setting
        // holds.
        g.fillPolygon(xs, ys, n, (0x32000000.toInt()) or (overlayColor and 0xFFFFFF))
        g.polygon(xs, ys, n, if (hovered) Fishing.darker(overlayColor) else overlayColor)
        return true
    }

    @JvmStatic
    fun inside(xs: IntArray, ys: IntArray, count: Int, px: Int, py: Int): Boolean {
        var result = false
        var j = count - 1
        for (i in 0 until count) {
            val denom = ys[j] - ys[i]
            // Even-odd ray cast: flips on each edge the horizontal ray from the point crosses. The
            // crossing test guarantees ys[i] != ys[j], so denom is never zero when the division
            // runs. The product is integer math, truncated toward zero.
            if (((ys[i] > py) != (ys[j] > py)) && px < (xs[j] - xs[i]) * (py - ys[i]) / denom + xs[i]) result = !result
            j = i
        }
        return result
    }
}
