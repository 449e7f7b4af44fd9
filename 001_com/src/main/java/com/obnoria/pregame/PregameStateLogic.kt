/*
 * Helper functions for the pregame screens, which keep no state and can be called in any order.
 * They pick a world to use and turn a startup stage and phase into one progress percentage. They
 * also sort response codes into failure or not, strip markup from server text and map login and
 * signup codes to messages for the user.
 */
package com.obnoria.pregame

import kotlin.ranges.coerceIn
import kotlin.text.Regex
import kotlin.text.RegexOption

internal object PregameStateLogic {
    /**
     * Keeps the current world only if the list holds it and it is available. Otherwise it takes
     * the first available world in list order, and gives null if none is available. Example:
     * current 5 is unavailable and the worlds are [3 unavailable, 7 available], so the result is
     * 7.
     */
    fun availableWorld(current: Int?, worlds: List<PregameWorld>): Int? {
        return when {
            current != null && worlds.any { it.id == current && it.available } -> current
            else -> worlds.firstOrNull { it.available }?.id
        }
    }

    // Stages up to 8 fill the first 35% of the bar, later stages the remaining 65%.
    fun startupProgress(stageNumber: Int, phasePercentage: Int): Int {
        // At stage 9 a phase above 92 is reset to 0, so 95 gives 35 rather than 96. With integer
        // division, stage 4 at 50 gives 17 and stage 9 at 92 gives 35 + 59 = 94.
        val phase = if (stageNumber == 9 && phasePercentage > 92) 0 else phasePercentage.coerceIn(0, 100)
        return if (stageNumber <= 8) phase * 35 / 100 else 35 + phase * 65 / 100
    }

    fun isFailure(code: Int): Boolean {
        // Any code outside this fixed set counts as a failure, so an unlisted code is never
        // treated as success (21 is not in it: signupError's invalid address).
        return code !in setOf(1, 2, 15, 42, 43, -2, -3)
    }

    /**
     * Null becomes empty. Each <br>, <br/> or <br /> in any case becomes a newline before the
     * other tags are stripped, since the general tag pattern would otherwise remove the breaks
     * too.
     */
    fun clientText(text: String?): String {
        return text.orEmpty()
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), "")
            .trim()
    }

    /**
     * Any code not listed gets the generic message, which shows the raw code.
     */
    fun loginError(code: Int): String = when (code) {
        -1, -4 -> "The login server could not be reached. Please try again."
        -5 -> "The connection timed out. Please try again."
        3 -> "Your username or password wasn’t recognised. Check your details and try again."
        4 -> "Your account has been disabled. Contact New School 99 support."
        5 -> "Your last session is still closing. Wait a moment and try again."
        6 -> "A new version of New School 99 is available: restart the launcher to update."
        7 -> "That world is full. Choose another world and try again."
        8, 27, 36, 44 -> "Account services are currently unavailable. Please try again shortly."
        9, 16 -> "Too many login attempts. Please wait before trying again."
        11 -> "Your password needs to be changed before you can sign in. Contact New School 99 support."
        12, 17, 30, 40 -> "Your account cannot enter the selected world. Choose another world."
        14 -> "The server is being updated. Please try again in a few minutes."
        18 -> "Your account is locked. Contact New School 99 support to recover it."
        23 -> "The login server did not respond. Please try again shortly."
        24 -> "Your account could not be loaded. Contact New School 99 support."
        26 -> "This address has been blocked. Contact New School 99 support."
        31 -> "You must choose a new character name before entering the world. Return to the lobby."
        35 -> "Your session has expired. Sign in again."
        37 -> "Your account is temporarily inaccessible. Please try again in a few minutes."
        39, 41 -> "That world instance is unavailable. Choose another world."
        47 -> "Your account email must be validated. Contact New School 99 support."
        else -> "The server could not complete your login (response $code). Please try again."
    }

    /**
     * Codes 30 and 31 mean different things here than in loginError, so each code must go to the
     * right mapper. Unlisted codes get the generic message.
     */
    fun signupError(code: Int): String = when (code) {
        20 -> "That email address is already registered. Log in or contact support to recover your account."
        21 -> "Enter a valid email address."
        30 -> "Choose a password between 5 and 20 characters."
        31 -> "Passwords may contain only letters and numbers."
        32, 33 -> "Choose a stronger password that is harder to guess."
        34 -> "That password cannot be used. Please choose another."
        37 -> "Your client needs an update. Close and reopen New School 99."
        9, 38 -> "Account creation is temporarily unavailable. Please try again later."
        7 -> "Account services are busy. Please try again shortly."
        else -> "Your account could not be created. Please try again."
    }
}
