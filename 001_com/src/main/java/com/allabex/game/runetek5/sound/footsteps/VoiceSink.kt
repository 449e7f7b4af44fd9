package com.allabex.game.runetek5.sound.footsteps

/** Starts footstep voices. */
fun interface VoiceSink {
    /** Null when nothing could be started. */
    fun start(bank: Bank, index: Int, rate: Int, volume: Int, pan: Int): Voice?
}
