/*
 * Adds chat highlighting and desktop-style notifications through the plugin API. start registers
 * the settings, loads them into the public fields with readSettings and compiles the patterns,
 * then subscribes the chat and setting listeners and registers a console command. Each chat event
 * goes to chat, which first sends notifications based on the message type. For messages not
 * counted as the player's own, it then wraps matches of the own name, the word list and the regex
 * list in colour tags and writes the text back to the event. A setting change for this plugin
 * re-reads the config and recompiles the patterns.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

/**
 * Notifies on private messages, trades, duels and broadcasts, and highlights
 * the player's own name and chosen words / regex in the chat.
 */
object ChatNotifications : Plugin {
    /**
     * Its id is compared with SettingChanged.pluginId in settingListener, so only this plugin's
     * setting changes trigger a reload.
     */
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "chatnotification",
        "Chat Notifications",
        "1",
        40,
        "Highlights your name and chosen words in the chat, and notifies you of them, " +
            "trades, duels and private messages.",
        "Quillon",
    )

    /**
     * Message type codes matched in the when of chat.
     */
    const val TRADE_REQUEST = 100
    const val DUEL_REQUEST = 101
    const val BROADCAST = 115
    /**
     * Colour written into the <col=...> tags that wrap each highlighted match.
     */
    const val HIGHLIGHT = "ff0000"

    /**
     * Length limit passed to both text settings.
     */
    private const val MAX_TEXT = 500

    /**
     * These mirror the config and are overwritten on every readSettings call, so a change made
     * here without saving it to the config is lost on the next reload.
     */
    @JvmField var enabled = true
    @JvmField var highlightWordsString = ""
    @JvmField var highlightRegexString = ""
    @JvmField var highlightOwnName = true
    @JvmField var notifyOnOwnName = false
    @JvmField var notifyOnHighlight = false
    @JvmField var notifyOnTrade = false
    @JvmField var notifyOnDuel = false
    @JvmField var notifyOnBroadcast = false
    @JvmField var notifyOnPM = false

    /** The last text sent to the notifier. */
    @JvmField var lastNotification: String? = null

    /**
     * Compiled forms of the settings: wordsPattern is null when no words are set, and
     * regexPatterns is empty when no valid regex is set.
     */
    private var wordsPattern: Regex? = null
    private var regexPatterns: List<Regex> = emptyList()
    private var namePattern: Regex? = null
    private var patternName: String? = null

    /**
     * Null before start and after stop, and each listener and the command do nothing that needs it
     * while it is null.
     */
    private var context: PluginContext? = null

    /**
     * readSettings runs before the subscriptions, so the fields and patterns are set before any
     * listener can fire.
     */
    override fun start(context: PluginContext) {
        this.context = context
        context.settings().apply {
            toggle("enabled", "Chat Notifications", true)
            text("highlightWordsString",
                "Highlight words (comma separated)", "", MAX_TEXT)
            text("highlightRegexString",
                "Highlight regex (one per line or ;)", "", MAX_TEXT)
            toggle("highlightOwnName", "Highlight own name", true)
            toggle("notifyOnOwnName", "Notify on own name", false)
            toggle("notifyOnHighlight", "Notify on highlight", false)
            toggle("notifyOnTrade", "Notify on trade", false)
            toggle("notifyOnDuel", "Notify on duel", false)
            toggle("notifyOnBroadcast", "Notify on broadcast", false)
            toggle("notifyOnPM", "Notify on private message", false)
        }
        readSettings(context.config())

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.registerCommand("chatnotifications", toggle)
    }

    /**
     * Only the context is cleared, so the still-subscribed listeners find no client or config and
     * skip their work.
     */
    override fun stop() { context = null }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        highlightWordsString = config.get("highlightWordsString", "")
        highlightRegexString = config.get("highlightRegexString", "")
        highlightOwnName = config.getBoolean("highlightOwnName", true)
        notifyOnOwnName = config.getBoolean("notifyOnOwnName", false)
        notifyOnHighlight = config.getBoolean("notifyOnHighlight", false)
        notifyOnTrade = config.getBoolean("notifyOnTrade", false)
        notifyOnDuel = config.getBoolean("notifyOnDuel", false)
        notifyOnBroadcast = config.getBoolean("notifyOnBroadcast", false)
        notifyOnPM = config.getBoolean("notifyOnPM", false)
        compile()
    }

    @JvmStatic
    fun compile() {
        // For "foo, , c++", words is ["foo", "c++"], and both are escaped; the extra whitespace
        // and string-end boundaries let "c++" match before a space, where \b would fail after "+".
        val words = highlightWordsString.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        wordsPattern = if (words.isEmpty()) null
        else Regex("(?:\\b|(?<=\\s)|\\A)(?:${words.joinToString("|") { Regex.escape(it) }})(?:\\b|(?=\\s)|\\z)",
            RegexOption.IGNORE_CASE)

        // Invalid user patterns are skipped
        val regexes = highlightRegexString.split('\n', ';').map { it.trim() }.filter { it.isNotEmpty() }
        // ';' always acts as a separator, so it cannot appear inside a single pattern; a piece
        // that fails to compile is dropped and the others still apply.
        regexPatterns = regexes.mapNotNull { runCatching { Regex(it, RegexOption.IGNORE_CASE) }.getOrNull() }
    }

    /**
     * Rebuilt only when the name differs from the cached one. "Some Name" becomes \bSome[
     * nbsp]Name\b, matching "some name" with either a space or a non-breaking space.
     */
    private fun namePattern(name: String): Regex {
        if (name != patternName || namePattern == null) {
            patternName = name
            val words = name.split(' ', '\u00A0').filter { it.isNotEmpty() }
            namePattern = Regex(
                "\\b" + words.joinToString("[\u00A0 ]") { Regex.escape(it) } + "\\b", RegexOption.IGNORE_CASE)
        }
        return namePattern!!
    }

    /**
     * Rewrites [event]'s message with highlight colours, and notifies as
     * appropriate. Called from the chat listener.
     */
    @JvmStatic
    fun chat(client: ClientApi, event: ChatMessage) {
        // With no message text, neither notifications nor highlighting happen.
        val message = event.message ?: return
        // An empty sender becomes null, so notify leaves out the "name: " prefix.
        val sender = event.name?.let { ClientFeatures.plainText(it) }?.takeIf { it.isNotEmpty() }

        // Type-based notifications come before the own-message check and use the untagged original
        // message.
        when (event.type) {
            // Message types covered by the private-message setting
            3, 7, 18 ->
                if (notifyOnPM) notify(client, sender, message)
            TRADE_REQUEST ->
                if (notifyOnTrade && message.contains("wishes to trade with you.")) notify(client, sender, message)
            DUEL_REQUEST ->
                if (notifyOnDuel && message.contains("wishes to duel with you.")) notify(client, sender, message)
            // Broadcasts are reported without a sender.
            BROADCAST -> if (notifyOnBroadcast) notify(client, null, message)
        }
        // The player's own messages are never highlighted.
        if (isOwn(client, event, sender)) return

        var text = message
        var highlighted = false
        val own = client.localPlayer()?.name()?.let { ClientFeatures.plainText(it) }

        // Own-name notifications are sent only while own-name highlighting is on.
        if (highlightOwnName && !own.isNullOrEmpty()) {
            val pattern = namePattern(own)
            if (pattern.containsMatchIn(text)) {
                text = pattern.replace(text) { "<col=$HIGHLIGHT><u>${it.value}</u></col>" }
                if (notifyOnOwnName) notify(client, sender, message)
            }
        }

        // Each stage works on the output of the previous stage.
        wordsPattern?.let { pattern ->
            if (pattern.containsMatchIn(text)) {
                text = pattern.replace(text) { "<col=$HIGHLIGHT>${it.value}</col>" }
                highlighted = true
            }
        }

        for (pattern in regexPatterns) {
            if (pattern.containsMatchIn(text)) {
                text = pattern.replace(text) { "<col=$HIGHLIGHT>${it.value}</col>" }
                highlighted = true
            }
        }

        // At most one highlight notification is sent per message, however many patterns matched.
        if (highlighted && notifyOnHighlight) notify(client, sender, message)
        // The event is written to only if some pattern changed the text.
        if (text != message) event.message = text
    }

    /**
     * A null sender counts as not own unless the type is 6 or 19.
     */
    private fun isOwn(client: ClientApi, event: ChatMessage, sender: String?): Boolean {
        // These message types always count as the player's own
        if (event.type == 6 || event.type == 19) return true
        val own = client.localPlayer()?.name()?.let { ClientFeatures.plainText(it) } ?: return false
        return sender != null && sender.equals(own, ignoreCase = true)
    }

    /**
     * For sender "Bob" and text "hi", this sends "Bob: hi" and stores the same string in
     * lastNotification first.
     */
    private fun notify(client: ClientApi, sender: String?, message: String) {
        val text = ClientFeatures.plainText(message)
        val full = if (sender == null) text else "$sender: $text"
        lastNotification = full
        client.notify(full)
    }

    private val chatListener = EventListener<ChatMessage> { event ->
        if (enabled) context?.client()?.let { chat(it, event) }
    }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.config()?.let(::readSettings)
    }

    /**
     * Any arguments are ignored; the flipped value is saved right away so that a later reload
     * keeps it.
     */
    private val toggle = CommandHandler { _, _ ->
        highlightOwnName = !highlightOwnName
        context?.config()?.setBoolean("highlightOwnName", highlightOwnName)
        context?.config()?.save()
        context?.client()?.consolePrint(
            if (highlightOwnName) "Your name is highlighted in the chat."
            else "Your name is not highlighted in the chat.")
    }
}
