package com.obnoria.pregame

import com.obnoria.graphics.autodetect.QualityTier

/**
 * Every action the pregame screen can raise. The host (or its view-model)
 * translates these into the corresponding game operations. Keeping this a sealed
 * interface makes the host's `when` exhaustive, so adding an action forces every
 * host to handle it.
 *
 * This is the typed intent layer between a screen render and the host's
 * logic, not a wire protocol.
 */
sealed interface PregameAction {

    // --- Auth -------------------------------------------------------------

    data class Login(val user: String, val password: String, val rememberUsername: Boolean = false) : PregameAction {
        /**
         * Data classes print every field by default, so this override keeps the password and
         * username out of logs and crash reports; equality and copy still use the real values.
         */
        override fun toString() = "Login(credentials redacted)"
    }
    data object CancelLogin : PregameAction
    data object Logout : PregameAction
    /**
     * The defaults make a bare construction claim age 18 and accepted terms, so any screen that
     * collects these must pass them explicitly.
     */
    data class CreateAccount(
        val user: String,
        val password: String,
        val email: String,
        val age: Int = 18,
        val agreedToTerms: Boolean = true,
    ) : PregameAction {
        /**
         * Same redaction as Login: the default data-class toString would expose password and
         * email.
         */
        override fun toString() = "CreateAccount(credentials redacted)"
    }
    data class CheckDisplayName(val name: String) : PregameAction
    data class SetDisplayName(val name: String) : PregameAction
    data object DetectGraphics : PregameAction
    data class SetGraphicsTier(val tier: QualityTier, val recommended: Boolean) : PregameAction
    data object KeepGraphics : PregameAction
    data class SetAnimatedBackground(val enabled: Boolean) : PregameAction
    data class RequestRecovery(val email: String) : PregameAction

    // --- Navigation -------------------------------------------------------

    /** Move to another pregame stage. */
    data class Navigate(val stage: PregameStage) : PregameAction

    // --- World select -----------------------------------------------------

    data class SelectWorld(val worldId: Int) : PregameAction
    /** Commit the current world selection and enter the game. */
    data class EnterWorld(val worldId: Int? = null) : PregameAction
    data object RefreshWorlds : PregameAction

    // --- Settings ---------------------------------------------------------

    data class SetVolume(val kind: String, val value: Int) : PregameAction
    data class ToggleAudio(val enabled: Boolean) : PregameAction
    data class SetHighDetail(val enabled: Boolean) : PregameAction
    data class AddFriend(val name: String) : PregameAction
    data class JoinFriendsChat(val owner: String) : PregameAction
    data class JoinClanChat(val name: String) : PregameAction

    /** Persist all current settings values. */
    data object SaveSettings : PregameAction
}
