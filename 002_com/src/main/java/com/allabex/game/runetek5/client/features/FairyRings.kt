/*
 * Labels the fairy ring dial and filters the travel log on every client tick, driven by a search
 * the player types. The tick listener calls tick, which labels the dial buttons from the dial
 * varbits, notices the log opening or closing, and then blanks the log rows that don't match
 * through fillLog. It then puts the search on the chat line, or leaves it to the prompt overlay.
 * Key listeners change the shared search buffer only while typing is set, and the menu entry, the
 * command and the opening of the log each start or set it. Each text written into a log row is
 * kept beside the server's text, so restore can put the server's text back when the plugin is
 * disabled or stopped.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.Interface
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
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.KeyPressed
import com.allabex.game.runetek5.plugin.api.events.KeyTyped
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor

/**
 * Labels the fairy ring dial with the dialled destination, and lists and
 * searches every code in the travel log.
 */
object FairyRings : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "fairyrings",
        name = "Fairy Rings",
        version = "1",
        apiVersion = 40,
        description = "Shows where a fairy ring code goes, and lists and searches every code in the travel log.",
        author = "Fernhollow",
    )

    /**
     * Interface ids go in the high 16 bits of a widget id and component ids in the low 16, as the
     * menu listener's checks show.
     */
    const val DIAL: Int = 734
    const val TELEPORT_BUTTON: Int = 21
    const val TELEPORT_BUTTON_2: Int = 22
    const val TRAVEL_LOG: Int = 735
    const val LIST: Int = 13
    const val FIRST_ROW: Int = 14
    /**
     * One row for each of the 4 × 4 × 4 letter combinations, on components FIRST_ROW up to
     * FIRST_ROW + 63.
     */
    const val ROWS: Int = 64
    /** The varbits holding each dial's position. */
    @JvmField
    val DIAL_VARBITS: IntArray = intArrayOf(2341, 2342, 2343)
    /**
     * Maps a dial varbit's low two bits to a letter, in dial order. A value of 1 on the first dial
     * reads 'd', and 3 reads 'b'.
     */
    @JvmField
    val DIAL_LETTERS: Array<String> = arrayOf("adcb", "ilkj", "psrq")
    /** The letters of each code position, in travel log row order. */
    @JvmField
    val LOG_LETTERS: Array<String> = arrayOf("abcd", "ijkl", "pqrs")
    const val TELEPORT_TEXT: String = "Teleport to this location"
    const val INVALID: String = "Invalid location"
    /**
     * Caps the search length for typed keys and for the command's text.
     */
    const val MAX_SEARCH: Int = 30

    /**
     * Starts the chat line only while the search is on it, so showSearch can tell its own line
     * from one the game has since replaced.
     */
    const val FILTER_LABEL = "Filter fairy rings: "
    /** The server's text behind each row, against what this plugin last put there. */
    private val serverText = arrayOfNulls<String>(ROWS)
    /**
     * Holds the text fillLog last wrote to each row, or null before the first write since the log
     * opened.
     */
    private val ourText = arrayOfNulls<String>(ROWS)
    /** The search the log rows were last laid out for. */
    private var laidOutFor: String? = null
    /** Whether the log was drawn last tick, so an opening is told from one already open. */
    private var logWasOpen = false

    private const val WHITE = -1
    private const val TITLE_COLOUR = -26593
    private const val SHADOW = -16777216

    @JvmField
    val DESTINATIONS: Map<String, String> = linkedMapOf(
        "AIQ" to "Asgarnia: Mudskipper Point",
        "AIR" to "Islands: South of Witchaven",
        "AJQ" to "Dungeons: Cave south of Dorgesh-Kaan",
        "AJR" to "Kandarin: Slayer cave south-east of Rellekka",
        "AJS" to "Islands: Penguins near Miscellania",
        "AKQ" to "Kandarin: Piscatoris Hunter area",
        "AKS" to "Feldip Hills: Feldip Hunter area",
        "ALP" to "Kandarin: Feldip Hills",
        "ALQ" to "Morytania: Haunted Woods east of Canifis",
        "ALR" to "Other Realms: Abyssal Area",
        "ALS" to "Kandarin: McGrubor's Wood",
        "BIP" to "Islands: South-west of Mort Myre",
        "BIQ" to "Kharidian Desert: Near Kalphite Hive",
        "BIR" to "Other Realms: Sparse Plane",
        "BIS" to "Kandarin: Ardougne Zoo - Unicorns",
        "BJR" to "Other Realms: Realm of the Fisher King",
        "BKP" to "Feldip Hills: South of Castle Wars",
        "BKQ" to "Other Realms: Enchanted Valley",
        "BKR" to "Morytania: Mort Myre Swamp, south of Canifis",
        "BKS" to "Other Realms: Zanaris",
        "BLP" to "Dungeons: TzHaar area",
        "BLQ" to "Other Realms: Yu'biusk",
        "BLR" to "Kandarin: Legends' Guild",
        "CIP" to "Islands: Miscellania",
        "CIQ" to "Kandarin: North-west of Yanille",
        "CJR" to "Kandarin: Sinclair Mansion (east)",
        "CKP" to "Other Realms: Cosmic entity's plane",
        "CKR" to "Karamja: South of Tai Bwo Wannai Village",
        "CKS" to "Morytania: Canifis",
        "CLP" to "Islands: South of Draynor Village",
        "CLR" to "Islands: Ape Atoll",
        "CLS" to "Islands: Hazelmere's home",
        "DIP" to "Mos Le'Harmless: Isle on the coast of Mos Le'Harmless",
        "DIR" to "Other Realms: Gorak's Plane",
        "DIS" to "Misthalin: Wizards' Tower",
        "DJP" to "Kandarin: Tower of Life",
        "DJR" to "Kandarin: Sinclair Mansion (west)",
        "DKP" to "Karamja: South of Musa Point",
        "DKR" to "Misthalin: Edgeville",
        "DKS" to "Kandarin: Polar Hunter area",
        "DLQ" to "Kharidian Desert: North of Nardah",
        "DLR" to "Islands: Poison Waste south of Isafdar",
        "DLS" to "Dungeons: Myreque hideout under The Hollows",
    )

    @JvmField
    var enabled: Boolean = true
    @JvmField
    var autoOpen: Boolean = true
    /** What the player is searching for. */
    @JvmField
    val search = StringBuilder()
    @JvmField
    var typing: Boolean = false
    /** The chat line's text from before the search took it over. */
    private var savedChatLine: String? = null
    /** Whether the search was put on the chat line this tick, or left to the overlay. */
    @JvmField
    var searchInChat: Boolean = false
    /** The colour tag taken from the chat line's prefix, put before the search. */
    private var chatColour: String = ""

    private var context: PluginContext? = null
    /**
     * Stays -1 until start registers the action that the menu listener attaches.
     */
    private var searchAction: Int = -1
    /**
     * The single Size object is reused by each overlay render, so the value it returns is
     * overwritten on the next frame.
     */
    private val size: Size = Size()

    private val tickListener: EventListener<ClientTick> = EventListener { _ ->
        context?.client()?.let { tick(it) }
    }

    /**
     * Adds "Search" only to components of the travel log that rowCode maps to a row. Components 14
     * to 77 qualify, so other parts of the log get no entry.
     */
    private val menuListener: EventListener<MenuEntryAdded> = EventListener { event ->
        val ctx = context ?: return@EventListener
        val client = ctx.client() ?: return@EventListener
        if (!enabled) return@EventListener
        if (event.target != MenuTarget.WIDGET) return@EventListener
        if (event.widgetId ushr 16 != TRAVEL_LOG) return@EventListener
        if (rowCode(event.widgetId and 0xFFFF) != null) {
            client.addMenuEntry("Search", searchAction)
        }
    }

    /**
     * Consumes every typed key while typing, so the game never sees it. Only printable ASCII is
     * added, and only while the search is shorter than MAX_SEARCH.
     */
    private val keyTypedListener: EventListener<KeyTyped> = EventListener { event ->
        if (!typing) return@EventListener
        event.consume()
        val char = event.keyChar
        if (char.code in 0x20..0x7E && search.length < MAX_SEARCH) search.append(char)
    }

    /**
     * Escape stops typing and clears the search. Enter stops typing but keeps the search, so the
     * log stays filtered by it. Other keys are not consumed.
     */
    private val keyPressedListener: EventListener<KeyPressed> = EventListener { event ->
        if (!typing) return@EventListener
        when (event.keyCode) {
            KEY_ESCAPE -> {
                typing = false
                search.setLength(0)
                event.consume()
            }
            KEY_ENTER -> {
                typing = false
                event.consume()
            }
            KEY_BACKSPACE -> {
                if (search.isNotEmpty()) search.setLength(search.length - 1)
                event.consume()
            }
        }
    }

    /**
     * Any change of game state drops both the typing mode and the search.
     */
    private val stateListener: EventListener<GameStateChanged> = EventListener {
        typing = false
        search.setLength(0)
    }

    /**
     * Reacts only to settings of this plugin and re-reads all of them.
     */
    private val settingListener: EventListener<SettingChanged> = EventListener { event ->
        if (event.pluginId != DESCRIPTOR.id) return@EventListener
        readSettings(context?.config() ?: return@EventListener)
    }

    /**
     * Joins the arguments with spaces and puts at most MAX_SEARCH characters into the search,
     * which also filters an open log on the next tick. The printed matches use the full,
     * untruncated text. For "canifis" it prints ALQ, BKR and CKS, each with its destination,
     * separated by "; ".
     */
    private val command: CommandHandler = CommandHandler { _, args ->
        val ctx = context ?: return@CommandHandler
        val client = ctx.client() ?: return@CommandHandler
        if (args.isEmpty()) {
            client.consolePrint("::fairyring <text>: the codes whose letters or destination hold it (the travel log, when open, is searched by it too).")
            return@CommandHandler
        }
        val text = args.joinToString(" ")
        search.setLength(0)
        search.append(text.take(MAX_SEARCH))
        val hits = matching(text)
        client.consolePrint(
            if (hits.isEmpty()) "No fairy ring code matches \"$text\"."
            else hits.joinToString("; ") { "$it: ${DESTINATIONS[it]}" },
        )
    }

    /** Shows the search while it isn't on the chat line. */
    @JvmField
    val prompt: PanelOverlay = object : PanelOverlay("FairyRingsSearch") {
        override fun render(g: Graphics, view: Viewport): Size? {
            // Returns null to hide the panel unless a search is being typed, it is not shown on
            // the chat line, and the font is loaded.
            if (!typing || searchInChat || !g.fontReady()) return null
            g.font(2)
            val title = "Search the travel log (Enter keeps it, Escape clears it)"
            val body = search.toString() + "_"
            // The panel is as wide as the wider of the two lines plus 4 pixels on each side, and
            // two font lines tall plus spacing.
            val width = maxOf(g.textWidth(title), g.textWidth(body)) + 8
            val height = g.fontHeight() * 2 + 10
            g.fillRect(0, 0, width, height, backgroundColour)
            g.text(4, g.fontHeight() + 2, title, TITLE_COLOUR, SHADOW)
            g.text(4, g.fontHeight() * 2 + 6, body, WHITE, SHADOW)
            return size.set(width, height)
        }
    }

    /**
     * The settings are declared before readSettings reads them, and the menu action is registered
     * before the menu listener can attach it.
     */
    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Fairy Rings", def = true)
        s.toggle("autoOpen", "Open search automatically", def = true)
        readSettings(context.config())
        searchAction = context.registerMenuAction { _, _, _, _ -> startSearch() }
        prompt.priority = 0.75f
        prompt.position = OverlayPosition.TOP_CENTER
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.CLIENT_TICK, tickListener)
        context.events().subscribe(Events.MENU_ENTRY_ADDED, menuListener)
        context.events().subscribe(Events.KEY_TYPED, keyTypedListener)
        context.events().subscribe(Events.KEY_PRESSED, keyPressedListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.addOverlay(prompt)
        context.registerCommand("fairyring", command)
    }

    /**
     * showSearch runs with typing already false so that the chat line gets its text back. Clearing
     * context afterwards makes the tick, menu, setting and command handlers do nothing.
     */
    override fun stop() {
        typing = false
        context?.client()?.let {
            showSearch(it)
            restore(it)
        }
        context = null
        typing = false
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", defaultValue = true)
        autoOpen = config.getBoolean("autoOpen", defaultValue = true)
        // Disabling gives the dial labels and log rows their server text back straight away,
        // because tick no longer touches them.
        if (!enabled) {
            typing = false
            context?.client()?.let { restore(it) }
        }
    }

    @JvmStatic
    fun startSearch() {
        search.setLength(0)
        typing = true
    }

    /** The dialled code, letter by letter. */
    @JvmStatic
    fun dialledCode(client: ClientApi): String {
        val code = StringBuilder()
        for (i in DIAL_VARBITS.indices) {
            // With the three varbits at 0, 1 and 2, the code reads 'a', 'l' and 'r', giving "ALR".
            code.append(DIAL_LETTERS[i][client.varbit(DIAL_VARBITS[i]) and 3].uppercaseChar())
        }
        return code.toString()
    }

    /** The code shown on a travel log component, null if it isn't a row. */
    @JvmStatic
    fun rowCode(component: Int): String? {
        // Component 14 is row 0 and gives "AIP". Component 77 is row 63 and gives "DLS", because
        // 63/16 = 3, (63/4)%4 = 3 and 63%4 = 3. Components 13 and 78 give null.
        val row = component - FIRST_ROW
        if (row !in 0 until ROWS) return null
        return "${LOG_LETTERS[0][row / 16]}${LOG_LETTERS[1][(row / 4) % 4]}${LOG_LETTERS[2][row % 4]}".uppercase()
    }

    /** The travel log component a code's row lives on. */
    @JvmStatic
    fun rowOf(code: String): Int {
        // This reverses rowCode and expects three letters from the LOG_LETTERS alphabets. For
        // "CKS" it gives 14 + 2·16 + 2·4 + 3 = 57.
        val letters = code.lowercase()
        return FIRST_ROW +
            LOG_LETTERS[0].indexOf(letters[0]) * 16 +
            LOG_LETTERS[1].indexOf(letters[1]) * 4 +
            LOG_LETTERS[2].indexOf(letters[2])
    }

    /** Every code whose letters or destination hold the search, in order. */
    @JvmStatic
    fun matching(text: String): List<String> {
        // Codes are compared with spaces removed, so "a k q" finds AKQ. Destinations are compared
        // with the trimmed text as typed. An empty or blank search keeps every code, in the map's
        // order.
        val needle = text.trim().lowercase()
        val compact = needle.replace(" ", "")
        return DESTINATIONS.keys.filter { code ->
            needle.isEmpty() ||
                code.lowercase().contains(compact) ||
                DESTINATIONS[code]!!.lowercase().contains(needle)
        }
    }

    /**
     * The leading break puts the destination on its own line below what the row shows.
     */
    @JvmStatic
    fun rowText(code: String): String = "<br>${DESTINATIONS[code]}"

    private fun tick(client: ClientApi) {
        // While disabled or logged out, only the chat line is handed back. Dial labels and log
        // rows are given back by readSettings or stop, not here.
        if (!enabled || client.gameState() != GameState.LOGGED_IN) {
            typing = false
            showSearch(client)
            return
        }
        labelDial(client)
        val log = client.widget(TRAVEL_LOG, LIST)
        val open = log != null && log.isDrawnThisFrame()
        // When the log opens, every cached text is forgotten, because the server may have
        // rewritten the rows, and the search starts empty. It is made ready for typing only if
        // autoOpen is on.
        if (open && !logWasOpen) {
            serverText.fill(null)
            ourText.fill(null)
            laidOutFor = null
            search.setLength(0)
            typing = autoOpen
        } else if (!open && logWasOpen) {
            typing = false
            search.setLength(0)
        }
        logWasOpen = open
        if (open) fillLog(client)
        showSearch(client)
    }

    /** Puts the search on the chat line while typing, and gives the line back after. */
    @JvmStatic
    fun showSearch(client: ClientApi) {
        // The chat line is this component, the one whose text the search takes over.
        val line = client.widget(137, 55)
        if (!typing) {
            val saved = savedChatLine
            // The saved text goes back only if the line still shows the filter label, so text the
            // game has put there since is not overwritten.
            if (saved != null && line != null && line.text()?.startsWith(FILTER_LABEL) == true) line.setText(saved)
            savedChatLine = null
            searchInChat = false
            return
        }
        if (line == null || line.isHidden()) {
            searchInChat = false
            return
        }
        // The existing text is saved once per typing session, on the first tick the line is free.
        // Later ticks only refresh the label.
        if (savedChatLine == null) {
            // Without a prefix from KeyRemapping the overlay shows the search instead.
            val own = KeyRemapping.prefix(line.text().orEmpty()) ?: run {
                searchInChat = false
                return
            }
            savedChatLine = line.text().orEmpty()
            chatColour = own.substring(own.indexOf(": ") + 2)
        }
        // With search "can", this gives FILTER_LABEL, then the saved colour tag, then "can*". The
        // line is written only when it differs.
        val label = FILTER_LABEL + chatColour + search + "*"
        if (line.text() != label) line.setText(label)
        searchInChat = true
    }

    /** Labels the teleport buttons with the dialled code's destination. */
    private fun labelDial(client: ClientApi) {
        // Nothing happens unless one of the two teleport buttons is drawn this frame.
        if (client.widget(DIAL, TELEPORT_BUTTON)?.isDrawnThisFrame() != true &&
            client.widget(DIAL, TELEPORT_BUTTON_2)?.isDrawnThisFrame() != true) return
        // A dialled code that is not in DESTINATIONS, such as "AIP", labels both buttons INVALID.
        val label = DESTINATIONS[dialledCode(client)] ?: INVALID
        for (button in intArrayOf(TELEPORT_BUTTON, TELEPORT_BUTTON_2)) {
            val widget = client.widget(DIAL, button) ?: continue
            if (widget.text() != label) widget.setText(label)
        }
    }

    /** Empties the travel log rows that don't match the search, and lays the list out again when any changed. */
    private fun fillLog(client: ClientApi) {
        val draft = search.toString()
        // A changed search forces a relayout even when no row text changes.
        var moved = draft != laidOutFor
        val keep = matching(draft).toHashSet()
        for (row in 0 until ROWS) {
            val widget = client.widget(TRAVEL_LOG, FIRST_ROW + row) ?: continue
            val text = widget.text().orEmpty()
            // Text this plugin didn't put there is the server's.
            if (ourText[row] == null || text != ourText[row]) serverText[row] = text
            val code = rowCode(FIRST_ROW + row)!!
            // Rows whose code has no destination are always blanked, even when the search is
            // empty.
            val want = if (code in keep) rowText(code) else ""
            if (text != want) {
                widget.setText(want)
                moved = true
            }
            ourText[row] = want
        }
        // The list script runs only when the search changed or some row's text had to be
        // rewritten, so ticks where nothing changes do no relayout.
        if (moved) {
            laidOutFor = draft
            relayout()
        }
    }

    /** Close path: hand the labels back and let the cs2 settle them. */
    @JvmStatic
    fun restore(client: ClientApi) {
        for (button in intArrayOf(TELEPORT_BUTTON, TELEPORT_BUTTON_2)) {
            // The buttons are reset even when the dial is not open.
            client.widget(DIAL, button)?.setText(TELEPORT_TEXT)
        }
        // Without filtering applied since the last open, the rows hold the server's text, and
        // nothing more is reset.
        if (laidOutFor == null) return
        for (row in 0 until ROWS) {
            val text = serverText[row] ?: continue
            client.widget(TRAVEL_LOG, FIRST_ROW + row)?.setText(text)
        }
        laidOutFor = null
        // Clearing logWasOpen makes an open log count as newly opened on the next tick, which
        // clears the caches before filtering starts again.
        logWasOpen = false
        relayout()
    }

    private fun relayout() {
        // Runs the list component's load script again through a hook request, so the list is laid
        // out again around the rows that are now empty. Nothing is run when the component or its
        // script is missing.
        val list = Interface.getComponent(48168973) ?: return
        HookRequest().apply {
            source = list
            params = list.onLoadScript ?: return
        }.run(CS2Executor.Companion::executeHookInner)
    }

    // Key codes of the client's key events.
    private const val KEY_ESCAPE = 13
    private const val KEY_ENTER = 84
    private const val KEY_BACKSPACE = 85
}
