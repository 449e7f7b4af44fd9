package com.allabex.game.runetek5.client.login

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.LoadingStage
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.network.packet.PacketDecoder
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.network.world.WorldDescriptor
import com.obnoria.graphics.autodetect.GraphicsAutodetect
import com.obnoria.pregame.NewSchool99
import com.obnoria.pregame.NewSchool99Window
import com.obnoria.pregame.PregameAction
import com.obnoria.pregame.PregameAudio
import com.obnoria.pregame.PregameSnapshot
import com.obnoria.pregame.PregameStage
import com.obnoria.pregame.PregameStateLogic
import com.obnoria.pregame.PregameWorld
import java.awt.KeyboardFocusManager
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.SwingUtilities

/**
 * The client's host of the pre-game screen: it lays [NewSchool99Window] over the game frame, keeps
 * [NewSchool99]'s snapshot in step with the loading stages, the main logic steps, the logins and
 * the world list, and runs the screen's [PregameAction]s as the client's own operations, on the
 * client's thread at its next logic pulse. The screen shows until the player is in the world.
 */
object PregameHost {

    /**
     * Filled from the screen's thread and drained on the client's thread in pulse, so it must be a
     * concurrent queue.
     */
    private val actions = ConcurrentLinkedQueue<PregameAction>()

    /** Whether the screen is up: from the start until the world, and again at the login screen or lobby. */
    @Volatile
    private var shown = true

    /** The sign-up form, from the CreateAccount action until it is answered. */
    private var signup: PregameAction.CreateAccount? = null

    /** Lays the screen over the game frame and its canvas, once they exist. */
    @JvmStatic
    fun start() {
        // Does nothing until the frame and its host exist; nothing here calls it again.
        val frame = GameShell.engineFrame ?: return
        val container = GameShell.host() ?: return
        // The screen's volumes are the game's.
        PreferenceManager.preferences?.let { preferences ->
            NewSchool99.update {
                // Each !! fails here if that volume preference is missing.
                it.copy(audio = PregameAudio(preferences.musicVolume!!.value, preferences.soundEffectVolume!!.value,
                    preferences.ambientSoundVolume!!.value, preferences.voiceOverVolume!!.value))
            }
        }
        // Swing components are built on the event thread. shown is read there, so a step change
        // before then decides whether the screen starts visible.
        SwingUtilities.invokeLater {
            val window = NewSchool99Window(frame, container, ::act)
            NewSchool99.install(window)
            if (shown) window.showOverlay()
        }
    }

    /** The loading stage [stage] at [percent] (LoadingStage's displayed percentage). */
    @JvmStatic
    fun loading(stage: LoadingStage, percent: Int) = NewSchool99.update {
        it.copy(stage = PregameStage.LOADING, detail = LoadingStage.bannerFor(stage),
            progress = PregameStateLogic.startupProgress(stage.number, percent))
    }

    /** The main logic step is now [step]. */
    @JvmStatic
    fun stepChanged(step: MainLogicStep?) {
        val stage = when (step) {
            MainLogicStep.STEP_LOGIN_SCREEN -> PregameStage.LOGIN
            MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_LOBBY -> PregameStage.AUTHENTICATING
            MainLogicStep.STEP_LOBBY_SCREEN -> PregameStage.LOBBY
            MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_GAME, MainLogicStep.STEP_LOGGING_IN_FROM_LOBBYSCREEN_TO_GAME -> PregameStage.CONNECTING
            // A map built in the world (a new region) leaves the screen down.
            MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD -> if (shown) PregameStage.WORLD_LOADING else return
            MainLogicStep.STEP_GAME_SCREEN -> {
                // Only the first game screen after the pre-game screen hides it; later ones return
                // here.
                if (!shown) return
                shown = false
                NewSchool99.update { it.copy(error = null) }
                // The game frame and its canvas take the keyboard back once the screen's window is
                // gone (the login card took it): the window's own requestFocusInWindow is not granted
                // while the game frame is not the focused window.
                NewSchool99.window?.hideOverlay {
                    GameShell.engineFrame?.toFront()
                    GameShell.gameCanvas?.requestFocus()
                }
                return
            }
            else -> return
        }
        // canLogin holds only on the login card, and authenticated on every stage past it. The
        // lobby shows the display name from the login details, else the name typed.
        NewSchool99.update {
            it.copy(stage = stage, status = "", detail = "", progress = null, canLogin = stage == PregameStage.LOGIN,
                authenticated = stage != PregameStage.LOGIN && stage != PregameStage.AUTHENTICATING,
                username = PlayerUpdate.MY_PLAYER_USERNAME?.takeIf { stage == PregameStage.LOBBY } ?: it.username)
        }
        // Coming back to the login card or lobby after the world raises the screen again.
        if (!shown) {
            shown = true
            NewSchool99.window?.showOverlay()
        }
        // The screen's window takes no keyboard while it shows no field (it came up loading), so
        // the login card takes it from the game frame, when that has it.
        if (stage == PregameStage.LOGIN) SwingUtilities.invokeLater {
            if (KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow === GameShell.engineFrame) NewSchool99.window?.requestFocus()
        }
    }

