package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Timer
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.Events

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.currentTimeMillis

/**
 * Times how long until monsters stop being aggressive in the area the player stays in, and draws
 * that area.
 *
 * The area is a square of [RADIUS] tiles around the tile where it was started; leaving it starts a
 * new area and restarts the ten-minute countdown. The timer only counts as active while enabled,
 * while a watched monster is loaded (or "always active" is on), and outside the wilderness.
 */
object NpcAggression : Plugin {

  @JvmField val DESCRIPTOR = PluginDescriptor(
    "npcUnaggroArea", "NPC Aggression Timer", "1", 40,
    "Times how long until monsters stop being aggressive in the area you stay in, and shows the area.",
    "Tilewright")

  /**
   * Ten minutes, the time monsters in one area stay aggressive; remainingMillis counts down from
   * this.
   */
  const val TOLERANCE_MILLIS = 600_000L // 10 minutes
  /**
   * The area spans 2 * 10 + 1 = 21 tiles a side, from centre - 10 to centre + 10 inclusive.
   */
  const val RADIUS = 10                 // tiles from the centre of the area
  const val ICON_SPRITE = 197

  // --- persisted settings --------------------------------------------------------------

  @JvmField var enabled = false
  @JvmField var npcUnaggroAlwaysActive = false
  @JvmField var npcUnaggroNames = ""
  @JvmField var npcUnaggroShowTimer = true
  @JvmField var npcUnaggroShowAreaLines = false
  @JvmField var npcAggroAreaColor = 0x64FFFF00
  @JvmField var npcUnaggroAreaColor = -0x100
  @JvmField var notifyExpire = false
  @JvmField var hideIfOutOfCombat = false
  @JvmField var showOnSlayerTask = false

  private var names: List<String> = emptyList()

  // --- area state ----------------------------------------------------------------------

  @JvmField var centreX = -1
  @JvmField var centreY = -1
  @JvmField var plane = -1

  /** clock millis the countdown started; 0 before the first area. */
  @JvmField var started = 0L

  /** whether the timer is currently effective (enabled, a watched monster near or always active, not in the wilderness). */
  @JvmField var active = false

  /** whether this countdown already sent its expiry notification. */
  @JvmField var notified = false

  @JvmField var clock: () -> Long = { currentTimeMillis() }

  /** the info box onscreen, when one is. */
  @JvmField var timer: Timer? = null

  // --- rendering state -----------------------------------------------------------------

  private val point = IntArray(2)
  private val previous = IntArray(2)

  /** lines drawn this frame. */
  @JvmField var linesDrawn = 0

  private var context: PluginContext? = null

  override fun start(context: PluginContext) {
    this.context = context
    context.settings().run {
      toggle("enabled", "NPC Aggression Timer", false)
      toggle("npcUnaggroAlwaysActive", "Always active", false)
      text("npcUnaggroNames", "NPC names (comma separated, * wildcards)", "", 500)
      toggle("npcUnaggroShowTimer", "Show timer", true)
      toggle("npcUnaggroShowAreaLines", "Show area lines", false)
      colour("npcAggroAreaColor", "Aggressive color", 0x64FFFF00.toInt(), true)
      colour("npcUnaggroAreaColor", "Unaggressive color", 0xFFFFFF00.toInt(), true)
      toggle("notifyExpire", "Notify expiration", false)
      toggle("hideIfOutOfCombat", "Hide when out of combat", false)
      toggle("showOnSlayerTask", "Show on slayer task", false)
    }
    readSettings(context.config())

    // Reads settings back through the stored context, so a change arriving after stop has cleared
    // it is ignored.
    context.events().subscribe(Events.SETTING_CHANGED) { e -> if (e.pluginId == DESCRIPTOR.id) NpcAggression.context?.config()?.let { readSettings(it) } }
    context.events().subscribe(Events.GAME_TICK) { NpcAggression.context?.client()?.let { tick(it) } }
    context.events().subscribe(Events.GAME_STATE_CHANGED) { e ->
      if (e.state == GameState.LOGGED_IN && e.previous != GameState.LOGGED_IN) centreX = -1 // new session, new area
    }
    context.addOverlay(overlay)
    context.registerCommand("aggressiontimer", toggle)
  }

