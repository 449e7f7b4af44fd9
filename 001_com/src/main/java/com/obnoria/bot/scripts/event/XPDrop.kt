package com.obnoria.bot.scripts.event

import com.obnoria.bot.utils.Skill

/** Experience gained in [skill]; [xp] is the amount gained, not the new total. */
data class XPDrop(val skill: Skill, val xp: Int)
