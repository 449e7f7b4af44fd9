package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.Actor
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.InfoBoxPriority
import com.allabex.game.runetek5.plugin.api.ItemContainer
import com.allabex.game.runetek5.plugin.api.LoopTimer
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.InterfaceChanged
import com.allabex.game.runetek5.plugin.api.events.MenuOptionClicked
import com.allabex.game.runetek5.plugin.api.events.MinimapDraw
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Barrows brothers helper: it letters the brothers' mounds on the minimap, marks them slain,
 * times the prayer drain inside the crypts, outlines the puzzle door's answer and prices the
 * chest's loot. Parts of the stock overlay are hidden while it is open (see [BarrowsOverlay]).
 */
object BarrowsBrothers : Plugin {
    // Default colours of living and slain brothers' markers.
    const val CYAN: Int = -0xff0001
    const val RED: Int = -0x10000

    // Map regions of the barrows surface and of the crypts.
    const val BARROWS_REGION = 14131
    const val CRYPT_REGION = 14231

    // The stock overlay interface (components 2 and 5 hidden while it is open) and the puzzle
    // interface with its answer choices.
    const val OVERLAY_INTERFACE = 24
    @JvmField val OVERLAY_HIDDEN = intArrayOf(2, 5)
    const val PUZZLE_INTERFACE = 25
    const val PUZZLE_FIRST = 6
    @JvmField val PUZZLE_CHOICES = intArrayOf(2, 3, 5)

    // Prayer drain timer period and info box sprite.
    const val PRAYER_DRAIN_MILLIS = 18000L
    const val PRAYER_SPRITE = 1198

    // Cap on the chest's reward potential.
    const val MAX_POTENTIAL = 1012

    // A brother: name, mound coordinates, slain varbit and NPC id.
    class Brother(
        @JvmField val name: String,
        @JvmField val x: Int,
        @JvmField val y: Int,
        @JvmField val killedVarbit: Int,
        @JvmField val npcId: Int
    )

    @JvmField val BROTHERS: Array<Brother> = arrayOf(
        Brother("Ahrim", 3566, 3289, 457, 2025),
        Brother("Dharok", 3575, 3298, 458, 2026),
        Brother("Guthan", 3577, 3283, 459, 2027),
        Brother("Karil", 3566, 3275, 460, 2028),
        Brother("Torag", 3553, 3283, 461, 2029),
        Brother("Verac", 3557, 3298, 462, 2030)
    )

    // Varbit counting the monsters killed; its growth times the victim's combat level adds to the
    // kill levels toward the chest reward.
    const val KILLED_MONSTERS_VARBIT = 464

    // Inventory container compared before and after looting the chest.
    const val BACKPACK = 93

    // Game message sent when the chest has been looted.
    const val CHEST_LOOTED = "The cave begins to collapse!"

    // Client cycles allowed between the chest search and the looted message, and the sync period
    // after login.
    private const val CHEST_WINDOW = 150
    private const val LOGIN_SYNC = 150

    @JvmField var enabled: Boolean = true
    @JvmField var showBrotherLoc: Boolean = true
    @JvmField var showChestValue: Boolean = true
    @JvmField var brotherLocColour: Int = CYAN
    @JvmField var deadBrotherLocColour: Int = RED
    @JvmField var showPuzzleAnswer: Boolean = true
    @JvmField var showPrayerDrainTimer: Boolean = true

    // Accumulated combat levels of killed monsters toward the chest reward.
    @JvmField var killLevels: Int = 0
    @JvmField var lastKilledMonsters: Int = -1
    private val lastSlain = BooleanArray(6)
    private var lastTarget: Npc? = null
    @JvmField var lastTargetLevel: Int = 0
    private var syncUntil: Int = 0
    private var syncing: Boolean = false

    // Whether the barrows overlay and puzzle interfaces are open.
    @JvmField var overlayOpen: Boolean = false
    @JvmField var puzzleOpen: Boolean = false

    // Prayer drain info box, present while in the crypts.
    @JvmField var prayerDrainTimer: LoopTimer? = null
    private var lastPrayer: Int = -1

