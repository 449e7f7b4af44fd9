package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.MenuEntry
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MenuBuilt
import com.allabex.game.runetek5.plugin.api.events.MinimapDraw
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

/**
 * Player indicators - highlights the own player, friends, clan chat members, team mates and others,
 * each with its own setting and colour, by tiles under them, names in the viewport and on the minimap,
 * and coloured player menu entries with optional clan rank icons.
 */
object PlayerIndicators : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "playerindicators", "Player Indicators", "1", 40,
        "Colours friends, clan chat members, team mates and others by name, tile, minimap and menu.",
        "Example Author"
    )

    /** Highlight choice options. */
    @JvmField
    val HIGHLIGHT_SETTINGS = arrayOf("Disabled", "Enabled", "PvP")

    /** playerNamePosition choice values. */
    @JvmField
    val NAME_POSITIONS = arrayOf("Disabled", "Above head", "Center of model", "Right of model")

    /** Sprite id of the icon for each clan rank. */
    @JvmField
    val RANK_SPRITES = intArrayOf(1004, 1011, 1010, 1005, 1009, 1008, 1007, 1006)

    /** Menu click types of player entries. */
    private val PLAYER_CLICK_TYPES = intArrayOf(44, 45, 46, 47, 48, 49, 50, 51, 15)

    /** Offset of the shifted variant of a player click type. */
    private const val LEVEL_PENALTY = 2000

    /** Off by default. */
    @JvmField var enabled = false

    /** Per relation: highlight setting and colour. */
    @JvmField val highlight = intArrayOf(DISABLED, ENABLED, ENABLED, ENABLED, DISABLED)
    /**
     * Indexed by relation (SELF to OTHER), parallel to highlight; readSettings overwrites both
     * from the config at start and on each setting change.
     */
    @JvmField val colours = intArrayOf(OWN, FRIEND_COLOUR, FRIENDS_CHAT_COLOUR, TEAM_COLOUR, OTHER_COLOUR)

    /** Draw a coloured tile under each highlighted player. */
    @JvmField var drawPlayerTiles = false

    /** Where player names are drawn, an index into [NAME_POSITIONS]. */
    @JvmField var playerNamePosition = ABOVE_HEAD

    /** Also draw highlighted names on the minimap. */
    @JvmField var drawMinimapNames = false

    /** Recolour menu entries of highlighted players. */
    @JvmField var colorPlayerMenu = true

    /** Show clan rank icons before clan members' names and menu entries. */
    @JvmField var clanMenuIcons = true

    /** The number of player names drawn last frame. */
    @JvmField var drawnLastFrame = 0

    /** Viewport-relative y of the last name drawn above a head, -1 before any. */
    @JvmField var lastAboveHeadY = -1

    /** Clan ranks by normalised name, reread when the rank tick changes. */
    private val ranks = HashMap<String, Int>()
    /**
     * The tick for which ranks was last filled; -1 forces a reread on the first lookup and after
     * stop.
     */
    private var ranksTick = -1
    /**
     * Chat icon index per rank, -1 until registered; kept across stop, so an icon is added to the
     * client at most once per rank.
     */
    private val rankIcons = IntArray(RANK_SPRITES.size) { -1 }

    /**
     * Scratch buffers reused every frame for tile outlines and actor hulls, so drawing allocates
     * nothing; hulls longer than 16 points depend on actorHull respecting this size.
     */
    private val xs = IntArray(16)
    private val ys = IntArray(16)
    /**
     * Projection output: point[0] is x, point[1] is y.
     */
    private val point = IntArray(2)
    /**
     * Minimap bounds passed to clip as x, y, width, height.
     */
    private val area = IntArray(4)

    private var context: PluginContext? = null

    /**
     * The overlay and listeners read context on each call, so after stop clears it they do nothing
     * even though they stay subscribed.
     */
    private val overlay = Overlay { g, viewport ->
        context?.client()?.let { draw(g, viewport, it) }
    }

    private val minimapListener = EventListener<MinimapDraw> { event ->
        context?.client()?.let { drawMinimap(event.graphics, it) }
    }

    private val menuListener = EventListener<MenuBuilt> {
        context?.client()?.let { menuBuilt(it) }
    }

    /**
     * Settings of other plugins also raise this event; only changes to this plugin's id reload the
     * fields.
     */
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.config()?.let(::readSettings)
    }

    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        // Declared defaults must match those given in readSettings and the field initialisers, or
        // a fresh config and the first frame disagree.
        settings.toggle("enabled", "Player Indicators", false)
        settings.choice("highlightSelf", "Highlight own player", HIGHLIGHT_SETTINGS[0], HIGHLIGHT_SETTINGS)
        settings.colour("ownNameColor", "Own player", OWN, false)
        settings.choice("highlightFriends", "Highlight friends", HIGHLIGHT_SETTINGS[1], HIGHLIGHT_SETTINGS)
        settings.colour("friendNameColor", "Friend", FRIEND_COLOUR, false)
        settings.choice("highlightFriendsChat", "Highlight clan chat members", HIGHLIGHT_SETTINGS[1], HIGHLIGHT_SETTINGS)
        settings.colour("clanMemberColor", "Clan chat", FRIENDS_CHAT_COLOUR, false)
        settings.choice("highlightTeamMembers", "Highlight team members", HIGHLIGHT_SETTINGS[1], HIGHLIGHT_SETTINGS)
        settings.colour("teamMemberColor", "Team member", TEAM_COLOUR, false)
        settings.choice("highlightOthers", "Highlight others", HIGHLIGHT_SETTINGS[0], HIGHLIGHT_SETTINGS)
        settings.colour("nonClanMemberColor", "Others", OTHER_COLOUR, false)
        settings.toggle("drawPlayerTiles", "Draw tiles under players", false)
        settings.choice("playerNamePosition", "Name position", NAME_POSITIONS[1], NAME_POSITIONS)
        settings.toggle("drawMinimapNames", "Draw names on minimap", false)
        settings.toggle("colorPlayerMenu", "Colorize player menu", true)
        settings.toggle("clanMenuIcons", "Show clan chat ranks", true)
        // Fields are filled before the listeners and overlay are attached, so the first callback
        // already sees the saved settings.
        readSettings(context.config())

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.MINIMAP_DRAW, minimapListener)
        context.events().subscribe(Events.MENU_BUILT, menuListener)
        context.addOverlay(overlay)
        context.registerCommand("playerindicators", toggle)
    }

    override fun stop() {
        context = null
        // Cleared so the next start rereads clan ranks instead of serving a stale map.
        ranks.clear()
        ranksTick = -1
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        // Each highlight index must line up with the relation constants: 0 SELF, 1 FRIEND, 2
        // FRIENDS_CHAT, 3 TEAM, 4 OTHER.
        highlight[0] = choice(config, "highlightSelf", HIGHLIGHT_SETTINGS, DISABLED)
        colours[0] = config.getColour("ownNameColor", OWN)
        highlight[1] = choice(config, "highlightFriends", HIGHLIGHT_SETTINGS, ENABLED)
        colours[1] = config.getColour("friendNameColor", FRIEND_COLOUR)
        highlight[2] = choice(config, "highlightFriendsChat", HIGHLIGHT_SETTINGS, ENABLED)
        colours[2] = config.getColour("clanMemberColor", FRIENDS_CHAT_COLOUR)
        highlight[3] = choice(config, "highlightTeamMembers", HIGHLIGHT_SETTINGS, ENABLED)
        colours[3] = config.getColour("teamMemberColor", TEAM_COLOUR)
        highlight[4] = choice(config, "highlightOthers", HIGHLIGHT_SETTINGS, DISABLED)
        colours[4] = config.getColour("nonClanMemberColor", OTHER_COLOUR)
        drawPlayerTiles = config.getBoolean("drawPlayerTiles", false)
        playerNamePosition = choice(config, "playerNamePosition", NAME_POSITIONS, ABOVE_HEAD)
        drawMinimapNames = config.getBoolean("drawMinimapNames", false)
        colorPlayerMenu = config.getBoolean("colorPlayerMenu", true)
        clanMenuIcons = config.getBoolean("clanMenuIcons", true)
    }

    /**
     * Choices are stored as option text; text no longer among the options, such as a renamed
     * entry, falls back to the default index rather than -1.
     */
    private fun choice(config: PluginConfig, key: String, options: Array<String>, default: Int): Int {
        val value = config.get(key, options[default])
        val index = options.indexOf(value)
        return if (index < 0) default else index
    }

    /** Whether a highlight setting covers this player: always when enabled, only when attackable for PvP. */
    @JvmStatic
    fun applies(setting: Int, player: Player): Boolean =
        setting == ENABLED || (setting == PVP && player.isAttackable())

    /**
     * The relation this player is highlighted under, or NONE.
     *
     * Friends come before clan chat members, then team mates (same positive team id as the local player),
     * then players who are neither friends nor clan chat members.
     */
    @JvmStatic
    fun relation(client: ClientApi, player: Player): Int {
        // The local player is only ever SELF or NONE; friend, clan and team checks are skipped for
        // it.
        if (player.isLocalPlayer()) return if (applies(highlight[SELF], player)) SELF else NONE
        val name = player.name()
        val friend = client.isFriend(name)
        val clanMember = client.isInFriendsChat(name)
        val team = player.teamId()
        // Without a local player ownTeam is 0, and the team > 0 test then keeps TEAM from matching
        // anyone.
        val ownTeam = client.localPlayer()?.teamId() ?: 0
        return when {
            friend && applies(highlight[FRIEND], player) -> FRIEND
            clanMember && applies(highlight[FRIENDS_CHAT], player) -> FRIENDS_CHAT
            // Team 0 means no team, so two unteamed players are never team mates.
            team > 0 && team == ownTeam && applies(highlight[TEAM], player) -> TEAM
            // OTHER excludes friends and clan members even when their own highlight is off, so
            // they are not coloured as strangers.
            !friend && !clanMember && applies(highlight[OTHER], player) -> OTHER
            else -> NONE
        }
    }

    /** The clan rank of a player by name, -1 if unknown. The ranks are reread from the client only when
     * the server tick divided by [CYCLES_PER_TICK] changes. */
    @JvmStatic
    fun rank(client: ClientApi, name: String?): Int {
        if (name == null) return -1
        // Ranks are rebuilt at most once per 30 server cycles; for example cycles 0 to 29 share
        // one map and cycle 30 triggers a reread.
        val tick = client.serverTick() / CYCLES_PER_TICK
        if (tick != ranksTick) {
            ranksTick = tick
            ranks.clear()
            // Entries with a null name or negative rank are dropped, so such players report -1.
            client.clanMembers { clanName, _, rank -> if (clanName != null && rank >= 0) ranks[normal(clanName)] = rank }
        }
        return ranks[normal(name)] ?: -1
    }

    /** Names are matched with non-breaking spaces as plain spaces, in lower case. */
    private fun normal(name: String): String = name.replace('\u00A0', ' ').lowercase()

    /** A chat-markup icon tag for a rank, or "" when the rank has no icon. The icon index is registered once
     *  per rank and cached. */
    @JvmStatic
    fun rankIcon(client: ClientApi, rank: Int): String {
        // Out-of-range ranks, including -1 for unknown, have no icon.
        if (rank < 0 || rank >= RANK_SPRITES.size) return ""
        if (rankIcons[rank] < 0) {
            // A missing sprite is not cached, so the load is retried on the next call.
            val image = client.spriteImage(RANK_SPRITES[rank]) ?: return ""
            rankIcons[rank] = client.addChatIcon(image)
        }
        // addChatIcon may return a negative index; then the rank stays uncached and no tag is
        // produced.
        return if (rankIcons[rank] < 0) "" else "<img=${rankIcons[rank]}>"
    }

    private fun draw(g: Graphics, viewport: Viewport, client: ClientApi) {
        // Reset before the early return so a disabled or logged-out frame reports zero names.
        drawnLastFrame = 0
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return
        val count = client.playerCount()
        var i = 0
        while (i < count) {
            val player = client.player(i)
            if (player != null && player.isDrawnThisFrame()) drawPlayer(g, viewport, client, player)
            i++
        }
    }

    private fun drawPlayer(g: Graphics, viewport: Viewport, client: ClientApi, player: Player) {
        val relation = relation(client, player)
        if (relation == NONE) return
        val colour = colours[relation]
        if (drawPlayerTiles) {
            // Keeps the colour's RGB and replaces its alpha with 50 for a translucent fill under
            // the outline.
            val fill = (TILE_FILL_ALPHA shl 24) or (colour and 0xFFFFFF)
            TileOutline.draw(
                g, viewport, client, player.tileX(), player.tileY(), player.level(),
                player.sizeInTiles(), colour, fill, 2, xs, ys
            )
        }
        // Counted only when drawName reports an actual draw, not when projection fails or the name
        // is null.
        if (playerNamePosition != NAME_DISABLED && g.fontReady() && drawName(g, viewport, client, player, relation, colour)) drawnLastFrame++
    }

    /** Returns whether a name tag was actually drawn. */
    private fun drawName(
        g: Graphics, viewport: Viewport, client: ClientApi, player: Player, relation: Int, colour: Int
    ): Boolean {
        val name = player.displayName() ?: return false
        val x: Int
        val y: Int
        val namePosition = playerNamePosition
        when (namePosition) {
            MODEL_CENTER -> {
                // Projects half the overhead height, roughly the middle of the model.
                if (!client.projectActor(player, player.overheadHeight() / 2, point)) return false
                x = viewport.x + point[0]
                y = viewport.y + point[1]
            }
            // The name to the right of the model's hull, at half its overhead height.
            MODEL_RIGHT -> {
                val hullPoints = client.actorHull(player, xs, ys)
                // Fewer than 3 hull points give no usable outline, so no name is drawn.
                if (hullPoints < 3 || !client.projectActor(player, player.overheadHeight() / 2, point)) return false
                var right = xs[0]
                var index = 1
                while (index < hullPoints) {
                    right = maxOf(right, xs[index])
                    index++
                }
                // textCentered centres on x, so half the text width is added to start the name
                // just past the hull's right edge plus the gap.
                x = viewport.x + right + g.textWidth(name) / 2 + RIGHT_GAP
                y = viewport.y + point[1]
            }
            // Above the head, also used for any other position.
            else -> {
                if (!client.projectActor(player, player.overheadHeight() + ABOVE_RAISE, point)) return false
                var tagY = viewport.y + point[1]
                // Prefer the overhead top when the player reports one.
                val top = player.overheadTop()
                // Replaces the projected y; with top 100 and viewport y 10 the name sits at 106.
                if (top >= 0) tagY = viewport.y + top - ABOVE_GAP
                x = viewport.x + point[0]
                y = tagY
                // Stored relative to the viewport for others reading the latest above-head y.
                lastAboveHeadY = tagY - viewport.y
            }
        }
        // A clan member with a rank gets that rank's icon to the name's left.
        val rank = if (relation == FRIENDS_CHAT && clanMenuIcons) rank(client, player.name()) else -1
        if (rank in RANK_SPRITES.indices) {
            val sprite = RANK_SPRITES[rank]
            // Places the icon just left of the centred text: half the text width, the sprite width
            // and a 2 px gap back from x.
            val iconX = x - g.textWidth(name) / 2 - g.spriteWidth(sprite) - ICON_GAP
            // Vertically centres the icon on the text line.
            g.sprite(sprite, iconX, y - g.fontHeight() / 2 - g.spriteHeight(sprite) / 2)
        }
        g.textCentered(x, y, name, colour, SHADOW)
        return true
    }

    private fun drawMinimap(g: Graphics, client: ClientApi) {
        if (!enabled || !drawMinimapNames || !g.fontReady() || client.gameState() != GameState.LOGGED_IN) return
        if (!client.minimapArea(area)) return
        // Confine the names to the minimap.
        g.clip(area[0], area[1], area[2], area[3])
        val count = client.playerCount()
        var i = 0
        while (i < count) {
            val player = client.player(i)
            if (player != null) {
                val relation = relation(client, player)
                val name = player.displayName()
                if (relation != NONE && name != null && client.projectActorMinimap(player, point)) {
                    // Drawn 2 px above the projected dot.
                    g.textCentered(point[0], point[1] - 2, name, colours[relation], SHADOW)
                }
            }
            i++
        }
        g.unclip()
    }

    @JvmStatic
    fun isPlayerEntry(clickType: Int): Boolean {
        // Shifted entries use the base type plus 2000, so both forms are matched.
        for (base in PLAYER_CLICK_TYPES) if (clickType == base || clickType == base + LEVEL_PENALTY) return true
        return false
    }

    /** Recolour and badge the player menu entries of highlighted players. */
    @JvmStatic
    fun menuBuilt(client: ClientApi) {
        // With neither colouring nor icons there is nothing to change in the menu.
        if (!enabled || (!colorPlayerMenu && !clanMenuIcons)) return
        val length = client.menuEntryCount()
        var i = 0
        while (i < length) {
            val entry = client.menuEntry(i)
            if (entry != null && isPlayerEntry(entry.clickType())) retarget(client, i, entry)
            i++
        }
    }

    private fun retarget(client: ClientApi, i: Int, entry: MenuEntry) {
        // The entry's uid is taken as the player index; entries whose player is gone are left as
        // they are.
        val player = client.playerByIndex(entry.entityUid().toInt()) ?: return
        val relation = relation(client, player)
        val target = entry.target() ?: return
        if (relation == NONE) return
        val icon = if (relation == FRIENDS_CHAT && clanMenuIcons) rankIcon(client, rank(client, player.name())) else ""
        // Passing 0 skips recolouring while still prefixing the icon.
        client.retargetMenuEntry(i, menuTarget(target, if (colorPlayerMenu) colours[relation] else 0, icon))
    }

    /** The menu target for a highlighted entry: the icon followed by the target, recoloured unless argb is 0. */
    @JvmStatic
    fun menuTarget(target: String, argb: Int, icon: String): String {
        // Only a fully transparent black of 0 disables colouring; any other ARGB recolours.
        val coloured = if (argb != 0) NpcIndicators.recolourTarget(target, 2, argb) else target
        return icon + coloured
    }

    /**
     * Server cycles grouped into one rank refresh period.
     */
    private const val CYCLES_PER_TICK = 30
    /** Height added to the overhead height for an above-head name. */
    private const val ABOVE_RAISE = 40
    /** Pixels between the overhead top and the name. */
    private const val ABOVE_GAP = 4
    private const val ICON_GAP = 2
    private const val RIGHT_GAP = 4
    private const val TILE_FILL_ALPHA = 50
    private const val SHADOW = 0xFF000000.toInt()

    // Default name colours.
    private const val OWN = 0xFF00B8D4.toInt()
    private const val FRIEND_COLOUR = 0xFF00C853.toInt()
    private const val FRIENDS_CHAT_COLOUR = 0xFFAA00FF.toInt()
    private const val TEAM_COLOUR = 0xFF136EF7.toInt()
    private const val OTHER_COLOUR = 0xFFFF0000.toInt()

    /** Highlight choice values, index into [HIGHLIGHT_SETTINGS]. */
    const val DISABLED = 0
    const val ENABLED = 1
    const val PVP = 2

    /** playerNamePosition choice values, index into [NAME_POSITIONS]. */
    const val NAME_DISABLED = 0
    const val ABOVE_HEAD = 1
    const val MODEL_CENTER = 2
    const val MODEL_RIGHT = 3

    /** The relation indices into highlight and colours. */
    const val NONE = -1
    const val SELF = 0
    const val FRIEND = 1
    const val FRIENDS_CHAT = 2
    const val TEAM = 3
    const val OTHER = 4

    /**
     * Flips and persists enabled without going through readSettings, so other fields keep their
     * current values.
     */
    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        // After stop context is null and the toggle changes only the in-memory flag.
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        context?.client()?.consolePrint(if (enabled) "Player indicators on." else "Player indicators off.")
    }
}
