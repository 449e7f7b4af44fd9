/*
 * Allows the bot console when bot mode is on or the player's rights are at least 2.
 */
package com.obnoria.bot

object BotConsoleGate {

    const val STAFF_RIGHTS = 2

    @JvmStatic
    fun allows(botEnabled: Boolean, playerRights: Int): Boolean =
        botEnabled || playerRights >= STAFF_RIGHTS

}
