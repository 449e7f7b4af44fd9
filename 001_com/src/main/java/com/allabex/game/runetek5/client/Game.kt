/*
 * Fixed set of games, each with an internal name, display name and id; lookups by id scan them,
 * and the current game is stored on Client.
 */
package com.allabex.game.runetek5.client

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class Game(@JvmField val name: String, @JvmField val formattedName: String, @JvmField val id: Int) {
    
    companion object {
        @JvmField val RUNESCAPE = Game("obnoria","New School 99", 0)
        @JvmField val STELLAR_DAWN = Game("stellardawn","Stellar Dawn", 1)
        @JvmField val GAME3 = Game("game3", "Game 3", 2)
        @JvmField val GAME4 = Game("game4", "Game 4", 3)
        @JvmField val GAME5 = Game("game5", "Game 5", 4)

        /** The game the client runs; it is [Client.CURRENT_GAME]. */
        @JvmStatic
        var CURRENT_GAME: Game?
            get() = Client.CURRENT_GAME
            set(value) {
                Client.CURRENT_GAME = value
            }

        @JvmStatic
        fun values(): Array<Game> {
            // Builds a new array on each call, in an order not sorted by id.
            return arrayOf(GAME3, GAME4, STELLAR_DAWN, GAME5, RUNESCAPE)
        }

        @JvmStatic
        fun forid(id: Int): Game? {
            // Linear search over values(); an id with no game, such as 5, yields null.
            return values().find { id == it.id }
        }
    }
}
