package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MenuBuilt
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

/**
 * Item Prices: shows the Grand Exchange price and High Level Alchemy value of
 * the item under the cursor, in the tooltip.
 *
 * The itemprices command toggles the plugin.
 */
internal object PriceTooltips : Plugin {
    @JvmField
    val DESCRIPTOR =
        PluginDescriptor("itemprices", "Item Prices", "1", 40, description = "Shows the Grand Exchange and High Level Alchemy prices of an item in a tooltip.", author = "Quillon")

    /** Widget ids of the backpack and bank item lists. */
    const val BACKPACK = 0x950000
    /**
     * The bank list is matched by its full id; backpack items shown beside the bank are matched by
     * interface alone, the top sixteen bits.
     */
    const val BANK = 0x2FA005D
    const val BANK_BACKPACK_INTERFACE = 763
    const val BACKPACK_CONTAINER = 93
    const val BANK_CONTAINER = 95
    const val COINS = 995
    const val NATURE_RUNE = 561

    const val TEXT_COLOUR = "<col=eeeeee>"
    const val PROFIT_COLOUR = "<col=00ff00>"
    const val LOSS_COLOUR = "<col=ff0000>"

    // Settings.
    @JvmField
    var enabled = true
    @JvmField
    var showGEPrice = true
    @JvmField
    var showHAValue = true
    @JvmField
    var showAlchProfit = false
    @JvmField
    var showWhileAlching = true
    @JvmField
    var showEA = true
    @JvmField
    var hideInventory = false

    /** The item under the cursor, read off the last MenuBuilt. */
    private var hovered = -1
    private var hoveredStack = 0
    private var builtAt = -1

    /** An item priced regardless of the hover, while not negative. */
    @JvmField
    var testItem = -1
    @JvmField
    var testQuantity = 1

    /** What the tooltip says this frame. */
    @JvmField
    var shown: String? = null

    private var context: PluginContext? = null

    private val onMenuBuilt = EventListener<MenuBuilt> { context?.client()?.let(::menuBuilt) }
    @JvmField
    val overlay = Overlay { _, _ -> context?.client()?.let(::render) }
    private val onSetting = EventListener<SettingChanged> { if (it.pluginId == DESCRIPTOR.id) context?.config()?.let(::readSettings) }

