/*
 * Remembers where the local player last died and points them back there until the gravestone timer
 * runs out or they return to the spot. A death is recorded in two steps: the death chat line
 * captures the player's world tile into the pending fields, and the gravestone line that follows
 * supplies the minutes that turn that tile into a stored death with an expiry time. Each game tick
 * checks the stored death against the player's position, keeping the hint arrow and timer infobox
 * alive or clearing everything. Each frame draws the world map marker. The death survives restarts
 * through the plugin config, which `readSettings` loads back.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Timer
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.math.max

import lang.currentTimeMillis

/** Death helper: a hint arrow, a timer box and a world map mark pointing back to the gravestone. */
object DeathIndicator : Plugin {

    @JvmField val DESCRIPTOR = PluginDescriptor("deathIndicator", "Death Indicator", "1", 40, "Points you back to your gravestone after a death, with its time left and a mark on the world map.", "Ravel")

    @JvmField var enabled = true
    @JvmField var deathHintArrow = true
    @JvmField var deathInfoBox = true
    @JvmField var deathOnWorldMap = true
    /**
     * A negative `deathX` means no death is stored; `hasDeath` and `tick` test only this
     * coordinate.
     */
    @JvmField var deathX = -1
    @JvmField var deathY = -1
    @JvmField var deathPlane = -1
    @JvmField var deathWorld = -1
    /**
     * Expiry instant in clock milliseconds, persisted under the `timeOfDeath` key.
     */
    @JvmField var expires = 0L
    /**
     * Latches true once any logged-in tick sees the player off the grave tile; only `died` resets
     * it.
     */
    @JvmField var leftTile = false

    /**
     * Tile captured from the death message, held until the gravestone message arrives; a negative
     * `pendingX` means nothing is pending.
     */
    private var pendingX = -1
    private var pendingY = -1
    private var pendingPlane = -1

    const val DEATH_MESSAGE = "Oh dear, you are dead!"

    /**
     * Matches both "minute" and "minutes"; group 1 holds the whole-minute count.
     */
    @JvmField val GRAVESTONE = Regex("""Your gravestone has appeared and will last (\d+) minutes?""")

    /** Item id of the bones icon shown on the death infobox. */
    const val BONES = 526

    /**
     * Every time check in this object reads this function, so it can be replaced to control the
     * time.
     */
    @JvmField var clock: () -> Long = { currentTimeMillis() }

    @JvmField var infobox: Timer? = null
    /**
     * Reset at the start of each frame draw and set again only when the marker was actually drawn.
     */
    @JvmField var mapMarked = false

    private var context: PluginContext? = null
    private var arrowSet = false

    /**
     * Scratch arrays filled by the client's world map calls on each frame.
     */
    private val point = IntArray(2)
    private val area = IntArray(4)

