package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.MenuAction
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.collections.ArrayDeque

/**
 * **Chat History** — keeps your chat across logins, and gives the tabs useful options.
 *
 * Retain chat history: the recent chat lines of the kept types are held while you play and put
 * back into the chat window after the next login.
 *
 * Copy to clipboard: right click a chat line and its plain text goes on the clipboard.
 *
 * Clear history adds one right-click option to each chat tab to empty just that tab. It empties
 * both what is on screen and the retained buffer, so clearing a tab does not bring those lines
 * back on the next login either.
 */
object ChatHistory : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "chathistory",
        "Chat History",
        "1",
        40,
        "Keeps your chat across logins, and adds Copy to clipboard to chat lines and " +
            "Clear history to the chat tabs.",
        "Tinker",
    )

    @JvmField
    var enabled = true

    const val CHATBOX = 137
    const val CHATBOX_INPUT = 55
    const val CHAT_TABS = 751

    /** Chat tab names, indexed by [tab]. */
    @JvmField
    val TAB_NAMES = arrayOf("All", "Game", "Public", "Private", "Clan", "Trade", "Assist")

    /** Chat types that are kept for restoring after login. */
    @JvmField
    val KEPT_TYPES = intArrayOf(1, 2, 3, 6, 7, 9, 17, 18, 19, 20)

    /** The chat types behind each tab, for Clear history. The "All" tab carries every line, so
     *  it clears the lot. */
    @JvmField
    val TAB_TYPES = arrayOf<IntArray?>(
        null,                                // All — everything, including retained entries
        intArrayOf(0, 4, 109, 27, 28, 29, 5), // Game
        intArrayOf(1, 2, 17),                 // Public
        intArrayOf(3, 6, 7, 18, 19),          // Private
        intArrayOf(9, 20, 11),                // Clan
        intArrayOf(100, 101, 103),            // Trade
        intArrayOf(102),                      // Assist
    )

    @JvmField
    var retainChatHistory = true

    @JvmField
    var copyToClipboard = true

    @JvmField
    var clearHistory = true

    /**
     * A chat line as chat handed it: type, name, text and clan.
     */
    class Kept(
        @JvmField val type: Int,
        @JvmField val name: String?,
        @JvmField val message: String,
        @JvmField val clan: String?,
    )

    /** The last chat lines seen, for restoring after login. */
    @JvmField
    val history = ArrayDeque<Kept>()

    /** True between seeing the login and the restored lines actually going in. */
    @JvmField
    var restorePending = false

    private var context: PluginContext? = null

    /**
     * These stay -1 until start registers the actions. The menu code checks for that before adding
     * entries.
     */
    private var copyAction = -1
    private var clearAction = -1

    private const val FIRST_TAB = 2
    private const val FIRST_PART = 12
    private const val LAST_PART = 31
    private const val PARTS_PER_TAB = 3
    private const val MAX_KEPT = 100

    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Chat History", true)
        s.toggle("retainChatHistory", "Retain chat history", true)
        s.toggle("copyToClipboard", "Copy to clipboard", true)
        s.toggle("clearHistory", "Clear history option for all tabs", true)
        readSettings(context.config())

        copyAction = context.registerMenuAction(copy)
        clearAction = context.registerMenuAction(clear)

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.events().subscribe(Events.MENU_ENTRY_ADDED, menuListener)
        context.registerCommand("chathistory", toggle)
    }

    override fun stop() {
        context = null
        // Stopping drops the kept lines and any pending restore, so nothing carries over to the
        // next start.
        history.clear()
        restorePending = false
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        retainChatHistory = config.getBoolean("retainChatHistory", true)
        copyToClipboard = config.getBoolean("copyToClipboard", true)
        clearHistory = config.getBoolean("clearHistory", true)
    }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId != DESCRIPTOR.id) return@EventListener
        // Settings are re-read before enabled is tested, so the test sees the new value.
        context?.config()?.let { readSettings(it) }
        if (!enabled) {
            // Off means off: drop what was kept.
            history.clear()
            restorePending = false
        }
    }

    private val chatListener = EventListener<ChatMessage> { event ->
        if (!enabled) return@EventListener
        context?.client()?.let { chat(it, event) }
    }

    @JvmStatic
    fun chat(client: ClientApi, event: ChatMessage) {
        // The flag is cleared before the replay so the restore runs only once. The replay comes
        // before this message is handled, so the restored lines land above it. It also runs for an
        // event with no text, or while retaining is off.
        if (restorePending) {
            restorePending = false
            for (k in history) client.addChatLine(k.type, k.name, k.message, k.clan)
        }

        val text = event.message ?: return
        if (!retainChatHistory) return
        // Consumed lines are not kept.
        if (event.isConsumed()) return
        if (event.type in KEPT_TYPES) {
            history.addLast(Kept(event.type, event.name, text, event.clan))
            // This caps the buffer at MAX_KEPT (100) by dropping the oldest lines first, so the
            // restore replays at most the last 100 kept lines in their original order.
            while (history.size > MAX_KEPT) history.removeFirst()
        }
    }

    private val stateListener = EventListener<GameStateChanged> { event ->
        if (event.state == GameState.LOGGED_IN && event.previous != GameState.LOGGED_IN) {
            // The restore happens on the next chat message after login.
            restorePending = enabled && retainChatHistory && history.isNotEmpty()
        }
    }

    private val menuListener = EventListener<MenuEntryAdded> { event ->
        if (!enabled) return@EventListener
        context?.client()?.let { menuEntryAdded(it, event) }
    }

    @JvmStatic
    fun menuEntryAdded(client: ClientApi, event: MenuEntryAdded) {
        if (event.target != MenuTarget.WIDGET) return
        // The high 16 bits of widgetId are the group and the low 16 bits are the component.
        val group = event.widgetId ushr 16
        val child = event.widgetId and 0xFFFF
        when {
            // Chat lines that show readable text, except the input line.
            group == CHATBOX && child != CHATBOX_INPUT && copyToClipboard && copyAction >= 0 &&
                lineText(client, event.widgetId, event.slot) != null -> {
                client.addMenuEntry("Copy to clipboard", copyAction)
            }
            // Chat tab buttons, with the tab's name in the option.
            group == CHAT_TABS && clearHistory && clearAction >= 0 &&
                tab(child) >= 0 -> {
                client.addMenuEntry("<col=ffff00>${TAB_NAMES[tab(child)]}:</col> Clear history", clearAction)
            }
        }
    }

    /**
     * The tab index for a group 751 component, or -1 for anything that is not a tab.
     *
     * Components from 2 are the tabs in [TAB_NAMES] order; components 12..31 come in groups of
     * three, counted from the last tab backwards.
     */
    @JvmStatic
    fun tab(child: Int): Int {
        // Components 2..8 map straight to tabs 0..6. For 12..31, each run of three maps to one tab
        // counting down: 12..14 gives 6 - 0 = 6 (Assist), 15..17 gives 5 (Trade), and 30..31 gives
        // 6 - 6 = 0 (All). coerceAtLeast keeps the result from going below 0.
        if (child in FIRST_TAB until FIRST_TAB + TAB_NAMES.size) return child - FIRST_TAB
        return if (child in FIRST_PART..LAST_PART) {
            (TAB_NAMES.size - 1 - (child - FIRST_PART) / PARTS_PER_TAB).coerceAtLeast(0)
        } else {
            -1
        }
    }

    /** The plain text a widget line shows, or null where nothing readable is found. */
    private fun lineText(client: ClientApi, widgetId: Int, slot: Int): String? {
        val root = client.widgetById(widgetId) ?: return null
        // A negative slot means the widget itself holds the text and not one of its children.
        val line = if (slot >= 0) root.child(slot) ?: return null else root
        val text = line.text() ?: return null
        // Markup is stripped before trimming. A line that is blank after that counts as
        // unreadable.
        return ClientFeatures.plainText(text).trim().ifEmpty { null }
    }

    private val copy = MenuAction { _, slot, widgetId, _ ->
        context?.client()?.let { copyLine(it, widgetId, slot) }
    }

    private val clear = MenuAction { _, _, widgetId, _ ->
        context?.client()?.let { clearTab(it, widgetId and 0xFFFF) }
    }

    private fun copyLine(client: ClientApi, widgetId: Int, slot: Int) {
        val text = lineText(client, widgetId, slot) ?: return
        client.setClipboard(text)
    }

    /**
     * Empties one chat tab: the lines on screen and the retained copies of them.
     */
    @JvmStatic
    fun clearTab(client: ClientApi, child: Int) {
        val tab = tab(child)
        if (tab < 0) return
        val types = TAB_TYPES[tab]
        // Ids are collected first and removed afterwards, so that removing lines does not shift
        // the indices still being walked.
        val ids = ArrayList<Int>()
        for (i in 0 until client.chatLineCount()) {
            val line = client.chatLine(i) ?: continue
            if (types == null || line.type() in types) ids += line.id()
        }
        for (id in ids) client.removeChatLine(id)
        // Tabs with no kept type, such as Game, leave the history alone. A null types means All,
        // which empties the whole history.
        if (types == null || types.any { it in KEPT_TYPES }) {
            history.removeAll { types == null || it.type in types }
        }
    }

    private val toggle = CommandHandler { _, _ ->
        retainChatHistory = !retainChatHistory
        context?.config()?.setBoolean("retainChatHistory", retainChatHistory)
        context?.config()?.save()
        context?.client()?.consolePrint(
            if (retainChatHistory) "Chat history is kept across logins."
            else "Chat history is not kept.",
        )
    }
}
