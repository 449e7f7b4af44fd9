package com.allabex.game.runetek5.preference.impl

/** The idle animations preference, under the name some callers use. */
typealias IdleAnimationsPreference = IdleAnimationsOption
