package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GroundItem
import com.allabex.game.runetek5.plugin.api.events.ItemContainerChanged
import com.allabex.game.runetek5.plugin.api.events.MenuOptionClicked

/**
 * Turns chat lines, menu clicks and backpack changes into loot tracker entries. A chat line or
 * click arms a pending event; once the inventory settles, the items gained since before the
 * event (plus, for some events, items that spawned under the player) are logged as its loot.
 */
object LootTrackerEvents {

    /** Container ids whose changes the tracker watches. */
    const val BACKPACK = 93
    const val TRAIL_REWARD = 141

    /** How many ticks before an event the backpack baseline is taken from, and how far back
     *  spawns and changes still count towards it. */
    private const val LOOK_BACK = 45
    /** A pending event closes once the backpack has changed near it and then stayed quiet for
     *  this many ticks, and at least this many ticks have passed since the event. */
    private const val SETTLE = 30
    /** A pending event closes after this many ticks regardless; also how long backpack
     *  snapshots are kept. */
    private const val TIMEOUT = 300

    /** Crystal chest region id. */
    private const val CRYSTAL_CHEST_REGION = 11573
    /** Barrows chest region id. */
    private const val BARROWS_REGION = 14231

    /** Subscribe to the events the tracker cares about. */
    @JvmStatic
    fun subscribe(context: PluginContext) {
        this.context = context
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.ITEM_CONTAINER_CHANGED, containerListener)
        context.events().subscribe(Events.MENU_OPTION_CLICKED, clickListener)
        // Start the backpack history from the current state.
        history.clear()
        // The first snapshot gives events right after subscribing a baseline.
        history.add(Snapshot(context.client().clientCycle(), read(context.client(), BACKPACK)))
    }

    /** Chat lines that start loot tracking. */
    private val PICKPOCKET = Regex("You pick (the )?(.+?)'s? pocket.*")
    private const val MULTI_PICKPOCKET = "allow you to steal"
    private const val CHEST_LOOTED = "You find some treasure in the chest!"
    private const val TRAP_CHEST_LOOTED = "You find treasure inside!"
    private const val IMPLING_CATCH = "You manage to catch the impling and acquire some loot."
    private val CLUE_SCROLL = Regex("You have completed [0-9]+ ([a-z]+) Treasure Trails?\\.")

    /** A recent backpack state, oldest first; [backpackBefore] finds the right one to attribute loot against. */
    private class Snapshot(@JvmField val cycle: Int, @JvmField val items: HashMap<Int, Long>)
    private val history = ArrayList<Snapshot>()

    /** A recorded context waiting for its inventory to settle into a delta. */
    private class Pending(
        @JvmField val name: String, @JvmField val type: String, @JvmField val before: HashMap<Int, Long>,
        @JvmField val cycle: Int, @JvmField val ground: Boolean, @JvmField val container: Int,
        @JvmField val countItem: Int)
    private var pending: Pending? = null

    /** Items spawned under the player, kept briefly so ground drops near an event can be merged
     *  into its loot. */
    private class Fallen(@JvmField val itemId: Int, @JvmField val amount: Int, @JvmField val cycle: Int)
    private val fallen = ArrayList<Fallen>()

    /** The last pickpocket target clicked and the last non-item target clicked; both cleared by
     *  [reset]. */
    @JvmField
    var lastPickpocketTarget: String? = null
    @JvmField
    var lastLocName: String? = null

    private var context: PluginContext? = null

    private val chatListener = EventListener<ChatMessage> { event ->
        val ctx = context ?: return@EventListener
        val client = ctx.client() ?: return@EventListener
        chat(client, event)
    }

    private val containerListener = EventListener<ItemContainerChanged> { event ->
        val ctx = context ?: return@EventListener
        val client = ctx.client() ?: return@EventListener
        containerChanged(client, event.containerId)
    }

    private val clickListener = EventListener<MenuOptionClicked> { event ->
        val ctx = context ?: return@EventListener
        val client = ctx.client() ?: return@EventListener
        clicked(client, event)
    }

    /** Chat message type accepted alongside the game and spam types. */
    private const val GAME_FILTER_RAW = 109

    /** Drop in-flight and cached state, e.g. on logout. */
    @JvmStatic
    fun reset() {
        pending = null
        // With no history, a backpack baseline is empty until the next backpack change.
        history.clear()
        fallen.clear()
        lastPickpocketTarget = null
        lastLocName = null
    }

    /** Item quantities currently held in [containerId]. */
    private fun read(client: ClientApi, containerId: Int): HashMap<Int, Long> {
        val out = HashMap<Int, Long>()
        val container = client.itemContainer(containerId) ?: return out
        for (slot in 0 until container.size()) {
            val id = container.itemId(slot)
            // Negative ids are empty slots; stacks of one id in several slots are summed as a
            // Long.
            if (id >= 0) out[id] = (out[id] ?: 0L) + container.amount(slot)
        }
        return out
    }

    /** The snapshot to attribute loot against: the most recent one at least [LOOK_BACK] ticks
     *  before [cycle], falling back to the oldest retained. */
    private fun backpackBefore(cycle: Int): HashMap<Int, Long> {
        var chosen: Snapshot? = null
        for (snap in history) {
            // History is oldest first, so the last match is the newest snapshot at or before cycle
            // minus LOOK_BACK; at cycle 200 that is the newest at or before 155.
            if (snap.cycle <= cycle - LOOK_BACK) chosen = snap
        }
        // A copy, so later edits to the baseline never touch the stored snapshot. With no snapshot
        // at all the baseline is empty and every held item counts as gained.
        return HashMap((chosen ?: history.firstOrNull())?.items ?: HashMap())
    }

    /** Arm tracking for [name] of [type]. [ground] decides whether items that spawned under the
     *  player near the event also count as loot.
     *  [container] is read for gained items; for [BACKPACK] the baseline is the backpack from
     *  before the event, otherwise it is empty. When [countItem] is not negative, the event is
     *  only logged if that item's count drops, and the drop is the number of times it was used. */
    @JvmStatic
    fun begin(client: ClientApi, name: String, type: String, ground: Boolean,
              container: Int, countItem: Int) {
        val now = client.clientCycle()
        val before = if (container == BACKPACK) backpackBefore(now) else HashMap()
        // A new event replaces any pending one, which is then never logged.
        pending = Pending(name, type, before, now, ground, container, countItem)
    }

    /** Record a backpack snapshot for later attribution. */
    private fun containerChanged(client: ClientApi, containerId: Int) {
        if (containerId == BACKPACK) {
            history.add(Snapshot(client.clientCycle(), read(client, BACKPACK)))
            // Drop snapshots that age out beyond any possible window.
            while (history.size > 1 && client.clientCycle() - history[1].cycle > TIMEOUT) {
                history.removeAt(0)
            }
        }
    }

    /** Close the pending event once the inventory settles, and expire stale spawns. */
    @JvmStatic
    fun cycle(client: ClientApi) {
        val now = client.clientCycle()
        // Spawns are kept 45 ticks past TIMEOUT, matching LOOK_BACK, so an event that times out
        // can still see spawns from before it.
        fallen.removeAll { now - it.cycle > TIMEOUT + 45 }
        val s = pending ?: return
        // Settled once the backpack changed near the event and has been quiet since;
        // otherwise wait for the timeout.
        val latest = history.lastOrNull()?.cycle ?: s.cycle
        // A snapshot counts as a change near the event if it is newer than LOOK_BACK ticks before
        // it; with only the start-up snapshot older than that, the event waits for TIMEOUT.
        val changed = latest > s.cycle - LOOK_BACK
        // Both gaps must reach SETTLE, so a backpack change 10 ticks before an event at cycle 100
        // still waits until cycle 130.
        val settled = changed && now - latest >= SETTLE && now - s.cycle >= SETTLE
        // Past TIMEOUT the event is settled anyway, with whatever the container holds then.
        if (!settled && now - s.cycle < TIMEOUT) return
        // Cleared before settling so a new event armed during settle is not overwritten.
        pending = null
        settle(client, s)
    }

    private fun settle(client: ClientApi, s: Pending) {
        val after = read(client, s.container)
        val items = ArrayList<IntArray>()
        var used = 1
        for ((id, count) in after) {
            // For a non-backpack container the baseline is empty, so everything it holds counts as
            // gained.
            val gained = count - (s.before[id] ?: 0L)
            // Clamp to int.
            if (gained > 0) items.add(intArrayOf(id, minOf(gained, Int.MAX_VALUE.toLong()).toInt()))
        }
        if (s.countItem >= 0) {
            // Consumed item such as an impling jar: its count drop is how many were opened.
            val lost = (s.before[s.countItem] ?: 0L) - (after[s.countItem] ?: 0L)
            // No drop in the counted item means nothing was opened, and the event is dropped
            // without logging.
            if (lost <= 0) return
            // The drop is counted in the baseline too, e.g. 5 jars before and 2 after gives 3
            // uses.
            used = lost.toInt()
        }
        if (s.ground) {
            // Ground items that spawned within the look-back window belong to the loot too.
            for (f in fallen) if (f.cycle >= s.cycle - LOOK_BACK)
                items.add(intArrayOf(f.itemId, f.amount))
        }
        // Events with neither gained nor ground items are dropped silently.
        if (items.isEmpty()) return
        LootTracker.addLoot(client, s.name, -1, s.type, items, used)
        // The value message is sent only for the Barrows event and only when the setting is on.
        if (s.name == "Barrows" && LootTracker.showChestLootValue) {
            val total = LootTracker.totalPrice(client, items)
            client.chatMessage("Your loot is worth around <col=ef1020>" +
                GroundItemRules.withCommas(total) + "</col> coins.")
        }
    }

    /** Remember items that spawn on the player's tile for a while, so ground drops can be
     *  merged into an event's loot. */
    @JvmStatic
    fun itemSpawned(client: ClientApi, item: GroundItem) {
        val p = client.localPlayer() ?: return
        // Only spawns on the player's exact tile and plane count, and never those with ownership
        // 2.
        if (item.ownership != 2 && item.sceneX == p.tileX() && item.sceneY == p.tileY() &&
            item.level == p.level()) {
            fallen.add(Fallen(item.itemId, item.amount, client.clientCycle()))
        }
    }

    /** Current region id. */
    private fun regionId(client: ClientApi): Int {
        return client.regionId()
    }

    /** Chat lines that arm loot tracking, checked in order. */
    private fun chat(client: ClientApi, event: ChatMessage) {
        // Only types 0, 4 and GAME_FILTER_RAW are considered; others are ignored.
        if (event.type != 0 && event.type != 4
            && event.type != GAME_FILTER_RAW) return
        val message = ClientFeatures.plainText(event.message ?: return)
        // The chest message alone is not enough; the region must also match.
        if (message == CHEST_LOOTED && regionId(client) == CRYSTAL_CHEST_REGION) {
            begin(client, "Crystal Chest", "EVENT", true, BACKPACK, -1)
            return
        }
        if (message == TRAP_CHEST_LOOTED) {
            // Falls back to "Chest" when no non-item click has been recorded since the last reset.
            val name = lastLocName ?: "Chest"
            begin(client, ClientPage.capital(name), "EVENT", true, BACKPACK, -1)
            return
        }
        val pick = PICKPOCKET.matchEntire(message)
        if (pick != null) {
            // The clicked target's name wins over the one parsed from the message.
            val matched = pick.groupValues[2].split(' ').joinToString(" ") { ClientPage.capital(it) }
            // The clicked name is used only when it differs from the parsed one ignoring case;
            // otherwise the parsed, capitalised name is used.
            val target = lastPickpocketTarget?.takeIf { !it.equals(matched, ignoreCase = true) } ?: matched
            begin(client, target, "PICKPOCKET", true, BACKPACK, -1)
            return
        }
        if (message.contains(MULTI_PICKPOCKET) && lastPickpocketTarget != null) {
            // Only armed after a Pickpocket click has recorded a target.
            begin(client, lastPickpocketTarget!!, "PICKPOCKET", true, BACKPACK, -1)
            return
        }
        if (message == IMPLING_CATCH) {
            // Name the loot after the impling being interacted with, if any.
            val localPlayer = client.localPlayer()
            val target = localPlayer?.interacting() as? Npc
            begin(client, target?.name() ?: "Impling", "EVENT", true, BACKPACK, -1)
            return
        }
        val clue = CLUE_SCROLL.find(message)
        if (clue != null) {
            val tier = clue.groupValues[1].lowercase()
            // Any other tier word matched by the pattern arms nothing.
            if (tier in arrayOf("beginner", "easy", "medium", "hard", "elite", "master")) {
                // Ground spawns are not merged, and the trail reward container starts from an
                // empty baseline.
                begin(client, "Clue Scroll (" + ClientPage.capital(tier) + ")", "EVENT", false, TRAIL_REWARD, -1)
            }
        }
    }

    /** Menu clicks that record targets or arm loot tracking, checked in order. */
    private fun clicked(client: ClientApi, event: MenuOptionClicked) {
        val option = event.option ?: return
        val target = (event.target ?: "").let { ClientFeatures.plainText(it) }
        if (option == "Pickpocket") {
            // Drops a trailing " (level" suffix and everything after it from the target text.
            lastPickpocketTarget = target.substringBefore(" (level").trim()
            return
        }
        // A negative item id marks a click that is not on an item.
        if (event.itemId < 0) {
            // Non-item click: remember the target name; searching the Barrows chest arms tracking.
            lastLocName = target
            if (option == "Search" && target.equals("Chest", ignoreCase = true)
                && regionId(client) == BARROWS_REGION) {
                begin(client, "Barrows", "EVENT", true, BACKPACK, -1)
            }
            return
        }
        val name = client.itemName(event.itemId) ?: return
        if (option == "Loot" && name.endsWith("impling jar", ignoreCase = true)) {
            // The jar's own id is passed so the drop in jars gives the number opened.
            begin(client, name, "EVENT", false, BACKPACK, event.itemId)
        } else if (option == "Open" && name.equals("Casket", ignoreCase = true)) {
            begin(client, "Casket", "EVENT", false, BACKPACK, -1)
        } else if (option == "Search" && name.contains("nest", ignoreCase = true)) {
            begin(client, "Bird nest", "EVENT", false, BACKPACK, -1)
        }
    }
}
