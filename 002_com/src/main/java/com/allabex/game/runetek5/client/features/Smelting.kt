package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.OverlayPanel
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import lang.currentTimeMillis

/**
 * Tracks the user's smelting session and shows how many bars (and how many cannonballs) they have smelted and how many they make per hour.
 *
 * It knows a smelt is in progress from the smelting animation on the local player, and it knows how many
 * bars have been made from the "You retrieve a bar of ..." chat messages. After a few minutes without a
 * new bar the session is reset, so a break starts the counts from zero again.
 */
object Smelting : Plugin {

  @JvmField
  val DESCRIPTOR = PluginDescriptor(
    "smelting",
    "Smelting",
    "1",
    40,
    "Counts the bars and cannonballs you smelt this session, and an hour.",
    "Ingotsmith"
  )

  // The animation the local player plays while smelting.
  const val SMELTING_ANIMATION = 899

  // Chat message prefixes for smelted bars and cannonballs.
  const val BAR = "You retrieve a bar of "
  /**
   * Counted as one extra bar on top of the normal "You retrieve" message for the same smelt.
   */
  const val VARROCK_ARMOUR = "The magic of the Varrock armour enables you to smelt 2 bars"
  const val CANNONBALLS = "You remove the cannonballs from the mould"
  /**
   * Each cannonball message adds this many to the cannonball count.
   */
  const val CANNONBALLS_PER_BAR = 4

  // A smelt is considered in progress if an item was smelted this recently.
  const val SMELT_TIMEOUT_MILLIS = 7_000L

  @JvmField
  var enabled = true

  // Minutes without a bar after which the session is reset.
  @JvmField
  var statTimeout = 5

  /**
   * One smelting session: when it began, when the last item was smelted, and how many bars and cannonballs were made.
   */
  class Session(@JvmField val start: Long) {
    @JvmField
    var lastItemSmelted = 0L
    @JvmField
    var barsSmelted = 0
    @JvmField
    var cannonBallsSmelted = 0
  }

  /** The current session, or null when there is none (so nothing is drawn). */
  @JvmField
  var session: Session? = null

  /**
   * The current time in milliseconds; replaceable, e.g. with a fixed clock.
   */
  @JvmField
  var clock: () -> Long = { currentTimeMillis() }

  private var context: PluginContext? = null

  /** Whether the panel was built on the last render. */
  @JvmField
  var panelDrawn = false

  /** The overlay panel, rebuilt every frame from the current session. */
  @JvmField
  val panel: OverlayPanel = object : OverlayPanel("SmeltingOverlay") {
    init {
      // Clearing the session hides the panel until the next bar or cannonball message.
      addMenuEntry("Reset", "Smelting overlay") { session = null }
    }

    /**
     * Build the panel for the current session.
     */
    override fun render(g: Graphics, view: Viewport): Size? {
      if (!enabled) return null
      // Cleared here and set again only once the panel has been built.
      panelDrawn = false

      // Null before start and after stop, so nothing is drawn then.
      val context = context ?: return null
      val client = context.client() ?: return null
      val current = session ?: return null
      if (client.gameState() != GameState.LOGGED_IN) return null

      // The title reflects activity only; the counts below still show while idle.
      if (isSmelting(client, current)) {
        panelComponent.addTitle("Smelting", GREEN)
      } else {
        panelComponent.addTitle("NOT smelting", RED)
      }

      // A line is shown only once at least one of that item was made.
      if (current.barsSmelted > 0) {
        panelComponent.addLine("Bars:", WHITE, current.barsSmelted.toString(), WHITE)
        panelComponent.addLine("Bars/hr:", WHITE, perHour(current, current.barsSmelted).toString(), WHITE)
      }

      if (current.cannonBallsSmelted > 0) {
        panelComponent.addLine("Cannonballs:", WHITE, current.cannonBallsSmelted.toString(), WHITE)
        panelComponent.addLine("Cannonballs/hr:", WHITE, perHour(current, current.cannonBallsSmelted).toString(), WHITE)
      }

      panelDrawn = true
      return super.render(g, view)
    }
  }

  // Each game tick checks whether the session has gone idle.
  private val tickListener: EventListener<GameTick> = EventListener { if (enabled) tick() }

