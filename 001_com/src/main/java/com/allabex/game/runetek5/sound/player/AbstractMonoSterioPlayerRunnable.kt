package com.allabex.game.runetek5.sound.player

import kotlin.jvm.JvmField

/**
 * An abstract class for playing sounds which can
 * be mono or stereo.
 *
 * @see PcmPlayer
 */
abstract class AbstractMonoSterioPlayerRunnable : Runnable {

    /**
     * The players cycled by this runnable.
     */
    @JvmField val monoSterioPlayers = arrayOfNulls<PcmPlayer>(2)
    /**
     * If the runnable is playing or not.
     */
    @JvmField @Volatile var running = false

    /**
     * If the runnable should stop.
     */
    @JvmField @Volatile var exit = false
}
