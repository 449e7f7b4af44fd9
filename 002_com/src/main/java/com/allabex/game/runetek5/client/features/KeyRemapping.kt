/*
 * Locks the game's chatbox input while enabled, so that keys pressed there act as game controls:
 * the camera keys become arrow codes, the configured F-keys become tab numbers, and chosen keys
 * can stand in for Escape, Space and Control. readSettings copies the config into mutable fields,
 * and the key listener rewrites or consumes each KeyInput event through keyInput, lockedPress and
 * remap. The typing flag separates locked mode from free typing. Enter, '/' or ':' switch to
 * typing, and unlockChat restores the buffered text. Escape relocks at once, while sending or
 * erasing the line relocks on the next tick. Each game tick refreshes the dialogue flags and
 * relocks the chatbox, and pressedAs remembers remapped presses so that their releases report the
 * same code.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.KeyInput
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Key remapping. While enabled the chatbox is locked, so the number keys open
 * tabs instead of typing, and the camera can be remapped onto WASD.
 *
 * Pressing Enter unlocks the chatbox.
 */
object KeyRemapping : Plugin {

    /**
     * Its id is what settingListener matches SettingChanged events against, so only changes to
     * this plugin's own settings are re-read.
     */
    @JvmField val DESCRIPTOR = PluginDescriptor(
        "keyremapping", "Key Remapping", "1", 40,
        "Locks the chat until you press Enter, so W, A, S, D can turn the camera and " +
            "the number keys can open the tabs.", "Plugin Author"
    )

    /**
     * These are compared against event.keyCode. remap returns the literals 98, 99, 96 and 97
     * rather than these names, so editing a constant here does not change what remap emits.
     */
    const val UP = 98
    const val DOWN = 99
    const val LEFT = 96
    const val RIGHT = 97
    const val ESCAPE = 13
    const val SPACE = 83
    const val ENTER = 84
    const val BACKSPACE = 85
    const val CONTROL = 82

    const val W = 33
    const val S = 49
    const val A = 48
    const val D = 50

    /**
     * Index i belongs to the setting "f(i+1)", and remap returns i + 1 for it. For example, a
     * press of the code stored in fKeys[0] becomes 1.
     */
    @JvmField val DEFAULT_F_KEYS = intArrayOf(16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27)

    /**
     * Group and child ids of the input widget, which chatboxFocused, lockChat and unlockChat all
     * look up.
     */
    const val CHATBOX = 137
    const val CHATBOX_INPUT = 55

    // Client string variable holding the text being typed.
    const val CHAT_INPUT_VARC = 1

    /**
     * readDialogues sets dialogOpen when any open interface has one of these parents. It also sets
     * optionsDialogOpen when that interface's id is in OPTION_DIALOGUES.
     */
    @JvmField val DIALOGUE_PARENTS = intArrayOf(49283084, 49283085)
    @JvmField val OPTION_DIALOGUES = intArrayOf(
        228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 451, 458, 557
    )

    /**
     * Appended after the speaker prefix while locked; unlockChat only restores the typed text when
     * the widget text ends with this.
     */
    const val PRESS_ENTER_TO_CHAT = "Press Enter to Chat..."

    /**
     * These defaults match those passed to readSettings, so the state before start agrees with an
     * empty config.
     */
    @JvmField var enabled = false
    @JvmField var cameraRemap = true
    @JvmField var up = W
    @JvmField var down = S
    @JvmField var left = A
    @JvmField var right = D
    @JvmField var fkeyRemap = false
    /**
     * Copied, so the writes made by readSettings never alter DEFAULT_F_KEYS.
     */
    @JvmField val fKeys = DEFAULT_F_KEYS.copyOf()
    @JvmField var esc = ESCAPE
    @JvmField var space = SPACE
    /**
     * 0 means no Control key is bound; remap skips the check then, and a key code of 0 always maps
     * to 0.
     */
    @JvmField var control = 0

    /**
     * True while the chat is unlocked. Presses then go to typingKey, and tick does not relock.
     */
    @JvmField var typing = false
    /**
     * Set by typingKey when a message is sent or the line is emptied; tick clears it and relocks
     * on its next run.
     */
    private var lockNext = false

    // Updated every tick from the open interfaces.
    @JvmField var dialogOpen = false
    @JvmField var optionsDialogOpen = false

    private var context: PluginContext? = null
    /**
     * Indexed by the physical key code, this holds the code that key's press was rewritten to, or
     * 0 if it was not rewritten. Codes outside 0..111 are not tracked, so their releases keep
     * their own code.
     */
    private val pressedAs = IntArray(112)

    /**
     * The context is stored first because every listener reaches the client through it. The
     * settings are then declared with the same defaults readSettings uses and loaded, typing is
     * cleared, and only then are the listeners and the command registered.
     */
    override fun start(context: PluginContext) {
        this.context = context

        context.settings().run {
            toggle("enabled", "Key remapping", false)
            toggle("cameraRemap", "Remap camera", true)
            keybind("up", "Camera up key", W)
            keybind("down", "Camera down key", S)
            keybind("left", "Camera left key", A)
            keybind("right", "Camera right key", D)
            toggle("fkeyRemap", "Remap F-keys", false)
            for (i in 0 until DEFAULT_F_KEYS.size) {
                keybind("f${i + 1}", "F${i + 1}", DEFAULT_F_KEYS[i])
            }
            keybind("esc", "ESC", ESCAPE)
            keybind("space", "Space", SPACE)
            keybind("control", "Control", 0)
        }
        readSettings(context.config())
        typing = false

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.KEY_INPUT, inputListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.registerCommand("keyremapping", toggle)
    }

