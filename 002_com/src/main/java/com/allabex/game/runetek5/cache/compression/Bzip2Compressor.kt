package com.allabex.game.runetek5.cache.compression

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

/**
 * A mirror of `em.java`
 */
object Bzip2Compressor {

    /**
     * Starts null and stays null until assigned elsewhere, so a reader must check for null first.
     */
    @OriginalMember(owner = "client!em", name = "s", descriptor = "[I")
    @JvmField
    var transformTable: IntArray? = null
}
