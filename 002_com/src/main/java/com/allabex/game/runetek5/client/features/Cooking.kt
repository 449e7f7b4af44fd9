/*
 * Counts cooking results from game chat and shows them in an overlay panel. The chat listener
 * matches each message against BURNT and COOKED. On the first match it creates a Session, and on
 * every match it bumps one counter and stamps the last action time. The tick listener ends the
 * session after statTimeout idle minutes, and the overlay reads the shared session on each render.
 * Settings are read at start and again on every SettingChanged for this plugin, and both the Reset
 * menu entry and the "cooking" command drop the session.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.OverlayPanel
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.math.max
import kotlin.math.round

import lang.currentTimeMillis

/**
 * Cooking overlay. It reports how much the player has cooked in the current
 * session, how many of those cooks burnt, and the rate per hour. No input is sent.
 */
object Cooking : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "cooking",
        name = "Cooking",
        version = "1",
        apiVersion = 40,
        description = "Counts what you cook and burn this session, and an hour.",
        author = "Quillfeather",
    )

    @JvmField var enabled = true

    /** Animations that count as cooking. */
    @JvmField val COOKING_ANIMATIONS = intArrayOf(896, 897)

    /**
     * Anchored at the start and needs a space after the verb, so "You cook the shrimps." matches
     * but "You cooked" does not.
     */
    @JvmField val COOKED = Regex("^You (?:successfully |manage to )?(?:cook|bake|roast|fry|scramble) ")

    @JvmField val BURNT = Regex("^You accidentally burn ")

    /**
     * Multiplied by MINUTE_MILLIS in tick, and the setting keeps it between 1 and 60.
     */
    @JvmField var statTimeout = 5 // minutes
    /**
     * Null means no stats are kept and the overlay draws nothing.
     */
    @JvmField var session: Session? = null
    /** Source of the current time in milliseconds. */
    @JvmField var clock: () -> Long = { currentTimeMillis() }
    /**
     * Set true only once a render has added the Cooked line.
     */
    @JvmField var panelDrawn = false

    class Session(@JvmField val start: Long) {
        @JvmField var lastCookingAction = 0L
        @JvmField var cookAmount = 0
        @JvmField var burnAmount = 0

        /**
         * Burnt share of all attempts, for example 3 cooked and 1 burnt gives 25.0; with no
         * attempts it returns 0.0 instead of dividing by zero.
         */
        fun burntPercentage(): Double =
            if (cookAmount + burnAmount == 0) 0.0 else burnAmount * 100.0 / (cookAmount + burnAmount)
    }

    private var context: PluginContext? = null

    /**
     * Registers both settings before reading them, then subscribes the listeners.
     */
    override fun start(context: PluginContext) {
        Cooking.context = context
        val s = context.settings()
        s.toggle("enabled", "Cooking", true)
        s.number("statTimeout", "Reset stats (minutes)", 5, 1, 60, 1)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.addOverlay(panel)
        context.registerCommand("cooking", toggle)
    }

    /**
     * With context null, render, the command and the setting listener can no longer reach the
     * client or config.
     */
    override fun stop() {
        context = null
        session = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        statTimeout = config.getInt("statTimeout", 5)
    }

    @JvmStatic
    fun perHour(current: Session): Int {
        // Counts at least one minute of elapsed time.
        val elapsed = max(MINUTE_MILLIS, clock() - current.start)
        // 30 cooks over 15 minutes gives 30 * 3600000 / 900000 = 120. 5 cooks in 20 s count as one
        // minute, giving 300, and the result is truncated.
        return (current.cookAmount.toDouble() * HOUR_MILLIS / elapsed).toInt()
    }

    @JvmStatic
    fun oneDecimal(value: Double): String {
        // Rounds to tenths, so 12.345 gives 123 and "12.3", while 0.96 gives 10 and "1.0".
        val tenths = round(value * TENTHS).toLong()
        return "${tenths / 10}.${tenths % 10}"
    }

    @JvmStatic
    fun isCooking(client: ClientApi): Boolean =
        COOKING_ANIMATIONS.contains(client.localPlayer()?.animationId() ?: -1)

    @JvmStatic
    fun tick() {
        // With statTimeout 5 and the last action at 0, the session ends at 300000 ms or later.
        val current = session ?: return
        // The session ends once nothing was cooked or burnt for statTimeout minutes.
        if (clock() - current.lastCookingAction >= statTimeout * MINUTE_MILLIS) session = null
    }

    @JvmStatic
    fun chat(event: ChatMessage) {
        // Only chat types 0 and 4 are counted.
        if (event.type != 0 && event.type != 4) return
        val message = ClientFeatures.plainText(event.message ?: return)
        val burnt = BURNT.containsMatchIn(message)
        // The two patterns start differently, so each message bumps exactly one counter.
        if (!burnt && !COOKED.containsMatchIn(message)) return

        val now = clock()
        var current = session
        // The session starts at the first matched message, so perHour measures from then.
        if (current == null) {
            current = Session(now)
            session = current
        }
        current.lastCookingAction = now
        if (burnt) current.burnAmount++ else current.cookAmount++
    }

    private val tickListener = EventListener<GameTick> { if (enabled) tick() }

    private val chatListener = EventListener<ChatMessage> { if (enabled) chat(it) }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.config()?.let(::readSettings)
    }

    @JvmField
    val panel: OverlayPanel = object : OverlayPanel("CookingOverlay") {
        init {
            // After a reset the next matched message starts a fresh session.
            addMenuEntry("Reset", "Cooking overlay") { session = null }
        }

        override fun render(g: Graphics, view: Viewport): Size? {
            if (!enabled) return null
            // Cleared first, so it stays false whenever a check below returns null.
            panelDrawn = false
            val client = context?.client() ?: return null
            val current = session ?: return null
            if (client.gameState() != GameState.LOGGED_IN) return null

            if (isCooking(client)) panelComponent.addTitle("Cooking", GREEN)
            else panelComponent.addTitle("NOT cooking", RED)
            panelComponent.addLine("Cooked:", WHITE, "${current.cookAmount} (${perHour(current)}/hr)", WHITE)
            panelDrawn = true
            panelComponent.addLine("Burnt:", WHITE, "${current.burnAmount} (${oneDecimal(current.burntPercentage())}%)", WHITE)

            return super.render(g, view)
        }
    }

    /**
     * Clears the session rather than the enabled flag.
     */
    private val toggle = CommandHandler { _, _ ->
        session = null
        context?.client()?.consolePrint("Cooking stats reset.")
    }

    private const val PERCENT = 100.0
    private const val TENTHS = 10.0
    private const val HOUR_MILLIS = 3_600_000L
    private const val MINUTE_MILLIS = 60_000L

    // ARGB colours with full alpha.
    private const val WHITE = -1
    /**
     * toInt keeps the low 32 bits, so the colour is a negative Int with alpha ff.
     */
    private const val GREEN = 0xff00ff00.toInt()
    private const val RED = 0xffff0000.toInt()
}
