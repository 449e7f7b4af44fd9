/*
 * Creates players and holds the global mixer settings they read. stereo sets the block width,
 * sampleRate drives catch-up timing and voice-pass spacing, and threadPriority decides whether a
 * shared daemon thread starts. setStereo must run before start, since start sizes each block from
 * the current stereo flag.
 */
package com.allabex.game.runetek5.sound.player

object PcmPlayerManager {

    @JvmField
    var stereo: Boolean = false

    @JvmField
    var threadPriority: Int = 0

    @JvmField
    var sampleRate: Int = 0

    @JvmField
    var runnable: AbstractMonoSterioPlayerRunnable? = null

    /**
     * A zero rate or a type outside 0 and 1 throws before the try. Any later failure, including a
     * second player for an occupied slot, is caught and returns a plain PcmPlayer.
     */
    @JvmStatic
    fun start(type: Int, sampleRate: Int): PcmPlayer {
        var rate = sampleRate
        if (rate == 0)
            throw IllegalStateException()
        if (!(0 <= type && type < 2))
            throw IllegalArgumentException()
        if(rate < 256)
            rate = 256
        return try {
            val player = MonoSterioPlayer()
            player.bitpackedSoundData = IntArray(256 * (if (stereo) 2 else 1))
            player.sampleRate = rate
            player.initialize()
            // Rounds down to a multiple of 1024 and adds 1024. For example, 8000 gives 8192, and
            // 22050 gives 22528, which is clamped to 16384.
            player.capacity = (rate and 1023.inv()) + 1024
            if (player.capacity > 16384)
                player.capacity = 16384
            player.play(player.capacity)
            // Only the first start with a positive priority creates the daemon thread; later
            // players join its slots.
            if (threadPriority > 0 && runnable == null) {
                runnable = MonoSterioPlayerRunnable()
                val thread = Thread(runnable, "pcm-mixer")
                thread.isDaemon = true
                thread.start()
                thread.priority = threadPriority
            }
            val runnable: AbstractMonoSterioPlayerRunnable = runnable ?: return player
            if (runnable.monoSterioPlayers[type] != null) {
                throw IllegalArgumentException()
            }
            runnable.monoSterioPlayers[type] = player
            player
        } catch (t: Throwable) {
            PcmPlayer()
        }
    }

    @JvmStatic
    fun setStereo(stereo: Boolean) {
        sampleRate = 22050
        PcmPlayerManager.stereo = stereo
        threadPriority = 7
    }
}
