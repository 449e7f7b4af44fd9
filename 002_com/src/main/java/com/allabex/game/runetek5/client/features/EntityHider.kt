/*
 * Decides, for each player, NPC and projectile the client is about to draw, whether it is drawn,
 * from the boolean flags that readSettings copies out of the plugin config. The client calls
 * actorFilter and projectileFilter, and actorFilter passes players and NPCs through shouldDraw to
 * drawPlayer or drawNpc. All of these read the same static flags, which the setting listener and
 * the console command rewrite. The shared context is set in start and cleared in stop, and once it
 * is null actorFilter draws every actor.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.Actor
import com.allabex.game.runetek5.plugin.api.ActorFilter
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.ProjectileFilter
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

/**
 * Hides players, NPCs, pets, attackers, projectiles and the like, each by its own setting.
 */
public object EntityHider : Plugin {


    /**
     * The context is stored first because the listener, the filters and the command all reach the
     * client and config through it. Settings are read before the filters are added, so the first
     * filtered frame already uses the saved values.
     */
    override fun start(context: PluginContext) {
        EntityHider.context = context
        val settings = context.settings()
        settings.toggle("enabled", "Entity Hider", false)
        settings.toggle("hidePlayers", "Hide others", false)
        settings.toggle("hidePlayers2D", "Hide others 2D", false)
        settings.toggle("hideFriends", "Hide friends", false)
        settings.toggle("hideClanMates", "Hide clan chat members", false)
        settings.toggle("hideIgnores", "Hide ignores", false)
        settings.toggle("hideLocalPlayer", "Hide local player", false)
        settings.toggle("hideLocalPlayer2D", "Hide local player 2D", false)
        settings.toggle("hideNPCs", "Hide NPCs", false)
        settings.toggle("hideNPCs2D", "Hide NPCs 2D", false)
        settings.toggle("hidePets", "Hide other players' pets", false)
        settings.toggle("hideAttackers", "Hide attackers", false)
        settings.toggle("hideProjectiles", "Hide projectiles", false)
        settings.toggle("hideDeadNpcs", "Hide dead NPCs", false)
        settings.toggle("hideRandomEvents", "Hide random events", false)
        readSettings(context.config())

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.addActorFilter(actorFilter)
        context.addProjectileFilter(projectileFilter)
        context.registerCommand("entityhider", toggle)
    }