    override fun start(context: PluginContext) {
        this.context = context
        context.settings().apply {
            toggle("enabled", "Death Indicator", true)
            toggle("deathHintArrow", "Death Hint Arrow", true)
            toggle("deathInfoBox", "Death InfoBox", true)
            toggle("deathOnWorldMap", "Mark on World Map", true)
        }
        // Loads any stored death before the listeners are subscribed.
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.FRAME_DRAW, frameListener)
        context.registerCommand("deathindicator", toggle)
    }

    override fun stop() {
        // Removes only the arrow and infobox; the stored death stays in config for the next start.
        context?.client()?.let { removeMarks(it) }
        context = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) = with(config) {
        enabled = getBoolean("enabled", true)
        deathHintArrow = getBoolean("deathHintArrow", true)
        deathInfoBox = getBoolean("deathInfoBox", true)
        deathOnWorldMap = getBoolean("deathOnWorldMap", true)
        deathX = getInt("deathLocationX", -1)
        deathY = getInt("deathLocationY", -1)
        deathPlane = getInt("deathLocationPlane", -1)
        deathWorld = getInt("deathWorld", -1)
        // An unparsable value becomes 0, which makes `hasDeath` false.
        expires = get("timeOfDeath", "0").toLongOrNull() ?: 0L
    }

    @JvmStatic
    fun hasDeath(): Boolean = deathX >= 0 && clock() < expires

    @JvmStatic
    fun chat(client: ClientApi, event: ChatMessage) {
        // Only chat messages of type 0 or 4 are considered.
        if (event.type != 0 && event.type != 4) return
        val text = event.message?.let { ClientFeatures.plainText(it) } ?: return
        if (text == DEATH_MESSAGE) {
            val player = client.localPlayer() ?: return
            // Scene-local tile plus scene base gives the world coordinate compared in `tick`.
            pendingX = player.tileX() + client.sceneBaseX()
            pendingY = player.tileY() + client.sceneBaseY()
            pendingPlane = player.level()
            return
        }
        val grave = GRAVESTONE.find(text) ?: return
        // A gravestone line with no preceding death line is ignored.
        if (pendingX < 0) return
        died(client, pendingX, pendingY, pendingPlane, grave.groupValues[1].toInt())
        // Consumes the pending tile so one death line yields at most one stored death.
        pendingX = -1
    }

    @JvmStatic
    fun died(client: ClientApi, x: Int, y: Int, plane: Int, minutes: Int) {
        deathX = x
        deathY = y
        deathPlane = plane
        deathWorld = client.worldId()
        // For example, 15 minutes at 60,000 ms each gives an expiry 900,000 ms after now.
        expires = clock() + minutes * MINUTE_MILLIS
        leftTile = false
        context?.config()?.run {
            setInt("deathLocationX", x)
            setInt("deathLocationY", y)
            setInt("deathLocationPlane", plane)
            setInt("deathWorld", deathWorld)
            set("timeOfDeath", expires.toString())
            save()
        }
        // Drops any arrow or infobox from an earlier death and rebuilds them for this one.
        refresh(client)
    }

    @JvmStatic
    fun clear(client: ClientApi) {
        removeMarks(client)
        deathX = -1
        deathY = -1
        deathPlane = -1
        deathWorld = -1
        expires = 0L
        context?.config()?.run {
            // With these keys gone, the next `readSettings` falls back to -1 and 0.
            listOf("deathLocationX", "deathLocationY", "deathLocationPlane", "deathWorld", "timeOfDeath").forEach { remove(it) }
            save()
        }
    }

    @JvmStatic
    fun tick(client: ClientApi) {
        // Nothing runs without a stored death or outside the logged-in state.
        if (deathX < 0 || client.gameState() != GameState.LOGGED_IN) return
        val player = client.localPlayer()
        val onGrave = player != null && player.tileX() + client.sceneBaseX() == deathX &&
            player.tileY() + client.sceneBaseY() == deathY && player.level() == deathPlane
        if (!onGrave) leftTile = true
        // Both arrow and box fade only after the player has left the tile and is
        // back on it, or once the timer runs out.
        if (!hasDeath() || (onGrave && leftTile)) {
            clear(client)
            return
        }
        // The arrow is set again on every tick, and only while on the world of the death.
        if (deathHintArrow && client.worldId() == deathWorld) {
            client.setHintArrow(deathX, deathY, deathPlane)
            arrowSet = true
        }
        // Creates the infobox only once; `removeMarks` nulls it so that `refresh` can rebuild it.
        if (deathInfoBox && infobox == null) addInfobox(client)
    }

    private val chatListener = EventListener<ChatMessage> { event -> if (enabled) context?.client()?.let { chat(it, event) } }
    private val tickListener = EventListener<GameTick> { if (enabled) context?.client()?.let { tick(it) } }
    private val frameListener = EventListener<FrameDraw> { event -> if (enabled) context?.client()?.let { drawWorldMap(event.graphics, it) } }
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId != DESCRIPTOR.id) return@EventListener
        context?.config()?.let { readSettings(it) }
        context?.client()?.let { client ->
            if (enabled) refresh(client) else removeMarks(client)
        }
    }

    /**
     * Any use of the command clears the stored death, whatever its arguments.
     */
    private val toggle = CommandHandler { _, _ -> context?.client()?.let { clear(it) } }

    /** Drops the live marks (not the stored death) and re-applies them for the new settings. */
    private fun refresh(client: ClientApi) {
        removeMarks(client)
        // Re-adds the marks, or clears the death if it has expired or the player is back on the
        // tile.
        tick(client)
    }

    private fun addInfobox(client: ClientApi) {
        // Clamped so a death already past expiry starts the timer at zero instead of a negative
        // value.
        val duration = max(0L, expires - clock())
        val box = object : Timer("Death", duration) {
            override fun tooltip(): String = "Died on world: $deathWorld"
        }
        box.itemId = BONES
        // The Clear entry removes the stored death in the same way as the command.
        box.addMenuEntry("Clear", "Death Indicator") { clear(client) }
        infobox = box
        context?.addInfoBox(box)
    }

    private fun removeMarks(client: ClientApi) {
        // Clears the hint arrow only if this plugin set one, so an arrow from elsewhere is left
        // alone.
        if (arrowSet) {
            client.clearHintArrow()
            arrowSet = false
        }
        infobox?.let { context?.removeInfoBox(it) }
        infobox = null
    }

    private fun drawWorldMap(g: Graphics, client: ClientApi) {
        mapMarked = false
        if (!deathOnWorldMap || !hasDeath() ||
            !client.worldMapArea(area) ||
            !client.projectWorldMap(deathX, deathY, deathPlane, point)
        ) return
        // Restricts drawing to the world map area so the marker cannot spill outside the map.
        g.clip(area[0], area[1], area[2], area[3])
        val x = point[0]
        val y = point[1]
        // Downward triangle with its tip on the projected point; with ARROW 6 the base runs from
        // x-6 to x+6 at y-12.
        val xs = intArrayOf(x - ARROW, x + ARROW, x)
        val ys = intArrayOf(y - ARROW * 2, y - ARROW * 2, y)
        g.fillPolygon(xs, ys, 3, RED)
        g.polygon(xs, ys, 3, BLACK)
        // Label centred 3 pixels above the triangle's base, at y-15.
        if (g.fontReady()) g.textCentered(x, y - ARROW * 2 - 3, "Grave", WHITE, BLACK)
        g.unclip()
        mapMarked = true
    }

    private const val MINUTE_MILLIS = 60_000L
    private const val ARROW = 6
    /**
     * ARGB colours with full alpha; -1 has every bit set, which is opaque white.
     */
    private const val RED = 0xFFE01010.toInt()
    private const val BLACK = 0xFF000000.toInt()
    private const val WHITE = -1
}
