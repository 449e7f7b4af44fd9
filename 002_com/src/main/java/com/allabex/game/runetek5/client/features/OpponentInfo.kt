package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.Actor
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.MenuEntry
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.MenuBuilt
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.currentTimeMillis

/**
 * Fight information: shows the npc or player you are fighting, marks your opponent in the
 * right-click menu, and can compare levels with another player.
 */
object OpponentInfo : Plugin {

    /**
     * The id here is also what the setting listener matches, so changes made under another
     * plugin's id are ignored.
     */
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "opponentinfo", "Opponent Information", "1", 40,
        "Shows the name and health of the npc or player you are fighting, marks your opponent " +
            "in the right-click menu, and can compare a player's combat levels with yours.",
        "Lumen"
    )

    /** How your opponent's hitpoints are displayed. */
    @JvmField
    val STYLES: Array<String> = arrayOf("Hitpoints", "Percentage", "Both")
    const val STYLE_HITPOINTS = 0
    const val STYLE_PERCENTAGE = 1
    const val STYLE_BOTH = 2

    /** How long the last opponent is kept after you stop interacting, in millis. */
    const val WAIT_MILLIS = 5000L

    /** Whether the fight display is on. */
    @JvmField
    var enabled: Boolean = true

    /** Whether players are looked up on interaction. */
    @JvmField
    var lookupOnInteraction: Boolean = false

    /** How your opponent's hitpoints are displayed -- an index into [STYLES]. */
    @JvmField
    var hitpointsDisplayStyle: Int = STYLE_HITPOINTS

    /** Whether the attacked npc is marked in the right-click menu. */
    @JvmField
    var showOpponentsInMenu: Boolean = false

    /** Whether your opponent's health overlay is shown. */
    @JvmField
    var showOpponentHealthOverlay: Boolean = true

    /** The actor you were last interacting with, or null. */
    @JvmField
    var lastOpponent: Actor? = null

    /** The time you stopped interacting, in millis, for dropping [lastOpponent] -- or 0. */
    @JvmField
    var lastTime: Long = 0L

    /** The clock read for [lastTime]. */
    @JvmField
    var clock: () -> Long = { currentTimeMillis() }

    private var context: PluginContext? = null

    /**
     * Every listener reaches the client through the context, so events arriving after stop clears
     * it do nothing.
     */
    private val interactingListener = EventListener<Actor> { source ->
        context?.client()?.let { interactingChanged(it, source) }
    }

    private val tickListener = EventListener<GameTick> { context?.client()?.let { tick(it) } }

    /**
     * Leaving the logged-in state drops the opponent, so a fight does not carry across a logout or
     * world change.
     */
    private val stateListener = EventListener<GameStateChanged> { event ->
        if (event.previous == GameState.LOGGED_IN) reset()
    }

    private val menuListener = EventListener<MenuBuilt> { context?.client()?.let { markOpponents(it) } }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            context?.config()?.let { readSettings(it) }
        }
    }

    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        // The new state is saved before the console message, so the toggle outlasts a restart.
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        if (!enabled) reset()
        context?.client()?.consolePrint(
            if (enabled) "Opponent information enabled." else "Opponent information disabled."
        )
    }

    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        settings.toggle("enabled", "Opponent information", true)
        settings.toggle("lookupOnInteraction", "Lookup players on interaction", false)
        settings.choice("hitpointsDisplayStyle", "Display style", STYLES[STYLE_HITPOINTS], STYLES)
        settings.toggle("showOpponentsInMenu", "Show opponents in menu", false)
        settings.toggle("showOpponentHealthOverlay", "Show opponent health overlay", true)
        readSettings(context.config())

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.INTERACTING_CHANGED, interactingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.events().subscribe(Events.MENU_BUILT, menuListener)
        context.addOverlay(OpponentInfoOverlay.panel)
        context.addOverlay(PlayerComparisonOverlay.panel)
        context.registerCommand("opponentinfo", toggle)
    }

    override fun stop() {
        context = null
        reset()
    }

    /** Re-reads this plugin's settings out of [config]. */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        lookupOnInteraction = config.getBoolean("lookupOnInteraction", false)
        // A stored name that is not in STYLES, such as one from an older list, falls back to the
        // hitpoints style rather than a negative index.
        hitpointsDisplayStyle =
            STYLES.indexOf(config.get("hitpointsDisplayStyle", STYLES[STYLE_HITPOINTS]))
                .let { if (it < 0) STYLE_HITPOINTS else it }
        showOpponentsInMenu = config.getBoolean("showOpponentsInMenu", false)
        showOpponentHealthOverlay = config.getBoolean("showOpponentHealthOverlay", true)
    }

    /** The context the plugin is running under, or null before [start]. */
    @JvmStatic
    fun context(): PluginContext? = context

    /** Forgets the opponent and resets the opponent overlay. */
    @JvmStatic
    fun reset() {
        lastOpponent = null
        lastTime = 0L
        OpponentInfoOverlay.reset()
    }

    /**
     * Remembers the actor the local player is now interacting with, or notes the time they stopped
     * interacting. A change to any other actor is ignored.
     */
    @JvmStatic
    fun interactingChanged(client: ClientApi, source: Actor) {
        // Only the local player's interactions count; any other actor's change is ignored.
        if (!enabled || source != client.localPlayer()) return

        val opponent = source.interacting()
        if (opponent == null) {
            // The opponent is kept on purpose when interaction ends; only the time is noted so
            // tick can drop it after the wait.
            lastTime = clock()
            return
        }

        lastOpponent = opponent
    }

    /**
     * Forgets the opponent once the local player has stopped interacting and [WAIT_MILLIS] has
     * passed since.
     */
    @JvmStatic
    fun tick(client: ClientApi) {
        // A lastTime of 0 means no stop has been noted yet, so an opponent picked up without a
        // stop is never timed out here.
        if (lastOpponent == null || lastTime == 0L) return
        // Starting to interact again before the wait runs out keeps the opponent and pauses the
        // timeout.
        if (client.localPlayer()?.interacting() != null) return
        // With a 5000 ms wait, a stop noted at 10000 drops the opponent on the first tick after
        // 15000.
        if (clock() - lastTime > WAIT_MILLIS) lastOpponent = null
    }

    /**
     * Prefixes with `*` the menu attack entries of npcs that are fighting you or that you last
     * fought.
     */
    @JvmStatic
    fun markOpponents(client: ClientApi) {
        if (!enabled || !showOpponentsInMenu) return

        val local = client.localPlayer() ?: return
        for (i in 0 until client.menuEntryCount()) {
            val entry = client.menuEntry(i) ?: continue
            val opponent = attacked(client, entry) ?: continue

            if (opponent.interacting() == local || lastOpponent == opponent) {
                // A null target still gets the mark and becomes just "*".
                client.retargetMenuEntry(i, "*" + (entry.target() ?: ""))
            }
        }
    }

    /** The npc the [entry] would attack, or null if it is not an npc attack. */
    private fun attacked(client: ClientApi, entry: MenuEntry): Npc? {
        if (!NpcIndicators.isNpcEntry(entry.clickType())) return null
        // Tags are removed first, so a coloured "Attack" option still matches.
        if (removeTags(entry.option() ?: "") != "Attack") return null

        // For npc entries the entity uid is taken as the npc index, truncated to an Int.
        return client.npcByIndex(entry.entityUid().toInt())
    }

    /** Matches the markup tags in names and menu text. */
    private val TAGS = Regex("<[^>]*>")

    /** [text] with its tags removed. */
    @JvmStatic
    fun removeTags(text: String): String = TAGS.replace(text, "")

    /** The name of [actor], without its tags, or null for anything but a npc or player. */
    @JvmStatic
    fun nameOf(actor: Actor): String? {
        val name = when (actor) {
            is Npc -> actor.name()
            is Player -> actor.name()
            else -> null
        }
        return name?.let { removeTags(it) }
    }

    /**
     * The maximum hitpoints of [actor]: a npc's from [NpcHitpoints], or a looked-up player's
     * hitpoints level times ten. Null where neither is known.
     */
    @JvmStatic
    fun maxHealthOf(actor: Actor): Int? = when (actor) {
        is Npc -> NpcHitpoints.hitpoints(actor.typeId())
            ?: actor.type()?.let { NpcHitpoints.hitpoints(it.id()) }
        is Player -> nameOf(actor)?.let { HiscoreLookup.lookup(it) }?.levels
            ?.get(3)?.takeIf { it > 0 }?.times(10)
        else -> null
    }
}
