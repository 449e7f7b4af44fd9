/*
 * Turns chat lines, local-player animations, spot-animations, the poison varp and overhead text
 * into infobox timers held in the active map, one box per TimerType. Each trigger goes through
 * add, which checks the type's setting, replaces any existing box and registers the new one with
 * the context; remove and clear undo that. Freeze handling spans chat and gameTick: the chat line
 * records a freeze and a guessed type, and the per-tick poll may correct the type and drops all
 * freeze boxes once the player leaves the frozen tile. All state lives in this object, and start
 * must run before any box can reach the context.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.Counter
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.InfoBox
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.SettingsSchema
import com.allabex.game.runetek5.plugin.api.Timer
import com.allabex.game.runetek5.plugin.api.events.AnimationChanged
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.OverheadTextChanged
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import com.allabex.game.runetek5.plugin.api.events.VarpChanged

import java.util.HashMap

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Timers and buffs: infobox timers for potions, freezes, teleblock, vengeance, charge and the
 * cannon, tracked from chat messages, animations, spot-animations and the poison varp. Switching
 * a setting off hides its boxes right away.
 */
object TimersAndBuffs : Plugin {
    /**
     * Null before start and after stop; add and remove then only update the active map.
     */
    private var context: PluginContext? = null
    @JvmField
    val shown = HashMap<String, Boolean>()
    @JvmField
    var enabled = true
    @JvmField
    val active = HashMap<TimerType, InfoBox>()

    /** A timed effect: its setting, name, icon and length in ticks. */
    class TimerType(
        @JvmField val setting: String,
        @JvmField val name: String,
        @JvmField val itemId: Int,
        @JvmField val spriteId: Int,
        @JvmField val ticks: Int,
        /** Whether the box is removed when the player dies. */
        @JvmField val removedOnDeath: Boolean,
    )

    @JvmField val ANTIFIRE = TimerType("showAntiFire", "Antifire", 2452, -1, 600, false)
    @JvmField val SUPER_ANTIFIRE = TimerType("showAntiFire", "Super antifire", 15304, -1, 600, false)
    @JvmField val OVERLOAD = TimerType("showOverload", "Overload", 15332, -1, 500, true)
    /**
     * Its length comes from the poison varp through poison.
     */
    @JvmField val ANTIPOISON = TimerType("showAntipoison", "Antipoison", 2446, -1, 0, false) // length comes from the poison varp
    @JvmField val CANNON = TimerType("showCannon", "Cannon", 10, -1, 2500, false)
    @JvmField val JUJU_MINING = TimerType("showJuju", "Juju mining potion", 20003, -1, 500, false)
    @JvmField val JUJU_WOODCUTTING = TimerType("showJuju", "Juju woodcutting potion", 20015, -1, 500, false)
    @JvmField val JUJU_FARMING = TimerType("showJuju", "Juju farming potion", 20011, -1, 500, false)
    @JvmField val JUJU_FISHING = TimerType("showJuju", "Juju fishing potion", 20019, -1, 500, false)
    @JvmField val SCENTLESS = TimerType("showJuju", "Scentless potion", 20027, -1, 500, false)
    @JvmField val SARADOMINS_BLESSING = TimerType("showJuju", "Saradomin's blessing", 20031, -1, 500, false)
    @JvmField val GUTHIXS_GIFT = TimerType("showJuju", "Guthix's gift", 20035, -1, 500, false)
    @JvmField val ZAMORAKS_FAVOUR = TimerType("showJuju", "Zamorak's favour", 20039, -1, 500, false)
    @JvmField val TELEBLOCK = TimerType("showTeleblock", "Teleblock", -1, 1571, 500, true)
    @JvmField val BIND = TimerType("showFreezes", "Bind", -1, 369, 8, true)
    @JvmField val SNARE = TimerType("showFreezes", "Snare", -1, 370, 16, true)
    @JvmField val ENTANGLE = TimerType("showFreezes", "Entangle", -1, 371, 24, true)
    @JvmField val ICE_RUSH = TimerType("showFreezes", "Ice rush", -1, 375, 8, true)
    @JvmField val ICE_BURST = TimerType("showFreezes", "Ice burst", -1, 376, 16, true)
    @JvmField val ICE_BLITZ = TimerType("showFreezes", "Ice blitz", -1, 377, 24, true)
    @JvmField val ICE_BARRAGE = TimerType("showFreezes", "Ice barrage", -1, 378, 32, true)
    @JvmField val MAGIC_IMBUE = TimerType("showMagicImbue", "Magic imbue", -1, 602, 20, false)
    @JvmField val VENGEANCE = TimerType("showVengeance", "Vengeance", -1, 614, 50, false)
    /**
     * Zero ticks makes add build an ActiveBox, so this box stays until the overhead text or a
     * death removes it.
     */
    @JvmField val VENGEANCE_ACTIVE = TimerType("showVengeanceActive", "Vengeance active", -1, 611, 0, true)
    /**
     * 252 ticks at 600 ms gives a 151200 ms countdown.
     */
    @JvmField val CHARGE = TimerType("showCharge", "Charge", -1, 372, 252, true)

