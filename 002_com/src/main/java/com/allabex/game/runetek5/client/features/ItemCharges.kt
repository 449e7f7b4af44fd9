/*
 * Draws the remaining charges of recognised items over their icons in item grids and, when
 * enabled, as infoboxes for each worn item. start registers the settings, loads them through
 * readSettings and subscribes four listeners and a console command, each of which goes through the
 * nullable context. Frame draws and infobox updates ask charges for each item id, which caches
 * classify's result from the item's name and drink action. Chat messages and equipment changes
 * keep the binding necklace count, which is saved in the config under "bindingNecklace". The shown
 * flags, indexed by category, decide what is drawn and which infoboxes exist.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.Counter
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.ItemContainerChanged
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.text.Regex

/**
 * Shows how many charges are left on jewellery, potions, watering cans and other items with charges,
 * drawn over their icons and optionally in infoboxes for worn items. The binding necklace count is
 * read from its chat messages and kept in the config.
 */
object ItemCharges : Plugin {
    @JvmField
    val DESCRIPTOR =
        PluginDescriptor(
            id = "itemcharges",
            name = "Item Charges",
            version = "1",
            apiVersion = 40,
            description = "Shows the charges left on jewellery, potions, watering cans and other items " +
                "with charges.",
            author = "Quillmark",
        )

    /**
     * Category values are the first element of every charge array and index into shown, so each
     * must stay below its size of 11.
     */
    const val TELEPORT = 0
    const val POTION = 1
    const val IMPBOX = 2
    const val FUNGICIDE = 3
    const val WATERCAN = 4
    const val WATERSKIN = 5
    const val BELLOWS = 6
    const val FRUIT_BASKET = 7
    const val SACK = 8
    const val GUTHIX_REST = 9
    const val BINDING_NECKLACE = 10

    /**
     * This id never goes through classify: charges reports bindingCharges for it directly.
     */
    const val BINDING_NECKLACE_ID = 5521

    /** Teleport jewellery, matched by name prefix. */
    @JvmField val TELEPORT_NAMES = arrayOf(
        "amulet of glory", "ring of duelling", "games necklace", "skills necklace",
        "combat bracelet", "ring of slaying", "digsite pendant", "ferocious ring",
    )

    /**
     * Fruit and sack names must equal the whole lowercased name before the bracket, so "Apples(5)"
     * matches but "Rotten apples(5)" does not.
     */
    @JvmField val FRUIT_NAMES = arrayOf("apples", "oranges", "strawberries", "bananas", "tomatoes")
    @JvmField val SACK_NAMES = arrayOf("potatoes", "onions", "cabbages")

    /** Matches both "charge" and "charges". */
    @JvmField val BINDING_CHARGES = Regex(
        "You have (\\d+) charges? left before your Binding necklace disintegrates\\."
    )

    /**
     * Both messages are compared for exact equality after ClientFeatures.plainText.
     */
    const val BINDING_DISINTEGRATED = "Your Binding necklace has disintegrated."
    const val RECOIL_SHATTERED = "Your Ring of Recoil has shattered."

    /** A name followed by a bracketed charge count. */
    private val NAME_CHARGES = Regex("^(.*?)\\s*\\((\\d+)\\)$")

    /** Fungicide spray carries its charges as a trailing number, without brackets. */
    private val FUNGICIDE_CHARGES = Regex("^Fungicide spray (\\d+)$")

    /**
     * Upper bound for the potion fallback in classify.
     */
    private const val MAX_DOSES = 4
    /**
     * Number of inventory action slots, 0 to 4, searched for "Drink".
     */
    private const val ACTIONS = 5
    /**
     * Count the binding necklace is reset to after one is spent.
     */
    private const val BINDING_FULL = 16
    /**
     * Pixels below the grid cell's y at which the count text is drawn.
     */
    private const val TEXT_DROP = 15
    /**
     * Equipment container id, used both to filter container events and to read worn items.
     */
    const val WORN = 94
    /**
     * Opaque ARGB colours; the hex literals are Longs, so toInt wraps them to negative Ints.
     */
    private const val RED = 0xFFFF0000.toInt()
    private const val YELLOW = 0xFFFFFF00.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val SHADOW = 0xFF000000.toInt()

