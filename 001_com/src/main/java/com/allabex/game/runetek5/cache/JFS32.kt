/*
 * Wraps a read-write RandomAccessFile and keeps seekPosition in step with it, so that writes stop
 * at maxCapacity bytes. seek sets both the file pointer and seekPosition. write and getSeekOffset
 * advance seekPosition by the number of bytes they move. close must come last, because every other
 * method dereferences rwFile with !!.
 */
package com.allabex.game.runetek5.cache

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

class JFS32 @Throws(IOException::class) constructor(outputFile: File, @JvmField var maxCapacity: Long) : AutoCloseable {
    @JvmField
    var rwFile: RandomAccessFile? = null
    @JvmField
    var seekPosition: Long = 0L

    @Throws(IOException::class)
    override fun close() {
        if (rwFile != null) {
            rwFile!!.close()
            rwFile = null
        }
    }

    @Throws(IOException::class)
    fun write(data: ByteArray, writeOffset:Int, seekOffset: Int) {
        // The third argument is the byte count. With maxCapacity 100, seekPosition 95 and a count
        // of 10, the total of 105 exceeds 100, so data is not written and EOFException is thrown.
        if (seekPosition + (seekOffset) > maxCapacity) {
            // write that file was maxed out
            rwFile!!.seek(maxCapacity)
            rwFile!!.write(1)
            throw EOFException()
        } else {
            rwFile!!.write(data, writeOffset, seekOffset)
            seekPosition += seekOffset
            return
        }
    }

    @Throws(IOException::class)
    fun length(): Long {
        return rwFile!!.length()
    }

    @Throws(IOException::class)
    fun getSeekOffset(data: ByteArray, offset: Int, length: Int): Int {
        val seekOffset = rwFile!!.read(data, offset, length)
        // A result of -1 at end of file, or of 0, leaves seekPosition unchanged.
        if (seekOffset > 0) seekPosition += seekOffset
        return seekOffset
    }

    @Throws(IOException::class)
    fun seek(seekTo: Long) {
        rwFile!!.seek(seekTo)
        seekPosition = seekTo
    }

    init {
        var adjustedCapacity = maxCapacity
        // A capacity of -1 means no limit.
        if (adjustedCapacity == -1L) {
            adjustedCapacity = Long.MAX_VALUE
        }
        // An existing file that is already longer than the cap is deleted, so an empty file is
        // opened below.
        if (outputFile.length() > adjustedCapacity) {
            outputFile.delete()
        }
        rwFile = RandomAccessFile(outputFile, "rw")
        this.maxCapacity = adjustedCapacity
        seekPosition = 0L
        // When the file is not empty, its first byte is written back with its own value, and the
        // pointer then returns to 0.
        val dataPoint = rwFile!!.read()
        if (dataPoint != -1) {
            rwFile!!.seek(0L)
            rwFile!!.write(dataPoint)
        }
        rwFile!!.seek(0L)
    }
}
