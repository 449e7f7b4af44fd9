package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.OverlayPosition
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.KeyPressed
import com.allabex.game.runetek5.plugin.api.events.KeyTyped
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

/**
 * Keeps a note per friend (case and non-breaking spaces folded) and shows it as
 * a tooltip when the mouse rests on that friend's row in the friends list.
 * Notes are stored in the plugin config, so they survive restarts.
 */
object FriendNotes : Plugin {
    /** "friendnotes": notes set on friends, kept across restarts. */
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "friendnotes",
        "Friend Notes",
        "1",
        40,
        "Keep a note on a friend: right-click their name on the friends list, and see it with the mouse over the name.",
        "Pixel",
    )

    /** The friends-list interface id. */
    const val FRIENDS: Int = 550

    /** The most a note may hold. */
    const val MAX_NOTE: Int = 128

    /** "enabled": master switch. */
    @JvmField
    var enabled: Boolean = true

    /** Notes by folded friend name. In memory; the config holds the saved copy. */
    @JvmField
    val notes: HashMap<String, String> = HashMap()

    /** The friend the editor is writing a note for, or null when not editing. */
    @JvmField
    var editing: String? = null

    /** What the user has typed so far into the editor. */
    @JvmField
    val typed = StringBuilder()

    private var context: PluginContext? = null
    private var editAction = -1
    private var deleteAction = -1

    /**
     * The friend named on the row the menu was last built for; used when one of
     * the note items is clicked.
     */
    private var menuFriend: String? = null

    override fun start(context: PluginContext) {
        this.context = context
        context.settings().toggle("enabled", "Friend Notes", true)
        readSettings(context.config())

        // Reload notes from the config.
        notes.clear()
        for (key in context.config().keys()) {
            if (key.startsWith("note_")) {
                // Notes are filed under the config key "note_" plus the folded name, so the
                // stripped remainder is already a folded key and goes into the map as is.
                notes[key.substring("note_".length)] = context.config().get(key, "")
            }
        }

        editAction = context.registerMenuAction { _, _, _, _ ->
            menuFriend?.let { startEditing(it) }
        }
        deleteAction = context.registerMenuAction { _, _, _, _ ->
            menuFriend?.let { setNote(it, "") }
        }

        // The overlay is set up before it is added, so its first frame already has the right place
        // and priority.
        prompt.priority = 0.75f
        prompt.position = OverlayPosition.TOP_CENTER
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.MENU_ENTRY_ADDED, menuListener)
        context.events().subscribe(Events.FRAME_DRAW, frameListener)
        context.events().subscribe(Events.KEY_TYPED, keyTypedListener)
        context.events().subscribe(Events.KEY_PRESSED, keyPressedListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.addOverlay(prompt)

        context.registerCommand("friendnote", command)
    }

    override fun stop() {
        // The menu action ids and event subscriptions are left as they are. The listeners return
        // early once the context is null.
        context = null
        editing = null
    }

    /** Adds the note items to the menu of a friend row. */
    private val menuListener = EventListener<MenuEntryAdded> { e ->
        val client = context?.client() ?: return@EventListener
        // The widget id packs the interface id into its top 16 bits and the child index into its
        // low 16 bits. For example, (550 shl 16) or 7 is child 7 of the friends list.
        if (!enabled || e.target != MenuTarget.WIDGET || (e.widgetId ushr 16) != FRIENDS) {
            return@EventListener
        }
        val name = rowName(client, e.widgetId, e.slot) ?: return@EventListener
        // The row name is kept for the menu actions, which take no row of their own. Building a
        // later menu replaces it.
        menuFriend = name
        if (note(name) != null) {
            client.addMenuEntry("Delete Note", deleteAction)
        }
        client.addMenuEntry(if (note(name) == null) "Add Note" else "Edit Note", editAction)
    }

    /** Resting the mouse on a friend with a note shows it as a tooltip. */
    private val frameListener = EventListener<FrameDraw> {
        val client = context?.client() ?: return@EventListener
        // No tooltip is shown while editing, so it cannot sit over the prompt strip.
        if (!enabled || editing != null || client.gameState() != GameState.LOGGED_IN) {
            return@EventListener
        }
        val note = tooltipAt(client, client.mouseX(), client.mouseY())
        if (note != null) {
            client.addTooltip(note)
        }
    }

    private val keyTypedListener = EventListener<KeyTyped> { e ->
        if (editing != null) {
            e.consume()
            val c = e.keyChar
            // Only printable ASCII from 32 to 126 is taken, and anything past MAX_NOTE is dropped.
            // The event is consumed in every case, so nothing typed reaches the game while
            // editing.
            if (c.code in 32..126 && typed.length < MAX_NOTE) {
                typed.append(c)
            }
        }
    }

    private val keyPressedListener = EventListener<KeyPressed> { e ->
        val name = editing ?: return@EventListener
        when (e.keyCode) {
            // An empty buffer is left alone, but the key is still consumed.
            KEY_BACKSPACE -> { if (typed.isNotEmpty()) typed.setLength(typed.length - 1); e.consume() }
            // Enter saves whatever is typed, and an empty buffer clears the note through setNote.
            KEY_ENTER -> { setNote(name, typed.toString()); editing = null; e.consume() }
            KEY_ESCAPE -> { editing = null; e.consume() }
            else -> {}
        }
    }

    /** Any game state change drops the half-typed note. */
    private val stateListener = EventListener<GameStateChanged> { editing = null }

    private val settingListener = EventListener<SettingChanged> { e ->
        if (e.pluginId == DESCRIPTOR.id) context?.config()?.let { readSettings(it) }
    }

    /** ::friendnote <name> [note words] — set a friend's note from the console. */
    private val command = CommandHandler { _, args ->
        val context = context ?: return@CommandHandler
        if (args.isEmpty()) {
            context.client().consolePrint("::friendnote <name> [note]: sets the friend's note, or clears it with none. Names with spaces: use _ for the spaces.")
            return@CommandHandler
        }
        // Console arguments split on spaces, so '_' stands in for a space in names. The remaining
        // words are joined back with single spaces.
        val name = args[0].replace('_', ' ')
        val note = args.drop(1).joinToString(" ")
        setNote(name, note)
        // With only a name given, the note is empty, so setNote clears it.
        context.client().consolePrint(if (args.size > 1) "Note kept for $name." else "Note cleared for $name.")
    }

    /** While editing, a two-line strip across the top of the screen. */
    @JvmField
    val prompt: PanelOverlay = object : PanelOverlay("FriendNotesPrompt") {
        override fun render(g: Graphics, view: Viewport): Size? {
            val name = editing ?: return null
            if (!g.fontReady()) return null
            g.font(2)
            val title = "Note for $name (Enter keeps it, Escape leaves it)"
            // The trailing "_" is drawn as the caret and is never part of the saved text.
            val text = typed.toString() + "_"
            // The strip is as wide as the wider of its two lines plus 4 pixels of padding on each
            // side.
            val w = maxOf(g.textWidth(title), g.textWidth(text)) + 8
            val lineHeight = g.fontHeight()
            g.fillRect(0, 0, w, lineHeight * 2 + 10, backgroundColour)
            g.text(4, lineHeight + 2, title, TITLE_COLOUR, SHADOW)
            g.text(4, 2 * lineHeight + 6, text, WHITE, SHADOW)
            // The shared Size instance is reused, so every frame returns the same object.
            return size.set(w, 2 * lineHeight + 10)
        }
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
    }

    /** The key a friend's note is filed under: folded case, so no orphans. */
    @JvmStatic
    fun key(name: String): String {
        return name.replace('\u00A0', ' ').trim().lowercase()
    }

    /**
     * The text with any <tag> markup stripped, non-breaking spaces made plain
     * and the result trimmed.
     */
    @JvmStatic
    fun plain(text: String): String {
        val sb = StringBuilder(text.length)
        var inTag = false
        for (c in text) {
            when (c) {
                '<' -> inTag = true
                '>' -> inTag = false
                else -> if (!inTag) sb.append(c)
            }
        }
        return sb.toString().replace('\u00A0', ' ').trim()
    }

    @JvmStatic
    fun note(name: String): String? = notes[key(name)]

    /** Keeps a note against a friend; an empty note clears it. */
    @JvmStatic
    fun setNote(name: String, note: String) {
        val key = key(name)
        // The note is trimmed and then capped at MAX_NOTE characters. A note that is only blanks
        // clears the entry, in memory and in the config alike.
        val clean = note.trim().take(MAX_NOTE)
        if (clean.isEmpty()) {
            notes.remove(key)
        } else {
            notes[key] = clean
        }
        // After stop the context is null, so a change only reaches memory and is not written to
        // disk.
        context?.config()?.let {
            if (clean.isEmpty()) it.remove("note_$key") else it.set("note_$key", clean)
            it.save()
        }
    }

    private fun startEditing(name: String) {
        editing = name
        typed.setLength(0)
        // The editor starts from the existing note, so Enter with no changes keeps it as it is.
        typed.append(note(name) ?: "")
    }

    /**
     * The friend named on the friends-list row for this menu slot, or null when
     * that row holds no friend. A slot outside the widget's children means the
     * widget itself is the row.
     */
    @JvmStatic
    fun rowName(client: ClientApi, widgetId: Int, slot: Int): String? {
        val root = client.widget(widgetId ushr 16, widgetId and 0xFFFF) ?: return null
        // A slot of -1, or any slot past the last child, falls back to the widget itself.
        val row = if (slot in 0 until root.childCount()) root.child(slot) else root
        return friendNamed(client, row ?: return null)
    }

    private fun friendNamed(client: ClientApi, row: Widget): String? {
        // Text is preferred over the menu target text. When both are null the row is taken to have
        // no friend.
        val text = row.text() ?: row.targetText() ?: return null
        val name = plain(text)
        if (name.isEmpty() || !client.isFriend(name)) return null
        return name
    }

    /** The friend row whose screen bounds hold the point, or null. */
    @JvmStatic
    fun rowAt(client: ClientApi, x: Int, y: Int): Widget? = findRow(client) { row ->
        x >= row.screenX() && y >= row.screenY() &&
            x < row.screenX() + row.width() && y < row.screenY() + row.height()
    }

    /** The row carrying this friend's name, wherever the list has it. */
    @JvmStatic
    fun rowOf(client: ClientApi, name: String): Widget? = findRow(client) {
        // Both sides are folded, so a row reading "Bob" matches a request for " bob". A row with
        // no friend folds to an empty key, but findRow has already passed over such rows.
        key(friendNamed(client, it) ?: "") == key(name)
    }

    private inline fun findRow(client: ClientApi, test: (Widget) -> Boolean): Widget? {
        // Children 0 to 39 of the friends interface are scanned. Any child that is hidden or was
        // not drawn this frame is skipped, so stale lists give no tooltips.
        for (root in 0 until 40) {
            val panel = client.widget(FRIENDS, root) ?: continue
            if (panel.isHidden() || !panel.isDrawnThisFrame()) continue
            for (i in 0 until panel.childCount()) {
                val row = panel.child(i) ?: continue
                if (row.isHidden()) continue
                // The name check runs before the caller's test, so rowAt and rowOf only ever
                // return rows that hold a current friend.
                if (friendNamed(client, row) != null && test(row)) return row
            }
        }
        return null
    }

    @JvmStatic
    fun tooltipAt(client: ClientApi, x: Int, y: Int): String? {
        val row = rowAt(client, x, y) ?: return null
        val name = friendNamed(client, row) ?: return null
        return note(name)?.let { "Note: $it" }
    }

    /**
     * These are the client's own key codes, matched against KeyPressed.keyCode.
     */
    private const val KEY_BACKSPACE = 85
    private const val KEY_ENTER = 84
    private const val KEY_ESCAPE = 13
    /**
     * Colours are ARGB with full alpha.
     */
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val TITLE_COLOUR = 0xFFFF981F.toInt()
    private const val SHADOW = 0xFF000000.toInt()

    private val size = Size()
}
