/*
 * Immutable volume levels with defaults; the values are not range-checked here.
 */
package com.obnoria.pregame

data class PregameAudio(
    val music: Int = 60,
    val effects: Int = 70,
    val ambience: Int = 70,
    val voice: Int = 70,
)
