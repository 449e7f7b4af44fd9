package com.obnoria.bot.scripts.event

import com.obnoria.bot.utils.Skill

/** Experience gained in [skill]; [gainedXp] is the amount gained, not the new total. */
data class XPDrop(val skill: Skill, val gainedXp: Int)