    @JvmField var enabled = true
    /**
     * colour tests the very low threshold first, so if lowWarning is not above veryLowWarning the
     * low colour never shows.
     */
    @JvmField var veryLowWarningColor: Int = RED
    @JvmField var lowWarningColor: Int = YELLOW
    @JvmField var veryLowWarning: Int = 1
    @JvmField var lowWarning: Int = 2
    /** Which categories to draw, by category index; potion doses are off by default. */
    @JvmField val shown = BooleanArray(11) { it != POTION }
    @JvmField var recoilNotification = false
    @JvmField var bindingNotification = true
    @JvmField var showInfoboxes = false
    /** The binding necklace count, persisted because only its chat messages report it. */
    @JvmField var bindingCharges = -1
    /** The most recent notification. */
    @JvmField var lastNotification: String? = null
    /** How many charge counts the last frame drew. */
    @JvmField var drawnLastFrame = 0
    /** Infoboxes shown for worn items, by equipment slot. */
    @JvmField val infoboxes = HashMap<Int, ChargeInfobox>()

    /** Charge categories and counts cached by item id; unrecognised items are cached with category -1. */
    private val known = HashMap<Int, IntArray>()

    /** Whether the binding necklace was worn at the last equipment change. */
    private var wasWearingBinding = false

    /**
     * Null before start and after stop; every use goes through a safe call, so listeners firing
     * then do nothing.
     */
    private var context: PluginContext? = null