    /** Client cycles per game tick. */
    private const val CYCLES_PER_TICK = 30

    /** Milliseconds per game tick. */
    const val TICK_MILLIS = 600L
    /**
     * Tick of the last freeze chat line; gameTick refines the type only within one tick of it.
     */
    private var freezeTick = -1
    /**
     * frozenX, frozenY and frozenTick record where and when the freeze began; -1 in frozenTick
     * means no freeze is tracked.
     */
    private var frozenX = -1
    private var frozenY = -1
    private var frozenTick = -1
    /**
     * Last game tick handled by tickListener, so gameTick runs at most once per tick value.
     */
    private var lastTick = -1
    /**
     * Spot-animation seen on the previous poll; only a change is acted on.
     */
    private var lastGraphic = -1

    override fun start(context: PluginContext) {
        // Set first so that the poison call below can register its box.
        this.context = context
        // Settings are declared before they are read, and read before any listener can fire.
        declareSettings(context.settings())
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.VARP_CHANGED, varpListener)
        context.events().subscribe(Events.ANIMATION_CHANGED, animationListener)
        context.events().subscribe(Events.OVERHEAD_TEXT_CHANGED, overheadListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.registerCommand("timers", toggle)
        poison(context.client().varp(POISON_VARP)) // pick up an antipoison already running
    }

    override fun stop() {
        // Runs while context is still set, so each box is also removed from the context.
        clear()
        context = null
    }

    private fun declareSettings(s: SettingsSchema) {
        s.toggle("enabled", "Timers and buffs", true)
        for (setting in SETTINGS) s.toggle(setting[0], setting[1], true)
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        // Every key in SETTINGS is stored, each defaulting to true.
        for (setting in SETTINGS) shown[setting[0]] = config.getBoolean(setting[0], true)
    }

    private fun isShown(type: TimerType): Boolean = enabled && shown[type.setting] != false

    @JvmStatic
    fun chat(
        client: ClientApi,
        message: String,
    ) {
        when {
            message.startsWith("You drink the ") ->
                drink(message.substring("You drink the ".length).lowercase())
            message == "Your resistance to dragonfire has run out." -> {
                remove(ANTIFIRE)
                remove(SUPER_ANTIFIRE)
            }
            message == "The effects of overload have worn off and you feel normal again." -> remove(OVERLOAD)
            message == "You have been teleblocked." -> add(TELEBLOCK, TELEBLOCK.ticks)
            message == "Your teleblock has worn off." -> remove(TELEBLOCK)
            message == "You have been frozen!" -> {
                freezeTick = client.serverTick() / CYCLES_PER_TICK
                // The graphic may arrive after the chat line; the tick poll refines the type.
                // Until then, assume ice barrage.
                freeze(client, FREEZE_GRAPHICS[client.localPlayer()?.spotAnimationId() ?: -1] ?: ICE_BARRAGE)
            }
            message == "You are charged to combine runes!" -> add(MAGIC_IMBUE, MAGIC_IMBUE.ticks)
            message == "You add the furnace." -> add(CANNON, CANNON.ticks)
            message == "You pick up the cannon. It's really heavy." ||
                message.startsWith("Your cannon has decayed") ->
                remove(CANNON)
            // filter copies the keys first, so remove does not change the map while it is being
            // iterated.
            message == "Oh dear, you are dead!" -> active.keys.filter { it.removedOnDeath }.forEach(::remove)
        }
    }

    /**
     * item is already lowercased; any name matching no prefix is ignored.
     */
    private fun drink(item: String) {
        when {
            item.startsWith("super antifire") -> add(SUPER_ANTIFIRE, SUPER_ANTIFIRE.ticks)
            item.startsWith("antifire") -> add(ANTIFIRE, ANTIFIRE.ticks)
            item.startsWith("overload") -> add(OVERLOAD, OVERLOAD.ticks)
            else -> JUJUS.firstOrNull { item.startsWith(it.first) }?.let { add(it.second, it.second.ticks) }
        }
    }

    @JvmStatic
    fun poison(value: Int) {
        // A negative value means antipoison; for example -10 gives 10 / 2 = 5 steps of 30 ticks,
        // so 150 ticks. Zero or positive removes the box.
        if (value < 0) add(ANTIPOISON, -value / 2 * POISON_STEP_TICKS)
        else remove(ANTIPOISON)
    }

