/*
 * Reads and writes the files of one cache index by following 520-byte sector chains in a data file
 * that several indices share, using a 6-byte index entry per file as the chain's start. decompress
 * walks the chain and checks each sector header against the file id, chunk number and index id.
 * put first rewrites the file over its old chain and, if that fails, writes a fresh chain at the
 * end of the data file. Both lock on dataFile, which guards the shared companion buffer, so
 * indices over one data file never use that buffer at once.
 */
package com.allabex.game.runetek5.cache

import java.io.IOException

/**
 * One archive index of the on-disk cache. The index file holds a 6-byte entry per file (3-byte
 * length, 3-byte first sector); the data file is a chain of 520-byte sectors, each with a header
 * (file id, chunk number, next sector, index id) and the payload. Files with ids above 65535 use a
 * 10-byte header with a 4-byte id.
 */
class Decompressor(
    @JvmField val indexId: Int,
    @JvmField val dataFile: JFS32,
    @JvmField val indexFile: JFS32,
    @JvmField val maxFileSize: Int = 1000000
) {
    /** Reads the file, or null when it is absent or its sector chain is broken. */
    fun decompress(fileId: Int): ByteArray? {
        synchronized(dataFile) {
            try {
                // The entry for fileId spans bytes fileId*6 to fileId*6+5, so the index file must
                // reach fileId*6+6 bytes.
                if (indexFile.length() < (fileId * 6 + 6).toLong()) return null
                indexFile.seek(fileId * 6L)
                readFully(indexFile, buffer, 6)
                val size = ((buffer[0].toInt() and 0xff) shl 16) or ((buffer[1].toInt() and 0xff) shl 8) or (buffer[2].toInt() and 0xff)
                var sector = ((buffer[3].toInt() and 0xff) shl 16) or ((buffer[4].toInt() and 0xff) shl 8) or (buffer[5].toInt() and 0xff)
                if (size < 0 || size > maxFileSize) return null
                // Sector 0 never starts a chain (write never allocates it), so 0 or a start past
                // the data file's last sector means the file is absent.
                if (sector <= 0 || sector > dataFile.length() / SECTOR_SIZE) return null
                val data = ByteArray(size)
                var read = 0
                var chunk = 0
                val extended = fileId > 0xffff
                val headerSize = if (extended) 10 else 8
                while (read < size) {
                    // A next-sector of 0 before size bytes are read means the chain ended early.
                    if (sector == 0) return null
                    dataFile.seek(sector.toLong() * SECTOR_SIZE)
                    // Each sector carries up to 512 payload bytes (510 with the 10-byte header),
                    // so a 1200-byte file reads 512, 512, then 176 bytes, and the last read never
                    // goes past its payload.
                    val payload = Math.min(size - read, SECTOR_SIZE - headerSize)
                    readFully(dataFile, buffer, headerSize + payload)
                    val storedId: Int
                    var pos = 0
                    if (extended) {
                        storedId = ((buffer[0].toInt() and 0xff) shl 24) or ((buffer[1].toInt() and 0xff) shl 16) or
                            ((buffer[2].toInt() and 0xff) shl 8) or (buffer[3].toInt() and 0xff)
                        pos = 4
                    } else {
                        storedId = ((buffer[0].toInt() and 0xff) shl 8) or (buffer[1].toInt() and 0xff)
                        pos = 2
                    }
                    val storedChunk = ((buffer[pos].toInt() and 0xff) shl 8) or (buffer[pos + 1].toInt() and 0xff)
                    val nextSector = ((buffer[pos + 2].toInt() and 0xff) shl 16) or ((buffer[pos + 3].toInt() and 0xff) shl 8) or (buffer[pos + 4].toInt() and 0xff)
                    val storedIndex = buffer[pos + 5].toInt() and 0xff
                    // A mismatched header means the sector was reused by another file or index, so
                    // the chain is treated as broken.
                    if (storedId != fileId || storedChunk != chunk || storedIndex != indexId) return null
                    if (nextSector < 0 || nextSector > dataFile.length() / SECTOR_SIZE) return null
                    System.arraycopy(buffer, headerSize, data, read, payload)
                    read += payload
                    sector = nextSector
                    chunk++
                }
                return data
            } catch (e: IOException) {
                return null
            }
        }
    }

    /** Writes the file, over its old sectors where it has some; false when writing failed. */
    fun put(fileId: Int, data: ByteArray, length: Int): Boolean {
        synchronized(dataFile) {
            if (length < 0 || length > maxFileSize) throw IllegalArgumentException("" + indexId + ',' + fileId + ',' + length)
            // If the old chain is missing or is found to belong to another file, the whole file is
            // written again as a new chain at the end of the data file.
            return write(fileId, data, length, true) || write(fileId, data, length, false)
        }
    }

    private fun write(fileId: Int, data: ByteArray, length: Int, overwrite: Boolean): Boolean {
        try {
            var sector: Int
            if (overwrite) {
                // Overwriting needs an existing index entry with a valid first sector; otherwise
                // this returns false so put appends instead.
                if (indexFile.length() < (fileId * 6 + 6).toLong()) return false
                indexFile.seek(fileId * 6L)
                readFully(indexFile, buffer, 6)
                sector = ((buffer[3].toInt() and 0xff) shl 16) or ((buffer[4].toInt() and 0xff) shl 8) or (buffer[5].toInt() and 0xff)
                if (sector <= 0 || sector > dataFile.length() / SECTOR_SIZE) return false
            } else {
                // Appending starts at the first whole sector past the data file's end: a 1041-byte
                // data file gives (1041+519)/520 = 3.
                sector = ((dataFile.length() + SECTOR_SIZE - 1) / SECTOR_SIZE).toInt()
                if (sector == 0) sector = 1
            }
            buffer[0] = (length shr 16).toByte()
            buffer[1] = (length shr 8).toByte()
            buffer[2] = length.toByte()
            buffer[3] = (sector shr 16).toByte()
            buffer[4] = (sector shr 8).toByte()
            buffer[5] = sector.toByte()
            indexFile.seek(fileId * 6L)
            // The index entry is written before any sector, so it points at the new chain even
            // when a later write fails.
            indexFile.write(buffer, 0, 6)

            val extended = fileId > 0xffff
            val headerSize = if (extended) 10 else 8
            var written = 0
            var chunk = 0
            var reuse = overwrite
            while (written < length) {
                var nextSector = 0
                if (reuse) {
                    // Follows the old chain while its headers still belong to this file.
                    dataFile.seek(sector.toLong() * SECTOR_SIZE)
                    // A short header read (the old chain runs past the data file's end) leaves
                    // nextSector at 0, so a fresh sector is taken below.
                    if (dataFile.getSeekOffset(buffer, 0, headerSize) == headerSize) {
                        val pos = if (extended) 4 else 2
                        val storedId = if (extended) {
                            ((buffer[0].toInt() and 0xff) shl 24) or ((buffer[1].toInt() and 0xff) shl 16) or
                                ((buffer[2].toInt() and 0xff) shl 8) or (buffer[3].toInt() and 0xff)
                        } else {
                            ((buffer[0].toInt() and 0xff) shl 8) or (buffer[1].toInt() and 0xff)
                        }
                        val storedChunk = ((buffer[pos].toInt() and 0xff) shl 8) or (buffer[pos + 1].toInt() and 0xff)
                        nextSector = ((buffer[pos + 2].toInt() and 0xff) shl 16) or ((buffer[pos + 3].toInt() and 0xff) shl 8) or (buffer[pos + 4].toInt() and 0xff)
                        val storedIndex = buffer[pos + 5].toInt() and 0xff
                        // Stops overwriting at a sector that belongs to another file; put then
                        // falls back to appending.
                        if (storedId != fileId || storedChunk != chunk || storedIndex != indexId) return false
                        if (nextSector < 0 || nextSector > dataFile.length() / SECTOR_SIZE) return false
                    }
                }
                if (nextSector == 0) {
                    reuse = false
                    nextSector = ((dataFile.length() + SECTOR_SIZE - 1) / SECTOR_SIZE).toInt()
                    // The sector being written may itself lie at the data file's end and is not
                    // yet written, so the next sector skips past it.
                    if (nextSector == 0) nextSector++
                    if (nextSector == sector) nextSector++
                }
                val payload = Math.min(length - written, SECTOR_SIZE - headerSize)
                // The last chunk stores next-sector 0, ending the chain even when the old chain
                // was longer.
                if (length - written <= SECTOR_SIZE - headerSize) nextSector = 0
                var pos = 0
                if (extended) {
                    buffer[pos++] = (fileId shr 24).toByte()
                    buffer[pos++] = (fileId shr 16).toByte()
                }
                buffer[pos++] = (fileId shr 8).toByte()
                buffer[pos++] = fileId.toByte()
                buffer[pos++] = (chunk shr 8).toByte()
                buffer[pos++] = chunk.toByte()
                buffer[pos++] = (nextSector shr 16).toByte()
                buffer[pos++] = (nextSector shr 8).toByte()
                buffer[pos++] = nextSector.toByte()
                // The index id is stored only as its low byte.
                buffer[pos] = indexId.toByte()
                dataFile.seek(sector.toLong() * SECTOR_SIZE)
                dataFile.write(buffer, 0, headerSize)
                // The payload follows its header, so each sector holds at most SECTOR_SIZE bytes.
                dataFile.write(data, written, payload)
                written += payload
                sector = nextSector
                chunk++
            }
            return true
        } catch (e: IOException) {
            return false
        }
    }

    private fun readFully(file: JFS32, into: ByteArray, length: Int) {
        var read = 0
        while (read < length) {
            // Treats each call's result as the number of bytes it filled; a result of 0 or less
            // ends the read with an EOFException.
            val n = file.getSeekOffset(into, read, length - read)
            if (n <= 0) throw java.io.EOFException()
            read += n
        }
    }

    override fun toString(): String = "Cache:$indexId"

    companion object {
        /**
         * The size of a sector including its 8- or 10-byte header.
         */
        const val SECTOR_SIZE = 520

        /** Scratch space shared by every index, used under the data file's lock. */
        private val buffer = ByteArray(SECTOR_SIZE)
    }
}