    /**
     * The chat text is restored while the client is still reachable. Clearing context then turns
     * every listener into a no-op through its null checks, and pressedAs is reset so that no stale
     * remap applies later.
     */
    override fun stop() {
        context?.client()?.let { unlockChat(it) }
        context = null
        for (i in pressedAs.indices) {
            pressedAs[i] = 0
        }
    }

    // Copies the config into the fields read by the key and tick handlers.
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        cameraRemap = config.getBoolean("cameraRemap", true)
        up = config.getInt("up", W)
        down = config.getInt("down", S)
        left = config.getInt("left", A)
        right = config.getInt("right", D)
        fkeyRemap = config.getBoolean("fkeyRemap", false)
        for (i in 0 until DEFAULT_F_KEYS.size) {
            fKeys[i] = config.getInt("f${i + 1}", DEFAULT_F_KEYS[i])
        }
        esc = config.getInt("esc", ESCAPE)
        space = config.getInt("space", SPACE)
        control = config.getInt("control", 0)
    }

    /**
     * Does nothing before start or after stop, when context is null.
     */
    private val inputListener = EventListener<KeyInput> { event ->
        context?.client()?.let { keyInput(it, event) }
    }

    /**
     * Clearing typing on login lets the next tick lock the fresh chatbox.
     */
    private val stateListener = EventListener<GameStateChanged> { event ->
        if (event.state == GameState.LOGGED_IN) {
            typing = false
        }
    }

    /**
     * enabled is compared before and after the reload, so only a switch from on to off restores
     * the chat text. Switching on is left to the next tick to lock.
     */
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            val wasEnabled = enabled
            context?.config()?.let { readSettings(it) }
            if (wasEnabled && !enabled) {
                context?.client()?.let { unlockChat(it) }
            }
        }
    }

    /**
     * The new state is saved to the config before the message is printed. Disabling unlocks the
     * chat immediately rather than waiting for a setting event.
     */
    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        if (!enabled) {
            context?.client()?.let { unlockChat(it) }
        }
        context?.client()?.consolePrint(if (enabled) "Key remapping enabled." else "Key remapping disabled.")
    }

    /**
     * Releases (type 1) are handled before the enabled check, so a press remapped before disabling
     * still releases as its mapped code. For example, pressing W stores pressedAs[33] = 98 and
     * sends 98; the release of 33 is then reported as 98 and the slot is cleared. Otherwise
     * presses (type 0) go to lockedPress, and other events are typed characters, which are
     * consumed while locked unless they are '/' or ':'.
     */
    @JvmStatic
    fun keyInput(client: ClientApi, event: KeyInput) {
        if (event.type == 1) {
            // A release is reported as the key its press was remapped to.
            val keyCode = event.keyCode
            if (keyCode in 0 until pressedAs.size && pressedAs[keyCode] != 0) {
                event.keyCode = pressedAs[keyCode]
                pressedAs[keyCode] = 0
            }
            return
        }
        // Nothing is changed while FairyRings.typing is set or the chatbox shows no speaker
        // prefix.
        if (!enabled || FairyRings.typing || !chatboxFocused(client)) {
            return
        }
        if (typing) {
            typingKey(client, event)
        } else if (event.type == 0) {
            lockedPress(client, event)
        } else if (event.keyChar == '/' || event.keyChar == ':') {
            // These characters unlock the chat straight away.
            typing = true
            unlockChat(client)
        } else {
            event.consume()
        }
    }

    /**
     * A remapped key passes on under its new code. Enter is consumed so that it sends nothing and
     * switches to typing, and any other unmapped press is left untouched.
     */
    private fun lockedPress(client: ClientApi, event: KeyInput) {
        val keyCode = event.keyCode
        val mapped = remap(keyCode)
        if (mapped != 0) {
            if (keyCode in 0 until pressedAs.size) {
                pressedAs[keyCode] = mapped
            }
            event.keyCode = mapped
            return
        }
        when (keyCode) {
            ENTER -> {
                event.consume()
                typing = true
                unlockChat(client)
            }
        }
    }

    /**
     * Returns 0 when there is no mapping, and checks run in a fixed priority order. The camera
     * keys come first, so a camera key that is also bound as an F-key moves the camera. F-keys and
     * esc apply only while no dialogue is open: with fkeyRemap on and fKeys[2] = 18, key 18
     * returns 3. The Space substitute works only in non-option dialogues, and Control is skipped
     * in option dialogues.
     */
    @JvmStatic
    fun remap(keyCode: Int): Int {
        if (keyCode == 0) {
            return 0
        }
        if (cameraRemap) {
            when (keyCode) {
                up -> return 98
                down -> return 99
                left -> return 96
                right -> return 97
            }
        }
        if (fkeyRemap && !dialogOpen) {
            for (i in 0 until fKeys.size) {
                if (fKeys[i] == keyCode) {
                    return i + 1
                }
            }
            // The esc != ESCAPE test leaves a key that is already Escape unmapped.
            if (keyCode == esc && esc != ESCAPE) {
                return ESCAPE
            }
        }
        if (dialogOpen && !optionsDialogOpen && keyCode == space && space != SPACE) {
            return SPACE
        }
        if (control != 0 && keyCode == control && !optionsDialogOpen) {
            return CONTROL
        }
        return 0
    }

    /**
     * Only presses are handled here. Escape clears the stored text and locks at once. Enter on an
     * empty buffer is consumed and locks at once, while Enter with text passes through to the game
     * and the lock is deferred. Backspace on one or fewer characters also passes through with the
     * lock deferred.
     */
    private fun typingKey(client: ClientApi, event: KeyInput) {
        if (event.type != 0) {
            return
        }
        when (event.keyCode) {
            ESCAPE -> {
                // Discard the typed text and lock the chat again.
                event.consume()
                typing = false
                client.setVarcString(CHAT_INPUT_VARC, "")
                lockChat(client)
            }
            ENTER -> {
                val buffer = client.varcString(CHAT_INPUT_VARC)
                if (buffer.isNullOrEmpty()) {
                    event.consume()
                    typing = false
                    lockChat(client)
                } else {
                    // Let the game send the message while it still has the text here.
                    typing = false
                    lockNext = true
                }
            }
            BACKSPACE -> {
                val buffer = client.varcString(CHAT_INPUT_VARC)
                if (buffer == null || buffer.length <= 1) {
                    // Erasing the last character locks the chat again on the next tick.
                    typing = false
                    lockNext = true
                }
            }
        }
    }

    private val tickListener = EventListener<GameTick> { context?.client()?.let { tick(it) } }

    /**
     * Skipped while disabled, logged out or FairyRings.typing is set. The dialogue flags are
     * refreshed only here, so remap sees their state as of the last tick.
     */
    @JvmStatic
    fun tick(client: ClientApi) {
        if (!enabled || client.gameState() != GameState.LOGGED_IN || FairyRings.typing) {
            return
        }
        readDialogues(client)
        if (lockNext) {
            lockNext = false
            // Not typing any more, so the chat is locked again below.
            typing = false
        }
        if (!typing && chatboxFocused(client)) {
            lockChat(client)
        }
    }

    /**
     * Local flags are assigned at the end, so both fall back to false once the dialogue closes.
     */
    private fun readDialogues(client: ClientApi) {
        var dialogue = false
        var options = false
        client.openInterfaces { interfaceId, parentWidgetId, _ ->
            if (parentWidgetId in DIALOGUE_PARENTS) {
                dialogue = true
                if (interfaceId in OPTION_DIALOGUES) {
                    options = true
                }
            }
        }
        dialogOpen = dialogue
        optionsDialogOpen = options
    }

    /**
     * True only when the input widget exists, is visible and its text has a speaker prefix.
     */
    @JvmStatic
    fun chatboxFocused(client: ClientApi): Boolean {
        val input = client.widget(CHATBOX, CHATBOX_INPUT) ?: return false
        if (input.isHidden()) {
            return false
        }
        return prefix(input.text() ?: return false) != null
    }

    /**
     * Returns null when ": " is missing or at index 0. A following colour tag is kept: for "Me:
     * <col=ff>abc", colon is 2, end becomes 4, '>' is at 11, and "Me: <col=ff>" is returned.
     */
    @JvmStatic
    fun prefix(text: String): String? {
        val colon = text.indexOf(": ")
        if (colon <= 0) {
            return null
        }
        var end = colon + 2
        if (text.startsWith("<col=", end)) {
            val close = text.indexOf('>', end)
            if (close > 0) {
                end = close + 1
            }
        }
        return text.substring(0, end)
    }

    /**
     * Replaces everything after the prefix with the placeholder, while the typed text stays in the
     * varc. setText runs only when the text differs, since tick calls this every tick.
     */
    @JvmStatic
    fun lockChat(client: ClientApi) {
        val input = client.widget(CHATBOX, CHATBOX_INPUT) ?: return
        val text = input.text() ?: return
        val start = prefix(text) ?: return
        val locked = start + PRESS_ENTER_TO_CHAT
        if (input.text() != locked) {
            input.setText(locked)
        }
    }

    /**
     * Only acts when the placeholder is showing, so a live line is never overwritten. It rebuilds
     * the prefix plus the stored text, or just the prefix when the varc is null.
     */
    @JvmStatic
    fun unlockChat(client: ClientApi) {
        val input = client.widget(CHATBOX, CHATBOX_INPUT) ?: return
        val text = input.text() ?: return
        if (!text.endsWith(PRESS_ENTER_TO_CHAT)) {
            return
        }
        val start = prefix(text) ?: return
        input.setText(start + (client.varcString(CHAT_INPUT_VARC) ?: ""))
    }
}