    /** A login was refused with [code]: its text goes on the card, a lobby login's back on the login card. */
    @JvmStatic
    fun refused(code: Int) = NewSchool99.update {
        // Only a card still authenticating goes back to login; a world login's refusal keeps its
        // stage.
        it.copy(error = PregameStateLogic.loginError(code), stage = if (it.stage == PregameStage.AUTHENTICATING) PregameStage.LOGIN else it.stage)
    }

    /** The client's world list (WorldConnection's) changed. */
    @JvmStatic
    fun worldsChanged() = NewSchool99.update {
        // Ids with no world are null in the array and are dropped.
        val worlds = WorldConnection.WORLD_DESCRIPTORS_BYID.filterNotNull().map { world ->
            PregameWorld(world.worldNumber, players = world.playerCount, ping = world.ping, activity = world.unknown.orEmpty(),
                members = world.isMembers(), pvp = world.isPvp())
        }
        it.copy(worlds = worlds, selectedWorld = PregameStateLogic.availableWorld(it.selectedWorld, worlds))
    }

    /** The screen raised [action]; it runs at the next [pulse]. */
    @JvmStatic
    fun act(action: PregameAction) {
        // Callable from any thread; nothing runs until pulse.
        actions.add(action)
    }

    /** Runs the screen's actions and the account creation; once each logic pulse, on the client's thread. */
    @JvmStatic
    fun pulse() {
        while (true) {
            // Drains the queue, so actions added during the loop run in the same pulse.
            perform(actions.poll() ?: break)
        }
        // The sign-up runs each pulse until createAccount clears signup.
        signup?.let { createAccount(it) }
    }

    private fun perform(action: PregameAction) {
        val preferences = PreferenceManager.preferences
        when (action) {
            is PregameAction.Login -> {
                NewSchool99.update { it.copy(stage = PregameStage.AUTHENTICATING, error = null, feedback = "", username = action.user,
                    rememberUsername = action.rememberUsername) }
                LoginManager.lobbyLogin(action.user, action.password)
            }
            PregameAction.CancelLogin, PregameAction.Logout -> {
                LoginManager.returnToLoginScreen()
                // From the login screen itself the step stays, so the card follows it here.
                stepChanged(ClientState.mainLogicStep)
            }
            is PregameAction.CreateAccount -> {
                signup = action
                NewSchool99.update { it.copy(error = null) }
                AccountCreationStage.initAccountCreation()
            }
            is PregameAction.SelectWorld -> {
                LoginManager.setGameHost(action.worldId, WorldDescriptor.getWorld(action.worldId)?.ipAddress)
                NewSchool99.update { it.copy(selectedWorld = action.worldId) }
            }
            is PregameAction.EnterWorld -> {
                // With no world given and none selected, the action does nothing.
                val world = action.worldId ?: NewSchool99.snapshot.selectedWorld ?: return
                // A world with no address leaves the client where it is.
                if (LoginManager.setGameHost(world, WorldDescriptor.getWorld(world)?.ipAddress)) LoginManager.startWorldLogin()
            }
            is PregameAction.Navigate -> NewSchool99.update { it.copy(stage = action.stage, error = null, feedback = "") }
            is PregameAction.SetVolume -> {
                val audio = NewSchool99.snapshot.audio
                // An unknown kind returns before the snapshot or the preferences change.
                val levels = when (action.kind) {
                    "music" -> audio.copy(music = action.value)
                    "effects" -> audio.copy(effects = action.value)
                    "ambience" -> audio.copy(ambience = action.value)
                    "voice" -> audio.copy(voice = action.value)
                    else -> return
                }
                NewSchool99.update { it.copy(audio = levels) }
                // The mute comes from the snapshot, so it stays in force when a level changes.
                setVolumes(levels, NewSchool99.snapshot.muted)
            }
            is PregameAction.ToggleAudio -> {
                NewSchool99.update { it.copy(muted = !action.enabled) }
                // Muting writes 0 to each preference, but the snapshot keeps the levels to restore
                // on unmute.
                setVolumes(NewSchool99.snapshot.audio, !action.enabled)
            }
            is PregameAction.SetHighDetail -> {
                if (action.enabled) PreferenceManager.loadHighDetailPreferences() else PreferenceManager.loadLowDetailPreferences()
                NewSchool99.update { it.copy(highDetail = action.enabled) }
            }
            is PregameAction.SetAnimatedBackground -> {
                preferences?.setValue(preferences.animateBackground, if (action.enabled) 1 else 0)
                NewSchool99.update { it.copy(animatedBackground = action.enabled) }
            }
            PregameAction.SaveSettings -> {
                PreferenceManager.savePreferences()
                // Cleared so the copy on the server counts as not saved.
                Client.preferencesSavedOnServer = false
            }
            PregameAction.DetectGraphics -> {
                GraphicsAutodetect.detectAgain()
                NewSchool99.update { it.copy(stage = PregameStage.GRAPHICS_SETUP, graphics = GraphicsAutodetect.settingsOffer()) }
            }
            is PregameAction.SetGraphicsTier -> {
                GraphicsAutodetect.choose(action.tier, auto = false)
                NewSchool99.update { it.copy(stage = home(it)) }
            }
            PregameAction.KeepGraphics -> {
                GraphicsAutodetect.choose(null, auto = false)
                NewSchool99.update { it.copy(stage = home(it)) }
            }
            is PregameAction.JoinFriendsChat -> PacketEncoder.sendJoinFriendchat(action.owner)
            // The client has no operation for these before the world: no packet asks for the world
            // list (the lobby's server sends it), FriendList.add needs the local player, none joins
            // a clan channel, checks or sets a display name or asks for a recovery mail.
            PregameAction.RefreshWorlds, is PregameAction.AddFriend, is PregameAction.JoinClanChat,
            is PregameAction.CheckDisplayName, is PregameAction.SetDisplayName, is PregameAction.RequestRecovery -> Unit
        }
    }

