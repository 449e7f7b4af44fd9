/*
 * Watches the local player and the user's input, and raises notifications when activity stops or a
 * vital crosses a threshold. start declares the settings, loads them into an IdleDetector through
 * readSettings, then subscribes the listeners and registers the overlay and the ::idle command.
 * Listeners pass the local player's animation, interaction and hitsplat changes to the detector,
 * along with keys, clicks and scrolls. Once per game tick, tick samples the mouse, tile and vitals
 * into detector.cycle and turns each bit of the returned flags into an announce call. Detector,
 * mouse and flash state are cleared by reset on stop or on leaving the logged-in state.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.Actor
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.AnimationChanged
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.HitsplatApplied
import com.allabex.game.runetek5.plugin.api.events.KeyPressed
import com.allabex.game.runetek5.plugin.api.events.MouseClicked
import com.allabex.game.runetek5.plugin.api.events.MouseWheel
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField

/**
 * Notifies when the player stops doing something. It announces:
 *
 *  - Input: no mouse movement, click, scroll or key press for a number of minutes;
 *  - Animation: no animation playing;
 *  - Interaction: no combat, fishing or other interaction target;
 *  - Movement: standing still;
 *  - Combat: leaving combat.
 *
 * A message can also fire when a vital crosses a threshold: life points,
 * prayer, low or high run energy, and special attack energy. Each kind has its
 * own switch.
 *
 * A notification can be a chat message, the canvas framed in red, a sound
 * effect, a desktop notification and bringing the window to the front, each
 * toggled on its own. With "only when unfocused" nothing is delivered while
 * the window is focused.
 */
object IdleNotifier : Plugin {

