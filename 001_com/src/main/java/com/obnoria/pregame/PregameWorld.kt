/*
 * A world entry for the lobby, where players and ping default to -1. availableWorld and the list
 * double-click skip worlds not marked available.
 */
package com.obnoria.pregame

data class PregameWorld(
    val id: Int,
    val name: String = "World $id",
    val players: Int = -1,
    val ping: Int = -1,
    val activity: String = "",
    val members: Boolean = false,
    val pvp: Boolean = false,
    val available: Boolean = true,
    val favourite: Boolean = false
)
