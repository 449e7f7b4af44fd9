package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.GrandExchangeOffer
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.GrandExchangeOfferChanged
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import java.util.Locale

/**
 * Tells you about grand exchange offers, in the chat and on the desktop, and
 * shows them in an overlay panel.
 *
 * The plugin remembers every offer it has seen, per character, and compares
 * each update against what it remembers. That comparison is what produces the
 * "Finished selling..." style message.
 */
object GrandExchange : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "grandexchange", "Grand Exchange", "1", 40,
        "Tells you when your Grand Exchange offers trade, in the chat and on the desktop, and " +
            "shows them in a panel.", "Wrenfield"
    )

    private const val SLOTS = 6

    @JvmField var enabled = true
    @JvmField var chatMessages = true
    @JvmField var notifications = false
    @JvmField var showPanel = false

    /** The remembered offers, as of the last update. */
    @JvmField
    val offers = Array(SLOTS) { i -> GrandExchangeOffer().apply { slot = i } }

    /** The offers as received but not yet compared. */
    private val incoming = Array(SLOTS) { i -> GrandExchangeOffer().apply { slot = i } }
    private val dirty = BooleanArray(SLOTS)

    /** The offers as read from the client for the panel. */
    private val live = Array(SLOTS) { i -> GrandExchangeOffer().apply { slot = i } }

    private val size = Size()

    @JvmField var profile: String? = null     // name of the character whose offers are loaded
    @JvmField var lastMessage: String? = null // the last message told

    private var context: PluginContext? = null

    private val offerListener: EventListener<GrandExchangeOfferChanged> = EventListener { event ->
        val slot = event.offer.slot
        // Updates for slots outside the six are ignored.
        if (slot in 0 until SLOTS) {
            incoming[slot].set(event.offer)
            dirty[slot] = true
            // Flushes at once so the message is not held until the next tick.
            context?.let { flush(it) }
        }
    }

    /**
     * Picks up updates whose flush returned early, for example before the local player existed.
     */
    private val tickListener: EventListener<GameTick> = EventListener { flush(context ?: return@EventListener) }

    // Re-reads the cached switches when one of this plugin's own settings changes.
    private val settingListener: EventListener<SettingChanged> = EventListener { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.let { readSettings(it.config() ?: return@EventListener) }
    }

    private val toggle: CommandHandler = CommandHandler { _, _ ->
        val ctx = context ?: return@CommandHandler
        showPanel = !showPanel
        ctx.config().setBoolean("showPanel", showPanel)
        ctx.config().save()
        ctx.client().consolePrint(if (showPanel) "Grand Exchange panel on." else "Grand Exchange panel off.")
    }

    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Grand Exchange", true)
        s.toggle("chatMessages", "Offer messages in chat", true)
        s.toggle("notifications", "Desktop notifications", false)
        s.toggle("showPanel", "Offers panel", false)
        readSettings(context.config())
        // Clearing the profile forces the first flush to load the remembered offers of whichever
        // character is logged in.
        profile = null

        // When already logged in, pick up the offers the client has now.
        val loggedIn = context.client().gameState() == GameState.LOGGED_IN
        // Slots are marked for comparison only when logged in and the client filled the slot, so
        // the first flush reports any change since the last saved state.
        for (i in 0 until SLOTS) dirty[i] = loggedIn && context.client().grandExchangeOffer(i, incoming[i])

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GRAND_EXCHANGE_OFFER_CHANGED, offerListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.addOverlay(overlay)
        context.registerCommand("geoffers", toggle)
    }

    override fun stop() {
        // Without a context the listeners, the command and the panel do nothing.
        context = null
    }

    private val overlay = object : PanelOverlay("GrandExchangeOffersOverlay") {
        override fun render(g: Graphics, view: Viewport): Size? = draw(g, this)
    }

    /** Re-applies the persisted switches to the cached fields. */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        chatMessages = config.getBoolean("chatMessages", true)
        notifications = config.getBoolean("notifications", false)
        showPanel = config.getBoolean("showPanel", false)
    }

    /**
     * Applies everything received since the last flush, comparing each changed
     * slot with the remembered offer and saving the result.
     */
    private fun flush(context: PluginContext) {
        // This stops every tick from rewriting and saving the config when nothing arrived.
        if (!dirty.any { it }) return

        val client = context.client()
        // Without a local player the dirty flags stay set, and the next tick retries the flush.
        val name = client.localPlayer()?.name()?.lowercase(Locale.ROOT) ?: return
        val config = context.config()

        // Switching character loads that character's remembered offers.
        if (name != profile) {
            profile = name
            // A character with nothing saved gets an empty string, so every slot resets to empty.
            decode(config.get(key(name), ""), offers)
        }

        for (i in 0 until SLOTS) {
            if (!dirty[i]) continue
            dirty[i] = false

            val before = offers[i]
            val now = incoming[i]

            val item = client.itemName(now.itemId) ?: "item"
            val line = message(before, now, item)

            // This must come after the message is built: before is the same object as offers[i],
            // so copying first would make every comparison see no change.
            offers[i].set(now)
            if (line != null && enabled) tell(client, line)
        }

        config.set(key(name), encode(offers))
        config.save()
    }

    private fun tell(client: ClientApi, text: String) {
        lastMessage = text
        if (chatMessages) client.chatMessage(text)
        // If the desktop notification fails and chat messages are off, the text falls back to the
        // chat so it is not lost.
        if (notifications && !client.notify(text) && !chatMessages) client.chatMessage(text)
    }

    private fun key(name: String) = "offers_$name"

    /**
     * Describes the step from one state of a slot to the next, or null if there
     * is nothing worth saying.
     */
    @JvmStatic
    fun message(before: GrandExchangeOffer, now: GrandExchangeOffer, itemName: String): String? {
        if (now.state == 0 || now.state == 1) return null

        // The same offer as before, or a different one now occupying the slot?
        val same = before.state != 0 &&
            before.itemId == now.itemId && before.sell == now.sell &&
            before.quantity == now.quantity && before.price == now.price
        // A different offer in the slot counts from zero, so its first progress is reported.
        val done = if (same) before.quantityDone else 0
        // A slot already in state 5 before this update has had its finish reported.
        val sawFinish = same && before.state == 5

        val total = InventoryValue.withCommas(now.quantity)
        val traded = InventoryValue.withCommas(now.quantityDone)

        return when {
            now.state == 5 -> when {
                // The finish was already reported.
                sawFinish -> null
                // For example, 100 of 100 traded gives "Finished ...", while 40 of 100 gives
                // "Aborted ... 40 / 100 sold."
                now.quantityDone >= now.quantity ->
                    "Grand Exchange: Finished ${if (now.sell) "selling " else "buying "}${total} x $itemName."
                else -> "Grand Exchange: Aborted offer to ${if (now.sell) "sell " else "buy "}${total} x $itemName. " +
                    "$traded / $total${if (now.sell) " sold." else " bought."}"
            }
            // Only growth in the traded amount is reported, so a repeated update with the same
            // count says nothing.
            now.quantityDone > done -> "Grand Exchange: " +
                "${if (now.sell) "Sold " else "Bought "}$traded / $total x $itemName."
            else -> null
        }
    }

    /**
     * The slots as one string: fields separated by commas, offers by
     * semicolons.
     */
    @JvmStatic
    fun encode(offers: Array<GrandExchangeOffer>): String {
        val sb = StringBuilder()
        for (o in offers) {
            // Each offer gives seven fields, such as "5,1,995,100,10,10,1000", and offers after
            // the first are preceded by ';'.
            if (sb.isNotEmpty()) sb.append(';')
            sb.append(o.state).append(',').append(if (o.sell) 1 else 0).append(',')
                .append(o.itemId).append(',').append(o.price).append(',')
                .append(o.quantity).append(',').append(o.quantityDone).append(',')
                .append(o.coins)
        }
        return sb.toString()
    }

    /**
     * Reads a saved offers string back into the slots. Anything that does not
     * parse becomes an empty slot rather than an exception.
     */
    @JvmStatic
    fun decode(text: String, offers: Array<GrandExchangeOffer>) {
        // An empty text gives no parts, so every slot takes the empty values below.
        val parts = if (text.isEmpty()) emptyList() else text.split(';')
        for (slot in offers.indices) {
            val o = offers[slot]
            // The slot index is rewritten, because the saved text does not hold it.
            o.slot = slot
            val f = parts.getOrNull(slot)?.split(',')?.map { it.toIntOrNull() } ?: emptyList()
            // A slot is restored only with exactly seven integers; sell is true only for 1.
            if (f.size == 7 && f.none { it == null }) {
                o.state = f[0]!!; o.sell = f[1] == 1; o.itemId = f[2]!!; o.price = f[3]!!
                o.quantity = f[4]!!; o.quantityDone = f[5]!!; o.coins = f[6]!!
            } else {
                o.state = 0; o.sell = false; o.itemId = -1
                o.price = 0; o.quantity = 0; o.quantityDone = 0; o.coins = 0
            }
        }
    }

    // --- Panel -------------------------------------------------------------

    private const val TITLE_COLOUR = 0xFFFF981F.toInt()
    private const val TEXT_COLOUR = 0xFFFFFFFF.toInt()
    private const val SHADOW = 0xFF000000.toInt()

    private const val BAR_DONE = 0xFF2EB82E.toInt()
    private const val BAR_ABORTED = 0xFFB82E2E.toInt()
    private const val BAR_BACK = 0xFF3C3C3C.toInt()

    private const val WIDTH = 180
    private const val ROW = 36

    private fun draw(g: Graphics, panel: PanelOverlay): Size? {
        val ctx = context ?: return null
        val client = ctx.client() ?: return null
        if (!enabled || !showPanel || !g.fontReady() || client.gameState() != GameState.LOGGED_IN) return null

        // Read each slot from the client directly, so the panel also shows
        // offers the plugin has not been told about.
        var shown = 0
        for (o in live) {
            // The same six objects are refilled on every frame.
            client.grandExchangeOffer(o.slot, o)
            if (o.state != 0) shown++
        }
        if (shown == 0) return null

        // This is a 6 pixel margin plus an 18 pixel title plus one row per shown offer; two offers
        // give 6 + 18 + 72 = 96.
        val height = 6 + 18 + ROW * shown
        g.fillRect(0, 0, WIDTH, height, panel.backgroundColour)

        g.font(2)
        var y = g.fontHeight()
        g.text(4, y, "Grand Exchange", TITLE_COLOUR, SHADOW)
        g.font(0)
        y += 6

        // The bar starts at x 40 and is 136 wide, ending at 176 and leaving 4 pixels on the right.
        val barWidth = WIDTH - 44
        for (o in live) {
            if (o.state == 0) continue

            g.itemIcon(o.itemId, 1, 4, y)
            val name = client.itemName(o.itemId) ?: "?"
            g.text(40, y + 12, "${if (o.sell) "Sell " else "Buy "}$name", TEXT_COLOUR, SHADOW)

            val fill = if (o.quantity <= 0) 0
                else (barWidth.toLong() * o.quantityDone / o.quantity).toInt()
            // A state 5 slot that traded short of its quantity is drawn red.
            val aborted = o.state == 5 && o.quantityDone < o.quantity
            g.fillRect(40, y + 18, barWidth, 12, BAR_BACK)
            g.fillRect(40, y + 18, fill, 12, if (aborted) BAR_ABORTED else BAR_DONE)
            g.textCentered(40 + barWidth / 2, y + 28,
                "${InventoryValue.withCommas(o.quantityDone)} / ${InventoryValue.withCommas(o.quantity)}",
                TEXT_COLOUR, SHADOW)
            y += ROW
        }
        return size.set(WIDTH, height)
    }
}
