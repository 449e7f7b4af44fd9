/*
 * Outlines, each frame, what the player is interacting with and what the mouse is over, keeping
 * the plugin's state in fields of this singleton. The work is split across three callbacks. The
 * click listener records the scene object of a click. The tick listener counts idle ticks through
 * idle() until that record lapses. The overlay calls draw(), which outlines first the interacted
 * npc and clicked object, then the hovered target. The settings fields are filled by readSettings
 * on start and again on each change to this plugin's settings. The last* fields are rewritten by
 * every draw and report what was outlined.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.HoveredTargets
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.HoveredTarget
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MenuOptionClicked
import com.allabex.game.runetek5.plugin.api.events.ServerTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

/**
 * Interact highlight: outlines the npc, object or player under the mouse, and the npc you are
 * interacting with and the object you last clicked, each in its own colour. The clicked object
 * stays outlined until the player has been idle for [IDLE_TICKS] server ticks.
 *
 * Every outline is drawn by the engine from the shape of the thing itself.
 */
object InteractHighlight : Plugin {

    /**
     * The context is stored before anything else because the overlay, listeners and command all
     * reach the client through it. The defaults are registered before readSettings runs, and
     * clickedLocId is reset so a click recorded in an earlier run is not outlined again.
     */
    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        settings.toggle(Config.ENABLED, "Interact Highlight", true)
        settings.toggle(Config.SHOW_HOVER, "Show on hover", true)
        settings.toggle(Config.SHOW_INTERACT, "Show on interact", true)
        settings.toggle(Config.NPCS, "Npcs", true)
        settings.toggle(Config.OBJECTS, "Objects", true)
        settings.toggle(Config.PLAYERS, "Players", false)
        settings.colour(Config.HOVER_COLOUR, "Npc hover", HOVER_COLOUR, true)
        settings.colour(Config.ATTACK_HOVER_COLOUR, "Npc attack hover", ATTACK_HOVER_COLOUR, true)
        settings.colour(Config.OBJECT_HOVER_COLOUR, "Object hover", HOVER_COLOUR, true)
        settings.colour(Config.INTERACT_COLOUR, "Npc interact", INTERACT_COLOUR, true)
        settings.colour(Config.ATTACK_INTERACT_COLOUR, "Npc attack", ATTACK_INTERACT_COLOUR, true)
        settings.colour(Config.OBJECT_INTERACT_COLOUR, "Object interact", INTERACT_COLOUR, true)
        // readSettings clamps the border width to 1..16 and the feather to 0..4, the same bounds
        // given here, so a stored value outside them never reaches the outline calls.
        settings.number(Config.BORDER_WIDTH, "Border width", 4, 1, 16, 1)
        settings.number(Config.OUTLINE_FEATHER, "Outline feather", 4, 0, 4, 1)
        readSettings(context.config())

