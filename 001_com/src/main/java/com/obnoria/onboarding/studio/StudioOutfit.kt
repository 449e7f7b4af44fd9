package com.obnoria.onboarding.studio

/** One outfit of the chosen style. [component] addresses the control; [sprite] draws the thumbnail. */
data class StudioOutfit(val index: Int, val sprite: Int, val component: Int)
