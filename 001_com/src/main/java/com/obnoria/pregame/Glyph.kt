package com.obnoria.pregame

/** Icon glyphs drawn by Icons. */
enum class Glyph {
    /**
     * Order sets ordinal values, so insert new glyphs only at the end.
     */
    USER, LOCK, MAIL, CALENDAR, EYE, EYE_OFF, GEAR, MUSIC, MUTE, GLOBE, FRIENDS, CHAT,
    SHIELD, EXIT, REFRESH, STAR, SKULL, CHECK, HELP, SCROLL, PLAY, HOME, INFO, WARN, CROWN, DISCORD,
}