        clickedLocId = -1

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.MENU_OPTION_CLICKED, clickListener)
        context.events().subscribe(Events.SERVER_TICK, tickListener)
        context.addOverlay(overlay)
        context.registerCommand("interacthighlight", toggle)
    }

    /**
     * Only the context is cleared. The overlay, the listeners and the command all go through
     * context?, so after this they do nothing.
     */
    override fun stop() {
        context = null
    }

    /** Id of the scene object the last click was on, or -1 if it was on none or has lapsed. */
    @JvmField var clickedLocId = -1

    /** Re-read the settings. */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        // Each getter falls back to the same default that start registered, so a missing key
        // behaves like an untouched setting.
        enabled = config.getBoolean(Config.ENABLED, true)
        showHover = config.getBoolean(Config.SHOW_HOVER, true)
        showInteract = config.getBoolean(Config.SHOW_INTERACT, true)
        npcs = config.getBoolean(Config.NPCS, true)
        objects = config.getBoolean(Config.OBJECTS, true)
        players = config.getBoolean(Config.PLAYERS, false)
        hoverColour = config.getColour(Config.HOVER_COLOUR, HOVER_COLOUR)
        attackHoverColour = config.getColour(Config.ATTACK_HOVER_COLOUR, ATTACK_HOVER_COLOUR)
        objectHoverColour = config.getColour(Config.OBJECT_HOVER_COLOUR, HOVER_COLOUR)
        interactColour = config.getColour(Config.INTERACT_COLOUR, INTERACT_COLOUR)
        attackInteractColour = config.getColour(Config.ATTACK_INTERACT_COLOUR, ATTACK_INTERACT_COLOUR)
        objectInteractColour = config.getColour(Config.OBJECT_INTERACT_COLOUR, INTERACT_COLOUR)
        // For example, a stored width of 20 becomes 16 and a stored 0 becomes 1.
        borderWidth = config.getInt(Config.BORDER_WIDTH, 4).coerceIn(1, 16)
        feather = config.getInt(Config.OUTLINE_FEATHER, 4).coerceIn(0, 4)
    }

    /**
     * Count one more idle tick, or reset the count while the player is on the way. After
     * [IDLE_TICKS] idle ticks the clicked object is forgotten.
     *
     * @return false while walking or animating, true when idle.
     */
    @JvmStatic
    fun idle(walking: Boolean, animating: Boolean): Boolean {
        // Moving or animating restarts the count. With IDLE_TICKS = 2, a click sets idleTicks to
        // 0, the first idle tick makes it 1, and the second makes it 2 and clears clickedLocId.
        if (walking || animating) {
            idleTicks = 0
            return false
        }
        // The count can pass IDLE_TICKS. Clearing is harmless to repeat, and tick() stops calling
        // in once clickedLocId is -1.
        idleTicks++
        if (idleTicks >= IDLE_TICKS) clickedLocId = -1
        return true
    }

    /**
     * Ticks with no clicked object are skipped, so idleTicks only advances while an object is
     * outlined.
     */
    private fun tick(client: ClientApi) {
        if (clickedLocId < 0) return
        val player = client.localPlayer() ?: return
        // Walking is taken as having a destination tile (x >= 0), and animating as having an
        // animation id >= 0.
        idle(client.destinationTileX() >= 0, player.animationId() >= 0)
    }

    /** Whether the npc's type has an "Attack" action in any of its five slots. */
    @JvmStatic
    fun attackable(npc: Npc): Boolean {
        val type = npc.type() ?: return false
        // The comparison ignores case, and a null action compares unequal, so empty slots count as
        // not attackable.
        for (slot in 0 until 5) if ("Attack".equals(type.action(slot), true)) return true
        return false
    }

    /**
     * The last* fields are cleared first, so after any early return they read -1 and describe only
     * this frame.
     */
    private fun draw(client: ClientApi) {
        lastNpc = -1
        lastLoc = -1
        lastPlayer = -1
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return
        val me = client.localPlayer() ?: return
        var interactedNpc: Npc? = null
        var interactedLoc = false
        // The interact outlines are drawn before the hover ones so that interactedNpc and
        // interactedLoc are known when deciding whether to skip the hovered target.
        if (showInteract) {
            val interacting = me.interacting()
            if (npcs && interacting is Npc) {
                interactedNpc = interacting
                // For interaction, the attack colour depends on the npc type's actions, not on a
                // menu option.
                outlineNpc(client, interacting, if (attackable(interacting)) attackInteractColour else interactColour)
            }
            // The clicked object is looked up on the player's current level, because only its
            // scene tile and id were recorded.
            if (objects && clickedLocId >= 0) {
                interactedLoc = true
                outlineLoc(client, clickedLocX, clickedLocY, me.level(), clickedLocId, objectInteractColour)
            }
        }
        // hover() fills the shared hovered buffer. A false result means nothing is under the
        // mouse, and drawing stops here.
        if (!showHover || !hover(client)) return
        when (hovered.kind) {
            MenuTarget.NPC -> if (npcs) {
                val npc = client.npcByIndex(hovered.id)
                // The identity check skips the npc already outlined for interaction, so the
                // interact colour is kept rather than overdrawn.
                if (npc != null && npc !== interactedNpc) {
                    // The hover colour depends on the hovered menu option being "Attack", so the
                    // same npc can be hovered in either colour.
                    outlineNpc(client, npc, if ("Attack".equals(hovered.option, true)) attackHoverColour else hoverColour)
                }
            }
            MenuTarget.PLAYER -> if (players) {
                val player = client.playerByIndex(hovered.id)
                // Players are drawn in the npc hover colour. lastPlayer is set only when the
                // client reports that the outline was drawn, and no colour is recorded for it.
                if (player != null && player !== me.interacting() &&
                    client.actorOutline(player, borderWidth, feather, hoverColour)) {
                    lastPlayer = hovered.id
                }
            }
            MenuTarget.LOC -> if (objects) {
                // A hovered object is skipped only when it matches the clicked one on id and both
                // tile coordinates, and that one was outlined above this frame.
                val interacted = interactedLoc && hovered.id == clickedLocId && hovered.sceneX == clickedLocX && hovered.sceneY == clickedLocY
                if (!interacted) outlineLoc(client, hovered.sceneX, hovered.sceneY, me.level(), hovered.id, objectHoverColour)
            }
            else -> {}
        }
    }

    /** When set, used in place of the client's hover query. */
    @JvmField var testHover: HoveredTarget? = null

    private var context: PluginContext? = null
    /**
     * Both buffers are filled in place, hovered by hover() and clicked by HoveredTargets.decode,
     * rather than created anew each time.
     */
    private val hovered = HoveredTarget()
    private val clicked = HoveredTarget()

    /** Scene tile of the last clicked object. */
    @JvmField var clickedLocX = -1
    @JvmField var clickedLocY = -1

    /** Server ticks the player has spent neither walking nor animating. */
    @JvmField var idleTicks = 0

    /** What was outlined in the last frame, and in which colour. */
    @JvmField var lastNpc = -1
    /**
     * lastLoc holds the object's id, while lastNpc and lastPlayer hold indices.
     */
    @JvmField var lastLoc = -1
    @JvmField var lastPlayer = -1
    @JvmField var lastNpcColour = 0
    @JvmField var lastLocColour = 0

    /**
     * Draws only while the plugin is started, when the context is set.
     */
    private val overlay = Overlay { _, _ -> context?.client()?.let(::draw) }

    /**
     * Any click that does not decode to a scene object clears the clicked object.
     */
    private val clickListener = EventListener<MenuOptionClicked> { event ->
        if (HoveredTargets.decode(event.clickType, event.param0, event.param1, event.entityUid, event.option, clicked) &&
            clicked.kind == MenuTarget.LOC) {
            clickedLocX = clicked.sceneX
            clickedLocY = clicked.sceneY
            clickedLocId = clicked.id
        } else {
            clickedLocId = -1
        }
        // The idle count restarts on every click, so a new object gets the full IDLE_TICKS before
        // it lapses.
        idleTicks = 0
    }

    private val tickListener = EventListener<ServerTick> { context?.client()?.let(::tick) }

    /**
     * Changes to other plugins' settings are ignored.
     */
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.config()?.let(::readSettings)
    }

    /**
     * The toggle flips the enabled flag and saves it, so the new state persists. It does nothing
     * while the plugin is stopped.
     */
    private val toggle = CommandHandler { _, _ ->
        val ctx = context ?: return@CommandHandler
        enabled = !enabled
        ctx.config().setBoolean(Config.ENABLED, enabled)
        ctx.config().save()
        ctx.client().consolePrint(if (enabled) "Interact Highlight on." else "Interact Highlight off.")
    }

    /* Copies the test hover when one is set, otherwise asks the client what is hovered. */
    private fun hover(client: ClientApi): Boolean =
        testHover?.let { hovered.kind = it.kind; hovered.id = it.id; hovered.sceneX = it.sceneX; hovered.sceneY = it.sceneY; hovered.option = it.option; true }
            ?: client.hoveredTarget(hovered)

    /**
     * The index and colour are recorded only when the client reports the outline as drawn.
     */
    private fun outlineNpc(client: ClientApi, npc: Npc, argb: Int) {
        if (client.actorOutline(npc, borderWidth, feather, argb)) {
            lastNpc = npc.index()
            lastNpcColour = argb
        }
    }

    /**
     * The id and colour are recorded only when the client reports the outline as drawn.
     */
    private fun outlineLoc(client: ClientApi, sceneX: Int, sceneY: Int, level: Int, id: Int, argb: Int) {
        if (client.locOutline(sceneX, sceneY, level, id, borderWidth, feather, argb)) {
            lastLoc = id
            lastLocColour = argb
        }
    }

    /**
     * These initial values are overwritten by readSettings when the plugin starts.
     */
    @JvmField var enabled = true
    @JvmField var showHover = true
    @JvmField var showInteract = true
    @JvmField var npcs = true
    @JvmField var objects = true
    @JvmField var players = false

    @JvmField var hoverColour = HOVER_COLOUR
    @JvmField var attackHoverColour = ATTACK_HOVER_COLOUR
    @JvmField var objectHoverColour = HOVER_COLOUR
    @JvmField var interactColour = INTERACT_COLOUR
    @JvmField var attackInteractColour = ATTACK_INTERACT_COLOUR
    @JvmField var objectInteractColour = INTERACT_COLOUR

    @JvmField var borderWidth = 4
    @JvmField var feather = 4

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "interacthighlight",
        name = "Interact Highlight",
        version = "1",
        apiVersion = 40,
        description = "Outlines the npc or object under your mouse, and the one you are interacting with, by its own shape.",
        author = "Example Author"
    )

    /** Hover cyan, and attack hover yellow. */
    const val HOVER_COLOUR = 0x9000ffff.toInt()
    /**
     * Kotlin types these literals as Long because they exceed Int.MAX_VALUE. toInt() keeps the
     * same 32 bits, which gives a negative Int with alpha byte 0x90.
     */
    const val ATTACK_HOVER_COLOUR = 0x90ffff00.toInt()

    /** Interact red, and attack interact yellow. */
    const val INTERACT_COLOUR = 0x90ff0000.toInt()
    /**
     * This matches the attack hover colour, so an attackable npc looks the same whether it is
     * hovered or interacted with.
     */
    const val ATTACK_INTERACT_COLOUR = 0x90ffff00.toInt()

    /** How many idle server ticks before the clicked object is forgotten. */
    const val IDLE_TICKS = 2

    /**
     * Each key is used both when start registers a setting and when readSettings reads it, so the
     * two uses must stay identical.
     */
    object Config {
        const val ENABLED = "enabled"
        const val SHOW_HOVER = "showHover"
        const val SHOW_INTERACT = "showInteract"
        const val NPCS = "npcs"
        const val OBJECTS = "objects"
        const val PLAYERS = "players"
        const val HOVER_COLOUR = "hoverColour"
        const val ATTACK_HOVER_COLOUR = "attackHoverColour"
        const val OBJECT_HOVER_COLOUR = "objectHoverColour"
        const val INTERACT_COLOUR = "interactColour"
        const val ATTACK_INTERACT_COLOUR = "attackInteractColour"
        const val OBJECT_INTERACT_COLOUR = "objectInteractColour"
        const val BORDER_WIDTH = "borderWidth"
        const val OUTLINE_FEATHER = "feather"
    }
}
