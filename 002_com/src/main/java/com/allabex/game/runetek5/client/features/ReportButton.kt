/*
 * Rewrites the Report Abuse label on every game tick with text picked by the time setting, and
 * writes the original label back when the plugin is disabled or stopped. start registers the
 * settings, reads the config and subscribes listeners. The state, key and click listeners record
 * the login moment and the cycle of the last input, and tick also counts mouse movement as input
 * before it rewrites the widget. text dispatches on time to date, clockTime, duration, idle or a
 * tick count, and format applies the 12 or 24 hour choice. The changed flag links tick to restore,
 * and all of this state lives in the singleton that every listener shares.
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
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.KeyPressed
import com.allabex.game.runetek5.plugin.api.events.MouseClicked
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import java.util.Date
import java.util.TimeZone

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.currentTimeMillis

import util.calendarInstance
import util.timeZone

/**
 * Replaces the Report Abuse button's label with the date, a clock, the login timer, game ticks
 * or idle time, and puts the original label back when disabled or stopped.
 */
object ReportButton : Plugin {

    @JvmField val DESCRIPTOR = PluginDescriptor("reportbutton", "Report Button", "1", 40,
        "Shows the time, the date, your time logged in, game ticks or idle time on the Report Abuse button.",
        "Tessel")

    /**
     * The order must match DATE through IDLE_TIME, because readSettings stores the index of the
     * saved string and text dispatches on that index.
     */
    @JvmField val STYLES = arrayOf("Date", "Login Timer", "UTC Time", "Jagex HQ Time", "Local Time",
        "Game Ticks", "Idle Time")
    const val DATE = 0
    const val LOGIN_TIME = 1
    const val UTC = 2
    const val JAGEX = 3
    const val LOCAL_TIME = 4
    const val GAME_TICKS = 5
    const val IDLE_TIME = 6

    /**
     * readSettings turns on 24-hour mode only when the saved string equals FORMATS[1].
     */
    @JvmField val FORMATS = arrayOf("12-hour", "24-hour")

    /** Interface and component of the Report Abuse button. */
    const val INTERFACE = 751
    const val TEXT = 11
    const val REPORT_ABUSE = "Report Abuse"

    /** Client cycles per game tick. */
    const val CYCLES_PER_TICK = 30

    /** Three letter months, as the date line prints them. */
    @JvmField val MONTHS = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    @JvmField var enabled = true
    @JvmField var time = LOGIN_TIME
    @JvmField var twentyFourHour = false

    /**
     * A value of -1 means no login has been seen, and text then shows 00:00:00 for the login
     * timer.
     */
    private var loginMillis = -1L
    private var loginCycle = 0
    private var lastInputCycle = 0
    /**
     * Starting at -1 makes the first tick count as a mouse move, which seeds lastInputCycle.
     */
    private var lastMouseX = -1
    private var lastMouseY = -1
    /**
     * tick sets this once it has written the label, and restore does nothing while it is false, so
     * a label this plugin never touched is left alone.
     */
    private var changed = false

    /** The wall clock this reads from; replaceable. */
    @JvmField var clock: () -> Long = { currentTimeMillis() }

    private var context: PluginContext? = null

    /** When set, shown instead of the computed text. */
    @JvmField var screenshotText: String? = null

    // Calendar field ids.
    private const val YEAR = 1
    private const val MONTH = 2
    private const val DAY_OF_MONTH = 5
    private const val HOUR_OF_DAY = 11
    private const val MINUTE = 12
    private const val SECOND = 13

    /** Milliseconds per client cycle. */
    private const val CYCLE_MILLIS = 20L

    /**
     * Every listener reads context and returns early while it is null, so nothing happens until
     * start stores it here.
     */
    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Report button", true)
        s.choice("time", "Display options", STYLES[LOGIN_TIME], STYLES)
        s.choice("switchTimeFormat", "Time format", FORMATS[0], FORMATS)
        readSettings(context.config())

