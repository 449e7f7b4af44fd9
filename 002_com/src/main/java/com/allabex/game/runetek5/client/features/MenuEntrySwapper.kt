package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.MenuEntry
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MenuBuilt
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Menu entry swapper: per-entity left-click and shift-click behaviour.
 *
 * Hold Shift and right-click an npc, object, ground item or item and the menu
 * gets "Swap shift click: <option>" and "Swap left click: <option>" entries
 * for every option the thing has, plus "Walk here" for world entities, and
 * reset entries when a choice is already saved. The choice is saved in the
 * plugin config, keyed by the entity's type id.
 *
 * When a menu is built, the saved option for the entities noted during that
 * build is moved to the top of the menu. With Shift held and no saved choice,
 * "Walk here" can be promoted instead for the kinds opted in. "Remove dead
 * npc menus" drops the entries of npcs that are dying.
 */
object MenuEntrySwapper : Plugin {

    @JvmField
    val DESCRIPTOR: PluginDescriptor = PluginDescriptor(
        "menuswapper",
        "Menu Entry Swapper",
        "2",
        40,
        "Choose what left click and Shift-click do on npcs, objects, ground items and items (hold Shift and right-click one). Can also make Shift-click walk and hide the menus of dead npcs.",
        "Fenwick"
    )

    /* entity kinds; config keys are built by key() */
    const val KIND_NPC = 0
    const val KIND_LOC = 1
    const val KIND_GROUND = 2
    const val KIND_ITEM = 3
    const val KIND_WIDGET = 4
    /**
     * The order must match the KIND_ constants, because key() indexes this array by kind.
     */
    private val KIND_NAMES = arrayOf("npc", "loc", "ground", "item", "ui")

    /* menu click types belonging to each world kind (as the client's menu builder gives them) */
    private val NPC_TYPES = intArrayOf(9, 10, 11, 12, 13, 1003, 8)
    private val LOC_TYPES = intArrayOf(3, 4, 5, 6, 1001, 1002, 2)
    private val GROUND_TYPES = intArrayOf(18, 19, 20, 21, 22, 1004, 17)

    /* offset added to click types of deprioritised entries */
    private const val LEVEL_PENALTY = 2000
    /* interface id of the backpack */
    private const val BACKPACK = 149

    const val WALK_HERE = "Walk here"

    @JvmField
    var enabled: Boolean = true
    private var leftClickCustomization: Boolean = true
    private var shiftClickCustomization: Boolean = true
    private var npcCustomization: Boolean = true
    private var objectCustomization: Boolean = true
    private var groundItemCustomization: Boolean = true
    private var npcShiftClickWalkHere: Boolean = false
    private var objectShiftClickWalkHere: Boolean = false
    private var groundItemShiftClickWalkHere: Boolean = false
    private var removeDeadNpcMenus: Boolean = false

    /** Menu entries promoted to the top since loading. */
    @JvmField
    var swaps: Int = 0

    private var context: PluginContext? = null

    /* entities noted while the current menu is being built (bounded; the
       oldest is dropped when full)
     */
    private const val MAX_SUBJECTS = 8
    private val subjectKinds: IntArray = IntArray(MAX_SUBJECTS)
    private val subjectIds: IntArray = IntArray(MAX_SUBJECTS)
    private val subjectWidgets: IntArray = IntArray(MAX_SUBJECTS) /* widget menus: packed widget id */
    private var subjectCount: Int = 0

    /* registered menu action ids: one per option slot for left click and
       shift-click, plus the walk-here choices
     */
    private val swapLeft: IntArray = IntArray(MAX_OPTIONS)
    private val swapShift: IntArray = IntArray(MAX_OPTIONS)
    private var walkLeft: Int = -1
    private var walkShift: Int = -1

    /* scratch option list filled by optionsOf, and the action ids of the two
       reset entries
     */
    private val options: Array<String?> = arrayOfNulls(MAX_OPTIONS)
    private var resetLeft: Int = -1
    private var resetShift: Int = -1

    /**
     * The menu is processed only after it is built, once offer() has noted every subject.
     */
    private val menuListener: EventListener<MenuBuilt> = EventListener { apply() }
    private val entryListener: EventListener<MenuEntryAdded> = EventListener { event -> offer(event) }
    /**
     * Settings changes from other plugins are ignored.
     */
    private val settingListener: EventListener<SettingChanged> = EventListener { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.config()?.let { cfg -> readSettings(cfg) }
    }

