package com.allabex.game.runetek5.plugin.api

/** login/session state. [LOGGED_IN] means the player has entered the world. */
enum class GameState { LOADING, LOGIN_SCREEN, LOBBY, LOGGED_IN }