    @JvmStatic
    fun animation(
        player: Player,
        animation: Int,
    ) {
        when (animation) {
            CHARGE_ANIMATION ->
                // Only an untargeted cast starts the timer.
                if (player.interacting() == null) add(CHARGE, CHARGE.ticks)
            OVERLOAD_ANIMATION ->
                // Keep a running timer rather than restart it on a repeated animation.
                if (OVERLOAD !in active) add(OVERLOAD, OVERLOAD.ticks)
            VENGEANCE_ANIMATION -> {
                add(VENGEANCE, VENGEANCE.ticks)
                // Zero ticks gives the countdown-free box.
                add(VENGEANCE_ACTIVE, 0)
            }
        }
    }

    @JvmStatic
    fun gameTick(
        client: ClientApi,
        tick: Int,
    ) {
        // Entries whose box reports cull() as true leave the active map before the player is
        // polled.
        active.entries.removeAll { it.value.cull() }
        val player = client.localPlayer() ?: return
        val graphic = player.spotAnimationId()
        if (graphic != lastGraphic) {
            lastGraphic = graphic
            FREEZE_GRAPHICS[graphic]?.let { type ->
                // Refine the freeze type only within a tick of the freeze message.
                if (freezeTick >= 0 && tick - freezeTick <= 1) freeze(client, type)
            }
            // Seeing this graphic also marks vengeance as active.
            if (graphic == VENGEANCE_OTHER_GRAPHIC) add(VENGEANCE_ACTIVE, 0)
        }
        // The tick > frozenTick check leaves the freeze tick itself alone, so a position not yet
        // updated does not end the freeze at once.
        if (frozenTick >= 0 && tick > frozenTick &&
            (player.serverTileX() != frozenX || player.serverTileY() != frozenY)
        ) {
            // remove ignores types that have no box, so this is harmless when nothing is frozen.
            FREEZE_GRAPHICS.values.forEach(::remove)
            frozenTick = -1
        }
    }

    private fun freeze(
        client: ClientApi,
        type: TimerType,
    ) {
        // Clears any earlier freeze box so only one freeze type shows at a time.
        FREEZE_GRAPHICS.values.forEach(::remove)
        // Protect from magic or deflect magic halves the freeze.
        val protect = client.varp(1395) and (1 shl PROTECT_FROM_MAGIC_BIT) != 0 ||
            client.varp(1582) and (1 shl DEFLECT_MAGIC_BIT) != 0
        // Integer halving: ice barrage's 32 ticks become 16, and bind's 8 become 4.
        add(type, if (protect) type.ticks / 2 else type.ticks)
        val player = client.localPlayer()
        // With no local player the tile is stored as -1, which gameTick then sees as moved once
        // the freeze tick has passed.
        frozenX = player?.serverTileX() ?: -1
        frozenY = player?.serverTileY() ?: -1
        frozenTick = client.serverTick() / CYCLES_PER_TICK
    }

    @JvmStatic
    fun add(
        type: TimerType,
        ticks: Int,
    ) {
        // A hidden or disabled type is dropped without touching any existing box.
        if (!isShown(type)) return
        // Removing first restarts the timer and keeps the context from holding two boxes for one
        // type.
        remove(type)
        // A positive length becomes a Timer in milliseconds, for example overload's 500 ticks give
        // 300000 ms; zero or less gives an ActiveBox.
        val box: InfoBox = if (ticks > 0) Timer(type.name, ticks * TICK_MILLIS) else ActiveBox(type.name)
        box.itemId = type.itemId
        box.spriteId = type.spriteId
        box.tooltip = type.name
        active[type] = box
        context?.addInfoBox(box)
    }

    @JvmStatic
    fun remove(
        type: TimerType,
    ) {
        // Returns quietly when the type has no box.
        val box = active.remove(type) ?: return
        context?.removeInfoBox(box)
    }

    @JvmStatic
    fun clear() {
        // Copies the keys before removing so the map is not changed during iteration.
        active.keys.toList().forEach(::remove)
        freezeTick = -1
        frozenTick = -1
        // Reset so the first graphic after login counts as a change.
        lastGraphic = -1
    }

    /** A box without a countdown, shown until it is removed. */
    private class ActiveBox(name: String) : Counter(name, 0) {
        /**
         * Overrides the Counter text with null rather than showing its count.
         */
        override fun text(): String? = null
    }

