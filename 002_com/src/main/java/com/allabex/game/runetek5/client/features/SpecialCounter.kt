package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.Counter
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Image
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.HitsplatApplied
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import com.allabex.game.runetek5.plugin.api.events.VarpChanged

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Special attack counter.
 *
 * When the special attack energy varp decreases, a special attack was used. It is attributed to the
 * npc the player interacts with, and the next hitsplat on that npc tells whether the special hit
 * (or how much damage it dealt, for the weapons which count damage instead of hits). That result
 * feeds a counter info box per weapon and a drop that floats above the local player with the
 * weapon icon and the hit or damage number.
 */
object SpecialCounter : Plugin {

    /** A special attack weapon tracked by [SpecialCounter]. */
    class Weapon(
        /** The name shown in the info box tooltip and the threshold notification. */
        @JvmField val name: String,
        /** The item ids that count as this weapon. */
        @JvmField val itemIds: IntArray,
        /**
         * Whether the counter sums the damage of each special attack hit instead of the number of
         * successful hits.
         */
        @JvmField val damage: Boolean,
        /** The base delay, in cycles, between the energy drop and the hitsplat. */
        @JvmField val delayBase: Int,
        /** The delay, in cycles, per tile of distance between the player and the target. */
        @JvmField val delayPerTile: Int,
        /** The configuration key holding the notification threshold, or null if it has none. */
        @JvmField val thresholdKey: String?
    ) {
        /** @return the ticks between the energy drop and the hitsplat at the given distance. */
        fun hitDelay(distance: Int): Int = (delayBase + delayPerTile * distance) / 30 + 1
    }

    /** An info box counting the special attack hits of a single weapon. */
    class SpecCounter(@JvmField val weapon: Weapon, @JvmField val index: Int, hit: Int)
        : Counter(weapon.name, hit) {
        init {
            // The first item id supplies the info box icon, so every weapon needs at least one id.
            itemId = weapon.itemIds[0]
        }

        override fun tooltip(): String =
            if (weapon.damage) "${weapon.name} special has hit $count total."
            else "${weapon.name} special has hit $count ${if (count == 1) "time" else "times"}."

        override fun textColour(): Int {
            // The index is the weapon's position in WEAPONS, which is also the layout of
            // thresholds.
            val threshold = thresholds[index]
            return when {
                // White while no threshold is set.
                threshold <= 0 -> 0xffffffff.toInt()
                // Green once the threshold is reached.
                count >= threshold -> 0xff00ff00.toInt()
                else -> 0xffff0000.toInt()
            }
        }
    }

    /** A single spec drop rendered above the local player until [DROP_CYCLES] elapse. */
    class Drop(@JvmField val text: String, @JvmField val itemId: Int, @JvmField val startCycle: Int,
               @JvmField val miss: Boolean)

    const val SPECIAL_VARP = 300
    const val WORN = 94
    const val WEAPON_SLOT = 3
    /** Hitsplat types from this one on are not counted. */
    private const val OTHERS_OFFSET = 14
    /** The cycles a spec drop stays rendered. */
    const val DROP_CYCLES = 100
    /** The hitsplat type of a miss. */
    private const val MISS = 8
    private const val MISS_COLOUR = 0xff4080ff.toInt()

    /** The special attack weapons tracked. */
    @JvmField val WEAPONS = arrayOf(
        Weapon("Darklight", intArrayOf(6746), false, 0, 0, "darklightThreshold"),
        Weapon("Bandos Godsword", intArrayOf(11696), true, 0, 0, "bandosGodswordThreshold"),
        Weapon("Barrelchest Anchor", intArrayOf(10887), true, 0, 0, null),
        Weapon("Bone Dagger", intArrayOf(8872, 8874, 8876, 8878), true, 0, 0, null),
        // The ranged specials hit after a distance based delay.
        Weapon("Dorgeshuun Crossbow", intArrayOf(8880), true, 60, 3, null),
        Weapon("Seercull", intArrayOf(6724), true, 46, 5, null)
    )

