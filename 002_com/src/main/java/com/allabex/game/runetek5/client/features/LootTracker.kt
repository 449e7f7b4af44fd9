package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GroundItem
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import java.util.Locale

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

import lang.currentTimeMillis

/*
 * Records the loot from kills, chests, clue scrolls and pickpocketing, with each
 * item's Grand Exchange and High Alchemy value, in a session list and an
 * aggregate saved between sessions per profile.
 */
object LootTracker : Plugin {

    /** The most records kept in the session list. */
    const val MAX_SESSION_RECORDS = 1024

    /** Highlight colour of chat message text. */
    private const val HIGHLIGHT = "<col=ef1020>"

    @JvmField
    val DESCRIPTOR = PluginDescriptor("loottracker", "Loot Tracker", "1", apiVersion = 40,
        description = "Records the loot from kills, chests, clue scrolls and pickpocketing with its Grand Exchange and High Alchemy value, by source or kill by kill, saved between sessions (::loot).",
        author = "Ashwood"
    )

    /** Value settings. */
    @JvmField
    val PRICE_TYPES = arrayOf("Grand Exchange", "High Alchemy")
    const val PRICE_GE = 0
    const val PRICE_HA = 1

    /** The most items loaded from one profile's saved loot, and the age after which saved loot is dropped. */
    private const val MAX_DROPS = 1024
    private const val MAX_AGE_SECONDS = 365L * 24 * 60 * 60

    @JvmField
    var enabled = true
    @JvmField
    var ignoredItems = arrayListOf<String>()
    @JvmField
    var ignoredEvents = arrayListOf<String>()
    @JvmField
    var priceType = PRICE_GE
    @JvmField
    var showPriceType = false
    @JvmField
    var rememberLoot = true
    @JvmField
    var npcKillChatMessage = false
    @JvmField
    var pvpKillChatMessage = false
    @JvmField
    var showChestLootValue = true

    /** The loot of this session, oldest first. */
    @JvmField
    val sessionRecords = arrayListOf<LootTrackerData.Record>()

    /** The loot accumulated across sessions, one record per source. */
    @JvmField
    val aggregateRecords = LinkedHashMap<String, LootTrackerData.Record>()

    private var context: PluginContext? = null

    /** The profile the aggregate was loaded for. */
    private var profile: String? = null

