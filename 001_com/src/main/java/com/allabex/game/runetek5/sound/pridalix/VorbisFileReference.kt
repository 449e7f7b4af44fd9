/*
 * Streams a Vorbis file stored as many cache files. File (fileId, 0) is a table of unsigned shorts
 * naming each chunk's file, and decode copies those chunks in order into the caller's array.
 * prefetchChunks fills a ten-slot window ahead of playback, and currentChunkPacket keeps the read
 * position inside a partly copied chunk between calls.
 */
package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.js5.Js5ResourceProvider

class VorbisFileReference(
    @JvmField val resourceProvider: Js5ResourceProvider,
    @JvmField val fileId: Int,
    bufferSize: Int = 4096,
) : PridaLixManager(bufferSize) {

    constructor(bufferSize: Int, resourceProvider: Js5ResourceProvider, fileId: Int) : this(resourceProvider, fileId, bufferSize)

    @JvmField
    var values: IntArray? = null

    @JvmField
    var currentChunkIndex = 0

    @JvmField
    val chunkBuffers = arrayOfNulls<ByteArray>(10)

    @JvmField
    val currentChunkPacket = Packet()

    @JvmField
    val byteBuffer = Packet()

    /**
     * Returns 0 while the index table is not cached, -1 once every chunk has been copied, and
     * otherwise the number of bytes written. For example, with a 4096-byte array and 1000 bytes
     * left in the current chunk, those 1000 bytes are written, the window shifts, and copying
     * continues from the next chunk if it is cached; if it is not, 1000 is returned.
     */
    override fun decode(bytes: ByteArray): Int {
        if (values == null) {
            if (resourceProvider.isCached(fileId, 0)) {
                val rawIndexData = resourceProvider.getFile(fileId, 0) ?: throw IllegalStateException("")
                byteBuffer.buffer = rawIndexData
                byteBuffer.currentPosition = 0
                // Each index entry takes two bytes, so an odd trailing byte is ignored.
                val chunkCount = rawIndexData.size shr 1
                values = IntArray(chunkCount)

                for (i in 0..<chunkCount) {
                    values!![i] = byteBuffer.readUShort()
                }
            } else {
                return 0
            }
        }

        if (currentChunkIndex >= values!!.size) {
            return -1
        }

        prefetchChunks()
        byteBuffer.buffer = bytes
        byteBuffer.currentPosition = 0
    
        while (byteBuffer.currentPosition < byteBuffer.buffer.size) {
            // Load the next chunk if none is in progress
            if (currentChunkPacket.buffer.size == 0) {
                if (chunkBuffers[0] == null) {
                    byteBuffer.buffer = ByteArray(0)
                    return byteBuffer.currentPosition
                }
                currentChunkPacket.buffer = chunkBuffers[0]!!
            }

            val roomLeft = byteBuffer.buffer.size - byteBuffer.currentPosition
            val available = currentChunkPacket.buffer.size - currentChunkPacket.currentPosition
            // When the array cannot hold the rest of the chunk, only roomLeft bytes are read, and
            // currentChunkPacket keeps its position for the next call.
            if (roomLeft < available) {
                currentChunkPacket.readBytes(byteBuffer.buffer, byteBuffer.currentPosition, roomLeft)
                byteBuffer.buffer = ByteArray(0)
                return bytes.size
            }

            byteBuffer.writeBytes(
                currentChunkPacket.buffer,
                currentChunkPacket.currentPosition,
                available
            )
            currentChunkPacket.buffer = ByteArray(0)
            currentChunkPacket.currentPosition = 0
            currentChunkIndex++

            System.arraycopy(chunkBuffers, 1, chunkBuffers, 0, 9)
            chunkBuffers[9] = null
            if (currentChunkIndex >= values!!.size) {
                byteBuffer.buffer = ByteArray(0)
                return byteBuffer.currentPosition
            }
        }

        byteBuffer.buffer = ByteArray(0)
        return bytes.size
    }

    fun prefetchChunks() {
        if (values != null) {
            for (i in 0..<10) {
                // Slot i holds chunk currentChunkIndex + i; slots that are already filled or lie
                // past the end of the table are left alone.
                if (i + currentChunkIndex < values!!.size && chunkBuffers[i] == null) {
                    if (resourceProvider.isCached(values!![i + currentChunkIndex], 0)) {
                        chunkBuffers[i] = resourceProvider.getFile(values!![i + currentChunkIndex], 0)
                    }
                }
            }
        }
    }
}
