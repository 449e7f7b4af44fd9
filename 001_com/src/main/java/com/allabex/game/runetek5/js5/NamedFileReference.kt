/*
 * Builds an open-addressing hash table from name hashes to their index in the input array. Pairs
 * are interleaved, with the hash in the even slot and the index in the odd slot. A -1 index marks
 * an empty slot.
 */
package com.allabex.game.runetek5.js5

class NamedFileReference(nameHashes: IntArray) {
    @JvmField
    val nameHashes: IntArray

    init {
        var capacity = 1
        // Capacity is the smallest power of two above 1.5 times the count, so 10 hashes give 15,
        // which gives 16; an empty array gives 1.
        while (capacity <= (nameHashes.size shr 1) + nameHashes.size) {
            capacity = capacity shl 1
        }

        this.nameHashes = IntArray(2 * capacity)
        for (i in 0 until 2 * capacity) {
            this.nameHashes[i] = -1
        }

        for (i in nameHashes.indices) {
            // Linear probing wraps with the mask, and the table never fills because capacity
            // exceeds the count.
            var slot = nameHashes[i] and capacity - 1
            while (this.nameHashes[slot + slot + 1] != -1) {
                slot = (slot + 1) and (capacity - 1)
            }

            this.nameHashes[slot + slot] = nameHashes[i]
            this.nameHashes[slot + slot + 1] = i
        }
    }

    fun getGroupId(nameHash: Int): Int {
        // Half the array length is the capacity, so this mask matches the one used in init.
        val mask = (nameHashes.size shr 1) - 1
        var offset = nameHash and mask
        while (true) {
            val fileId = nameHashes[offset + offset + 1]
            // An empty slot ends the probe; with duplicate hashes the first inserted index wins.
            if (fileId == -1) {
                return -1
            }

            if (nameHashes[offset + offset] == nameHash) {
                return fileId
            }

            offset = (offset + 1) and mask
        }
    }
}