        // Already logged in: time the session from now.
        if (context.client().gameState() === GameState.LOGGED_IN) {
            loginMillis = clock()
            loginCycle = context.client().clientCycle()
        }

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.events().subscribe(Events.KEY_PRESSED, keyListener)
        context.events().subscribe(Events.MOUSE_CLICKED, clickListener)
        context.registerCommand("reportbutton", toggle)
    }

    override fun stop() {
        // restore runs before context is cleared, because it needs the client that context
        // supplies.
        context?.client()?.let { restore(it) }
        context = null
    }

    private val tickListener = EventListener<GameTick> { _ ->
        val c = context?.client() ?: return@EventListener
        tick(c)
    }

    private val stateListener = EventListener<GameStateChanged> { event ->
        val c = context?.client() ?: return@EventListener
        // Only a change into LOGGED_IN restarts the timers, so a repeated LOGGED_IN event keeps
        // the session's start.
        if (event.state === GameState.LOGGED_IN && event.previous !== GameState.LOGGED_IN) {
            loginMillis = clock()
            loginCycle = c.clientCycle()
            lastInputCycle = c.clientCycle()
        }
    }

    private val keyListener = EventListener<KeyPressed> { _ ->
        lastInputCycle = context?.client()?.clientCycle() ?: return@EventListener
    }

    private val clickListener = EventListener<MouseClicked> { _ ->
        lastInputCycle = context?.client()?.clientCycle() ?: return@EventListener
    }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId != DESCRIPTOR.id) return@EventListener
        context?.config()?.let { readSettings(it) }
        // tick stops writing once disabled, so the label has to be put back here right away.
        if (!enabled) context?.client()?.let { restore(it) }
    }

    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        if (!enabled) context?.client()?.let { restore(it) }
        context?.client()?.consolePrint(if (enabled) "Report button enabled." else "Report button disabled.")
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        // If the saved string is not in STYLES, indexOf returns -1 and the login timer is used.
        time = STYLES.indexOf(config.get("time", STYLES[LOGIN_TIME])).let { if (it < 0) LOGIN_TIME else it }
        twentyFourHour = config.get("switchTimeFormat", FORMATS[0]) == FORMATS[1]
    }

    @JvmStatic
    fun tick(client: ClientApi) {
        val x = client.mouseX()
        val y = client.mouseY()
        // Any change in pointer position counts as input and resets the idle time.
        if (x != lastMouseX || y != lastMouseY) {
            lastMouseX = x
            lastMouseY = y
            lastInputCycle = client.clientCycle()
        }
        // Mouse tracking runs before this return, so input is still recorded while disabled or
        // logged out.
        if (!enabled || client.gameState() !== GameState.LOGGED_IN) return
        val iface = client.widget(INTERFACE, TEXT) ?: return
        val text = screenshotText ?: text(client)
        // The widget is only written when its text differs, but changed is still set because the
        // label already holds replaced text.
        if (iface.text() != text) iface.setText(text)
        changed = true
    }

    /** What the button should say right now. */
    @JvmStatic
    fun text(client: ClientApi): String {
        val now = clock()
        return when (time) {
            DATE -> date(now)
            LOGIN_TIME -> if (loginMillis < 0) "00:00:00"
            else duration((now - loginMillis) / 1000)
            UTC -> clockTime(timeZone("UTC"), now)
            JAGEX -> clockTime(timeZone("Europe/London"), now)
            LOCAL_TIME -> clockTime(null, now)
            // Integer division: 95 cycles since login divided by 30 gives 3 ticks.
            GAME_TICKS -> (((client.clientCycle() - loginCycle) / CYCLES_PER_TICK).toString())
            else -> idle((client.clientCycle() - lastInputCycle) * CYCLE_MILLIS / 1000)
        }
    }

    @JvmStatic
    fun date(millis: Long): String {
        val c = calendarInstance()
        c.time = Date(millis)
        // Calendar months start at zero, so the month field indexes MONTHS directly; month 2 and
        // day 5 give "Mar. 05, " and then the year.
        return "${MONTHS[c.get(MONTH)]}. ${two(c.get(DAY_OF_MONTH))}, ${c.get(YEAR)}"
    }

    @JvmStatic
    fun clockTime(zone: TimeZone?, millis: Long): String {
        // A null zone uses calendarInstance with no zone argument, which is the path LOCAL_TIME
        // takes.
        val c = if (zone == null) calendarInstance() else calendarInstance(zone)
        c.time = Date(millis)
        return format(c.get(HOUR_OF_DAY), c.get(MINUTE), c.get(SECOND))
    }

    @JvmStatic
    fun format(hour: Int, minute: Int, second: Int): String {
        if (twentyFourHour) return "${two(hour)}:${two(minute)}:${two(second)}"
        // In 12-hour mode, hour 0 shows as 12 AM, 12 as 12 PM and 13 as 1 PM.
        val h = if (hour % 12 == 0) 12 else hour % 12
        return "$h:${two(minute)}:${two(second)} ${if (hour < 12) "AM" else "PM"}"
    }

    @JvmStatic
    fun duration(seconds: Long): String =
        "${two((seconds / 3600).toInt())}:${two((seconds / 60 % 60).toInt())}:${two((seconds % 60).toInt())}"

    @JvmStatic
    fun idle(seconds: Long): String = "${two((seconds / 60).toInt())}:${two((seconds % 60).toInt())}"

    /**
     * Only values below 10 get a leading zero.
     */
    private fun two(value: Int): String = if (value < 10) "0$value" else "$value"

    /** Puts the original label back. */
    @JvmStatic
    fun restore(client: ClientApi) {
        if (!changed) return
        client.widget(INTERFACE, TEXT)?.setText(REPORT_ABUSE)
        changed = false
    }
}