    /**
     * settingListener compares event.pluginId with this id, so setting changes for other plugins
     * are ignored.
     */
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "idle",
        name = "Idle notifier",
        version = "2",
        apiVersion = 40,
        description = "Alerts you when you stop skilling, fighting or moving, go away from the keyboard, " +
                "or when life points, prayer or run energy cross a threshold: by chat message, red screen " +
                "border, sound or desktop notification (::idle <seconds> sets the wait).",
        author = "Pixel",
    )

    /**
     * The settings declared in start use these bounds, and readSettings coerces stored values back
     * into them, so an out-of-range stored value is pulled back into range.
     */
    private const val MIN_SECONDS = 2
    private const val MAX_SECONDS = 600
    private const val MAX_INPUT_IDLE_MINUTES = 60
    private const val DEFAULT_INPUT_IDLE_MINUTES = 5
    private const val MAX_LIFE_POINTS = 990
    private const val DEFAULT_LIFE_POINTS = 100
    private const val MAX_PRAYER_POINTS = 99
    private const val MAX_PERCENT = 100
    private const val DEFAULT_SOUND = 2266
    private const val MAX_SOUND = 9999

    private const val LIFE_POINTS_VARBIT = 7198 // the life points the player has
    private const val SPECIAL_ATTACK_VARP = 300 // tenths of a percent
    private const val LIFE_POINTS_PER_LEVEL = 10 // life points per hitpoints level
    /**
     * The flash length is counted in client cycles, not game ticks; see where announce sets
     * flashUntil.
     */
    private const val FLASH_CYCLES = 100 // the red frame stays for about two seconds

    private const val FRAME_COLOUR = -0x1fcfd0 // red, opaque
    private const val FRAME_WIDTH = 3

    private const val NPC_ACTIONS = 5 // an npc's context menu holds this many options
    /**
     * For example, 5 minutes without input becomes 15000 cycles for detector.inputIdleCycles.
     */
    private const val CYCLES_PER_MINUTE = 3000 // 50 cycles a second, 60 seconds

    /** Off by default; `::idle` turns it on. */
    @JvmField
    var enabled: Boolean = false

    /**
     * Kept in seconds for messages and the config; the detector gets it as cycles at 50 per
     * second, so the default 5 becomes 250.
     */
    private var waitSeconds: Int = 5
    /**
     * This value is kept even when the input warning is off, because the input message in tick
     * prints it.
     */
    private var inputIdleMinutes: Int = DEFAULT_INPUT_IDLE_MINUTES

    private var styleChat: Boolean = true
    private var styleFrame: Boolean = true
    private var styleSound: Boolean = false
    private var soundId: Int = DEFAULT_SOUND
    private var styleDesktop: Boolean = true
    private var styleFocus: Boolean = false
    private var onlyUnfocused: Boolean = true

    /**
     * Holds all idle timing and thresholds; this object only feeds it samples and events and reads
     * back flag bits.
     */
    private val detector: IdleDetector = IdleDetector()

    private var lastMouseX: Int = -1
    private var lastMouseY: Int = -1

    /** The client cycle until which the canvas border stays red. */
    private var flashUntil: Int = 0

    /** How many notifications have actually been delivered. */
    @JvmField
    var notifications: Int = 0

    /**
     * Null before start and after stop; every listener, the overlay and the command read it first
     * and do nothing while it is null.
     */
    private var context: PluginContext? = null

    /**
     * Settings are declared before readSettings so the config has entries to read. The detector is
     * configured before the first GameTick listener can fire.
     */
    override fun start(context: PluginContext) {
        this.context = context

        val settings = context.settings()
        settings.toggle("enabled", "Idle notifier", def = false)
        settings.number("seconds", "Idle notification delay (seconds)",
            def = 5,
            min = MIN_SECONDS, max = MAX_SECONDS, step = 1)
        settings.toggle("animationIdle", "Idle animation notifications", def = true)
        settings.toggle("interactionIdle", "Idle interaction notifications (combat, fishing)", def = true)
        settings.toggle("movementIdle", "Idle movement notifications", def = false)
        settings.toggle("inputIdle", "Idle input notification (no mouse or keyboard)", def = true)
        settings.number("inputIdleMinutes", "Minutes without input before the warning",
            def = DEFAULT_INPUT_IDLE_MINUTES,
            min = 1, max = MAX_INPUT_IDLE_MINUTES, step = 1)
        settings.toggle("hitpointsNotification", "Life points notification", def = false)
        settings.number("hitpoints", "Life points threshold", def = DEFAULT_LIFE_POINTS,
            min = LIFE_POINTS_PER_LEVEL, max = MAX_LIFE_POINTS, step = LIFE_POINTS_PER_LEVEL)
        settings.toggle("prayerNotification", "Prayer notification", def = false)
        settings.number("prayer", "Prayer threshold", def = 1,
            min = 1, max = MAX_PRAYER_POINTS, step = 1)
        settings.toggle("lowEnergyNotification", "Low energy notification", def = false)
        settings.number("lowEnergy", "Low energy threshold (%)", def = 0,
            min = 0, max = 99, step = 1)
        settings.toggle("highEnergyNotification", "High energy notification", def = false)
        settings.number("highEnergy", "High energy threshold (%)", def = MAX_PERCENT,
            min = 1, max = MAX_PERCENT, step = 1)
        settings.toggle("specNotification", "Special attack notification", def = false)
        settings.number("spec", "Special attack threshold (%)", def = MAX_PERCENT,
            min = 1, max = MAX_PERCENT, step = 1)
        settings.toggle("styleChat", "Notify: chat line", def = true)
        settings.toggle("styleFrame", "Notify: red frame", def = true)
        settings.toggle("styleSound", "Notify: sound effect", def = false)
        settings.number("soundId", "Sound effect id", def = DEFAULT_SOUND, min = 0, max = MAX_SOUND, step = 1)
        settings.toggle("styleDesktop", "Notify: desktop notification", def = true)
        settings.toggle("styleFocus", "Notify: bring the window to the front", def = false)
        settings.toggle("onlyUnfocused", "Only when the window is unfocused", def = true)

        readSettings(context.config())

        val events = context.events()
        events.subscribe(Events.SETTING_CHANGED, settingListener)
        events.subscribe(Events.GAME_TICK, tickListener)
        events.subscribe(Events.GAME_STATE_CHANGED, stateListener)
        events.subscribe(Events.ANIMATION_CHANGED, animationListener)
        events.subscribe(Events.INTERACTING_CHANGED, interactingListener)
        events.subscribe(Events.HITSPLAT_APPLIED, hitsplatListener)
        events.subscribe(Events.KEY_PRESSED, keyListener)
        events.subscribe(Events.MOUSE_CLICKED, clickListener)
        events.subscribe(Events.MOUSE_WHEEL, wheelListener)

        context.addOverlay(overlay)
        context.registerCommand("idle", command)
    }

    /**
     * With context null, tick, the overlay, the listeners and the command all return early. reset
     * then drops the timers, the mouse position and the flash.
     */
    override fun stop() {
        context = null
        reset()
    }

    private fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        waitSeconds = clampSeconds(config.getInt("seconds", 5))
        // The same seconds-to-cycles conversion is repeated in command; both must change together.
        detector.delayCycles = waitSeconds * 50
        detector.animationIdle = config.getBoolean("animationIdle", true)
        detector.interactionIdle = config.getBoolean("interactionIdle", true)
        detector.movementIdle = config.getBoolean("movementIdle", false)
        inputIdleMinutes = config.getInt("inputIdleMinutes", DEFAULT_INPUT_IDLE_MINUTES)
            .coerceIn(1, MAX_INPUT_IDLE_MINUTES)
        // With the toggle off, 0 is passed instead of the minute count.
        detector.inputIdleCycles = (if (config.getBoolean("inputIdle", true)) {
            inputIdleMinutes * CYCLES_PER_MINUTE
        } else {
            0
        }
        )
        // Each vital follows the same pattern: the switch off gives 0, and on gives the coerced
        // threshold. Life points use the same units as LIFE_POINTS_PER_LEVEL, so 100 means ten
        // hitpoints levels.
        detector.hitpointsThreshold = (
            if (config.getBoolean("hitpointsNotification", false)) {
                config.getInt("hitpoints", DEFAULT_LIFE_POINTS)
                    .coerceIn(1, MAX_LIFE_POINTS)
            } else {
                0
            }
        )
        detector.prayerThreshold = (
            if (config.getBoolean("prayerNotification", false)) {
                config.getInt("prayer", 1)
                    .coerceIn(1, MAX_PRAYER_POINTS)
            } else {
                0
            }
        )
        detector.lowEnergyThreshold = (
            if (config.getBoolean("lowEnergyNotification", false)) {
                config.getInt("lowEnergy", 0)
                    .coerceIn(0, 99)
            } else {
                0
            }
        )
        detector.highEnergyThreshold = (
            if (config.getBoolean("highEnergyNotification", false)) {
                config.getInt("highEnergy", MAX_PERCENT)
                    .coerceIn(1, MAX_PERCENT)
            } else {
                0
            }
        )
        detector.specThreshold = (
            if (config.getBoolean("specNotification", false)) {
                config.getInt("spec", MAX_PERCENT)
                    .coerceIn(1, MAX_PERCENT) * 10
            } else {
                0
            }
        )
        styleChat = config.getBoolean("styleChat", true)
        styleFrame = config.getBoolean("styleFrame", true)
        styleSound = config.getBoolean("styleSound", false)
        // soundId may be coerced to 0, and announce then plays no sound even with styleSound on.
        soundId = config.getInt("soundId", DEFAULT_SOUND).coerceIn(0, MAX_SOUND)
        styleDesktop = config.getBoolean("styleDesktop", true)
        styleFocus = config.getBoolean("styleFocus", false)
        onlyUnfocused = config.getBoolean("onlyUnfocused", true)
    }

    private fun clampSeconds(seconds: Int): Int = seconds.coerceIn(MIN_SECONDS, MAX_SECONDS)

    /** `::idle` toggles the notifier; `::idle <seconds>` sets the wait and turns it on. */
    private fun command(args: Array<String>) {
        val context = this.context ?: return
        // Every call restarts the detector timers, including a call with a malformed argument.
        detector.resetTimers(-1, false)

        // A bare ::idle flips enabled and persists it but leaves the delay as it is.
        if (args.isEmpty()) {
            enabled = !enabled
            context.config().setBoolean("enabled", enabled)
            context.config().save()
            context.client().consolePrint(
                if (enabled) "Idle notifier on: $waitSeconds seconds." else "Idle notifier off.",
            )
            return
        }

        // Only the first argument is read. "abc" prints the usage line, "-5" or "1" is clamped to
        // 2 seconds, and "1000" is clamped to 600.
        val seconds = args[0].toIntOrNull()
        if (seconds == null) {
            context.client().consolePrint("Usage: idle (on or off), or idle <seconds>")
            return
        }
        waitSeconds = clampSeconds(seconds)
        detector.delayCycles = waitSeconds * 50
        // Setting a delay always turns the notifier on and saves both keys together.
        enabled = true
        context.config().setInt("seconds", waitSeconds)
        context.config().setBoolean("enabled", true)
        context.config().save()
        context.client().consolePrint("Idle notifier on: $waitSeconds seconds.")
    }

    /**
     * All per-tick work happens in tick, which is called from here.
     */
    private val tickListener = EventListener<GameTick> { tick() }

    private val stateListener = EventListener<GameStateChanged> { event ->
        // Leaving the game clears all idle state.
        if (event.previous === GameState.LOGGED_IN) {
            reset()
        }
    }

    /**
     * Animations of other actors are dropped, so only the local player's animation affects the
     * detector.
     */
    private val animationListener = EventListener<AnimationChanged> { event ->
        if (isLocalPlayer(event.actor)) {
            detector.animationChanged(event.animationId)
        }
    }

    /**
     * The payload of INTERACTING_CHANGED is the actor whose target changed; the new target is
     * classified by interactKind before it is passed on.
     */
    private val interactingListener = EventListener<Actor> { actor ->
        if (isLocalPlayer(actor)) {
            detector.interactingChanged(interactKind(actor.interacting()))
        }
    }

    /**
     * Only hits on the local player reach the detector.
     */
    private val hitsplatListener = EventListener<HitsplatApplied> { event ->
        if (isLocalPlayer(event.actor)) {
            detector.hitsplatOnPlayer()
        }
    }

    // Keys, clicks and scrolls count as input for the input warning.
    private val keyListener = EventListener<KeyPressed> { detector.keyPressed() }
    /**
     * Clicks and wheel scrolls both count through mousePressed; mouse movement is detected by
     * polling in tick instead.
     */
    private val clickListener = EventListener<MouseClicked> { detector.mousePressed() }
    private val wheelListener = EventListener<MouseWheel> { detector.mousePressed() }

    /** Frame the canvas in red while the flash is running. */
    private val overlay = Overlay { graphics, viewport ->
        val client = context?.client() ?: return@Overlay
        // Nothing is drawn once the cycle reaches flashUntil. Because reset sets flashUntil to 0,
        // no frame is drawn after a reset.
        if (client.clientCycle() >= flashUntil) {
            return@Overlay
        }
        // The frame is three nested one-pixel rectangles, each shrunk by two pixels per step. For
        // a 765-pixel-wide viewport the widths are 765, 763 and 761.
        for (inset in 0 until FRAME_WIDTH) {
            graphics.drawRect(
                viewport.x + inset,
                viewport.y + inset,
                viewport.width - inset * 2,
                viewport.height - inset * 2,
                FRAME_COLOUR,
            )
        }
    }

    /**
     * The handler ignores its first parameter and passes only the arguments on.
     */
    private val command = CommandHandler { _, args -> command(args) }

    /**
     * Config changes made through the settings UI are read back in full.
     */
    private val settingListener = EventListener<SettingChanged> { event ->
        val context = this.context
        if (event.pluginId == DESCRIPTOR.id && context != null) {
            readSettings(context.config())
            // The timers restart so that a new delay or threshold counts from now, not from old
            // activity.
            detector.resetTimers(-1, false)
        }
    }

    /** Runs once per game tick. */
    private fun tick() {
        // Before login, or without a local player, the detector is not advanced at all, so its
        // timers do not move on that tick.
        val client = context?.client() ?: return
        if (client.gameState() != GameState.LOGGED_IN) {
            return
        }
        val player = client.localPlayer() ?: return
        val mouseX = client.mouseX()
        val mouseY = client.mouseY()
        // The mouse position is polled once per tick, so a move and return between two ticks goes
        // unseen.
        if (mouseX != lastMouseX || mouseY != lastMouseY) {
            // The first position seen after a reset is not a movement.
            if (lastMouseX != -1 || lastMouseY != -1) {
                detector.mouseMoved()
            }
            lastMouseX = mouseX
            lastMouseY = mouseY
        }
        // Whether any of the three mouse buttons is held.
        val mouseHeld = client.isMouseButtonDown(0) ||
            client.isMouseButtonDown(1) ||
            client.isMouseButtonDown(2)
        // If the varbit reads 0 or less, skill 3 is used: a level of 75 gives 750 life points.
        var currentHitpoints = client.varbit(LIFE_POINTS_VARBIT)
        if (currentHitpoints <= 0) {
            // Without the varbit, fall back to the hitpoints level.
            currentHitpoints = client.skillLevel(3) * LIFE_POINTS_PER_LEVEL
        }
        // cycle runs even while enabled is false; only the announcements below depend on enabled.
        val flags = detector.cycle(
            animationId = player.animationId(),
            hasTarget = player.interacting() != null,
            tileX = player.tileX(),
            tileY = player.tileY(),
            mouseHeld = mouseHeld,
            hitpoints = currentHitpoints,
            baseHitpoints = client.skillBaseLevel(3) * LIFE_POINTS_PER_LEVEL,
            prayer = client.skillLevel(5),
            basePrayer = client.skillBaseLevel(5),
            energy = client.runEnergy(),
            spec = client.varp(SPECIAL_ATTACK_VARP),
        )
        // Each set bit gives its own announce, so one tick can deliver several notifications. Bits
        // 0x1 and 0x2 both print "You are now idle!", so both being set gives the line twice.
        if (flags != 0 && enabled) {
            if ((flags and 0x10) != 0) {
                announce(client, "You have not touched the mouse or keyboard for " +
                    "$inputIdleMinutes ${if (inputIdleMinutes == 1) "minute" else "minutes"}!",
                )
            }
            if ((flags and 0x1) != 0) {
                announce(client, "You are now idle!")
            }
            if ((flags and 0x8) != 0) {
                announce(client, "You have stopped moving!")
            }
            if ((flags and 0x4) != 0) {
                announce(client, "You are now out of combat!")
            }
            if ((flags and 0x2) != 0) {
                announce(client, "You are now idle!")
            }
            if ((flags and 0x20) != 0) {
                announce(client, "You have low life points!")
            }
            if ((flags and 0x40) != 0) {
                announce(client, "You have low prayer points!")
            }
            if ((flags and 0x80) != 0) {
                announce(client, "You have low run energy!")
            }
            if ((flags and 0x100) != 0) {
                announce(client, "You have reached your run energy threshold!")
            }
            if ((flags and 0x200) != 0) {
                announce(client, "You have restored special attack energy!")
            }
        }
    }

    /**
     * Classify `actor`'s current interaction for the detector: 0 for no target,
     * 1 for an npc with an "Attack" option, 2 for a fishing spot and 3 for
     * anything else.
     */
    private fun interactKind(actor: Actor?): Int = when (actor) {
        // A missing target gives 0.
        null -> 0
        // Any non-npc target, such as another player, gives 3.
        !is Npc -> 3
        else -> {
            // An npc without type data cannot be checked for options or name, so it counts as 3.
            val type = actor.type()
            if (type == null) {
                3
            } else {
                var kind = 3
                // Slots 0 to 4 are scanned for an exact, case-sensitive "Attack"; the first match
                // stops the scan.
                for (option in 0 until NPC_ACTIONS) {
                    if (type.action(option) == "Attack") {
                        kind = 1
                        break
                    }
                }
                // The Attack check wins. An npc with an Attack option is kind 1 even if its name
                // contains "Fishing spot"; otherwise a name containing it gives 2.
                if (kind != 1 && type.name()?.contains("Fishing spot") == true) {
                    kind = 2
                }
                kind
            }
        }
    }

    private fun isLocalPlayer(actor: Actor?): Boolean {
        val client = context?.client() ?: return false
        // Matched by identity with the client's current local player, and false whenever the
        // plugin is not started.
        return actor != null && actor === client.localPlayer()
    }

    /**
     * Deliver one notification through every channel that is switched on.
     *
     * With "only when unfocused" a focused window suppresses every channel and
     * the message is only written to the plugin log.
     */
    private fun announce(client: ClientApi, message: String) {
        val context = this.context
        // When suppressed, nothing is shown, the counter is not incremented, and no flash starts.
        if (onlyUnfocused && client.isFocused()) {
            context?.log("$message (not said: the window is focused; " +
                "turn off \"Only when the window is unfocused\" to hear it anyway)",
            )
            return
        }
        notifications++
        if (styleChat) {
            client.chatMessage(message)
        }
        if (styleFrame) {
            // A message at client cycle 1000 keeps the frame until cycle 1100. A later message
            // extends the flash instead of stacking it.
            flashUntil = client.clientCycle() + FLASH_CYCLES
        }
        if (styleSound && soundId > 0) {
            client.playSound(soundId, 255)
        }
        // notify is called only when styleDesktop is on; its result only changes the log suffix.
        val delivered = styleDesktop && client.notify(message)
        if (styleFocus) {
            client.requestFocus()
        }
        // The log entry reads, for example, "(cycle 1234, on the desktop)". Without styleDesktop
        // it is just the cycle.
        context?.log("$message (cycle ${client.clientCycle()}" +
            if (styleDesktop) {
                if (delivered) {
                    ", on the desktop"
                } else {
                    ", the desktop could not show it"
                }
            } else {
                ""
            } + ")",
        )
    }

    /**
     * enabled, the settings and the notifications counter are left as they are; only the detector,
     * the mouse sentinel and the flash are cleared.
     */
    private fun reset() {
        detector.reset()
        // -1 marks that no position has been seen, so the first poll in tick after this is not
        // counted as a movement.
        lastMouseX = -1
        lastMouseY = -1
        flashUntil = 0
    }
}
