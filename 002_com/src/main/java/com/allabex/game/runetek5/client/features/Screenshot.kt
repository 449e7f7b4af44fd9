/*
 * Takes screenshots when the player presses the hotkey or runs the command, and on chat messages,
 * the quest-complete interface or the dying player being interacted with. Each trigger only
 * records a pending request as a folder and name. The frame listener then waits a few frames, may
 * write the date onto the report button widget so it shows in the image, captures the frame,
 * restores the button and saves the image under a folder named after the player. Only one request
 * can be pending at a time. Settings are read on start and again whenever this plugin's settings
 * change.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Image
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.InterfaceChanged
import com.allabex.game.runetek5.plugin.api.events.KeyPressed
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import java.util.Calendar
import java.util.Date

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.currentTimeMillis

import util.calendarInstance

/**
 * Plugin that saves screenshots on a hotkey, on the "screenshot" command and on selected game events.
 */
object Screenshot : Plugin {

    /**
     * Its id is compared with SettingChanged.pluginId, so only changes to this plugin's settings
     * reload the config.
     */
    @JvmField
    val DESCRIPTOR =
        PluginDescriptor(
            "screenshot",
            "Screenshot",
            "1",
            40,
            "Takes screenshots on a hotkey and of level-ups, quests, Barrows chests, deaths, " +
                "kills and clan chat kicks.",
            "Example Author"
        )

    /**
     * Frames to wait before capturing. pendingFrames goes 0→1 and 1→2 without a capture, and the
     * capture happens on the third frame, which gives the changed button text time to be drawn.
     */
    private const val CAPTURE_FRAME = 2
    private const val TEN = 10
    private const val YEAR = 1
    private const val MONTH = 2
    private const val DAY_OF_MONTH = 5
    private const val HOUR_OF_DAY = 11
    private const val MINUTE = 12
    private const val SECOND = 13

    /**
     * Every listener and the command check this first, so switching it off stops new requests.
     */
    @JvmField var enabled = true
    /**
     * "an?" matches both "a" and "an". For "You've just advanced an Attack level! You have reached
     * level 50." group 1 is "Attack" and group 2 is "50", which gives the name "Attack(50)".
     */
    @JvmField val LEVEL_UP =
        Regex("You've just advanced an? ([A-Za-z]+) level! You have reached level (\\d+)\\.")
    const val DEATH = "Oh dear, you are dead!"
    const val BARROWS_CHEST = "The cave begins to collapse!"
    const val KICKED = "You have been kicked from the channel."
    /**
     * Interface id that triggers a quest screenshot; questName reads child 4 of the same
     * interface.
     */
    const val QUEST_COMPLETE = 277
    const val QUEST_NAME = 4
    const val CLAN_CHAT = 11
    @JvmField var displayDate = true
    @JvmField var notifyWhenTaken = true
    @JvmField var copyToClipboard = false
    /**
     * 0 means no hotkey is bound, and keyListener ignores every key in that case.
     */
    @JvmField var hotkey = 0
    @JvmField var screenshotRewards = true
    @JvmField var screenshotLevels = true
    @JvmField var screenshotPlayerDeath = false
    @JvmField var screenshotPlayerKills = false
    @JvmField var screenshotKicks = false
    /**
     * Non-null means a capture is pending. An empty string saves directly into the player's
     * folder.
     */
    @JvmField var pendingFolder: String? = null
    @JvmField var pendingName = ""
    @JvmField var pendingFrames = 0
    /**
     * Path returned by saveImage; it can be null when nothing was saved.
     */
    @JvmField var lastSaved: String? = null
    /**
     * Time source used for both the button date and the file name, so one replaceable function
     * controls both.
     */
    @JvmField var clock: () -> Long = { currentTimeMillis() }
    /**
     * Original report button text, kept so it can be put back; null when there is nothing to
     * restore.
     */
    private var reportText: String? = null
    /**
     * Index of the player whose death was last captured, or -1. This stops a capture on every tick
     * while the same target is dying.
     */
    private var killed = -1

    private var context: PluginContext? = null