    override fun start(context: PluginContext) {
        this.context = context

        context.settings().run {
            toggle("enabled", "Item Charges", true)
            colour("veryLowWarningColor", "Very low warning", RED, false)
            colour("lowWarningColor", "Low warning", YELLOW, false)
            number("veryLowWarning", "Very low warning", 1, 0, 1000, 1)
            number("lowWarning", "Low warning", 2, 0, 1000, 1)
            toggle("showTeleportCharges", "Teleport charges", true)
            toggle("showImpCharges", "Imp-in-a-box charges", true)
            toggle("showFungicideCharges", "Fungicide charges", true)
            toggle("showWateringCanCharges", "Watering can charges", true)
            toggle("showWaterskinCharges", "Waterskin charges", true)
            toggle("showBellowCharges", "Bellows charges", true)
            toggle("showBasketCharges", "Basket charges", true)
            toggle("showSackCharges", "Sack charges", true)
            toggle("recoilNotification", "Ring of recoil notification", false)
            toggle("showBindingNecklaceCharges", "Binding necklace charges", true)
            toggle("bindingNotification", "Binding necklace notification", true)
            toggle("showInfoboxes", "Infoboxes", false)
            toggle("showPotionDoseCount", "Potion doses", false)
            toggle("showGuthixRestDoses", "Guthix rest doses", true)
        }
        // Settings are read before any listener is subscribed, so the first frame already uses
        // stored values.
        readSettings(context.config())

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.FRAME_DRAW, frameListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.ITEM_CONTAINER_CHANGED, containerListener)
        context.registerCommand("itemcharges", toggle)
    }

    override fun stop() {
        // Infoboxes are removed before context is cleared, because removeInfoboxes reaches the
        // client only through context.
        removeInfoboxes()
        context = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        veryLowWarningColor = config.getColour("veryLowWarningColor", RED)
        lowWarningColor = config.getColour("lowWarningColor", YELLOW)
        veryLowWarning = config.getInt("veryLowWarning", 1)
        lowWarning = config.getInt("lowWarning", 2)
        shown[TELEPORT] = config.getBoolean("showTeleportCharges", true)
        shown[IMPBOX] = config.getBoolean("showImpCharges", true)
        shown[FUNGICIDE] = config.getBoolean("showFungicideCharges", true)
        shown[WATERCAN] = config.getBoolean("showWateringCanCharges", true)
        shown[WATERSKIN] = config.getBoolean("showWaterskinCharges", true)
        shown[BELLOWS] = config.getBoolean("showBellowCharges", true)
        shown[FRUIT_BASKET] = config.getBoolean("showBasketCharges", true)
        shown[SACK] = config.getBoolean("showSackCharges", true)
        recoilNotification = config.getBoolean("recoilNotification", false)
        shown[BINDING_NECKLACE] = config.getBoolean("showBindingNecklaceCharges", true)
        bindingNotification = config.getBoolean("bindingNotification", true)
        showInfoboxes = config.getBoolean("showInfoboxes", false)
        shown[POTION] = config.getBoolean("showPotionDoseCount", false)
        shown[GUTHIX_REST] = config.getBoolean("showGuthixRestDoses", true)
        bindingCharges = config.getInt("bindingNecklace", -1)
    }

    /** The text colour for a charge count, by the warning thresholds. */
    @JvmStatic
    fun colour(charges: Int): Int =
        when {
            charges <= veryLowWarning -> veryLowWarningColor
            charges <= lowWarning -> lowWarningColor
            else -> WHITE
        }

    /** An infobox showing the charges of a worn item. */
    class ChargeInfobox(@JvmField val item: Int, name: String, charges: Int) : Counter(name, charges) {
        init {
            itemId = item
            tooltip = name
        }

        /**
         * The colour is worked out on every call from the current count and thresholds, so setting
         * changes apply at once.
         */
        override fun textColour(): Int = colour(count)
    }

    /**
     * Recognises a charged item from its name, returning [category, charges], or null for anything
     * else. An otherwise unrecognised drinkable item with at most four doses counts as a potion.
     */
    @JvmStatic
    fun classify(name: String, drinkable: Boolean): IntArray? {
        // Tested first because fungicide has no brackets: "Fungicide spray 7" gives [FUNGICIDE,
        // 7]. The match is case-sensitive.
        FUNGICIDE_CHARGES.matchEntire(name)?.let {
            return intArrayOf(FUNGICIDE, it.groupValues[1].toInt())
        }

        // The lazy group and \s* drop spaces before the bracket: "Waterskin (3)" gives item
        // "waterskin" and 3. Names without a trailing bracketed number return null.
        val match = NAME_CHARGES.matchEntire(name) ?: return null
        val item = match.groupValues[1].lowercase()
        val charges = match.groupValues[2].toInt()

        // The first matching branch wins, so "Guthix rest(3)" is GUTHIX_REST even when drinkable,
        // and every named category is tried before the potion fallback.
        val type = when {
            TELEPORT_NAMES.any { item.startsWith(it) } -> TELEPORT
            item.startsWith("imp-in-a-box") -> IMPBOX
            item.startsWith("watering can") -> WATERCAN
            item.startsWith("waterskin") -> WATERSKIN
            item.startsWith("ogre bellows") -> BELLOWS
            FRUIT_NAMES.any { it == item } -> FRUIT_BASKET
            SACK_NAMES.any { it == item } -> SACK
            item.startsWith("guthix rest") -> GUTHIX_REST
            // the dose limit keeps stray bracketed numbers out
            drinkable && charges <= MAX_DOSES -> POTION
            else -> return null
        }

        return intArrayOf(type, charges)
    }

    /** The item's recognised charges [category, charges], or null. */
    @JvmStatic
    fun charges(client: ClientApi, itemId: Int): IntArray? {
        // Bypasses the cache so each new bindingCharges value, including -1, shows straight away.
        if (itemId == BINDING_NECKLACE_ID) return intArrayOf(BINDING_NECKLACE, bindingCharges)

        // A cached array is returned as it is, shared with the cache; the -1 marker returns null
        // without looking the item up again.
        known[itemId]?.let { return if (it[0] < 0) null else it }

        // Missing items or names are not cached, so they are looked up again on the next call.
        val item = client.item(itemId) ?: return null
        val name = item.name() ?: return null
        val drinkable = (0 until ACTIONS).any { item.inventoryAction(it) == "Drink" }
        val found = classify(name, drinkable)
        known[itemId] = found ?: intArrayOf(-1, 0)
        return found
    }

    private val frameListener = EventListener<FrameDraw> { event ->
        if (enabled) context?.client()?.let { drawCharges(event.graphics, it) }
    }

    /** Draws the charge count over every charged item shown in an item grid. */
    private fun drawCharges(g: Graphics, client: ClientApi) {
        // Reset before the early return so a frame that draws nothing reports 0.
        drawnLastFrame = 0
        if (!g.fontReady() || client.gameState() != GameState.LOGGED_IN) return

        ItemGrids.forEach(client) { itemId, _, x, y, _, _ ->
            val charge = charges(client, itemId) ?: return@forEach
            // Items whose category is switched off are skipped without counting.
            if (!shown[charge[0]]) return@forEach

            val count = charge[1]
            // A negative count, only possible for the binding necklace, is drawn as "?".
            g.text(x - 1, y + TEXT_DROP, if (count < 0) "?" else count.toString(), colour(count), SHADOW)
            drawnLastFrame++
        }
    }

    private val chatListener = EventListener<ChatMessage> { event ->
        if (enabled) context?.client()?.let { chat(it, event) }
    }

    @JvmStatic
    fun chat(client: ClientApi, event: ChatMessage) {
        // Only message types 0 and 4 are read
        if (event.type != 0 && event.type != 4) return
        // A null message ends handling here.
        val message = ClientFeatures.plainText(event.message ?: return)

        // let returns Unit when the count matches, so the when below runs only for messages that
        // are not a count.
        BINDING_CHARGES.matchEntire(message)?.let {
            setBindingCharges(client, it.groupValues[1].toInt())
        } ?: when {
            // The recoil ring keeps no count; its message only triggers a notification.
            message == RECOIL_SHATTERED && recoilNotification -> notify(client, "Your Ring of Recoil has shattered")
            message == BINDING_DISINTEGRATED -> bindingSpent(client)
            else -> Unit
        }
    }

    private fun setBindingCharges(client: ClientApi, charges: Int) {
        bindingCharges = charges
        // The count is saved on every change, since chat is its only source after a restart.
        context?.config()?.run { setInt("bindingNecklace", charges); save() }
        updateInfoboxes(client)
    }

    private fun bindingSpent(client: ClientApi) {
        if (bindingNotification) notify(client, BINDING_DISINTEGRATED)
        // A spent necklace resets to 16, so the next one starts full.
        setBindingCharges(client, BINDING_FULL)
    }

    private fun notify(client: ClientApi, text: String) {
        lastNotification = text
        client.notify(text)
    }

    /**
     * Only equipment changes matter; other containers are ignored.
     */
    private val containerListener = EventListener<ItemContainerChanged> { event ->
        if (event.containerId == WORN) context?.client()?.let { wornChanged(it) }
    }

    /** Detects the binding necklace unequipping while it has one charge left. */
    @JvmStatic
    fun wornChanged(client: ClientApi) {
        val wearing = wearing(client, BINDING_NECKLACE_ID)
        // Removing the necklace at 1 charge counts as spending it. The previous state must be
        // compared before it is overwritten below; it starts false, so the first change after
        // start cannot trigger this.
        if (wasWearingBinding && !wearing && bindingCharges == 1) bindingSpent(client)
        wasWearingBinding = wearing
        updateInfoboxes(client)
    }

    private fun wearing(client: ClientApi, itemId: Int): Boolean {
        // A missing equipment container counts as not wearing.
        val worn = client.itemContainer(WORN) ?: return false
        return (0 until worn.size()).any { worn.itemId(it) == itemId }
    }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            context?.config()?.let(::readSettings)
            context?.client()?.let(::updateInfoboxes)
        }
    }

    private val toggle = CommandHandler { _, _ ->
        showInfoboxes = !showInfoboxes
        context?.config()?.run { setBoolean("showInfoboxes", showInfoboxes); save() }
        context?.client()?.let(::updateInfoboxes)
        context?.client()?.consolePrint(if (showInfoboxes) "Item charge infoboxes on." else "Item charge infoboxes off.")
    }

    /** The charge of each worn item that holds one, in the infoboxes. */
    @JvmStatic
    fun updateInfoboxes(client: ClientApi) {
        val worn = client.itemContainer(WORN)
        // Disabled, infoboxes off or no equipment container all clear every infobox.
        if (!enabled || !showInfoboxes || worn == null) return removeInfoboxes()

        for (slot in 0 until worn.size()) {
            val itemId = worn.itemId(slot)
            // A negative id is an empty slot and is treated like an item without charges.
            val charge = if (itemId < 0) null else charges(client, itemId)
            val existing = infoboxes[slot]

            // Counts of zero or below, including the unknown binding count -1, get no infobox.
            if (charge == null || !shown[charge[0]] || charge[1] <= 0) {
                existing?.let { context?.removeInfoBox(it) }
                infoboxes.remove(slot)
            } else if (existing != null && existing.item == itemId) {
                existing.count = charge[1]
            } else {
                existing?.let { context?.removeInfoBox(it) }
                // A null item name becomes an empty label.
                val infobox = ChargeInfobox(itemId, client.itemName(itemId) ?: "", charge[1])
                infoboxes[slot] = infobox
                context?.addInfoBox(infobox)
            }
        }
    }

    private fun removeInfoboxes() {
        // Without a context the infoboxes cannot be removed from the client, but the map is still
        // cleared.
        infoboxes.values.forEach { context?.removeInfoBox(it) }
        infoboxes.clear()
    }
}