    private val toggle: CommandHandler = CommandHandler { _, _ ->
        val ctx = context ?: return@CommandHandler
        // The toggled state is saved straight away, so it survives a restart and readSettings()
        // picks it up again.
        enabled = !enabled
        ctx.config().setBoolean("enabled", enabled)
        ctx.config().save()
        ctx.client().consolePrint(if (enabled) "Menu entry swapper on." else "Menu entry swapper off.")
    }

    override fun start(context: PluginContext) {
        this.context = context
        readSettings(context.config())
        context.settings().toggle("enabled", "Menu entry swapper", true)
        context.settings().toggle("leftClickCustomization", "Customisable left click", true)
        context.settings().toggle("shiftClickCustomization", "Customisable Shift-click", true)
        context.settings().toggle("npcCustomization", "Customise npcs", true)
        context.settings().toggle("objectCustomization", "Customise objects", true)
        context.settings().toggle("groundItemCustomization", "Customise ground items", true)
        context.settings().toggle("npcShiftClickWalkHere", "Npcs: Shift-click Walk here", false)
        context.settings().toggle("objectShiftClickWalkHere", "Objects: Shift-click Walk here", false)
        context.settings().toggle("groundItemShiftClickWalkHere", "Ground items: Shift-click Walk here", false)
        context.settings().toggle("removeDeadNpcMenus", "Remove dead npc menus", false)

        /* one action per option slot, then the walk-here and reset actions */
        for (i in 0 until MAX_OPTIONS) {
            // Each action gets its own slot, so the action id alone tells choose() which option
            // was picked.
            val slot = i
            swapLeft[i] = context.registerMenuAction { t, p1, p2, id -> choose(t, p1, p2, id, slot, false) }
            swapShift[i] = context.registerMenuAction { t, p1, p2, id -> choose(t, p1, p2, id, slot, true) }
        }
        // Slot -1 tells choose() to store Walk here instead of reading an option.
        walkLeft = context.registerMenuAction { t, p1, p2, id -> choose(t, p1, p2, id, -1, false) }
        walkShift = context.registerMenuAction { t, p1, p2, id -> choose(t, p1, p2, id, -1, true) }
        resetLeft = context.registerMenuAction { t, p1, p2, id -> reset(t, p1, p2, id, false) }
        resetShift = context.registerMenuAction { t, p1, p2, id -> reset(t, p1, p2, id, true) }
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.MENU_ENTRY_ADDED, entryListener)
        context.events().subscribe(Events.MENU_BUILT, menuListener)
        context.registerCommand("menuswapper", toggle)
    }

    override fun stop() {
        // Clearing the context makes every handler return early; subjects are cleared too, so a
        // later start() begins with none.
        context = null
        subjectCount = 0
    }

    private fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        leftClickCustomization = config.getBoolean("leftClickCustomization", true)
        shiftClickCustomization = config.getBoolean("shiftClickCustomization", true)
        npcCustomization = config.getBoolean("npcCustomization", true)
        objectCustomization = config.getBoolean("objectCustomization", true)
        groundItemCustomization = config.getBoolean("groundItemCustomization", true)
        npcShiftClickWalkHere = config.getBoolean("npcShiftClickWalkHere", false)
        objectShiftClickWalkHere = config.getBoolean("objectShiftClickWalkHere", false)
        groundItemShiftClickWalkHere = config.getBoolean("groundItemShiftClickWalkHere", false)
        removeDeadNpcMenus = config.getBoolean("removeDeadNpcMenus", false)
    }

    @JvmStatic
    fun key(kind: Int, id: Int, widgetId: Int, shift: Boolean): String = buildString {
        append(KIND_NAMES[kind])
        if (shift) append("_shift")
        if (kind == KIND_WIDGET) append('_').append(widgetId)
        append('_').append(id)
    }

    /**
     * The entity kind for a menu entry's click type, or -1 when the type
     * belongs to none of them.
     */
    @JvmStatic
    fun kindOf(clickType: Int, param1: Int, itemId: Int): Int {
        // Entries pushed down the menu carry their click type plus LEVEL_PENALTY, so it is
        // stripped first; e.g. 2009 becomes 9, which is in NPC_TYPES, so the entry is an npc.
        val type = if (clickType >= LEVEL_PENALTY) clickType - LEVEL_PENALTY else clickType
        if (type in NPC_TYPES) return KIND_NPC
        if (type in LOC_TYPES) return KIND_LOC
        if (type in GROUND_TYPES) return KIND_GROUND
        /* item clicks in the backpack are items; item clicks on any other
           interface are ui widget clicks
         */
        if (itemId >= 0 && (type == 57
                || type == 1007 || type == 25)) {
            // The top 16 bits of param1 hold the interface id; e.g. param1 = (149 shl 16) or 3
            // gives 149, which is BACKPACK, so the entry is KIND_ITEM.
            return if ((param1 ushr 16) == BACKPACK) KIND_ITEM else KIND_WIDGET
        }
        return -1
    }

    private fun kindOf(target: MenuTarget, widgetId: Int): Int = when (target) {
        MenuTarget.NPC -> KIND_NPC
        MenuTarget.LOC -> KIND_LOC
        MenuTarget.GROUND_ITEM -> KIND_GROUND
        MenuTarget.WIDGET ->
            if ((widgetId ushr 16) == BACKPACK) KIND_ITEM else KIND_WIDGET
        else -> -1
    }

    /** Kinds enabled in the plugin settings; items and widgets always are. */
    private fun customisable(kind: Int): Boolean = when (kind) {
        KIND_NPC -> npcCustomization
        KIND_LOC -> objectCustomization
        KIND_GROUND -> groundItemCustomization
        else -> true
    }

    /* fills options with the entity's options and returns how many there are */
    private fun optionsOf(client: ClientApi, kind: Int, id: Int, widgetId: Int): Int {
        var n = 0
        when (kind) {
            KIND_NPC -> client.npcType(id)?.let { for (i in 0 until 5) n = addOption(n, it.action(i)) }
            KIND_LOC -> client.locType(id)?.let { for (i in 0 until 5) n = addOption(n, it.action(i)) }
            KIND_GROUND -> client.item(id)?.let {
                for (i in 0 until 5) n = addOption(n, it.groundAction(i))
            }
            KIND_ITEM -> client.item(id)?.let {
                /* the item's inventory options plus use and drop */
                for (i in 0 until 5) n = addOption(n, it.inventoryAction(i))
                // Use and Drop are added after the item's own actions, so they take the last
                // slots, unless the cap has already been reached.
                n = addOption(n, "Use")
                n = addOption(n, "Drop")
            }
            /* widget options come from the widget itself */
            KIND_WIDGET -> client.widgetById(widgetId)?.let {
                for (i in 0 until it.actionCount()) n = addOption(n, it.action(i))
            }
        }
        return n
    }

    private fun nameOf(client: ClientApi, kind: Int, id: Int): String =
        when (kind) {
            KIND_NPC -> client.npcType(id)?.name()
            KIND_LOC -> client.locType(id)?.name()
            else -> client.item(id)?.name()
        } ?: "it"

    /** Notes the entity of the entry just added and, while Shift is held,
        adds the swap and reset entries for it. */
    private fun offer(event: MenuEntryAdded) {
        val client = context?.client() ?: return
        if (!enabled) return
        val kind = kindOf(event.target, event.widgetId)
        // Widget entries with no item are ignored, because the key for a widget uses the item id.
        if (kind < 0 || (event.target == MenuTarget.WIDGET && event.itemId < 0)) return
        /* npcs are keyed by their type id, widget items by their item id */
        val id =
            if (kind == KIND_NPC) {
                // Npcs are stored by type id, not by index, so every npc of one type shares a
                // choice; if the npc at that index is gone, nothing is noted.
                client.npcByIndex(event.id)?.typeId() ?: return
            } else if (event.target == MenuTarget.WIDGET) event.itemId else event.id
        note(kind, id, event.widgetId)
        /* hold shift to show the swapper menu entries */
        if (!client.isKeyHeld(81) || !customisable(kind) ||
            (!leftClickCustomization && !shiftClickCustomization)) return
        val config = context?.config() ?: return
        val count = optionsOf(client, kind, id, event.widgetId)
        // A reset entry is only shown when a non-empty choice is saved; an empty stored value
        // counts as no choice.
        if (shiftClickCustomization && config.get(key(kind, id, event.widgetId, true), "").isNotEmpty()) client.addMenuEntry("Reset shift click", resetShift)
        if (leftClickCustomization && config.get(key(kind, id, event.widgetId, false), "").isNotEmpty()) client.addMenuEntry("Reset left click", resetLeft)
        /* items and widgets take no walk entry */
        if (shiftClickCustomization) {
            // Only world kinds get a walk entry, which matches applyWalkHere() having no setting
            // for items or widgets.
            if (kind != KIND_ITEM && kind != KIND_WIDGET) client.addMenuEntry("Swap shift click: Walk here", walkShift)
            // Slot k is always paired with the action id at index k, which keeps the entry text
            // and the handler's slot in step.
            for (k in count - 1 downTo 0) client.addMenuEntry("Swap shift click: ${options[k]}", swapShift[k])
        }
        if (leftClickCustomization) {
            if (kind != KIND_ITEM && kind != KIND_WIDGET) client.addMenuEntry("Swap left click: Walk here", walkLeft)
            for (k in count - 1 downTo 0) client.addMenuEntry("Swap left click: ${options[k]}", swapLeft[k])
        }
    }

    private fun note(kind: Int, id: Int, widgetId: Int) {
        for (i in 0 until subjectCount) {
            // An entity is noted once per build, even if it adds several entries.
            if (subjectKinds[i] == kind && subjectIds[i] == id && subjectWidgets[i] == widgetId) return
        }
        // When the buffer is full, the others shift down one place; e.g. with 8 noted, the 9th
        // drops the first and ends up at index 7.
        if (subjectCount == MAX_SUBJECTS) {
            /* drop the oldest so the menu (built next) still sees the newest */
            for (i in 1 until MAX_SUBJECTS) {
                subjectKinds[i - 1] = subjectKinds[i]
                subjectIds[i - 1] = subjectIds[i]
                subjectWidgets[i - 1] = subjectWidgets[i]
            }
            subjectCount--
        }
        subjectKinds[subjectCount] = kind
        subjectIds[subjectCount] = id
        subjectWidgets[subjectCount] = widgetId
        subjectCount++
    }

    /** Swap action handler: store the chosen option and tell the player. */
    private fun choose(target: MenuTarget, param1: Int, param2: Int, id: Int,
                       slot: Int, shift: Boolean) {
        val client = context?.client() ?: return
        val config = context?.config() ?: return
        // Non-widget targets use widget id 0 when building the key.
        val widgetId = if (target == MenuTarget.WIDGET) param2 else 0
        val kind = kindOf(target, widgetId)
        if (kind < 0) return
        // As in offer(), the npc index becomes a type id so the key matches the one read when the
        // menu is built.
        val thing = if (kind == KIND_NPC) client.npcByIndex(id)?.typeId() ?: return else id
        // The options are read again at click time because the scratch array is shared; a slot at
        // or past the current count stores nothing.
        val option = if (slot < 0) "Walk here" else (if (slot < optionsOf(client, kind, thing, widgetId)) options[slot] else null) ?: return
        val storeKey = key(kind, thing, widgetId, shift)
        config.set(storeKey, option)
        config.save()
        client.chatMessage((if (shift) "Shift-click on " else "Left click on ") + nameOf(client, kind, thing) + " is now " + option + ".")
    }

    /** Reset action: forget the saved override for the entry's entity. */
    private fun reset(target: MenuTarget, param1: Int, param2: Int, id: Int,
                      shift: Boolean) {
        val client = context?.client() ?: return
        val config = context?.config() ?: return
        val widgetId = if (target == MenuTarget.WIDGET) param2 else 0
        val kind = kindOf(target, widgetId)
        if (kind < 0) return
        val thing = if (kind == KIND_NPC) client.npcByIndex(id)?.typeId() ?: return else id
        config.remove(key(kind, thing, widgetId, shift))
        config.save()
        client.chatMessage((if (shift) "Shift-click on " else "Left click on ") + nameOf(client, kind, thing) +
            " has been reset.")
    }

    @JvmStatic
    fun apply() {
        val client = context?.client() ?: return
        // Subjects are still cleared while disabled, so turning the plugin on later does not apply
        // stale ones.
        if (!enabled) {
            subjectCount = 0
            return
        }
        val config = context?.config()
        val shift = client.isKeyHeld(81)
        if (removeDeadNpcMenus) {
            // The loop runs backwards so removing entry i never shifts the entries that are still
            // to be checked.
            for (i in client.menuEntryCount() - 1 downTo 0) {
                val entry = client.menuEntry(i) ?: continue
                if (kindOf(entry.clickType(), entry.param1(), entry.itemId()) != KIND_NPC) continue
                /* dying npcs lose their entries */
                client.npcByIndex(entry.entityUid().toInt())?.takeIf { it.isDying() }?.let { client.removeMenuEntry(i) }
            }
        }
        // Walk here is only tried when no saved choice was promoted, so a saved option takes
        // priority over the Shift walk setting.
        val done = config != null && applyChosen(client, config, shift)
        if (!done && shift) applyWalkHere(client)
        // Subjects belong to a single menu build; clearing them stops entities from an earlier
        // menu from affecting the next one.
        subjectCount = 0
    }

    /** Promote a saved choice in the menu; true when one was found (so the
        walk fallback doesn't also run this build). */
    private fun applyChosen(client: ClientApi,
                            config: PluginConfig, shift: Boolean): Boolean {
        // Subjects are checked newest first, and the first one that promotes successfully ends the
        // search.
        for (s in subjectCount - 1 downTo 0) {
            val kind = subjectKinds[s]
            val chosen = config.get(key(kind, subjectIds[s], subjectWidgets[s], shift), "")
            if (chosen.isNotEmpty() && promote(client, kind, subjectIds[s], subjectWidgets[s], chosen)) return true
        }
        return false
    }

    /** With one of the kinds opted in, promote walk-here when it's available. */
    private fun applyWalkHere(client: ClientApi) {
        for (s in 0 until subjectCount) {
            val kind = subjectKinds[s]
            val shiftWalk = when (kind) {
                KIND_NPC -> npcShiftClickWalkHere
                KIND_LOC -> objectShiftClickWalkHere
                KIND_GROUND -> groundItemShiftClickWalkHere
                else -> false
            }
            if (shiftWalk && promote(client, kind, subjectIds[s], 0, "Walk here")) return
        }
    }

    /**
     * Move the first built entry matching [option] to the top of the menu;
     * true when it is there. "Walk here" matches the walk entry, anything
     * else an entry of the same kind, type id [id] (and widget) with that option.
     */
    private fun promote(client: ClientApi, kind: Int, id: Int, widgetId: Int, option: String): Boolean {
        // Walk here is matched by click type rather than by text, and the comparison ignores case.
        val walk = option.equals("Walk here", ignoreCase = true)
        for (i in 0 until client.menuEntryCount()) {
            val entry = client.menuEntry(i) ?: continue
            val hit = if (walk) entry.clickType() == 23
                else entryIs(client, entry, kind, id, widgetId, option)
            if (!hit) continue
            // An entry that is already at index 0 counts as a success but does not add to swaps.
            if (i == 0) return true
            // If the client refuses the move, the search stops and reports false instead of trying
            // a later match.
            if (!client.promoteMenuEntry(i)) return false
            swaps++
            return true
        }
        return false
    }

    private fun entryIs(client: ClientApi, entry: MenuEntry, kind: Int, id: Int, widgetId: Int, option: String): Boolean {
        return kindOf(entry.clickType(), entry.param1(), entry.itemId()) == kind &&
            (kind != KIND_WIDGET || entry.param1() == widgetId) &&
            ClientFeatures.plainText(entry.option()).equals(option, true) &&
            idOf(client, entry, kind) == id
    }

    /**
     * The type id an entry of [kind] belongs to, as offer() keys its entity: an npc's type from the
     * npc index in the uid, a loc's shown form from the base id in the uid's top half, a ground
     * item's id from the uid, and the item of an item or widget entry.
     */
    private fun idOf(client: ClientApi, entry: MenuEntry, kind: Int): Int = when (kind) {
        KIND_NPC -> client.npcByIndex(entry.entityUid().toInt())?.typeId() ?: -1
        KIND_LOC -> client.resolveLoc((entry.entityUid() ushr 32).toInt())
        KIND_GROUND -> entry.entityUid().toInt()
        else -> entry.itemId()
    }

    private fun addOption(count: Int, option: String?): Int {
        // Null, empty and Examine options are skipped, and anything past MAX_OPTIONS is dropped;
        // duplicate options are kept, each in its own slot.
        if (option == null || option.isEmpty() || count >= MAX_OPTIONS || option.equals("Examine", ignoreCase = true)) {
            return count
        }
        options[count] = option
        return count + 1
    }

    /**
     * This sets the size of options, swapLeft and swapShift, and so also how many per-slot actions
     * are registered.
     */
    private const val MAX_OPTIONS = 8
}
