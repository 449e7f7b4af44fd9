package com.allabex.game.runetek5.config.varc

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.JFS32
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import java.io.IOException

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class VarcTypeList(@JvmField val varcTypeResource: Js5ResourceProvider) {
    @JvmField
    val size = varcTypeResource.getArchiveFileCount(SharedConfigsType.VARC.id)

    /**
     * The varc count under the name the loaders use.
     */
    @JvmField
    val num: Int = size

    @JvmField
    val varcTypeCache = LRUCache(64)

    /**
     * A missing file gives a VarcType with defaults (persistenceType 1), and that default is
     * cached.
     */
    fun list(id: Int): VarcType {
        var varcType: VarcType?
        synchronized(varcTypeCache) {
            varcType = varcTypeCache.get(id.toLong()) as VarcType?
        }
        if (varcType != null) {
            return varcType!!
        }

        var varcData: ByteArray?
        synchronized(varcTypeResource) {
            varcData = varcTypeResource.getFile(SharedConfigsType.VARC.id, id)
        }
        varcType = VarcType()
        if (varcData != null) {
            varcType!!.decode(Packet(varcData!!))
        }

        synchronized(varcTypeCache) {
            varcTypeCache.put(varcType, id.toLong())
        }

        return varcType!!
    }

    companion object {
        @JvmField
        var VARC_STRING: Array<String?>? = null

        @JvmField
        var VARC_INT: IntArray? = null

        @JvmField
        var VARC_PERSISTENT: BooleanArray? = null

        /**
         * The number of varcs marked persistent, i.e. the entries a save writes.
         */
        @JvmField
        var persistentVarcCount = 0

        /**
         * Reads the saved persistent varcs back, as [readVarcIntPreferences] does.
         */
        @JvmStatic
        fun loadPersistentVarcs() {
            readVarcIntPreferences()
        }

        @JvmStatic
        fun readVarcIntPreferences() {
            // Kept outside the try so the second try can close it even after a read fails.
            var jagexFilesystem: JFS32? = null
            try {
                val game = Client.CURRENT_GAME!!
                jagexFilesystem = PreferenceManager.loadPreferenceFile("2", game.name, false)

                // The whole preference file is read into memory; length is cut to an Int.
                val data = ByteArray(jagexFilesystem.length().toInt())
                var seekOffset = 0
                var position = 0

                // getSeekOffset can return fewer bytes than asked, so it loops until the buffer is
                // full. A result of -1 aborts the load.
                while (position < data.size) {
                    seekOffset = jagexFilesystem.getSeekOffset(data, position, data.size - position)
                    if (seekOffset == -1) {
                        throw IOException()
                    }
                    position += seekOffset
                }

                val preferencesBuf = Packet(data)
                decodeVarcInt(preferencesBuf)
            } catch (e: Exception) {
            }

            try {
                jagexFilesystem?.close()
            } catch (e: Exception) {
            }
        }

        /**
         * Format: version byte (0 or 1), a ushort count, then count entries of 6 bytes each
         * (ushort id, int value). A short or unknown-version buffer is skipped whole.
         */
        @JvmStatic
        fun decodeVarcInt(buffer: Packet) {
            if (buffer.buffer.size - buffer.currentPosition < 1) {
                return
            }

            val version = buffer.readUByte()
            if (version in 0..1 && buffer.buffer.size - buffer.currentPosition >= 2) {
                val size = buffer.readUShort()
                // Example: a count of 3 needs 18 bytes left, or nothing is applied.
                if (buffer.buffer.size - buffer.currentPosition < size * 6) {
                    return
                }

                for (index in 0 until size) {
                    val varcId = buffer.readUShort()
                    val varcState = buffer.readInt()
                    // Only ids inside VARC_INT that are marked persistent are restored. A type
                    // whose typeChar is '1' only accepts -1, 0 or 1.
                    if (varcId < VARC_INT!!.size && VARC_PERSISTENT!![varcId]
                            && (TypeLists.VARC!!.list(varcId).typeChar != 49.toChar() || varcState >= -1 && varcState <= 1)) {
                        VARC_INT!![varcId] = varcState
                    }
                }
            }
        }
    }
}