    private var context: PluginContext? = null
    /** The plugin settings, read from the config. */
    @JvmField var enabled = true
    @JvmField var thresholdNotification = false
    @JvmField var specDrops = true
    @JvmField var specDropMisses = false
    @JvmField var specDropColor = 0xffffffff.toInt()
    @JvmField var infobox = true
    @JvmField var defenceDrainInfobox = true
    /** The notification threshold of each weapon, zero when unset. */
    @JvmField val thresholds = IntArray(WEAPONS.size)
    /** The info boxes, one per weapon, null while none is shown for that weapon. */
    @JvmField val counters = arrayOfNulls<SpecCounter>(WEAPONS.size)
    @JvmField val drops = ArrayList<Drop>()

    /** The weapon whose special just dropped, awaiting its hitsplat, and the npc it targeted. */
    @JvmField var pendingWeapon = -1
    @JvmField var pendingTarget = -1
    /** The tick the hitsplat of the pending special is expected on. */
    @JvmField var hitsplatTick = -1
    /** The last seen special attack energy, -1 while unknown. */
    @JvmField var energy = -1
    /** The indices of the npcs the current counters belong to. */
    @JvmField val interacted = HashSet<Int>()
    /** The last threshold notification sent. */
    @JvmField var lastNotification: String? = null