    /** Attributes ground piles to the NPC or player they came from. */
    private val attribution = LootAttribution { killed(it) }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId != DESCRIPTOR.id) return@EventListener
        context?.config()?.let { readSettings(it) }
        LootTrackerScreen.refresh()
    }

    private val npcListener = EventListener<Npc> { npc ->
        val client = context?.client() ?: return@EventListener
        if (enabled) attribution.npcDespawned(client, npc)
    }

    private val playerListener = EventListener<Player> { player ->
        val client = context?.client() ?: return@EventListener
        if (enabled) attribution.playerDespawned(client, player)
    }

    private val spawnListener = EventListener<GroundItem> { item ->
        val client = context?.client() ?: return@EventListener
        if (enabled) {
            attribution.itemSpawned(client, item)
            LootTrackerEvents.itemSpawned(client, item)
        }
    }

    private val despawnListener = EventListener<GroundItem> { item ->
        val client = context?.client() ?: return@EventListener
        // Despawns are passed on even while tracking is off, so piles seen earlier are still
        // released.
        attribution.itemDespawned(client, item)
    }

    private val tickListener = EventListener<ClientTick> { event ->
        attribution.cycle(event.cycle)
        val client = context?.client() ?: return@EventListener
        LootTrackerEvents.cycle(client)
    }

    private val stateListener = EventListener<GameStateChanged> { event ->
        if (event.state == GameState.LOGGED_IN) {
            context?.let { loadProfile(it) }
        } else {
            attribution.clear()
            LootTrackerEvents.reset()
        }
    }

    /** The loot command: "toggle" switches tracking on or off, anything else toggles the panel. */
    private val command = CommandHandler { _, args ->
        val plugin = context ?: return@CommandHandler
        val client = plugin.client()
        if (args.isNotEmpty() && args[0].equals("toggle", ignoreCase = true)) {
            enabled = !enabled
            plugin.config().setBoolean("enabled", enabled)
            plugin.config().save()
            client.consolePrint(if (enabled) "Loot tracker on." else "Loot tracker off.")
            return@CommandHandler
        }
        LootTrackerScreen.toggle()?.let { client.consolePrint(it) }
    }

    override fun start(context: PluginContext) {
        this.context = context

        context.settings().toggle("enabled", "Loot tracker", true)
        context.settings().text("ignoredItems", "Ignored items", "", maxLength = 2000)
        context.settings().choice("priceType", "Price type", PRICE_TYPES[0], PRICE_TYPES)
        context.settings().toggle("showPriceType", "Show price type", false)
        context.settings().toggle("syncPanel", "Remember loot", true)
        context.settings().text("ignoredEvents", "Ignored loot sources", "", maxLength = 2000)
        context.settings().toggle("npcKillChatMessage", "Show chat message for NPC kills", false)
        context.settings().toggle("pvpKillChatMessage", "Show chat message for PvP kills", false)
        context.settings().toggle("showRaidsLootValue", "Show chat message for Barrows loot", true)

        readSettings(context.config())

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.NPC_DESPAWNED, npcListener)
        context.events().subscribe(Events.PLAYER_DESPAWNED, playerListener)
        context.events().subscribe(Events.ITEM_SPAWNED, spawnListener)
        context.events().subscribe(Events.ITEM_DESPAWNED, despawnListener)
        context.events().subscribe(Events.CLIENT_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        LootTrackerEvents.subscribe(context)
        context.registerCommand("loot", command)
        PluginManagerScreen.registerPanel(DESCRIPTOR.id) { LootTrackerScreen.open() }

        // Already logged in when started, so the profile's saved loot is loaded now rather than at the next login.
        if (context.client().gameState() == GameState.LOGGED_IN) loadProfile(context)
    }

    override fun stop() {
        PluginManagerScreen.unregisterPanel(DESCRIPTOR.id)
        LootTrackerScreen.close()
        // Clearing the context turns every listener and public call into a no-op until start runs
        // again.
        context = null
        profile = null
        attribution.clear()
        LootTrackerEvents.reset()
        sessionRecords.clear()
        aggregateRecords.clear()
    }

    /** The plugin context. Null when not running. */
    @JvmStatic
    fun context(): PluginContext? = context

    /** Reads the tracker's settings. */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        ignoredItems = GroundItemRules.splitCsv(config.get("ignoredItems", ""))
        ignoredEvents = GroundItemRules.splitCsv(config.get("ignoredEvents", ""))
        // An unknown or stale choice string falls back to Grand Exchange rather than leaving a
        // negative index.
        priceType = PRICE_TYPES.indexOf(config.get("priceType", PRICE_TYPES[0])).let { if (it < 0) PRICE_GE else it }
        showPriceType = config.getBoolean("showPriceType", false)
        rememberLoot = config.getBoolean("syncPanel", true)
        npcKillChatMessage = config.getBoolean("npcKillChatMessage", false)
        pvpKillChatMessage = config.getBoolean("pvpKillChatMessage", false)
        showChestLootValue = config.getBoolean("showRaidsLootValue", true)

        // Re-flag ignored items in the records already held.
        sessionRecords.forEach { markIgnored(it) }
        aggregateRecords.values.forEach { markIgnored(it) }
    }

    /** Flags ignored items in one record. */
    private fun markIgnored(record: LootTrackerData.Record) {
        for (item in record.items) item.ignored = isIgnored(ignoredItems, item.name)
    }

    /** True when a name is in a list, ignoring case. */
    private fun isIgnored(list: List<String>, name: String): Boolean {
        for (entry in list) if (entry.equals(name, ignoreCase = true)) return true
        return false
    }

    /** True when a loot source's events are to be hidden. */
    @JvmStatic
    fun isEventIgnored(title: String): Boolean = isIgnored(ignoredEvents, title)

    /** A kill an NPC or a player died on, resolved. */
    private fun killed(kill: LootAttribution.Kill) {
        val client = context?.client() ?: return
        if (!enabled) return
        val items = kill.items.map { intArrayOf(it.itemId, it.quantity) }
        if (kill.type == 1) {
            addLoot(client, kill.name, kill.combatLevel, "PLAYER", items)
            if (pvpKillChatMessage) lootChatMessage(client, items, kill.name)
        } else {
            addLoot(client, kill.name, kill.combatLevel, "NPC", items)
            if (npcKillChatMessage) {
                // An empty name checks 'x', which gives "a".
                val article = if ("aeiouAEIOU".indexOf(kill.name.firstOrNull() ?: 'x') >= 0) "an" else "a"
                lootChatMessage(client, items, "$article ${kill.name}")
            }
        }
    }

    /**
     * Records loot from an NPC, a player, or a chest or reward, held on the session list and mixed into the aggregate.
     */
    @JvmStatic
    @JvmOverloads
    fun addLoot(client: ClientApi, name: String, combatLevel: Int, type: String, items: List<IntArray>, amount: Int = 1) {
        val stacked = stack(items)
        if (stacked.isEmpty()) return
        val priced = stacked.mapTo(arrayListOf()) { buildItem(client, it[0], it[1]) }
        val subTitle = if (combatLevel > 0) "(lvl-$combatLevel)" else ""
        val record = LootTrackerData.Record(name, subTitle, type, priced, amount)
        sessionRecords.add(record)
        // The oldest records are dropped first, so the list holds at most MAX_SESSION_RECORDS
        // entries.
        while (sessionRecords.size > MAX_SESSION_RECORDS) sessionRecords.removeAt(0)
        addToAggregate(record)
        // Saves the stacked raw ids and quantities, not the priced items, so prices are looked up
        // again when the saved loot is loaded.
        save(type, name, stacked, amount)
        LootTrackerScreen.refresh()
    }

    /** Collapses duplicate item ids into one entry. */
    @JvmStatic
    fun stack(items: List<IntArray>): ArrayList<IntArray> {
        val out = arrayListOf<IntArray>()
        for (drop in items) {
            // Negative ids and non-positive quantities are dropped here, so callers may pass raw
            // drops. When every drop is dropped, addLoot records nothing.
            if (drop[0] < 0 || drop[1] <= 0) continue
            val existing = out.firstOrNull { it[0] == drop[0] }
            // The first entry is a fresh copy, so adding to it later never changes the caller's
            // array.
            if (existing != null) existing[1] += drop[1] else out.add(intArrayOf(drop[0], drop[1]))
        }
        return out
    }

    /** Prices one item, with the Grand Exchange guide price clamped at zero and the high alch one taken raw. */
    private fun buildItem(client: ClientApi, id: Int, quantity: Int): LootTrackerData.Item {
        val name = client.item(id)?.name() ?: "Item $id"
        // A negative guide price counts as zero. The high alchemy price is not clamped.
        val gePrice = max(0, client.itemPrice(id))
        return LootTrackerData.Item(id, name, quantity, gePrice, client.itemHaPrice(id), isIgnored(ignoredItems, name))
    }

    /** Folds one record into the aggregate, adding on to a source it already holds. */
    private fun addToAggregate(record: LootTrackerData.Record) {
        // The NUL separator keeps type and title apart, so an NPC and a player with the same name
        // land in different aggregate records.
        val key = record.type + "\u0000" + record.title
        // Removing before putting back moves the key to the end of the LinkedHashMap; a plain put
        // on an existing key would keep its old position.
        val existing = aggregateRecords.remove(key)
        if (existing == null) {
            // Outlives the session, so it gets copies rather than the live records.
            aggregateRecords[key] = LootTrackerData.Record(record.title, record.subTitle, record.type, copyItems(record.items), record.kills)
            return
        }
        for (item in record.items) {
            val match = existing.items.firstOrNull { it.id == item.id }
            // The sum is done in Long and clamped, so a quantity that would pass Int.MAX_VALUE
            // sticks at Int.MAX_VALUE instead of wrapping negative.
            if (match != null) match.quantity = min(match.quantity.toLong() + item.quantity, Int.MAX_VALUE.toLong()).toInt()
            else existing.items.add(LootTrackerData.Item(item.id, item.name, item.quantity, item.gePrice, item.haPrice, item.ignored))
        }
        existing.kills += record.kills
        // Re-inserted so the most recently updated source comes last.
        aggregateRecords[key] = existing
    }

    private fun copyItems(items: List<LootTrackerData.Item>) = arrayListOf<LootTrackerData.Item>().apply {
        for (item in items) add(LootTrackerData.Item(item.id, item.name, item.quantity, item.gePrice, item.haPrice, item.ignored))
    }

    /** Sends a kill's total loot value to the chat. */
    private fun lootChatMessage(client: ClientApi, items: List<IntArray>, name: String) {
        client.chatMessage("${HIGHLIGHT}You've killed $name for ${GroundItemRules.quantityToStackSize(totalPrice(client, items))} loot.")
    }

    /** Sums a kill's price, by the price type setting. */
    @JvmStatic
    fun totalPrice(client: ClientApi, items: List<IntArray>): Long {
        var total = 0L
        for (drop in items) {
            // The price is widened to Long before multiplying, so a large price times a large
            // quantity does not overflow Int.
            val price = if (priceType == PRICE_GE) max(0, client.itemPrice(drop[0])) else client.itemHaPrice(drop[0])
            total += price.toLong() * drop[1]
        }
        return total
    }

    /** The current time, in seconds. */
    private fun now(): Long = currentTimeMillis() / 1000L

    /** The configuration key for a loot source, namespaced to the logged in profile. */
    private fun profileKey(name: String): String = if (profile == null) name else "$profile.$name"

    /** Persists one kill's loot to its source. No profile, or remembering loot off, remembers nothing. */
    private fun save(type: String, name: String, items: List<IntArray>, kills: Int) {
        if (!rememberLoot || profile == null) return
        val config = context?.config() ?: return
        val key = profileKey(LootTrackerData.key(type, name))
        // A missing or unreadable saved entry starts a new one, with its first-seen time set to
        // now.
        val loot = LootTrackerData.parse(config.get(key, "")) ?: LootTrackerData.ConfigLoot(type, name).apply {
            firstSeconds = now()
        }
        loot.kills += kills
        for (drop in items) loot.add(drop[0], drop[1])
        loot.lastSeconds = now()
        config.set(key, LootTrackerData.format(loot))
        config.save()
    }

    /**
     * Loads the logged in profile's saved loot into the aggregate. Saved sources that are unreadable or older than a year are removed first.
     */
    private fun loadProfile(context: PluginContext) {
        val client = context.client()
        // Names are lowercased with Locale.ROOT so the profile key does not change with the user's
        // locale or with capitalisation.
        val name = client.localPlayer()?.name()?.lowercase(Locale.ROOT) ?: return
        // Logging in again as the same profile keeps the aggregate as it is, including kills added
        // since the last load.
        if (name == profile) return
        profile = name
        // The aggregate is cleared even when remembering loot is off, so a new profile never shows
        // the previous profile's loot.
        aggregateRecords.clear()
        if (!rememberLoot) return

        val config = context.config()
        val prefix = profileKey("drops_")
        val loots = arrayListOf<LootTrackerData.ConfigLoot>()
        // MAX_AGE_SECONDS is 365 × 24 × 60 × 60 = 31,536,000 seconds. A source last updated before
        // now minus that is dropped.
        val old = now() - MAX_AGE_SECONDS
        var trimmed = false
        for (key in config.keys()) {
            if (!key.startsWith(prefix)) continue
            val loot = LootTrackerData.parse(config.get(key, ""))
            // Unreadable entries are removed as well as stale ones, so they are not parsed again
            // at the next login.
            if (loot == null || loot.lastSeconds < old) {
                config.remove(key)
                trimmed = true
            } else {
                loots.add(loot)
            }
        }
        if (trimmed) config.save()

        if (loots.size > 1) loots.sortWith(LootTrackerLoadProfileInlinedSortByDescendingClosure())
        // Sources are kept in sorted order until MAX_DROPS items, always keeping at least one.
        var count = 0
        val kept = arrayListOf<LootTrackerData.ConfigLoot>()
        for (loot in loots) {
            // A source that would pass MAX_DROPS stops loading there, even if later, smaller
            // sources would fit. The kept.isNotEmpty() check lets a first source larger than
            // MAX_DROPS still load on its own.
            if (count + loot.numDrops() > MAX_DROPS && kept.isNotEmpty()) break
            kept.add(loot)
            count += loot.numDrops()
        }
        // Added in reverse, so the first sorted source is inserted last.
        for (i in kept.indices.reversed()) addToAggregate(toRecord(client, kept[i]))
        LootTrackerScreen.refresh()
    }

    /** Builds a panel record from a saved loot. */
    private fun toRecord(client: ClientApi, loot: LootTrackerData.ConfigLoot): LootTrackerData.Record {
        val items = arrayListOf<LootTrackerData.Item>()
        var i = 0
        // Drops are stored as flat id, quantity pairs; a trailing odd entry has no quantity and is
        // skipped.
        while (i + 1 < loot.drops.size) {
            items.add(buildItem(client, loot.drops[i], loot.drops[i + 1]))
            i += 2
        }
        return LootTrackerData.Record(loot.name, "", loot.type, items, loot.kills)
    }

    /** Hides or shows one item, persisting the ignored item list. */
    @JvmStatic
    fun toggleItem(name: String) {
        val config = context?.config() ?: return
        val list = GroundItemRules.splitCsv(config.get("ignoredItems", ""))
        // removeAll returns false when the name was not listed; in that case the name is added, so
        // each call flips the item's state.
        if (!list.removeAll { it.equals(name, ignoreCase = true) }) list.add(name)
        config.set("ignoredItems", GroundItemRules.joinCsv(list))
        config.save()
        readSettings(config)
    }

    /** Hides or shows one loot source, persisting the ignored event list. */
    @JvmStatic
    fun toggleEvent(title: String, ignore: Boolean) {
        val config = context?.config() ?: return
        val list = GroundItemRules.splitCsv(config.get("ignoredEvents", ""))
        // Any existing entry is removed before the optional add, so a title is never listed twice,
        // whatever its case.
        list.removeAll { it.equals(title, ignoreCase = true) }
        if (ignore) list.add(title)
        config.set("ignoredEvents", GroundItemRules.joinCsv(list))
        config.save()
        readSettings(config)
    }

    /** Clears the loot of matching records. A null title clears every saved source. */
    @JvmStatic
    fun reset(title: String?, type: String?) {
        sessionRecords.removeAll { it.matches(title, type) }
        val gone = arrayListOf<String>()
        for ((key, record) in aggregateRecords) if (record.matches(title, type)) gone.add(key)
        for (key in gone) aggregateRecords.remove(key)

        val config = context?.config() ?: return
        // With no profile, only the in-memory records are cleared and saved loot is left alone.
        if (profile == null) return
        // One source is one exact key; everything is every key under the profile's prefix.
        val prefix = profileKey(if (title == null) "drops_" else LootTrackerData.key(type ?: "", title))
        // With no title, the prefix covers every source of the profile. With a title, only the one
        // exact key is removed.
        for (key in config.keys()) if (if (title == null) key.startsWith(prefix) else key == prefix) config.remove(key)
        config.save()
    }

    /** Removes one kill's loot from the session list. */
    @JvmStatic
    fun resetOne(record: LootTrackerData.Record) {
        sessionRecords.remove(record)
    }
}
