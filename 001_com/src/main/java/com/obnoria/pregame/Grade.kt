package com.obnoria.pregame

/** Field grade. */
enum class Grade { BOOT, CENTER, LOADING, LOBBY, WORLD }
