/*
 * Filters chat lines and overhead text against user-listed words, regexes and sender-name regexes,
 * and can merge repeated chat lines into one line with a count. start declares the settings.
 * readSettings copies them into the public fields and calls compile, which builds the regex lists.
 * Any change to the word, regex or name fields or to stripAccents needs compile before
 * censorMessage uses it. chat picks a filter path by message type, runs censorMessage and then
 * collapse, while overhead only censors. The duplicates map persists across events and is cleared
 * on stop and when the game reaches the login screen or loading.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.OverheadTextChanged
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.text.Regex
import kotlin.text.RegexOption

object ChatFilter : Plugin {
    @JvmField val DESCRIPTOR = PluginDescriptor("chatfilter", "Chat Filter", "1", 40,
        "Censors or hides chat with the words, patterns or names you list, and collapses repeated lines.", "Mira Stone")

    @JvmField var enabled = false
    @JvmField val FILTER_TYPES = arrayOf("Censor words", "Censor message", "Remove message")
    const val CENSOR_WORDS = 0
    const val CENSOR_MESSAGE = 1
    const val REMOVE_MESSAGE = 2
    const val CENSOR_TEXT = "Hey, everyone, I just tried to say something very silly!"

    /**
     * chat uses these code lists to choose a filter path, and a type in neither list passes
     * uncensored; COLLAPSIBLE_TYPES is GAME_TYPES plus three more codes and is checked only for
     * lines whose type is not 1 or 2.
     */
    @JvmField val PLAYER_TYPES = intArrayOf(2, 1, 3, 7, 9, 17, 18, 20)
    @JvmField val GAME_TYPES = intArrayOf(0, 4, 109, 27, 28, 29)
    @JvmField val COLLAPSIBLE_TYPES = GAME_TYPES + intArrayOf(3, 6, 7)

    @JvmField var filteredWords = ""
    @JvmField var filteredRegex = ""
    @JvmField var filteredNames = ""
    /**
     * Holds an index into FILTER_TYPES, matching the three constants above.
     */
    @JvmField var filterType = CENSOR_WORDS
    @JvmField var filterFriends = false
    @JvmField var filterClan = false
    @JvmField var filterGameChat = false
    @JvmField var collapseGameChat = false
    @JvmField var collapsePlayerChat = false
    /**
     * Zero turns the repeat limit off.
     */
    @JvmField var maxRepeatedPublicChats = 0
    @JvmField var stripAccents = false

    /**
     * Escaped word patterns come first, then the user regexes; compile replaces both lists at
     * once.
     */
    private var patterns = emptyList<Regex>()
    private var namePatterns = emptyList<Regex>()
    /**
     * Keys are "name:text"; insertion order lets remember evict the oldest key first.
     */
    private val duplicates = LinkedHashMap<String, Duplicate>()
    private var context: PluginContext? = null

    /**
     * While context is null after stop, these listeners do nothing.
     */
    private val chatListener = EventListener<ChatMessage> { event ->
        if (enabled) context?.client()?.let { chat(it, event) }
    }
    private val overheadListener = EventListener<OverheadTextChanged> { event ->
        if (enabled) context?.client()?.let { overhead(it, event) }
    }
    private val stateListener = EventListener<GameStateChanged> { event ->
        if (event.state == GameState.LOGIN_SCREEN || event.state == GameState.LOADING) duplicates.clear()
    }
    /**
     * Only this plugin's own setting changes reload every field and recompile.
     */
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.config()?.let(::readSettings)
    }
    /**
     * Flips the field directly and persists it; compile is not needed because no pattern depends
     * on filterGameChat.
     */
    private val toggle = CommandHandler { _, _ ->
        filterGameChat = !filterGameChat
        context?.config()?.setBoolean("filterGameChat", filterGameChat)
        context?.config()?.save()
        context?.client()?.consolePrint(
            if (filterGameChat) "The chat filter also filters game messages." else "The chat filter leaves game messages alone."
        )
    }

    private const val FILTERED = 109
    private const val ITEM_EXAMINE = 27
    private const val NPC_EXAMINE = 28
    private const val OBJECT_EXAMINE = 29
    private const val MAX_ENTRIES = 100
    private const val MAX_TEXT = 500

    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Chat Filter", false)
        s.text("filteredWords", "Filtered words (comma separated)", "", MAX_TEXT)
        s.text("filteredRegex", "Filtered regex (one per line or ;)", "", MAX_TEXT)
        s.text("filteredNames", "Filtered names (regex, one per line or ;)", "", MAX_TEXT)
        s.choice("filterType", "Filter type", FILTER_TYPES[CENSOR_WORDS], FILTER_TYPES)
        s.toggle("filterFriends", "Filter friends", false)
        s.toggle("filterClan", "Filter clan chat members", false)
        s.toggle("filterGameChat", "Filter game chat", false)
        s.toggle("collapseGameChat", "Collapse game chat", false)
        s.toggle("collapsePlayerChat", "Collapse player chat", false)
        s.number("maxRepeatedPublicChats", "Repeat filter", 0, 0, 100, 1)
        s.toggle("stripAccents", "Strip accents", false)
        // Settings are read and compiled before subscribing, so the first events already see the
        // patterns.
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.OVERHEAD_TEXT_CHANGED, overheadListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.registerCommand("chatfilter", toggle)
    }

    override fun stop() {
        context = null
        duplicates.clear()
    }

    @JvmStatic fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        filteredWords = config.get("filteredWords", "")
        filteredRegex = config.get("filteredRegex", "")
        filteredNames = config.get("filteredNames", "")
        // A stored choice text not found in FILTER_TYPES gives -1, which falls back to
        // CENSOR_WORDS.
        filterType = FILTER_TYPES.indexOf(config.get("filterType", FILTER_TYPES[CENSOR_WORDS])).takeIf { it >= 0 } ?: CENSOR_WORDS
        filterFriends = config.getBoolean("filterFriends", false)
        filterClan = config.getBoolean("filterClan", false)
        filterGameChat = config.getBoolean("filterGameChat", false)
        collapseGameChat = config.getBoolean("collapseGameChat", false)
        collapsePlayerChat = config.getBoolean("collapsePlayerChat", false)
        maxRepeatedPublicChats = config.getInt("maxRepeatedPublicChats", 0)
        stripAccents = config.getBoolean("stripAccents", false)
        compile()
    }

    @JvmStatic fun compile() {
        // Words split on commas or newlines, are trimmed and lose empties, and each is escaped to
        // match literally, ignoring case; with stripAccents the word is stripped first so it lines
        // up with stripped message text, e.g. "café, bad" gives literal "cafe" and "bad".
        val words = filteredWords.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }
            .map { Regex(Regex.escape(strip(it).takeIf { stripAccents } ?: it), RegexOption.IGNORE_CASE) }
        // Invalid user patterns are skipped.
        patterns = words + lines(filteredRegex).mapNotNull { runCatching { Regex(it, RegexOption.IGNORE_CASE) }.getOrNull() }
        namePatterns = lines(filteredNames).mapNotNull { runCatching { Regex(it, RegexOption.IGNORE_CASE) }.getOrNull() }
    }

    /**
     * Splits on newline or semicolon, so "a;b\n c" gives a, b and c.
     */
    private fun lines(text: String) = text.split('\n', ';').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * True only when the name is not the local player's (compared ignoring case) and friends or
     * friends-chat members are excluded unless their toggle is on; with no local player the
     * own-name check never matches.
     */
    @JvmStatic fun canFilterPlayer(client: ClientApi, name: String): Boolean {
        val own = client.localPlayer()?.name()?.let { ClientFeatures.plainText(it) }
        return !name.equals(own, true) && (filterFriends || !client.isFriend(name)) && (filterClan || !client.isInFriendsChat(name))
    }

    /**
     * Returns null to remove, CENSOR_TEXT, a starred copy, or the untouched message when nothing
     * matched; a name match decides the result before any content pattern runs.
     */
    @JvmStatic fun censorMessage(name: String?, message: String): String? {
        if (name != null && namePatterns.any { it.containsMatchIn(name) }) {
            return when (filterType) {
                CENSOR_WORDS -> "*".repeat(ClientFeatures.plainText(message).length)
                CENSOR_MESSAGE -> CENSOR_TEXT
                else -> null
            }
        }
        // Non-breaking spaces become plain spaces so patterns containing spaces still match.
        var result = ClientFeatures.plainText(message).replace('\u00A0', ' ')
        val visible = { value: String -> if (stripAccents) strip(value) else value }
        var filtered = false
        // Patterns test checked, the possibly stripped view, while stars go into result; both are
        // refreshed after each pattern, so later patterns see earlier stars.
        var checked = visible(result)
        for (pattern in patterns) {
            if (!pattern.containsMatchIn(checked)) continue
            when (filterType) {
                CENSOR_MESSAGE -> return CENSOR_TEXT
                REMOVE_MESSAGE -> return null
                else -> {
                    // Stripping keeps the length, so match ranges line up with the original text.
                    val chars = result.toCharArray()
                    // E.g. "Bad day" with pattern "bad" matches 0..2 and becomes "*** day".
                    pattern.findAll(checked).forEach { match ->
                        for (index in match.range) chars[index] = '*'
                    }
                    result = chars.concatToString()
                    checked = visible(result)
                    filtered = true
                }
            }
        }
        // With no match the original message is returned rather than its plain-text copy, so the
        // caller sees no change.
        return if (filtered) result else message
    }

    @JvmStatic fun chat(client: ClientApi, event: ChatMessage) {
        val source = event.message ?: return
        val sourceName = event.name?.let { ClientFeatures.plainText(it) }.orEmpty()
        var text: String? = source
        when {
            // The first matching branch wins: player lines need a non-empty sender who passes
            // canFilterPlayer, and game lines are filtered only when filterGameChat is on.
            event.type in PLAYER_TYPES && sourceName.isNotEmpty() && canFilterPlayer(client, sourceName) -> text = censorMessage(sourceName, source)
            event.type in GAME_TYPES && filterGameChat -> text = censorMessage(null, source)
        }
        // A null result means remove, so the event is consumed and not collapsed.
        if (text == null) {
            event.consume()
            return
        }
        val player = event.type == 2 || event.type == 1
        // Types 1 and 2 follow collapsePlayerChat; any other type needs both a collapsible code
        // and collapseGameChat.
        val collapse = if (player) collapsePlayerChat else event.type in COLLAPSIBLE_TYPES && collapseGameChat
        // The key includes the sender, so identical text from two senders is counted apart, and it
        // uses the censored text.
        if (collapse) text = collapse(client, "$sourceName:$text", text, player, event)
        if (text != null && text != source) event.message = text
    }

    /**
     * A first sighting records count 1 and the id the line will get; each repeat raises the count,
     * removes the previous line and returns the text with the count, e.g. a third "hi" becomes "hi
     * (3)".
     */
    private fun collapse(client: ClientApi, key: String, text: String, player: Boolean, event: ChatMessage): String? {
        val state = duplicates[key]
        if (state == null) {
            remember(key, Duplicate(1, nextLineId(client)))
            return text
        }
        state.count++
        if (player && maxRepeatedPublicChats > 0 && state.count > maxRepeatedPublicChats) {
            event.consume()
            return null
        }
        client.removeChatLine(state.lineId)
        state.lineId = nextLineId(client)
        return "$text (${state.count})"
    }

    // Id the incoming line will get: one past the newest chat line.
    private fun nextLineId(client: ClientApi): Int = (client.chatLine(0)?.id() ?: -1) + 1

    private fun remember(key: String, state: Duplicate) {
        duplicates[key] = state
        // At 101 entries the first-inserted key goes; repeats update the existing entry without
        // re-inserting, so they do not move it to the newest position.
        if (duplicates.size > MAX_ENTRIES) duplicates.remove(duplicates.keys.first())
    }

    /**
     * Only named players with text are handled, under the same sender rule as chat.
     */
    @JvmStatic fun overhead(client: ClientApi, event: OverheadTextChanged) {
        val player = event.actor as? Player ?: return
        val name = player.name()?.let { ClientFeatures.plainText(it) } ?: return
        val text = event.text ?: return
        if (!canFilterPlayer(client, name)) return
        // A removal result becomes a single space as the overhead text.
        val censored = censorMessage(name, text) ?: " "
        if (censored != text) player.setOverheadText(censored)
    }

    /**
     * Each character found in ACCENTED is replaced by the character at the same position in PLAIN,
     * so output length always equals input length, which censorMessage's index mapping needs.
     */
    @JvmStatic fun strip(text: String): String {
        val output = StringBuilder(text.length)
        for (char in text) {
            val index = ACCENTED.indexOf(char)
            output.append(if (index < 0) char else PLAIN[index])
        }
        return output.toString()
    }

    /**
     * Both strings must stay the same length and aligned position by position.
     */
    private const val ACCENTED = "ÀÁÂÃÄÅàáâãäåÈÉÊËèéêëÌÍÎÏìíîïÒÓÔÕÖòóôõöÙÚÛÜùúûüÝýÿÑñÇç"
    private const val PLAIN = "AAAAAAaaaaaaEEEEeeeeIIIIiiiiOOOOOoooooUUUUuuuuYyyNnCc"
    /**
     * count is how many times the key was seen; lineId is the id of the chat line that currently
     * shows it.
     */
    private class Duplicate(@JvmField var count: Int, @JvmField var lineId: Int)
}
