package com.obnoria.pregame

/** Environment mood. */
enum class Mood { BOOT, KINGDOM, SANCTUM, FROST, WILDS, SHADOW, GATE, HALL }
