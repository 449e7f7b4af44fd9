/*
 * Watches the poison varp to predict the next poison hit and the time until the poison ends. It
 * shows that prediction as a timer infobox and as a tooltip when the mouse is over the life points
 * orb. It also swaps the orb's heart sprite while poisoned or diseased. start reads the settings
 * and subscribes the listeners. Varp changes go through poisonChanged, which stores the value and
 * a timestamp, rebuilds the infobox and then calls checkHealthIcon. Shared object state
 * (lastDamage, poisonValue, lastChange, heart) feeds both displays, and stop restores the original
 * sprite.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Image
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Timer
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import com.allabex.game.runetek5.plugin.api.events.VarpChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.max

import lang.currentTimeMillis
import lang.readResource

/**
 * An infobox showing the size of the player's next poison hit (plus the time to it and to the poison's end), and a
 * replacement life points orb heart while poisoned or diseased, restoring the original heart when clean.
 */
object Poison : Plugin {
    override fun start(context: PluginContext) {
        Poison.context = context
        val settings = context.settings()
        settings.toggle("enabled", "Poison", true)
        settings.toggle("showInfoboxes", "Show infoboxes", false)
        settings.toggle("changeHealthIcon", "Change HP orb icon", true)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.VARP_CHANGED, varpListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.addOverlay(overlay)
        // `poisoninfo` flips the infobox setting live.
        context.registerCommand("poisoninfo", toggle)
        // The heart is applied at once only if already logged in; otherwise it waits for a varp or
        // setting event.
        if (enabled && context.client().gameState() == GameState.LOGGED_IN) {
            checkHealthIcon(context.client())
        }
    }

    override fun stop() {
        // Both the sprite reset and infobox removal go through context, so they must run before it
        // is set to null.
        context?.client()?.let { resetHealthIcon(it) }
        removeInfobox()
        lastDamage = 0
        poisonValue = 0
        context = null
    }

    private var context: PluginContext? = null
    @JvmField
    var infobox: PoisonInfobox? = null

    @JvmField
    var enabled = true
    @JvmField
    var showInfoboxes = false
    @JvmField
    var changeHealthIcon = true

    @JvmField
    var lastDamage = 0
    @JvmField
    var lastChange = 0L
    @JvmField
    var poisonValue = 0
    /**
     * Frame index currently overriding the heart sprite, or -1 while the original shows; this lets
     * checkHealthIcon and resetHealthIcon skip redundant sprite writes.
     */
    @JvmField
    var heart = -1

    /**
     * Every timing read (lastChange and the tooltip countdowns) goes through this millisecond
     * source.
     */
    @JvmField
    var clock: () -> Long = { currentTimeMillis() }

    /**
     * Counts down one poison tick; its tooltip is recomputed from the shared state on each
     * request.
     */
    class PoisonInfobox(image: Image?) : Timer("Poison", POISON_TICK_MILLIS) {
        init {
            this.image = image
        }

        override fun tooltip() = createTooltip()

        /**
         * Opaque red ARGB; toInt is needed because the literal is a Long above the Int range.
         */
        override fun textColour() = 0xffff0000.toInt()
    }

    private val overlay = Overlay { _, _ ->
        if (enabled) context?.client()?.let { orbTooltip(it) }
    }

    private val varpListener = EventListener<VarpChanged> { event ->
        val client = context?.client() ?: return@EventListener
        // Events are ignored after stop (no context) or while disabled.
        if (!enabled) return@EventListener
        when (event.id) {
            POISON_VARP -> poisonChanged(client, event.value)
            DISEASE_VARP -> checkHealthIcon(client)
        }
    }

