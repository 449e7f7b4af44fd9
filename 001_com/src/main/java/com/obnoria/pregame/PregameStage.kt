/*
 * Names each pre-game screen a PregameSnapshot can be on; BOOT is the snapshot's default stage.
 */
package com.obnoria.pregame

enum class PregameStage {
    BOOT,
    LOADING,
    WELCOME,
    LOGIN,
    AUTHENTICATING,
    LOBBY,
    WORLDS,
    CONNECTING,
    WORLD_LOADING,
    READY,
    CREATE_ACCOUNT,
    RECOVER,
    DISPLAY_NAME,
    SETTINGS,
    QUEUE,
    ERROR,
    FRIENDS,
    FRIENDS_CHAT,
    CLAN_CHAT,
    GRAPHICS_SETUP
}
