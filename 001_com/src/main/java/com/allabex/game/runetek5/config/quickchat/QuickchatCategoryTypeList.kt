/*
 * Decodes quick chat category types on demand and keeps up to 64 of them in an LRU cache shared by
 * all callers. Each lookup checks the cache under its lock, then reads group 0 of the archive the
 * id selects with that archive locked, decodes the data and caches the result.
 */
package com.allabex.game.runetek5.config.quickchat

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

/**
 * Decodes quick chat menus from group 0 of the message archive (ids below 32768) and of the menu
 * archive (ids from 32768, masked), keeping 64 of them.
 */
class QuickchatCategoryTypeList(
    @JvmField val messageResource: Js5ResourceProvider?,
    @JvmField val menuResource: Js5ResourceProvider?
) {
    @JvmField
    val cache: LRUCache = LRUCache(64)

    fun list(id: Int): QuickchatCategoryType {
        synchronized(cache) {
            val cached = cache.get(id.toLong()) as QuickchatCategoryType?
            if (cached != null) {
                return cached
            }
        }
        // An id of 32768 or above picks the menu archive with the high bit masked off, so id 32770
        // reads file 2.
        val data = if (id >= 32768) {
            menuResource?.let { synchronized(it) { it.getFile(0, id and 32767) } }
        } else {
            messageResource?.let { synchronized(it) { it.getFile(0, id) } }
        }
        // When the archive or file is missing, the type stays undecoded but is still cached and
        // returned.
        val type = QuickchatCategoryType()
        if (data != null) {
            type.decode(Packet(data))
        }
        if (id >= 32768) {
            type.postDecode()
        }
        synchronized(cache) {
            cache.put(type, id.toLong())
        }
        return type
    }
}
