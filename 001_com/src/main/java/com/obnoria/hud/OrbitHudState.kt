package com.obnoria.hud

/** A snapshot input for one frame of the orbit render. */
data class OrbitHudState(
    val hitpoints: Int,
    val maxHitpoints: Int,
    val prayer: Int,
    val maxPrayer: Int,
    val run: Int,
    val summoning: Int,
    val maxSummoning: Int,
    val runActive: Boolean,
    val prayerActive: Boolean,
    val hovered: OrbitHudControl?,
)