  override fun stop() { removeTimer(); context = null; centreX = -1 }

  @JvmStatic fun readSettings(config: PluginConfig) {
    enabled = config.getBoolean("enabled", false)
    npcUnaggroAlwaysActive = config.getBoolean("npcUnaggroAlwaysActive", false)
    npcUnaggroNames = config.get("npcUnaggroNames", "")
    npcUnaggroShowTimer = config.getBoolean("npcUnaggroShowTimer", true)
    npcUnaggroShowAreaLines = config.getBoolean("npcUnaggroShowAreaLines", false)
    npcAggroAreaColor = config.getColour("npcAggroAreaColor", 0x64FFFF00.toInt())
    npcUnaggroAreaColor = config.getColour("npcUnaggroAreaColor", 0xFFFFFF00.toInt())
    notifyExpire = config.getBoolean("notifyExpire", false)
    hideIfOutOfCombat = config.getBoolean("hideIfOutOfCombat", false)
    showOnSlayerTask = config.getBoolean("showOnSlayerTask", false)
    // Names are trimmed, lower-cased and emptied entries dropped, so "goblin, ,Cow" gives
    // ["goblin", "cow"]; an empty list matches nothing.
    names = npcUnaggroNames.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
  }

  /** the area contains (x,y,level). */
  @JvmStatic fun inArea(x: Int, y: Int, level: Int): Boolean =
    centreX >= 0 && level == plane && x in (centreX - RADIUS)..(centreX + RADIUS) && y in (centreY - RADIUS)..(centreY + RADIUS)

  /** how much of the countdown remains, in millis, clamped at zero. */
  @JvmStatic fun remainingMillis(): Long = maxOf(0L, TOLERANCE_MILLIS - (clock() - started))

  /** one tick's worth of state: maintain the area and the timer. [client] supplies the player and the
   *  monster scan. */
  @JvmStatic fun tick(client: ClientApi) {
    val player = client.localPlayer() ?: return
    if (client.gameState() != GameState.LOGGED_IN) return
    // Scene tile plus scene base gives world coordinates, which stay fixed when the scene reloads;
    // the area is kept in these.
    val x = player.tileX() + client.sceneBaseX()
    val y = player.tileY() + client.sceneBaseY()

    // The first area of a plugin run restarts the countdown; later, when centreX was reset by
    // login or stop, the area is re-centred but the running countdown is kept, since started is
    // already non-zero.
    if (centreX < 0) newArea(x, y, player.level(), restart = started == 0L)
    else if (!inArea(x, y, player.level())) newArea(x, y, player.level(), restart = true)

    // Recomputed every tick, so entering the wilderness or losing the last watched monster hides
    // the timer at once without touching the countdown.
    active = enabled && (npcUnaggroAlwaysActive || monsterNear(client)) && CombatLevel.wildernessLevel(x, y) == 0
    // Notifies once per countdown: notified is cleared only when newArea restarts the clock, so
    // staying in the area after expiry sends nothing more.
    if (active && remainingMillis() == 0L && !notified) {
      notified = true
      if (notifyExpire) client.notify("NPC aggression has expired!")
    }

    val show = active && npcUnaggroShowTimer && (!hideIfOutOfCombat || player.interacting() != null)
    // The info box is made once with the remaining time when shown; it is not updated here each
    // tick.
    if (show && timer == null) addTimer()
    else if (!show) removeTimer()
  }

  private fun newArea(x: Int, y: Int, level: Int, restart: Boolean) {
    centreX = x; centreY = y; plane = level
    // A restart drops the old info box so the next tick adds a fresh one with the full ten
    // minutes.
    if (restart) { started = clock(); notified = false; removeTimer() }
  }

  /** is a monster loaded whose name the timer watches, or one on the slayer task when that option is on? */
  private fun monsterNear(client: ClientApi): Boolean {
    for (i in 0 until client.npcCount()) {
      val npc = client.npc(i) ?: continue
      if ((matches(npc.name())) || (showOnSlayerTask && Slayer.isTarget(npc))) return true
    }
    return false
  }