    // Backpack snapshot between the Search click and the looted message.
    private var chestBefore: IntArray? = null
    private var chestCycle: Int = -1
    @JvmField var lastChestValue: Long = -1

    private var context: PluginContext? = null

    @JvmField
    val DESCRIPTOR: PluginDescriptor = PluginDescriptor(
        "barrows",
        "Barrows Brothers",
        "1",
        40,
        "Letters the brothers' mounds on the minimap, shows who is slain and the " +
            "chest's reward potential in the crypts, times the prayer drain, outlines the " +
            "puzzle door's answer and prices the chest's loot.",
        "Tess"
    )

    override fun start(context: PluginContext) {
        this@BarrowsBrothers.context = context
        val s = context.settings()
        s.toggle("enabled", "Barrows Brothers", true)
        s.toggle("showBrotherLoc", "Show brothers location", true)
        s.toggle("showChestValue", "Show value of chests", true)
        s.colour("brotherLocColor", "Brother location color", CYAN, false)
        s.colour("deadBrotherLocColor", "Dead brother loc. color", RED, false)
        s.toggle("showPuzzleAnswer", "Show puzzle answer", true)
        s.toggle("showPrayerDrainTimer", "Show prayer drain timer", true)
        readSettings(context.config())
        // The kill levels are saved in the config, so the reward potential survives a restart.
        killLevels = context.config().getInt("killLevels", 0)
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.events().subscribe(Events.INTERFACE_OPENED, openListener)
        context.events().subscribe(Events.INTERFACE_CLOSED, closeListener)
        context.events().subscribe(Events.INTERACTING_CHANGED, interactingListener)
        context.events().subscribe(Events.MENU_OPTION_CLICKED, clickListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.FRAME_DRAW, frameListener)
        context.events().subscribe(Events.MINIMAP_DRAW, minimapListener)
        context.addOverlay(BarrowsOverlay.panel)
        context.registerCommand("barrows", toggle)
    }

    override fun stop() {
        val client = context?.client()
        stopPrayerDrainTimer()
        // The hidden components are shown again before the context is cleared, because afterwards
        // no client is reachable to reach them.
        showOverlay(client)
        context = null
        lastTarget = null
        chestBefore = null
        chestCycle = -1
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        showBrotherLoc = config.getBoolean("showBrotherLoc", true)
        showChestValue = config.getBoolean("showChestValue", true)
        brotherLocColour = config.getColour("brotherLocColor", CYAN)
        deadBrotherLocColour = config.getColour("deadBrotherLocColor", RED)
        showPuzzleAnswer = config.getBoolean("showPuzzleAnswer", true)
        showPrayerDrainTimer = config.getBoolean("showPrayerDrainTimer", true)
    }

    @JvmStatic
    fun context(): PluginContext? = context

    // Clears all tracked state.
    @JvmStatic
    fun reset() {
        // The prayer drain timer and the config are left as they are; only the in-memory counters
        // and flags are cleared.
        killLevels = 0
        lastKilledMonsters = -1
        lastSlain.fill(false)
        lastTarget = null
        lastTargetLevel = 0
        syncUntil = 0
        syncing = false
        overlayOpen = false
        puzzleOpen = false
        chestBefore = null
        chestCycle = -1
        lastChestValue = -1
    }

    @JvmStatic
    fun interfaceChanged(interfaceId: Int, open: Boolean) {
        when (interfaceId) {
            OVERLAY_INTERFACE -> overlayOpen = open
            PUZZLE_INTERFACE -> puzzleOpen = open
        }
    }

    @JvmStatic
    fun tick(client: ClientApi) {
        if (!enabled || client.gameState() !== GameState.LOGGED_IN) return
        // The components are hidden again on every tick while the overlay is open, because the
        // client may show them again on its own.
        if (overlayOpen) setOverlayHidden(client, true)
        prayerTimer(client)
        countKills(client)
    }

