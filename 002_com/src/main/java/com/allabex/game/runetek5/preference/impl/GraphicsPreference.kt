package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GraphicsQuality

/** The graphics quality preference, under the name some callers use. */
typealias GraphicsPreference = GraphicsQuality