    /** Setting key and label pairs. */
    @JvmField
    val SETTINGS =
        arrayOf(
            arrayOf("showAntipoison", "Antipoison timers"),
            arrayOf("showAntiFire", "Antifire timer"),
            arrayOf("showOverload", "Overload timer"),
            arrayOf("showJuju", "Juju potion timers"),
            arrayOf("showCannon", "Cannon timer"),
            arrayOf("showMagicImbue", "Magic imbue timer"),
            arrayOf("showCharge", "Charge timer"),
            arrayOf("showVengeance", "Vengeance timer"),
            arrayOf("showVengeanceActive", "Vengeance active"),
            arrayOf("showTeleblock", "Teleblock timer"),
            arrayOf("showFreezes", "Freeze timer"),
        )

    /**
     * Spot-animation id to freeze type, used both to name the freeze and as the full set of freeze
     * types to remove.
     */
    @JvmField
    val FREEZE_GRAPHICS =
        mapOf(
            361 to ICE_RUSH,
            363 to ICE_BURST,
            367 to ICE_BLITZ,
            369 to ICE_BARRAGE,
            181 to BIND,
            180 to SNARE,
            179 to ENTANGLE,
        )

    /**
     * Lowercase name prefixes matched in order by drink; the first match wins.
     */
    private val JUJUS =
        arrayOf(
            "juju mining" to JUJU_MINING,
            "juju woodcutting" to JUJU_WOODCUTTING,
            "juju farming" to JUJU_FARMING,
            "juju fishing" to JUJU_FISHING,
            "scentless" to SCENTLESS,
            "saradomin's blessing" to SARADOMINS_BLESSING,
            "guthix's gift" to GUTHIXS_GIFT,
            "zamorak's favour" to ZAMORAKS_FAVOUR,
        )

    const val VENGEANCE_ANIMATION = 4410
    const val CHARGE_ANIMATION = 811
    const val OVERLOAD_ANIMATION = 3170
    const val VENGEANCE_OTHER_GRAPHIC = 725
    const val POISON_VARP = 102
    private const val POISON_STEP_TICKS = 30
    private const val PROTECT_FROM_MAGIC_BIT = 12
    private const val DEFLECT_MAGIC_BIT = 7

    @JvmField
    val DESCRIPTOR =
        PluginDescriptor(
            "timers",
            "Timers and Buffs",
            "1",
            40,
            "Shows timers as infoboxes for potions, teleblock, freezes, vengeance, charge, your cannon and more.",
            "Bramblewick",
        )

    /**
     * Only events for this plugin's id reread the config.
     */
    private val settingListener: EventListener<SettingChanged> = EventListener { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            context?.config()?.let(::readSettings)
            // Hide boxes whose setting was switched off.
            active.keys.toList().filter { !isShown(it) }.forEach(::remove)
        }
    }
    private val chatListener: EventListener<ChatMessage> = EventListener { event ->
        val client = context?.client() ?: return@EventListener
        // The message is converted by ClientFeatures.plainText before matching, and a null message
        // is skipped.
        chat(client, ClientFeatures.plainText(event.message ?: return@EventListener))
    }
    private val varpListener: EventListener<VarpChanged> = EventListener { event ->
        if (event.id == POISON_VARP) poison(event.value)
    }
    private val animationListener: EventListener<AnimationChanged> = EventListener { event ->
        val player = context?.client()?.localPlayer() ?: return@EventListener
        // Compared by identity, so only the local player's animations count.
        if (event.actor === player) animation(player, event.animationId)
    }
    private val overheadListener: EventListener<OverheadTextChanged> = EventListener { event ->
        val player = context?.client()?.localPlayer() ?: return@EventListener
        if (event.actor === player && event.text == "Taste vengeance!") remove(VENGEANCE_ACTIVE)
    }
    /**
     * For example, server ticks 90 to 119 all give tick 3, so gameTick runs once for them.
     */
    private val tickListener: EventListener<GameTick> = EventListener {
        val client = context?.client() ?: return@EventListener
        // Run the per-tick logic once per game tick.
        val tick = client.serverTick() / CYCLES_PER_TICK
        if (tick != lastTick) {
            lastTick = tick
            gameTick(client, tick)
        }
    }
    /**
     * Any state other than LOGGED_IN drops every box and resets the freeze and graphic tracking.
     */
    private val stateListener: EventListener<GameStateChanged> = EventListener { event ->
        if (event.state != GameState.LOGGED_IN) clear()
    }
    private val toggle = CommandHandler { _, _ ->
        val context = context ?: return@CommandHandler
        // The new value is saved to config; turning it back on rebuilds no boxes until their next
        // trigger.
        enabled = !enabled
        context.config().setBoolean("enabled", enabled)
        context.config().save()
        if (!enabled) clear()
        context.client().consolePrint(if (enabled) "Timers on." else "Timers off.")
    }
}