    // Inside the crypts the drain timer runs and a prayer drop of 8 to 13 points restarts it;
    // leaving the crypts stops it.
    private fun prayerTimer(client: ClientApi) {
        val inCrypt = client.regionId() == CRYPT_REGION
        if (!inCrypt) {
            stopPrayerDrainTimer()
            lastPrayer = -1
            return
        }
        // The timer is created only when it is absent and the setting is on. It is stopped here
        // only on leaving the crypts; turning the setting off is handled by the settings listener.
        if (prayerDrainTimer == null && showPrayerDrainTimer) startPrayerDrainTimer()
        val prayer = client.skillLevel(5)
        val drop = lastPrayer - prayer
        // The timer restarts only on a drop of 8 to 13 points between two readings. On the first
        // reading in the crypts, lastPrayer is -1, so the drop is negative and nothing restarts. A
        // larger drop, a smaller one or a rise leaves the timer running. For example, a reading of
        // 30 after 40 is a drop of 10, which restarts it.
        if (drop in 8..13) prayerDrainTimer?.reset()
        lastPrayer = prayer
    }

    private fun startPrayerDrainTimer() {
        val timer = LoopTimer("Prayer Drain", PRAYER_DRAIN_MILLIS, true)
        timer.spriteId = PRAYER_SPRITE
        timer.priority = InfoBoxPriority.MED
        timer.tooltip = "Prayer Drain"
        context?.addInfoBox(timer)
        prayerDrainTimer = timer
    }

    @JvmStatic
    fun stopPrayerDrainTimer() {
        val timer = prayerDrainTimer ?: return
        context?.removeInfoBox(timer)
        prayerDrainTimer = null
    }

    // Adds the growth of the killed-monsters varbit times the combat level of the brother whose
    // slain varbit just flipped, or else of the last attacked NPC. A falling count resets the
    // kill levels. During the sync period after login, or without a previous reading, the reading
    // only sets the baseline; the first reading after that resets the kill levels if it is zero.
    @JvmStatic
    fun countKills(client: ClientApi) {
        val count = client.varbit(KILLED_MONSTERS_VARBIT)
        var slainLevel = 0
        // lastSlain is updated for every brother on every tick, even during the sync, so a brother
        // who was already slain at login never counts as just slain later.
        for (i in BROTHERS.indices) {
            val slain = client.varbit(BROTHERS[i].killedVarbit) != 0
            // When several brothers flip to slain on the same tick, the last one in array order
            // gives the level. A brother with no NPC type gives 0, and the credit then falls back
            // to the last target's level.
            if (slain && !lastSlain[i]) slainLevel = brotherLevel(client, BROTHERS[i])
            lastSlain[i] = slain
        }
        val last = lastKilledMonsters
        lastKilledMonsters = count
        // While the client cycle is before syncUntil, or when there is no previous reading, the
        // count only becomes the new baseline. No credit is given, and syncing stays set so the
        // next reading is handled as the first after the sync.
        if (client.clientCycle() < syncUntil || last == -1) {
            syncing = true
            return
        }
        if (syncing) {
            syncing = false
            // A zero count on the first reading after the sync means the counter was cleared while
            // logged out, so the stored kill levels are dropped. A non-zero count keeps the saved
            // value as it is.
            if (count == 0) setKillLevels(0)
            return
        }
        if (count == last) return
        if (count < last) {
            // The count fell: start over.
            setKillLevels(0)
            return
        }
        if (slainLevel > 0) {
            // A brother was slain this tick: his level is the credit.
            setKillLevels(killLevels + (count - last) * slainLevel)
            return
        }
        // Credit is the growth of the count times the level. For example, the count going from 3
        // to 5 with a last target of level 40 adds 80. If nothing has been attacked since the last
        // reset, lastTargetLevel is 0 and the growth adds nothing.
        setKillLevels(killLevels + (count - last) * lastTargetLevel)
    }

    private fun brotherLevel(client: ClientApi, brother: Brother): Int =
        client.npcType(brother.npcId)?.combatLevel() ?: 0

    private fun setKillLevels(levels: Int) {
        // Writing and saving the config only on a real change keeps every tick with an unchanged
        // count from saving.
        if (levels == killLevels) return
        killLevels = levels
        context?.config()?.setInt("killLevels", levels)
        context?.config()?.save()
    }

