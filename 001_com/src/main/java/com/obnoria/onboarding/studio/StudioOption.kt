package com.obnoria.onboarding.studio

/**
 * One real option button taken from the creator: its slot inside its panel, the sprite the game
 * drew, the option text it offers, and whether it is marked as selected.
 */
data class StudioOption(
    val slot: Int,
    val sprite: Int,
    val name: String,
    val selected: Boolean,
)