    private val chatListener = EventListener<ChatMessage> { e -> if (enabled) chat(e) }
    private val interfaceListener = EventListener<InterfaceChanged> { e -> if (enabled && e.interfaceId == QUEST_COMPLETE && screenshotRewards) request("Quests", "Quest") }
    private val tickListener = EventListener<GameTick> { _ -> if (enabled) context?.client()?.let { tick(it) } }
    private val frameListener = EventListener<FrameDraw> { _ -> if (enabled) context?.client()?.let { frame(it) } }
    private val keyListener = EventListener<KeyPressed> { e -> if (enabled && hotkey != 0 && e.keyCode == hotkey) request("", "") }
    /**
     * After reloading, a switch to disabled also drops any pending request and puts the button
     * text back.
     */
    private val settingListener = EventListener<SettingChanged> { e ->
        if (e.pluginId == DESCRIPTOR.id) {
            context?.config()?.let(::readSettings)
            if (!enabled) {
                pendingFolder = null
                context?.client()?.let(::restoreReportButton)
            }
        }
    }
    private val command = CommandHandler { _, _ -> if (enabled) request("", "") else context?.client()?.consolePrint("Screenshot is switched off in the plugin manager.") }

    /**
     * The setting keys must match those read in readSettings. The config is read before any
     * subscription, so the listeners start with the current values.
     */
    override fun start(context: PluginContext) {
        this.context = context
        val schema = context.settings()
        schema.toggle("enabled", "Screenshot", true)
        schema.toggle("displayDate", "Display date", true)
        schema.toggle("notifyWhenTaken", "Notify when taken", true)
        schema.toggle("copyToClipboard", "Copy to clipboard", false)
        schema.keybind("hotkey", "Screenshot hotkey", 0)
        schema.toggle("rewards", "Screenshot rewards", true)
        schema.toggle("levels", "Screenshot levels", true)
        schema.toggle("playerDeath", "Screenshot deaths", false)
        schema.toggle("pvpKills", "Screenshot PvP kills", false)
        schema.toggle("kicks", "Screenshot clan chat kicks", false)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.INTERFACE_OPENED, interfaceListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.FRAME_DRAW, frameListener)
        context.events().subscribe(Events.KEY_PRESSED, keyListener)
        context.registerCommand("screenshot", command)
    }

    override fun stop() {
        // This runs while the context is still set, because restoring the button needs its client.
        context?.client()?.let(::restoreReportButton)
        context = null
        pendingFolder = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        displayDate = config.getBoolean("displayDate", true)
        notifyWhenTaken = config.getBoolean("notifyWhenTaken", true)
        copyToClipboard = config.getBoolean("copyToClipboard", false)
        hotkey = config.getInt("hotkey", 0)
        screenshotRewards = config.getBoolean("rewards", true)
        screenshotLevels = config.getBoolean("levels", true)
        screenshotPlayerDeath = config.getBoolean("playerDeath", false)
        screenshotPlayerKills = config.getBoolean("pvpKills", false)
        screenshotKicks = config.getBoolean("kicks", false)
    }

    @JvmStatic
    fun request(folder: String, name: String) {
        // The first request wins. A level-up and a quest in the same frame give one screenshot,
        // named after whichever arrived first.
        if (pendingFolder != null) return
        pendingFolder = folder
        pendingName = name
        pendingFrames = 0
    }

    @JvmStatic
    fun chat(event: ChatMessage) {
        // A null message ends the handler; formatting is removed before the exact text
        // comparisons.
        val text = ClientFeatures.plainText(event.message ?: return)
        // Clan chat messages are only checked for kicks and never reach the level or death checks.
        if (event.type == CLAN_CHAT) {
            if (screenshotKicks && text == KICKED) request("Clan Chat Kicks", "Kick")
            return
        }
        // Other messages are only checked for types 0 and 4. The when takes the first branch whose
        // text and setting both match.
        if (event.type != 0 && event.type != 4) return
        val level = LEVEL_UP.find(text)
        when {
            level != null && screenshotLevels -> request(
                "Levels",
                level.groupValues[1] + "(" + level.groupValues[2] + ")"
            )
            text == DEATH && screenshotPlayerDeath -> request("Deaths", "Death")
            text == BARROWS_CHEST && screenshotRewards -> request("Barrows Rewards", "Barrows")
        }
    }

    private fun tick(client: ClientApi) {
        // This only handles a Player that the local player is interacting with; anything else is
        // ignored.
        val target = client.localPlayer()?.interacting() as? Player ?: return
        if (!target.isDying()) {
            // Once the same target is no longer dying, the marker is cleared so a later death of
            // that player is captured again.
            if (target.index() == killed) killed = -1
            return
        }
        if (screenshotPlayerKills && target.index() != killed) {
            killed = target.index()
            request("PvP Kills", "Kill " + target.name().orEmpty())
        }
    }

    /** Captures the pending screenshot a few frames after it was requested. */
    private fun frame(client: ClientApi) {
        val folder = pendingFolder ?: return
        // Leaving the logged-in state cancels the request instead of capturing a login or loading
        // screen.
        if (client.gameState() != GameState.LOGGED_IN) {
            pendingFolder = null
            restoreReportButton(client)
            return
        }
        // Show the date on the report button so it appears in the captured image.
        if (pendingFrames == 0 && displayDate) {
            // This only happens on the first frame of a request, so the original text is saved
            // once before it is overwritten.
            client.widget(751, 11)?.let { button ->
                val date = ReportButton.date(clock())
                reportText = button.text()
                ReportButton.screenshotText = date
                button.setText(date)
            }
        }
        if (pendingFrames++ < CAPTURE_FRAME) return
        // The request is cleared before capturing, so a failed capture is not retried and new
        // requests are accepted at once.
        pendingFolder = null
        val image = client.captureFrame()
        restoreReportButton(client)
        // For quests the name is read from the open interface at save time, not taken from the
        // request.
        if (image != null) save(client, image, folder, if (folder == "Quests") questName(client) else pendingName)
    }

    private fun save(client: ClientApi, image: Image, kind: String, name: String) {
        val player = client.localPlayer()?.name() ?: "Unknown"
        // For a player P, kind "Levels" gives folder "P/Levels", and an empty kind gives just "P".
        val folder = if (kind.isEmpty()) player else "$player/$kind"
        // The name and a space come before the timestamp, for example "Death " followed by the
        // date; with an empty name only the timestamp remains.
        val fileName = (if (name.isEmpty()) "" else "$name ") + fileDate(clock())
        val file = client.saveImage(image, folder, fileName)
        lastSaved = file
        if (copyToClipboard) client.copyImage(image)
        if (notifyWhenTaken && file != null) client.notify("A screenshot was saved to " + file)
    }

    private fun questName(client: ClientApi): String {
        // "You have completed X!" becomes "X". Any other text is only trimmed, and an empty result
        // falls back to "Quest".
        val label = client.widget(277, 4)?.text()?.let(ClientFeatures::plainText)
        val name = label?.removePrefix("You have completed ")?.removeSuffix("!")?.trim().orEmpty()
        return if (name.isEmpty()) "Quest" else "Quest($name)"
    }

    private fun restoreReportButton(client: ClientApi) {
        // The shared date text is always cleared, but the widget is only reset when frame saved
        // its original text.
        ReportButton.screenshotText = null
        val text = reportText ?: return
        reportText = null
        client.widget(751, 11)?.setText(text)
    }

    @JvmStatic
    fun fileDate(millis: Long): String {
        // Calendar months start at 0, so 1 is added. Every field except the year is padded by two,
        // giving year-MM-dd_HH-mm-ss.
        val c: Calendar = calendarInstance().also { it.time = Date(millis) }
        return "${c[Calendar.YEAR]}-${two(c[Calendar.MONTH] + 1)}-${two(c[Calendar.DAY_OF_MONTH])}_" +
            "${two(c[Calendar.HOUR_OF_DAY])}-${two(c[Calendar.MINUTE])}-${two(c[Calendar.SECOND])}"
    }

    /**
     * two(7) gives "07" and two(12) gives "12".
     */
    private fun two(value: Int): String = (if (value < TEN) "0" else "") + value
}
