/*
 * Calls cycle on each non-null PcmPlayer slot in order, then sleeps about 10 ms. This repeats
 * until another thread sets the volatile exit flag, which is read once per pass.
 */
package com.allabex.game.runetek5.sound.player

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.tools.TimeTools

/**
 * Cycles the mono and stereo players until told to exit.
 */
class MonoSterioPlayerRunnable : AbstractMonoSterioPlayerRunnable() {

    override fun run() {
        running = true
        try {
            try {
                while (!exit) {
                    (0 until 2).forEach { index ->
                        val pcmPlayer = monoSterioPlayers[index]
                        pcmPlayer?.cycle()
                    }
                    TimeTools.sleep(10)
                    GameShell.performDummyActionevent(null)
                }
            } catch (exception: Exception) {
                // An exception from any player ends the loop and is reported. If reporting itself
                // throws, the outer catch still clears running.
                PacketEncoder.sendErrorToServer(null, exception)
            }
            running = false
        } catch (reportException: Exception) {
            // Reporting the error failed; the runnable stops anyway
            running = false
        }
    }

}
