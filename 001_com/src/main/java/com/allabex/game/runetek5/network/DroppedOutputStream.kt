package com.allabex.game.runetek5.network

import java.io.IOException
import java.io.OutputStream

/** An output stream that throws an [IOException] on every write. */
class DroppedOutputStream : OutputStream() {
    /**
     * Only the single-byte write is overridden; OutputStream routes array writes through it, so
     * those fail too.
     */
    override fun write(b: Int) {
        throw IOException()
    }
}