    // Kill levels capped at the maximum reward potential.
    @JvmStatic
    fun rewardPotential(): Int = minOf(killLevels, MAX_POTENTIAL)

    @JvmStatic
    fun isSlain(client: ClientApi, brother: Brother): Boolean = client.varbit(brother.killedVarbit) != 0

    @JvmStatic
    fun isBarrowsLoaded(client: ClientApi): Boolean {
        val baseX = client.sceneBaseX()
        val baseY = client.sceneBaseY()
        val size = client.sceneSize()
        val regionX = 3520
        val regionY = 3264
        // This is an overlap test between the loaded scene square and the 64-tile square whose
        // lower corner is at 3520, 3264. It is true as soon as any tile of that square is in the
        // scene, not only when the player stands inside it.
        return regionX + 64 > baseX && regionX < baseX + size &&
            regionY + 64 > baseY && regionY < baseY + size
    }

    // Shows the stock overlay's hidden components again.
    @JvmStatic
    fun showOverlay(client: ClientApi?) {
        if (client != null) setOverlayHidden(client, false)
    }

    private fun setOverlayHidden(client: ClientApi, hidden: Boolean) {
        for (component in OVERLAY_HIDDEN) {
            client.widget(OVERLAY_INTERFACE, component)?.setHidden(hidden)
        }
    }

    // The answer is the choice whose model id equals the first puzzle widget's model id minus 3.
    @JvmStatic
    fun puzzleAnswer(client: ClientApi): Widget? {
        if (!puzzleOpen) return null
        val first = client.widget(PUZZLE_INTERFACE, PUZZLE_FIRST) ?: return null
        if (first.modelId() < 0) return null
        // For example, a first widget whose model id is 6730 makes the answer the choice whose
        // model id is 6727. A negative model id on the first widget means there is nothing to
        // compare against, so no answer is given.
        val answer = first.modelId() - 3
        for (component in PUZZLE_CHOICES) {
            val choice = client.widget(PUZZLE_INTERFACE, component)
            if (choice != null && choice.modelId() == answer) return choice
        }
        return null
    }

    private fun clicked(client: ClientApi, event: MenuOptionClicked) {
        if (!enabled || !showChestValue) return
        // A negative itemId marks a click on a scene object rather than on an item, so searching
        // an item named Chest is ignored.
        if (event.option != "Search" || event.itemId >= 0) return
        val target = event.target ?: ""
        // The target may carry colour tags, so it is compared as plain text and without regard to
        // case.
        if (!ClientFeatures.plainText(target).equals("Chest", ignoreCase = true)) return
        if (client.regionId() != CRYPT_REGION) return
        // Snapshot the backpack; the loot is priced as the difference.
        chestBefore = snapshot(client.itemContainer(BACKPACK))
        chestCycle = client.clientCycle()
    }

    private fun chat(client: ClientApi, event: ChatMessage) {
        if (event.type != 0 && event.type != 4) return
        val message = event.message ?: return
        if (ClientFeatures.plainText(message) != CHEST_LOOTED) return
        // The snapshot is cleared before the enabled and window checks, so a late or disabled
        // message still discards it, and a second message prices nothing.
        val before = chestBefore ?: return
        val searched = chestCycle
        chestBefore = null
        chestCycle = -1
        if (!enabled || !showChestValue) return
        // A looted message more than CHEST_WINDOW client cycles after the Search click is not
        // priced, so a stale snapshot from an earlier search is never compared.
        if (client.clientCycle() - searched > CHEST_WINDOW) return
        // Price what the backpack gained since the search.
        val value = gainedValue(client, before, snapshot(client.itemContainer(BACKPACK)))
        lastChestValue = value
        client.chatMessage("<col=ef1020>Your chest is worth around ${GroundItemRules.withCommas(value)} coins.</col>")
    }

    // Container snapshot as consecutive [itemId, amount] pairs; negative ids are skipped by the diff.
    @JvmStatic
    fun snapshot(container: ItemContainer?): IntArray {
        if (container == null) return IntArray(0)
        // Two ints per slot: the item id at an even index and its amount at the next index. A null
        // container gives an empty array, so every item afterwards counts as gained.
        val out = IntArray(container.size() * 2)
        for (slot in 0..<container.size()) {
            out[slot * 2] = container.itemId(slot)
            out[slot * 2 + 1] = container.amount(slot)
        }
        return out
    }

