package com.allabex.game.runetek5.plugin.api

/** The states a quest can be in. */
object QuestState {
    /**
     * Integer codes for quest progress, from 0 to 2.
     */
    const val NOT_STARTED = 0
    const val IN_PROGRESS = 1
    const val FINISHED = 2
}
