/*
 * Holds, as one immutable value with a default for every field, the state behind the pre-game
 * screens: stage, status text, account names, worlds and selection, social lists and display and
 * audio settings. Two derived properties turn these fields into display text.
 */
package com.obnoria.pregame

import com.obnoria.graphics.autodetect.GraphicsOffer

data class PregameSnapshot(
    val stage: PregameStage = PregameStage.BOOT,
    val status: String = "Starting New School 99",
    val detail: String = "",
    val progress: Int? = null,
    val username: String = "",
    val displayName: String = "",
    val worlds: List<PregameWorld> = emptyList(),
    val selectedWorld: Int? = null,
    val error: String? = null,
    val queuePosition: Int? = null,
    val authenticated: Boolean = false,
    val canLogin: Boolean = false,
    val loadingArt: String = "",
    val friends: List<PregameFriend> = emptyList(),
    val channelName: String? = null,
    val clanName: String? = null,
    val channelMembers: List<String> = emptyList(),
    val feedback: String = "",
    val nameFeedback: String? = null,
    val nameAvailable: Boolean = false,
    val audio: PregameAudio = PregameAudio(),
    val animatedBackground: Boolean = true,
    val highDetail: Boolean = true,
    val muted: Boolean = false,
    val rememberUsername: Boolean = false,
    val graphics: GraphicsOffer? = null
) {
    val playerName: String
        get() = (displayName.ifBlank { username })
            .takeIf { it.isNotBlank() && '@' !in it }
            ?: "Adventurer"

    /**
     * With selectedWorld 7 and no world whose id is 7, this yields "World 7"; with no selection it
     * yields "Choose a world".
     */
    val selectedWorldName: String
        get() = worlds.firstOrNull { it.id == selectedWorld }?.name
            ?: selectedWorld?.let { "World $it" }
            ?: "Choose a world"
}