  // Chat messages count bars and cannonballs, and start the session on the first one.
  private val chatListener: EventListener<ChatMessage> = EventListener { message ->
    if (enabled) chat(message)
  }

  private val settingListener: EventListener<SettingChanged> = EventListener {
    // Setting changes for other plugins are ignored.
    if (it.pluginId != DESCRIPTOR.id) return@EventListener
    context?.config()?.let { config -> readSettings(config) }
  }

  /**
   * Resets the session without touching settings; the next smelted item starts a new one.
   */
  private val toggle: CommandHandler = CommandHandler { _, _ ->
    session = null
    context?.client()?.consolePrint("Smelting stats reset.")
  }

  override fun start(context: PluginContext) {
    this.context = context

    val settings = context.settings()
    settings.toggle("enabled", "Smelting", true)
    // Default 5 minutes, limited to 1..60 in steps of 1.
    settings.number("statTimeout", "Reset stats", 5, 1, 60, 1)
    readSettings(context.config())

    context.events().subscribe(Events.SETTING_CHANGED, settingListener)
    context.events().subscribe(Events.GAME_TICK, tickListener)
    context.events().subscribe(Events.CHAT_MESSAGE, chatListener)

    context.addOverlay(panel)
    context.registerCommand("smelting", toggle)
  }

  override fun stop() {
    // Clearing context makes render return null until the plugin is started again.
    context = null
    session = null
  }

  @JvmStatic
  fun readSettings(config: PluginConfig) {
    enabled = config.getBoolean("enabled", true)
    statTimeout = config.getInt("statTimeout", 5)
  }

  /**
   * Is the user smelting right now: the smelting animation is playing, or an item was smelted very recently.
   */
  @JvmStatic
  fun isSmelting(client: ClientApi, current: Session): Boolean {
    val player = client.localPlayer()
    // A null player compares unequal, so only the recent-smelt time can make this true.
    return player?.animationId() == SMELTING_ANIMATION || clock() - current.lastItemSmelted < SMELT_TIMEOUT_MILLIS
  }

  /**
   * An item count scaled to a per-hour rate over the session so far.
   *
   * The elapsed time is floored at one minute so the first readings don't divide by almost nothing.
   */
  @JvmStatic
  fun perHour(current: Session, amount: Int): Int {
    // Example: 30 bars after 20 minutes gives 30 * 3,600,000 / 1,200,000 = 90 per hour; 3 bars
    // after 10 seconds uses 1 minute and gives 180.
    val elapsed = maxOf(MINUTE_MILLIS, clock() - current.start)
    return ((amount.toDouble() * HOUR_MILLIS) / elapsed).toInt()
  }

  /**
   * Reset the session once the idle timeout is reached.
   */
  @JvmStatic
  fun tick() {
    val current = session ?: return
    // Example: with statTimeout 5, the session is dropped once 300,000 ms pass since the last
    // item.
    if (clock() - current.lastItemSmelted >= statTimeout * MINUTE_MILLIS) {
      session = null
    }
  }

  /**
   * Count smelted bars and cannonballs from chat messages of type 0 or 4, starting a session if there is none.
   */
  @JvmStatic
  fun chat(event: ChatMessage) {
    // Other message types are ignored even if their text matches.
    if (event.type != 0 && event.type != 4) return
    val message = event.message ?: return
    // Prefix matching runs on the plain text, so markup in the message cannot stop a match.
    val text = ClientFeatures.plainText(message)

    val bars = if (text.startsWith(BAR) || text.startsWith(VARROCK_ARMOUR)) 1 else 0
    val balls = if (text.startsWith(CANNONBALLS)) CANNONBALLS_PER_BAR else 0
    if (bars == 0 && balls == 0) return

    val now = clock()
    // The first counted item starts the session, so the per-hour rate is measured from that
    // moment.
    val current = session ?: Session(now).also { session = it }
    current.lastItemSmelted = now
    current.barsSmelted += bars
    current.cannonBallsSmelted += balls
  }

  private const val HOUR_MILLIS = 3_600_000L
  private const val MINUTE_MILLIS = 60_000L
  private const val WHITE = -1
  private const val GREEN = 0xFF00FF00.toInt()
  private const val RED = 0xFFFF0000.toInt()
}