    /**
     * Clearing lastDamage on logout stops orbTooltip; poisonValue is left as it is.
     */
    private val stateListener = EventListener<GameStateChanged> { change ->
        if (change.state == GameState.LOGIN_SCREEN) {
            lastDamage = 0
            removeInfobox()
        }
    }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId != DESCRIPTOR.id) return@EventListener
        val client = context?.client() ?: return@EventListener
        context?.config()?.let { readSettings(it) }
        // No infobox is created here; one appears on the next poison varp change.
        if (!enabled || !showInfoboxes) removeInfobox()
        if (enabled && changeHealthIcon) checkHealthIcon(client) else resetHealthIcon(client)
    }

    private val toggle = CommandHandler { _, _ ->
        showInfoboxes = !showInfoboxes
        // Persisting the flipped value keeps it in step with the settings toggle.
        context?.config()?.setBoolean("showInfoboxes", showInfoboxes)
        context?.config()?.save()
        if (!showInfoboxes) removeInfobox()
        context?.client()?.consolePrint(if (showInfoboxes) "Poison infoboxes on." else "Poison infoboxes off.")
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        showInfoboxes = config.getBoolean("showInfoboxes", false)
        changeHealthIcon = config.getBoolean("changeHealthIcon", true)
    }

    @JvmStatic
    fun nextDamage(value: Int) = if (value - 2 > CURED_AT) value else 0

    @JvmStatic
    fun hitsLeft(value: Int) = if (value <= CURED_AT + 2) 0 else (value - CURED_AT - 1) / 2

    @JvmStatic
    fun poisonChanged(client: ClientApi, value: Int) {
        poisonValue = value
        lastChange = clock()
        lastDamage = nextDamage(value)
        if (showInfoboxes) {
            // The infobox is replaced on every change so its timer restarts at a full tick.
            removeInfobox()
            if (lastDamage > 0) {
                infobox = PoisonInfobox(heartImage(client, HEART_POISON)).also { context?.addInfoBox(it) }
            }
        }
        checkHealthIcon(client)
    }

    private fun removeInfobox() {
        val open = infobox ?: return
        context?.removeInfoBox(open)
        infobox = null
    }

    @JvmStatic
    fun createTooltip(): String {
        val elapsed = clock() - lastChange
        val untilDamage = POISON_TICK_MILLIS - elapsed
        // Example: poisonValue 30 with 6000 ms elapsed gives (9+1)*18000-6000 = 174000 ms, shown
        // as 2:54, while untilDamage is 12000 ms, shown as 0:12.
        val untilCured = (hitsLeft(poisonValue) + 1) * POISON_TICK_MILLIS - elapsed
        return "Next poison damage: <col=ff0000>$lastDamage</col></br>" +
            "Time until damage: ${formatted(untilDamage)}</br>" +
            "Time until cure: ${formatted(untilCured)}"
    }

    @JvmStatic
    fun formatted(millis: Long): String {
        // Negative times clamp to 0:00; 65000 ms gives total 65, so "1:05".
        val total = (max(0L, millis) / 1000).toInt()
        val seconds = total % 60
        return "${total / 60}:" + (if (seconds < 10) "0" else "") + "$seconds"
    }

    private fun orbTooltip(client: ClientApi) {
        if (lastDamage <= 0 || client.gameState() != GameState.LOGGED_IN) return
        val orb = client.widget(HEALTH_ORB, HEALTH_ORB_CIRCLE) ?: return
        // A screenX of 0 or less is treated as not laid out.
        if (orb.isHidden() || orb.screenX() <= 0) return
        val dx = client.mouseX() - orb.screenX()
        val dy = client.mouseY() - orb.screenY()
        // Half-open bounds, so a point at exactly screenX + width is outside.
        if (dx >= 0 && dy >= 0 && dx < orb.width() && dy < orb.height()) {
            client.addTooltip(createTooltip())
        }
    }

    @JvmStatic
    fun checkHealthIcon(client: ClientApi) {
        if (!changeHealthIcon) return
        val wanted = when {
            // Poison wins when both varps are positive.
            client.varp(POISON_VARP) > 0 -> HEART_POISON
            client.varp(DISEASE_VARP) > 0 -> HEART_DISEASE
            else -> -1
        }
        if (wanted < 0) {
            resetHealthIcon(client)
            return
        }
        if (wanted == heart) return
        val image = heartImage(client, wanted)
        // The heart is left unchanged so a failed load can be retried later.
        if (image == null) return
        heart = wanted
        client.overrideSprite(HEART_SPRITE, image)
    }

    @JvmStatic
    fun resetHealthIcon(client: ClientApi) {
        if (heart < 0) return
        heart = -1
        client.overrideSprite(HEART_SPRITE, null)
    }

    private var hearts: Array<Image>? = null

    private fun heartImage(client: ClientApi, which: Int): Image? {
        // Only a successful load is cached; after a failure the next call reads the resource
        // again.
        val images = hearts ?: loadHearts(client)?.also { hearts = it } ?: return null
        return images.getOrNull(which)
    }

    /**
     * Reads [RESOURCE] into images: a big-endian int count and size, then `count` ARGB frames of size×size pixels.
     */
    private fun loadHearts(client: ClientApi): Array<Image>? {
        val bytes = readResource(RESOURCE) ?: return null
        if (bytes.size < 8) return null
        val count = bytes.readInt(0)
        val size = bytes.readInt(4)
        // A count of at least 2 guarantees both HEART_POISON and HEART_DISEASE exist; for example,
        // 2 frames of 16×16 need 8 + 2*16*16*4 = 2056 bytes.
        if (count < 2 || size <= 0 || bytes.size < 8 + count * size * size * 4) return null
        return Array(count) { which ->
            val pixels = IntArray(size * size) { bytes.readInt(8 + (which * size * size + it) * 4) }
            // Array's initializer is inline, so this return exits loadHearts, and one failed image
            // discards all frames.
            client.createImage(size, size, pixels) ?: return null
        }
    }

    private fun ByteArray.readInt(at: Int): Int {
        // Infix calls group left to right, so each byte is masked with 0xff, undoing sign
        // extension, before it is shifted.
        return (this[at].toInt() and 0xff shl 24) or (this[at + 1].toInt() and 0xff shl 16) or
            (this[at + 2].toInt() and 0xff shl 8) or (this[at + 3].toInt() and 0xff)
    }

    /** Metadata the framework uses to list, name and toggle the plugin. */
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "poison",
        name = "Poison",
        version = "1",
        apiVersion = 40,
        description = "Times your poison's next hit and its end, and turns the life points orb's heart green while " +
            "poisoned.",
        author = "Marlow",
    )

    const val POISON_VARP = 102
    const val DISEASE_VARP = 456
    /**
     * Length of one poison tick, used both as the timer length and as the unit for the time until
     * cure.
     */
    const val POISON_TICK_MILLIS = 18_000L
    /**
     * nextDamage reports 0 once the value drops to CURED_AT + 2 or below.
     */
    const val CURED_AT = 10
    const val HEALTH_ORB = 748
    const val HEALTH_ORB_CIRCLE = 3
    const val HEART_SPRITE = 1197
    const val RESOURCE = "/poison/hearts.rgba"
    /**
     * Frame indices into the loaded heart images.
     */
    const val HEART_POISON = 0
    const val HEART_DISEASE = 1
}
