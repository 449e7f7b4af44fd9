/*
 * Shows an item's exchange price and alchemy value after its examine text, in three steps tied by
 * shared fields. A menu click whose option reads "Examine" records the item id, slot quantity and
 * click time. A later item-examine chat line within WAIT_MILLIS of that click turns them into a
 * price line, which is stored in queued. The next client tick adds that line to chat. start must
 * run first: every listener reaches the client through context, so none of them acts before start
 * or after stop.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MenuOptionClicked
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import lang.currentTimeMillis

// Adds an item's exchange price and alchemy value after its examine text.
object Examine : Plugin {
    @JvmField
    val DESCRIPTOR: PluginDescriptor = PluginDescriptor(
            id = "examine",
            name = "Examine",
            version = "1",
            apiVersion = 40,
            description = "Adds an item's exchange price and alchemy value after its examine text.",
            author = "Pixel")

    @JvmField
    var enabled = true

    /**
     * This is both the chat type that chat waits for and the type of the line that flush adds. If
     * the added line comes back as a chat event, pendingItem is already -1, so chat ignores it.
     */
    const val ITEM_EXAMINE = 27
    /**
     * priceLine returns null for this item id.
     */
    const val COINS = 995
    const val HIGHLIGHT = "<col=0000ff>"
    /**
     * Longest gap allowed between the examine click and its chat line.
     */
    const val WAIT_MILLIS = 5_000L

    /**
     * A value of -1 means no click is waiting. clicked sets it, and chat, stop and disabling the
     * plugin clear it.
     */
    @JvmField var pendingItem = -1
    @JvmField var pendingQuantity = 1
    @JvmField var pendingAt: Long = 0
    /**
     * Line waiting for the next tick, or null if none.
     */
    @JvmField var queued: String? = null

    // Replaceable time source.
    @JvmField var clock: () -> Long = { currentTimeMillis() }

    private var context: PluginContext? = null

    private const val GROUP = 3

    /**
     * The settings are read before the listeners subscribe, so enabled is already correct for the
     * first event.
     */
    override fun start(context: PluginContext) {
        this.context = context
        context.settings().toggle("enabled", "Examine", true)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.MENU_OPTION_CLICKED, clickListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.CLIENT_TICK, tickListener)
    }

    override fun stop() {
        context = null
        pendingItem = -1
        queued = null
    }

    /**
     * Turning the plugin off drops any pending click and queued line, so nothing stale appears
     * after it is turned back on.
     */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        if (!enabled) {
            pendingItem = -1
            queued = null
        }
    }

    @JvmStatic
    fun clicked(client: ClientApi, event: MenuOptionClicked) {
        val option = event.option ?: return
        // A negative itemId means the clicked entry names no item.
        if (ClientFeatures.plainText(option) == "Examine" && event.itemId >= 0) {
            pendingItem = event.itemId
            // A slot reporting a quantity of zero or less is counted as 1.
            pendingQuantity = maxOf(1, slotQuantity(client, event))
            pendingAt = clock()
        }
    }

    // Quantity of the clicked slot, reading only the one slot the click named.
    private fun slotQuantity(client: ClientApi, event: MenuOptionClicked): Int {
        val component = client.widgetById(event.param1) ?: return 1
        // param0 is read as a child index of the param1 widget. If it is negative or that child is
        // missing, the widget itself is read.
        val slot = if (event.param0 >= 0) component.child(event.param0) ?: component else component
        // If the slot now holds a different item, the quantity falls back to 1.
        return if (slot.itemId() == event.itemId) slot.itemQuantity() else 1
    }

    @JvmStatic
    fun chat(client: ClientApi, event: ChatMessage) {
        if (event.type != ITEM_EXAMINE || pendingItem < 0) return
        val item = pendingItem
        // The pending click is cleared before the age check, so a stale click is used up and
        // cannot match a later line.
        pendingItem = -1

        // Examine click was too long ago to belong to this line.
        if (clock() - pendingAt > WAIT_MILLIS) return

        val name = client.itemName(item) ?: return
        // If priceLine returns null, queued becomes null and nothing is added.
        queued = priceLine(name, pendingQuantity, client.itemPrice(item), client.itemHaPrice(item), item)
    }

    // Adds the queued price line on the next client tick.
    private fun flush(client: ClientApi) {
        val line = queued ?: return
        // queued is cleared before the line is added, so each line is added only once.
        queued = null
        client.addChatLine(ITEM_EXAMINE, null, line, null)
    }

    @JvmStatic
    fun priceLine(name: String, quantity: Int, gePrice: Int, haPrice: Int, itemId: Int): String? {
        if (itemId == COINS || (gePrice <= 0 && haPrice <= 0)) return null
        return buildString {
            append("Price of ")
            if (quantity > 1) {
                // Example: 1500 items at GE 200 gives "1,500 x name: GE average 300,000 (200 ea)".
                // The multiply is done in Long, so large totals do not overflow Int.
                append("$HIGHLIGHT${formatNumber(quantity.toLong())}</col> x ")
            }
            append("$HIGHLIGHT$name</col>:")
            if (gePrice > 0) {
                append(" GE average $HIGHLIGHT${formatNumber(gePrice.toLong() * quantity)}</col>")
                if (quantity > 1) {
                    append(" ($HIGHLIGHT${formatNumber(gePrice.toLong())}</col> ea)")
                }
            }
            if (haPrice > 0) {
                append(" HA value $HIGHLIGHT${formatNumber(haPrice.toLong() * quantity)}</col>")
                if (quantity > 1) {
                    append(" ($HIGHLIGHT${formatNumber(haPrice.toLong())}</col> ea)")
                }
            }
        }
    }

    // Groups the digits in threes with commas.
    @JvmStatic
    fun formatNumber(value: Long): String {
        val negative = value < 0
        val digits = kotlin.math.abs(value).toString()
        val grouped = StringBuilder()
        for (i in digits.indices) {
            // Example: 1234567 has 7 digits, so commas go before indices 1 and 4, giving
            // "1,234,567".
            if (i > 0 && (digits.length - i) % 3 == 0) {
                grouped.append(',')
            }
            grouped.append(digits[i])
        }
        return if (negative) "-$grouped" else grouped.toString()
    }

    private val settingListener: EventListener<SettingChanged> = EventListener { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            context?.config()?.let { readSettings(it) }
        }
    }

    private val clickListener: EventListener<MenuOptionClicked> = EventListener { event ->
        if (enabled) context?.client()?.let { clicked(it, event) }
    }

    private val chatListener: EventListener<ChatMessage> = EventListener { event ->
        if (enabled) context?.client()?.let { chat(it, event) }
    }

    /**
     * This listener does not check enabled, because disabling the plugin already clears queued.
     */
    private val tickListener: EventListener<ClientTick> = EventListener {
        context?.client()?.let { flush(it) }
    }
}