    /** Reads the plugin's settings. */
    @JvmStatic
    public fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        hideOthers = config.getBoolean("hidePlayers", false)
        hideOthers2D = config.getBoolean("hidePlayers2D", false)
        hideFriends = config.getBoolean("hideFriends", false)
        // The config keys do not always match the field names: "hideClanMates" feeds
        // hideFriendsChatMembers and "hidePlayers" feeds hideOthers, so a renamed key must be
        // changed both here and in start.
        hideFriendsChatMembers = config.getBoolean("hideClanMates", false)
        hideIgnores = config.getBoolean("hideIgnores", false)
        hideLocalPlayer = config.getBoolean("hideLocalPlayer", false)
        hideLocalPlayer2D = config.getBoolean("hideLocalPlayer2D", false)
        hideNPCs = config.getBoolean("hideNPCs", false)
        hideNPCs2D = config.getBoolean("hideNPCs2D", false)
        hidePets = config.getBoolean("hidePets", false)
        hideAttackers = config.getBoolean("hideAttackers", false)
        hideProjectiles = config.getBoolean("hideProjectiles", false)
        hideDeadNpcs = config.getBoolean("hideDeadNpcs", false)
        hideRandomEvents = config.getBoolean("hideRandomEvents", false)
    }

    /** Whether the actor should be drawn under the hide settings; [drawingUI] selects the 2D settings. Actors other
     * than players and NPCs are always drawn. */
    @JvmStatic
    public fun shouldDraw(client: ClientApi, actor: Actor, drawingUI: Boolean): Boolean {
        return when {
            actor is Player -> drawPlayer(client, actor, drawingUI)
            actor is Npc  -> drawNpc(client, actor, drawingUI)
            else -> true
        }
    }

    /**
     * The checks run in a fixed order and the first match wins. A nameless player is always drawn,
     * and the local player is decided only by its own flags. With hideAttackers on, a friend
     * attacking the local player is hidden even when hideFriends is off.
     */
    private fun drawPlayer(client: ClientApi, player: Player, drawingUI: Boolean): Boolean {
        val name = player.name() ?: return true
        val localPlayer = client.localPlayer()

        // A player counts as the local one either by identity with client.localPlayer() or by its
        // own isLocalPlayer() flag.
        if (player === localPlayer || player.isLocalPlayer()) {
            return if (drawingUI) !hideLocalPlayer2D else !hideLocalPlayer
        } else if (hideAttackers && localPlayer != null && player.interacting() === localPlayer) {
            return false
        }
        // A friend who is also in friends chat uses only hideFriends, and their status flags apply
        // in both the 2D and 3D passes. Only players without any status use the 2D or 3D split.
        return when {
            client.isFriend(name) -> !hideFriends
            client.isInFriendsChat(name) -> !hideFriendsChatMembers
            client.isIgnored(name) -> !hideIgnores
            drawingUI -> !hideOthers2D
            else -> !hideOthers
        }
    }

    /**
     * Another player's follower is decided by hidePets alone, so the dying, attacker, random-event
     * and hideNPCs checks never reach it. The local player's own follower falls through to them
     * like any other NPC.
     */
    private fun drawNpc(client: ClientApi, npc: Npc, drawingUI: Boolean): Boolean {
        if (isOthersFollower(client, npc)) {
            return !hidePets
        } else if (hideDeadNpcs && npc.isDying()) {
            return false
        }
        val localPlayer = client.localPlayer()
        if (hideAttackers && localPlayer != null && npc.interacting() === localPlayer) {
            return false
        } else if (hideRandomEvents && npc.typeId() in RANDOM_EVENT_NPCS) {
            return false
        }
        return if (drawingUI) !hideNPCs2D else !hideNPCs
    }

    /** Returns true when the given NPC is a follower ("Interact" action) that is not the local player's own. */
    @JvmStatic
    public fun isOthersFollower(client: ClientApi, npc: Npc): Boolean {
        // An NPC without a type definition is never treated as a follower.
        val type = npc.type() ?: return false
        var interactable = false
        // Scans the action slots 0 to ACTIONS-1 for INTERACT. Any single match makes the NPC
        // interactable, and the loop does not stop early.
        for (i in 0 until ACTIONS) {
            if (type.action(i) == INTERACT) {
                interactable = true
            }
        }
        // If the varp holds 2000 and an NPC with the Interact action has typeId 2000, the result
        // is false, so that NPC goes through the normal NPC checks instead of hidePets.
        return interactable && npc.typeId() != client.varp(FOLLOWER_VARP)
    }

    /** Hides this projectile when [hideProjectiles] is enabled. */
    private val projectileFilter = ProjectileFilter { _ ->
        !enabled || !hideProjectiles
    }

    // Reloads the settings when they change.
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            // Settings changes that belong to other plugins are ignored, and nothing is reloaded
            // while the config is unavailable.
            context?.config()?.let(::readSettings)
        }
    }

    /**
     * Only the context is cleared, so the flags keep their last values and projectileFilter still
     * uses them.
     */
    override fun stop() {
        context = null
    }

    // Hides actors according to the settings while the plugin is enabled.
    private val actorFilter = ActorFilter { actor, drawingUI ->
        (!enabled || shouldDraw(context?.client() ?: return@ActorFilter true, actor, drawingUI))
    }

    /** Toggle whether we hide other players. */
    private val toggle = CommandHandler { _, _ ->
        hideOthers = !hideOthers
        // The toggle flips only hideOthers, not hideOthers2D. It writes under "hidePlayers" so
        // that readSettings reads the same value back, then saves. Without a context the change
        // stays in memory only and nothing is printed.
        context?.let { c -> c.config().setBoolean("hidePlayers", hideOthers) }
        context?.let { c -> c.config().save() }
        context?.let { c -> c.client() }?.let { client ->
            client.consolePrint(if (hideOthers) "Other players hidden." else "Other players shown.")
        }
    }

    /** Metadata for plugin discovery. */
    @JvmField
    public val DESCRIPTOR: PluginDescriptor = PluginDescriptor(
        "entityhider", "Entity Hider", "1", 40,
        "Hides players, NPCs, pets, attackers, projectiles and the like, and their overheads.",
        "Pixel",
    )

    // Whether the plugin is enabled.
    @JvmField public var enabled: Boolean = false
    /**
     * These flags stay false until readSettings runs in start, and afterwards they hold the last
     * values read from the config.
     */
    @JvmField public var hideOthers: Boolean = false
    @JvmField public var hideOthers2D: Boolean = false
    @JvmField public var hideFriends: Boolean = false
    @JvmField public var hideFriendsChatMembers: Boolean = false
    @JvmField public var hideIgnores: Boolean = false
    @JvmField public var hideLocalPlayer: Boolean = false
    @JvmField public var hideLocalPlayer2D: Boolean = false
    @JvmField public var hideNPCs: Boolean = false
    @JvmField public var hideNPCs2D: Boolean = false
    @JvmField public var hidePets: Boolean = false
    @JvmField public var hideAttackers: Boolean = false
    @JvmField public var hideProjectiles: Boolean = false
    @JvmField public var hideDeadNpcs: Boolean = false
    @JvmField public var hideRandomEvents: Boolean = false

    /**
     * The context is null before start and after stop, and every user of it checks for that.
     */
    private var context: PluginContext? = null

    // Varp holding the NPC type of the local player's own follower.
    const val FOLLOWER_VARP = 1174

    // The NPC action that marks a follower.
    const val INTERACT = "Interact"
    // NPC types of random events.
    @JvmField public val RANDOM_EVENT_NPCS: IntArray = intArrayOf(8629, 2538, 2472, 410)

    /**
     * ACTIONS is the number of NPC action slots that isOthersFollower checks.
     */
    private const val ACTIONS = 5
}