  /** the configured names match [name] (case-insensitively, `*` wildcards). */
  @JvmStatic fun matches(name: String?): Boolean {
    // The name is lower-cased to match the already lower-cased patterns.
    if (name == null || names.isEmpty()) return false
    val n = name.lowercase()
    return names.any { NpcIndicators.wildcardMatches(it, n) }
  }

  private fun addTimer() {
    val box = Timer("Aggression", remainingMillis())
    box.spriteId = ICON_SPRITE
    box.tooltip = "Monsters here stop being aggressive when this runs out"
    timer = box
    context?.addInfoBox(box)
  }

  private fun removeTimer() { timer?.let { context?.removeInfoBox(it) }; timer = null }

  // --- area lines overlay --------------------------------------------------------------

  // the area spans 2 * RADIUS + 1 tiles a side; its outline runs along the outer tile edges.
  private const val TILE = 512
  private const val MAX_TEXT = 500

  private val overlay = Overlay { g, view ->
    if (enabled) context?.client()?.let { drawArea(g, view, it) }
  }

  // --- command -------------------------------------------------------------------------

  private val toggle = CommandHandler { _, _ ->
    npcUnaggroAlwaysActive = !npcUnaggroAlwaysActive
    // The toggled value is saved so it survives a restart; readSettings would otherwise restore
    // the old value.
    context?.config()?.setBoolean("npcUnaggroAlwaysActive", npcUnaggroAlwaysActive)
    context?.config()?.save()
    context?.client()?.consolePrint(if (npcUnaggroAlwaysActive) "The aggression timer is always on."
      else "The aggression timer shows near the monsters named.")
  }

  private fun drawArea(g: Graphics, view: Viewport, client: ClientApi) {
    linesDrawn = 0
    val player = client.localPlayer() ?: return
    // The area lines follow the same active and combat rules as the timer.
    if (!active || !npcUnaggroShowAreaLines || centreX < 0 || client.gameState() != GameState.LOGGED_IN) return
    if (hideIfOutOfCombat && player.interacting() == null) return
    // Aggressive colour while time remains, unaggressive colour once the countdown hits zero.
    val colour = if (remainingMillis() > 0) npcAggroAreaColor else npcUnaggroAreaColor

    // the outline in scene tile coordinates, one edge at a time.
    val x0 = centreX - RADIUS - client.sceneBaseX(); val y0 = centreY - RADIUS - client.sceneBaseY()
    // Side length in tile edges: corners sit at x0 and x0 + 21 so the outline encloses all 21
    // tiles.
    val s = 2 * RADIUS + 1
    edge(g, view, client, x0, y0, x0 + s, y0, colour)
    edge(g, view, client, x0 + s, y0, x0 + s, y0 + s, colour)
    edge(g, view, client, x0 + s, y0 + s, x0, y0 + s, colour)
    edge(g, view, client, x0, y0 + s, x0, y0, colour)
  }

  private fun edge(g: Graphics, view: Viewport, client: ClientApi, x0: Int, y0: Int, x1: Int, y1: Int, colour: Int) {
    // Edges are axis-aligned, so segments is the side length, 21, giving one-tile steps and never
    // zero.
    val segments = maxOf(kotlin.math.abs(x1 - x0), kotlin.math.abs(y1 - y0))
    var last = false
    for (i in 0..segments) {
      val tx = x0 + (x1 - x0) * i / segments
      val ty = y0 + (y1 - y0) * i / segments
      // one-tile segments; a point that doesn't project breaks the line there.
      if (!client.projectPoint(tx * TILE, ty * TILE, plane, 0, point)) { last = false; continue }
      if (last) {
        g.thickLine(view.x + previous[0], view.y + previous[1], view.x + point[0], view.y + point[1], 2, colour)
        linesDrawn++
      }
      // Kept for the next step's segment start, since point is overwritten by each projection.
      previous[0] = point[0]; previous[1] = point[1]; last = true
    }
  }
}