    /** The game's volume preferences: [audio]'s levels, or none while [muted]. */
    private fun setVolumes(audio: PregameAudio, muted: Boolean) {
        val preferences = PreferenceManager.preferences ?: return
        preferences.setValue(preferences.musicVolume, if (muted) 0 else audio.music)
        preferences.setValue(preferences.soundEffectVolume, if (muted) 0 else audio.effects)
        preferences.setValue(preferences.ambientSoundVolume, if (muted) 0 else audio.ambience)
        preferences.setValue(preferences.voiceOverVolume, if (muted) 0 else audio.voice)
    }

    private fun home(snapshot: PregameSnapshot): PregameStage = if (snapshot.authenticated) PregameStage.LOBBY else PregameStage.LOGIN

    /**
     * Sends [form] once AccountCreationStage's handshake has let the client into account creation,
     * then reads the lobby connection until the server answers it (PacketDecoder hands the reply to
     * the screen); a handshake that ends otherwise is the answer. Either ends on the login screen.
     */
    private fun createAccount(form: PregameAction.CreateAccount) {
        // Before account creation is reached: wait while the handshake runs, else its outcome is
        // the answer.
        if (Client.gameState != GameState.IN_ACCOUNT_CREATION) {
            if (AccountCreationStage.isCreatingAccount()) return
            NewSchool99.onAccountCreationResponse(AccountCreationResponseOpcodes.receivedResponse.opcode)
        } else {
            // The form is sent once; later pulses only read.
            if (AccountCreationStage.currentRequest == CreateAccountRequest.NOT_STARTED) {
                PacketEncoder.sendSignUpForm(form.email, form.password, form.age, form.agreedToTerms)
            }
            try {
                Client.LOBBY_CONNECTION_CONTEXT.flush()
                // Decodes waiting packets until the answer arrives or decode returns false.
                while (AccountCreationStage.currentRequest == CreateAccountRequest.AWAITING_RESPONSE &&
                    PacketDecoder.decode(Client.LOBBY_CONNECTION_CONTEXT)) {
                }
                // No answer yet: signup stays set and the next pulse reads again.
                if (AccountCreationStage.currentRequest == CreateAccountRequest.AWAITING_RESPONSE) return
            } catch (e: IOException) {
                NewSchool99.onAccountCreationResponse(AccountCreationResponseOpcodes.CONNECTION_ERROR.opcode)
            }
            // An answer and a connection error both end here, closing the lobby connection.
            Client.LOBBY_CONNECTION_CONTEXT.closeConnection()
            Client.setGameState(GameState.UNK_5)
        }
        // Cleared on every finished path, so pulse stops calling createAccount.
        signup = null
    }
}
