/*
 * Loads cursor definitions from the cursors archive, keeps decoded types and their sprites in LRU
 * caches sized 64 and 2, and applies a chosen cursor to the game canvas. list links each new type
 * back to this list so that its sprite getter can reach spriteResource and spriteCache.
 * processCycle, clearQueues and resetCaches each apply one LRU operation to both caches, each
 * cache under its own lock. setCustomCursor compares the request with Client.CURRENT_CURSOR and
 * changes the canvas only when they differ.
 */
package com.allabex.game.runetek5.config.cursor

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.MouseLook
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import java.awt.Point

class CursorTypeList(val cursorResource: Js5ResourceProvider, val spriteResource: Js5ResourceProvider) {
    @JvmField
    val cursorTypeCache = LRUCache(64)
    @JvmField
    val spriteCache = LRUCache(2)

    init {
        cursorResource.getArchiveFileCount(SharedConfigsType.CURSORS.id)
    }

    /**
     * No cache lock is held while the file is read and decoded, so concurrent misses for one id
     * can each build a CursorType.
     */
    fun list(cursorId: Int): CursorType {
        synchronized(cursorTypeCache) {
            val existing = cursorTypeCache[cursorId.toLong()] as CursorType?
            if (existing != null) {
                return existing
            }
        }
        val cursorData = synchronized(cursorResource) {
            cursorResource.getFile(SharedConfigsType.CURSORS.id, cursorId)
        }
        val cursortype = CursorType()
        // This link is set before decoding and caching, because the sprite getter dereferences it.
        cursortype.cursorTypeList = this
        // When no file data exists, the type keeps sprite id 0 and hotspot (0, 0) and is still
        // cached.
        if (cursorData != null) {
            cursortype.decode(Packet(cursorData))
        }

        synchronized(cursorTypeCache) {
            cursorTypeCache.put(cursortype, cursorId.toLong())
        }

        return cursortype
    }

    fun processCycle() {
        synchronized(cursorTypeCache) {
            cursorTypeCache.clean(5)
        }
        synchronized(spriteCache) {
            spriteCache.clean(5)
        }
    }

    fun clearQueues() {
        synchronized(cursorTypeCache) {
            cursorTypeCache.resize()
        }
        synchronized(spriteCache) {
            spriteCache.resize()
        }
    }

    fun resetCaches() {
        synchronized(cursorTypeCache) {
            cursorTypeCache.reset()
        }
        synchronized(spriteCache) {
            spriteCache.reset()
        }
    }

    companion object {
        @JvmStatic
        fun setCustomCursor(pickedCursor: Int) {
            // While MouseLook keeps the cursor hidden, nothing changes, including CURRENT_CURSOR.
            if (MouseLook.keepCursorHidden()) {
                return
            }
            var pickedCursor = pickedCursor
            val preferences = PreferenceManager.preferences
            // With the custom-cursor preference at 0, any request becomes -1, which the block
            // below turns into clearing an active custom cursor.
            if (preferences!!.customCursor!!.value == 0) {
                pickedCursor = -1
            }
            // When the request equals the current cursor, no cursor or sprite work is done.
            if (pickedCursor != Client.CURRENT_CURSOR) {
                if (pickedCursor != -1) {
                    val list = TypeLists.CURSOR!!
                    val cursortype = list.list(pickedCursor)
                    val spritetype = cursortype.sprite
                    if (spritetype != null) {
                        // The cursor image uses the sprite's pixels and summed width and height,
                        // with the hotspot taken from the decoded definition.
                        CursorManager.instance!!.setCustomCursor(
                            GameShell.gameCanvas!!, spritetype.getPixels(),
                            spritetype.widthSum(), spritetype.heightSum(),
                            Point(cursortype.hotspotPointX, cursortype.hotspotPointY)
                        )
                        Client.CURRENT_CURSOR = pickedCursor
                    } else {
                        // A cursor whose sprite cannot load is treated as a request for no custom
                        // cursor.
                        pickedCursor = -1
                    }
                }
                // Example: if CURRENT_CURSOR is 5 and the preference is off, pickedCursor becomes
                // -1. That differs from 5, so null pixels with sizes -1 are sent and
                // CURRENT_CURSOR becomes -1. If CURRENT_CURSOR was already -1, the outer check
                // skips this block.
                if (pickedCursor == -1 && Client.CURRENT_CURSOR != -1) {
                    CursorManager.instance!!.setCustomCursor(GameShell.gameCanvas!!, null, -1, -1, Point())
                    Client.CURRENT_CURSOR = -1
                }
            }
        }
    }
}