    private val toggle =
        CommandHandler { _, _ ->
            enabled = !enabled
            // The toggle is saved at once, so it survives a restart like the settings menu does.
            context?.config()?.setBoolean("enabled", enabled)
            context?.config()?.save()
            context?.client()?.consolePrint(if (enabled) "Item prices enabled." else "Item prices disabled.")
        }

    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Item prices", true)
        s.toggle("showGEPrice", "Show Grand Exchange prices", true)
        s.toggle("showHAValue", "Show High Alchemy values", true)
        s.toggle("showAlchProfit", "Show High Alchemy profit", false)
        s.toggle("showWhileAlching", "Show prices while alching", true)
        s.toggle("showEA", "Show price each on stacks", true)
        s.toggle("hideInventory", "Hide tooltips on backpack items", false)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, onSetting)
        context.events().subscribe(Events.MENU_BUILT, onMenuBuilt)
        context.addOverlay(overlay)
        context.registerCommand("itemprices", toggle)
    }

    override fun stop() {
        // With the context gone the listeners and overlay do nothing, as each reaches the client
        // through it.
        context = null
        hovered = -1
        shown = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        showGEPrice = config.getBoolean("showGEPrice", true)
        showHAValue = config.getBoolean("showHAValue", true)
        showAlchProfit = config.getBoolean("showAlchProfit", false)
        showWhileAlching = config.getBoolean("showWhileAlching", true)
        showEA = config.getBoolean("showEA", true)
        hideInventory = config.getBoolean("hideInventory", false)
    }

    /** Reads the item under the cursor off the top entry of the menu just built. */
    private fun menuBuilt(client: ClientApi) {
        // Cleared before any early return, so a menu that names no priced item removes the
        // tooltip.
        hovered = -1
        builtAt = client.clientCycle()
        val top = (if (client.menuEntryCount() > 0) client.menuEntry(0) else null) ?: return
        val alching = isAlching(top.option(), top.target())
        val container = containerOf(top.param1(), alching) ?: return
        val items = client.itemContainer(container) ?: return
        val slot = top.param0()
        if (slot < 0 || slot >= items.size()) return
        val item = items.itemId(slot)
        if (item < 0) return
        // An entry naming an item must name this one, so a stale slot cannot price the wrong item.
        if (top.itemId() >= 0 && top.itemId() != item) return
        hovered = item
        hoveredStack = items.amount(slot)
    }

    @JvmStatic
    fun isAlching(
        option: String?,
        target: String?,
    ): Boolean = option != null && target != null && OpponentInfo.removeTags(option) == "Cast" && OpponentInfo.removeTags(target).contains("High Level Alchemy")

    /** The container each interface's items are read from, or null to draw nothing. */
    @JvmStatic
    fun containerOf(
        widgetId: Int,
        alching: Boolean,
    ): Int? {
        // Checked first so that no interface shows prices during an alch cast when that setting is
        // off.
        if (alching && !showWhileAlching) return null
        return when {
            // When hiding backpack tooltips, an alching hover still shows if prices while alching
            // are on; otherwise the backpack shows nothing.
            widgetId == BACKPACK -> if (hideInventory && (!showWhileAlching || !alching)) null else BACKPACK_CONTAINER
            widgetId == BANK -> BANK_CONTAINER
            widgetId ushr 16 == BANK_BACKPACK_INTERFACE -> BACKPACK_CONTAINER
            else -> null
        }
    }

    private fun render(client: ClientApi) {
        shown = null
        val test = testItem >= 0
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return
        // Only a menu built this cycle or the one before counts, so a hover left behind by an old
        // menu stops drawing a frame later.
        if (!test && (hovered < 0 || builtAt < client.clientCycle() - 1)) return
        val item = if (test) testItem else hovered
        val stack = if (test) testQuantity else hoveredStack
        val text = tooltip(client, item, stack) ?: return
        client.addTooltip(TEXT_COLOUR + text)
        shown = text
    }

    /** The tooltip text for an item and stack size, or null if it has no price at all. */
    @JvmStatic
    fun tooltip(
        client: ClientApi,
        itemId: Int,
        quantity: Int,
    ): String? {
        // Coins are never priced.
        if (itemId == COINS) return null
        // A negative price reads as zero, which drops the GE line.
        val ge = if (showGEPrice) client.itemPrice(itemId).coerceAtLeast(0) else 0
        val ha = if (showHAValue) client.itemHaPrice(itemId) else 0
        // Nature runes cost on top of every cast, so they net off the HA value.
        val nature = client.itemPrice(NATURE_RUNE).coerceAtLeast(0)
        // A zero or negative quantity is priced as a stack of one.
        return stackValueText(quantity.coerceAtLeast(1), ge, ha, nature)
    }

    /** The tooltip text for a stack, or null if it has neither price. */
    @JvmStatic
    fun stackValueText(
        quantity: Int,
        gePrice: Int,
        haValue: Int,
        naturePrice: Int,
    ): String? {
        // With neither price positive there is no line to show, and the overlay adds no tooltip.
        if (gePrice <= 0 && haValue <= 0) return null
        val text = StringBuilder()
        if (gePrice > 0) {
            // Widened before multiplying: a 2,000,000 gp price on a stack of 2,000 is four
            // billion, past Int.
            text.append("GE: ").append(GroundItemRules.quantityToStackSize(gePrice.toLong() * quantity)).append(" gp")
            each(text, quantity, gePrice.toLong())
        }
        if (haValue > 0) {
            if (gePrice > 0) text.append("</br>")
            text.append("HA: ").append(GroundItemRules.quantityToStackSize(haValue.toLong() * quantity)).append(" gp")
            each(text, quantity, haValue.toLong())
        }
        // The profit line needs both prices and a known nature rune price, or the net would be
        // misleading.
        if (showAlchProfit && haValue > 0 && gePrice > 0 && naturePrice > 0) {
            // Profit is per item in Long, so HA 1,200 less GE 900 less nature 180 gives 120, and
            // 120 times the stack cannot overflow Int.
            val profit = haValue.toLong() - gePrice - naturePrice
            text.append("</br>HA Profit: ")
                .append(if (profit > 0) PROFIT_COLOUR else LOSS_COLOUR)
                .append(GroundItemRules.quantityToStackSize(profit * quantity))
                .append(TEXT_COLOUR)
                .append(" gp")
            each(text, quantity, profit)
        }
        return text.toString()
    }

    /** Appends the price each, on stacks of more than one. */
    private fun each(
        text: StringBuilder,
        stack: Int,
        value: Long,
    ) {
        // The each value is always the unit price passed in, never divided from the stack total.
        if (showEA && stack > 1) text.append(" (").append(GroundItemRules.quantityToStackSize(value)).append(" ea)")
    }
}
