/*
 * Immutable friend entry whose status defaults to the text Offline.
 */
package com.obnoria.pregame

data class PregameFriend(
    val name: String,
    val status: String = "Offline",
)