    // Only items gained add to the value; items lost do not subtract from it.
    @JvmStatic
    fun gainedValue(client: ClientApi, before: IntArray, after: IntArray): Long {
        val counts = HashMap<Int, Long>()
        for (i in 0..<after.size / 2) {
            // Amounts are summed per item id across all slots before the comparison, so a stack
            // that moved between slots does not count as a gain. Adding into a Long keeps large
            // stacks from overflowing an Int.
            if (after[i * 2] >= 0) counts[after[i * 2]] = (counts[after[i * 2]] ?: 0L) + after[i * 2 + 1]
        }
        for (i in 0..<before.size / 2) {
            if (before[i * 2] >= 0) counts[before[i * 2]] = (counts[before[i * 2]] ?: 0L) - before[i * 2 + 1]
        }
        var total = 0L
        for ((id, amount) in counts) {
            // Only a net gain is priced. For example, 10 items before and 25 after prices 15 of
            // them. Ids whose count fell or stayed the same add nothing.
            if (amount > 0) total += client.itemPrice(id) * amount
        }
        return total
    }

    private val tickListener: EventListener<GameTick> = EventListener { _ ->
        context?.client()?.let { tick(it) }
    }

    private val stateListener: EventListener<GameStateChanged> = EventListener { event ->
        val client = context?.client() ?: return@EventListener
        if (event.state === GameState.LOGGED_IN) {
            // Login: the kill counter is read afresh after the sync period.
            lastKilledMonsters = -1
            syncUntil = client.clientCycle() + LOGIN_SYNC
        } else if (event.previous === GameState.LOGGED_IN) {
            // Leaving the logged-in state clears the interface flags and the drain timer.
            overlayOpen = false
            puzzleOpen = false
            stopPrayerDrainTimer()
        }
    }

    private val openListener: EventListener<InterfaceChanged> = EventListener { event -> interfaceChanged(event.interfaceId, true) }

    private val closeListener: EventListener<InterfaceChanged> = EventListener { event -> interfaceChanged(event.interfaceId, false) }

    private val interactingListener: EventListener<Actor> = EventListener { source ->
        val client = context?.client() ?: return@EventListener
        val target = source.interacting()
        // Only the local player's own target counts, and only an NPC target. Other actors'
        // interactions, and clearing the target, keep the last level.
        if (source === client.localPlayer() && target is Npc) {
            // The last attacked NPC's combat level is the default kill credit.
            lastTarget = target
            lastTargetLevel = target.combatLevel()
        }
    }

    private val clickListener: EventListener<MenuOptionClicked> = EventListener { event ->
        context?.client()?.let { clicked(it, event) }
    }

    private val chatListener: EventListener<ChatMessage> = EventListener { event ->
        context?.client()?.let { chat(it, event) }
    }

    private val frameListener: EventListener<FrameDraw> = EventListener { event ->
        context?.client()?.let { BarrowsOverlay.drawFrame(event.graphics, it) }
    }

    private val minimapListener: EventListener<MinimapDraw> = EventListener { event ->
        context?.client()?.let { BarrowsOverlay.drawMinimap(event.graphics, it) }
    }

    private val settingListener: EventListener<SettingChanged> = EventListener { event ->
        if (event.pluginId != DESCRIPTOR.id) return@EventListener
        context?.config()?.let { readSettings(it) }
        if (!enabled || !showPrayerDrainTimer) stopPrayerDrainTimer()
        if (!enabled) showOverlay(context?.client())
    }

    private val toggle: CommandHandler = CommandHandler { _, _ ->
        enabled = !enabled
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        if (!enabled) {
            stopPrayerDrainTimer()
            showOverlay(context?.client())
        }
        context?.client()?.consolePrint(if (enabled) "Barrows Brothers enabled." else "Barrows Brothers disabled.")
    }
}