    private val point = IntArray(2)
    private val icons = HashMap<Int, Image>()

    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        settings.toggle("enabled", "Special Attack Counter", true)
        settings.toggle("thresholdNotification", "Threshold notifications", false)
        settings.toggle("specDrops", "Spec drops", true)
        settings.toggle("specDropMisses", "Spec drop misses", false)
        settings.colour("specDropColor", "Spec drop color", 0xffffffff.toInt(), false)
        settings.toggle("infobox", "Infobox", true)
        settings.toggle("defenceDrainInfobox", "Show defence drain infobox", true)
        settings.number("darklightThreshold", "Darklight", 0, 0, 100, 1)
        settings.number("bandosGodswordThreshold", "Bandos godsword", 0, 0, 1000, 1)
        readSettings(context.config())

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.VARP_CHANGED, varpListener)
        context.events().subscribe(Events.HITSPLAT_APPLIED, hitsplatListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.NPC_DESPAWNED, npcDespawnListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.addOverlay(overlay)
        context.registerCommand("speccounter", toggle)
    }

    override fun stop() {
        removeCounters()
        drops.clear()
        // The energy is set back to unknown, so the first reading after a restart cannot count as
        // a special.
        pendingWeapon = -1
        energy = -1
        // Once the context is null, the overlay and listeners stop reaching the client.
        context = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        thresholdNotification = config.getBoolean("thresholdNotification", false)
        specDrops = config.getBoolean("specDrops", true)
        specDropMisses = config.getBoolean("specDropMisses", false)
        specDropColor = config.getColour("specDropColor", 0xffffffff.toInt())
        infobox = config.getBoolean("infobox", true)
        defenceDrainInfobox = config.getBoolean("defenceDrainInfobox", true)
        WEAPONS.indices.forEach {
            // Weapons without a threshold key always have threshold 0, which shows white text and
            // never notifies.
            thresholds[it] = WEAPONS[it].thresholdKey?.let { key -> config.getInt(key, 0) } ?: 0
        }
    }

    /** @return the tracked weapon worn in the weapon slot, or -1. */
    @JvmStatic
    fun wornWeapon(client: ClientApi): Int {
        val worn = client.itemContainer(WORN) ?: return -1
        // A container too small to hold the weapon slot counts as no weapon.
        if (worn.size() <= WEAPON_SLOT) return -1
        val item = worn.itemId(WEAPON_SLOT)
        return WEAPONS.indexOfFirst { it.itemIds.contains(item) }
    }

    @JvmStatic
    fun energyChanged(client: ClientApi, value: Int) {
        val old = energy
        energy = value
        // A first reading after start or login only records the energy, and a rise from
        // regeneration is ignored, so only a drop from a known value counts as a special attack.
        if (!enabled || old == -1 || value >= old) return

        val weapon = wornWeapon(client)
        if (weapon < 0) return
        val player = client.localPlayer() ?: return
        val target = player.interacting()
        // The server tick is divided by 30 here, as in the tick listener, so hitsplatTick and
        // tick() use the same unit.
        val tick = client.serverTick() / 30

        pendingWeapon = weapon
        pendingTarget = (target as? Npc)?.index() ?: -1
        // Distance is the larger of the x and y tile gaps. Without a target it is taken as 1.
        val distance = if (target == null) 1 else max(
            abs(target.tileX() - player.tileX()),
            abs(target.tileY() - player.tileY()))
        // For example, a Dorgeshuun Crossbow at distance 4 expects (60 + 3 * 4) / 30 + 1 = 3
        // ticks, and a melee weapon always expects 1.
        hitsplatTick = tick + WEAPONS[weapon].hitDelay(distance)

        // A special against a new npc clears the counters of the previous one, so the info boxes
        // only ever hold one target's totals.
        if (pendingTarget >= 0 && !interacted.contains(pendingTarget)) {
            // Only count specs against one target.
            removeCounters()
            interacted.add(pendingTarget)
        }
    }

    @JvmStatic
    fun hitsplat(client: ClientApi, event: HitsplatApplied) {
        val weapon = pendingWeapon
        // No special pending, or a hitsplat type that is not counted.
        if (weapon < 0 || event.type >= OTHERS_OFFSET) return
        // Hitsplats on players never resolve a pending special.
        val npc = event.actor as? Npc ?: return
        if (pendingTarget >= 0) {
            // Only count hitsplats against the current interaction target.
            if (npc.index() != pendingTarget) return
        } else {
            // With no npc target at the time of the energy drop, the first counted npc hitsplat
            // claims the special.
            pendingTarget = npc.index()
            if (!interacted.contains(pendingTarget)) {
                // Only count specs against one target.
                removeCounters()
                interacted.add(pendingTarget)
            }
        }
        // Clearing the pending weapon before counting means only the first matching hitsplat is
        // counted.
        pendingWeapon = -1
        // A miss hitsplat counts as no hit.
        specialAttackHit(client, weapon, if (event.type == MISS) 0 else event.damage)
    }

    /** Drops a pending special once the hitsplat can no longer come. */
    @JvmStatic
    fun tick(tick: Int) {
        // This allows one tick of slack past the expected hitsplat tick. For example, with
        // hitsplatTick 10, the special is dropped on tick 12.
        if (pendingWeapon >= 0 && tick > hitsplatTick + 1) pendingWeapon = -1
    }

    @JvmStatic
    fun specialAttackHit(client: ClientApi, weapon: Int, hit: Int) {
        val spec = WEAPONS[weapon]
        // Hit-count weapons clamp any damage to 1, so a hit adds one. Damage weapons add the full
        // amount.
        val counterHit = if (spec.damage) hit else min(hit, 1)
        // Misses never create or grow an info box.
        if (infobox && counterHit > 0) updateCounter(client, weapon, counterHit)
        // A miss only makes a drop, with the text "0", when misses are shown.
        if (counterHit > 0 || specDropMisses) {
            // The drop uses the first item id's icon, whatever variant is worn.
            drops.add(Drop(counterHit.toString(), spec.itemIds[0], client.clientCycle(),
                counterHit == 0))
        }
    }

    private fun updateCounter(client: ClientApi, weapon: Int, hit: Int) {
        var counter = counters[weapon]
        when (counter) {
            null -> {
                counter = SpecCounter(WEAPONS[weapon], weapon, hit)
                counters[weapon] = counter
                context?.addInfoBox(counter)
            }
            else -> counter.count += hit
        }
        val threshold = thresholds[weapon]
        // Once reached, the notification is sent again on every later counted hit, not just the
        // first.
        if (thresholdNotification && threshold > 0 && counter.count >= threshold) {
            val text = "${WEAPONS[weapon].name} special attack threshold reached!"
            lastNotification = text
            client.notify(text)
        }
    }

    @JvmStatic
    fun removeCounters() {
        // Clearing the interacted set lets the next target start fresh counters.
        interacted.clear()
        counters.indices.forEach {
            counters[it]?.let { counter ->
                context?.removeInfoBox(counter)
                counters[it] = null
            }
        }
    }

    private fun icon(client: ClientApi, itemId: Int): Image? {
        // A missing image is not cached, so it is requested again on the next frame.
        icons[itemId]?.let { return it }
        val image = client.itemImage(itemId, 1) ?: return null
        icons[itemId] = image
        return image
    }

    /** Renders the spec drops above the local player. */
    private val overlay = Overlay { g, view ->
        val client = context?.client() ?: return@Overlay
        drawDrops(g, view, client)
    }

    private fun drawDrops(g: Graphics, view: Viewport, client: ClientApi) {
        val cycle = client.clientCycle()
        // Expired drops are removed before any early return, so they still expire while drops are
        // hidden or the player is absent.
        drops.removeAll { cycle - it.startCycle > DROP_CYCLES }
        // The drops float up over the local player.
        val player = client.localPlayer() ?: return
        if (!enabled || !specDrops || drops.isEmpty() || !g.fontReady() ||
                client.gameState() != GameState.LOGGED_IN) return

        drops.forEach { drop ->
            val percent = (cycle - drop.startCycle) * 100 / DROP_CYCLES
            val height = player.overheadHeight() + 100 + 300 * percent / 100
            // Drops whose point does not project onto the screen are skipped for this frame.
            if (!client.projectActor(player, height, point)) return@forEach
            val alpha = 255 - 255 * percent / 100
            val x = view.x + point[0]
            val y = view.y + point[1]
            val colour = if (drop.miss) MISS_COLOUR else specDropColor
            icon(client, drop.itemId)?.let {
                // The 24 by 24 icon sits left of the text, vertically centred on the font line.
                g.imageScaled(it, x - 24 - 1, y - g.fontHeight() / 2 - 12, 24, 24)
            }
            // Text and shadow fade out as the drop rises.
            g.text(x + 1, y, drop.text, (alpha shl 24) or (colour and 0x00ffffff),
                alpha shl 24)
        }
    }

    private val varpListener = EventListener { event: VarpChanged ->
        if (event.id == SPECIAL_VARP) context?.client()?.let { energyChanged(it, event.value) }
    }

    private val hitsplatListener = EventListener { event: HitsplatApplied ->
        context?.client()?.let { hitsplat(it, event) }
    }

    private val tickListener = EventListener { event: GameTick -> tick(event.serverTick / 30) }

    private val npcDespawnListener = EventListener { npc: Npc ->
        if (npc.isDying() && npc.index() in interacted) removeCounters()
    }

    private val stateListener = EventListener { event: GameStateChanged ->
        if (event.state == GameState.LOGIN_SCREEN) {
            // Counters do not survive a logout.
            removeCounters()
            // Unknown until the varp is seen again.
            energy = -1
        }
    }

    private val settingListener = EventListener { event: SettingChanged ->
        if (event.pluginId == DESCRIPTOR.id) context?.config()?.let { readSettings(it) }
    }

    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        // The toggle is saved to the config, so readSettings picks up the same value later.
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        // Turning the counter off also removes the shown info boxes.
        if (!enabled) removeCounters()
        context?.client()?.consolePrint(
            if (enabled) "Special attack counter on." else "Special attack counter off.")
    }

    @JvmField
    val DESCRIPTOR = PluginDescriptor("specialcounter", "Special Attack Counter", "1",
        40,
        "Counts your special attack hits and damage on the npc you fight, per weapon.", "Brightwick")
}
