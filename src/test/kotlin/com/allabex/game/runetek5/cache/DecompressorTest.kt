/*
 * Checks Decompressor's file store over one data file in a temp directory. A 1300-byte file reads
 * back, and a rewrite with 700 bytes returns only the new bytes. A store with another index id
 * gets null, and so does a file id never written.
 */
package com.allabex.game.runetek5.cache

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DecompressorTest {
    /**
     * Each store gets its own index file named after its index id, while the data file is passed
     * in and can be shared.
     */
    private fun openStore(dir: File, index: Int, data: JFS32): Decompressor =
        Decompressor(index, data, JFS32(File(dir, "idx$index"), -1))

    @Test
    fun multiSectorFileIsReadBackAndRewritten() {
        val dir = Files.createTempDirectory("cache").toFile()
        val data = JFS32(File(dir, "data"), -1)
        val store = openStore(dir, 2, data)
        val first = ByteArray(1300) { (it * 7).toByte() }
        assertTrue(store.put(5, first, first.size))
        assertArrayEquals(first, store.decompress(5))
        val second = ByteArray(700) { (it * 3).toByte() }
        assertTrue(store.put(5, second, second.size))
        assertArrayEquals(second, store.decompress(5))
        dir.deleteRecursively()
    }

    @Test
    fun fileOfAnotherIndexIsNotReturned() {
        val dir = Files.createTempDirectory("cache").toFile()
        val data = JFS32(File(dir, "data"), -1)
        val index = JFS32(File(dir, "idx"), -1)
        Decompressor(1, data, index).put(0, ByteArray(10), 10)
        // Both stores share the data and index files, so only the index id given to the
        // constructor separates index 3 from index 1's file 0.
        assertNull(Decompressor(3, data, index).decompress(0))
        assertNull(Decompressor(1, data, index).decompress(4))
        dir.deleteRecursively()
    }
}
