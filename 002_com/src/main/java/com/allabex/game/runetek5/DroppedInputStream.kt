package com.allabex.game.runetek5

import java.io.InputStream

/**
 * The input of a dropped connection: nothing arrives. A read waits 30 seconds and then reports the
 * end of the stream.
 */
class DroppedInputStream : InputStream() {
    override fun read(): Int {
        try {
            // Without the wait, a reader looping on read would get end-of-stream at once, again
            // and again.
            Thread.sleep(30000L)
        } catch (e: InterruptedException) {
        }
        // An interrupt cuts the wait short but still ends in -1.
        return -1
    }
}
