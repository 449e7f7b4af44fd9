package com.obnoria.hud

/** Control centres and hit radii in HUD-local coordinates. */
enum class OrbitHudControl(val centerX: Int, val centerY: Int, val radius: Int) {
    /**
     * Offsets are relative to originX() and originY(). The same centres feed hit testing and
     * controlBounds.
     */
    HP(69, 69, 18),
    PRAYER(69, 205, 18),
    RUN(231, 69, 18),
    SUMMON(231, 205, 18),
    COMPASS(150, 27, 18),
    XP(110, 267, 17),
    MAP(150, 271, 17),
    POUCH(190, 267, 17),
    EXIT(277, 23, 16),
}
