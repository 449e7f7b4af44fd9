/*
 * Loads object type definitions by id from a config resource, decodes them, adjusts their blocking
 * and member-only fields, and keeps them in an LRU cache. Three more LRU caches and a small memo
 * of pick models hold derived model data; preference or membership changes reset these caches. The
 * definition cache is left in place by some resets, so a definition is rebuilt only after a full
 * reset or a cache eviction. Every cache access runs inside a block synchronized on that cache
 * object, and file reads lock on the provider.
 */
package com.allabex.game.runetek5.config.`object`

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.cache.node.lru.TypeCacheMode
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.config.TypeResult
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.tools.LocalizedText

import java.util.LinkedHashMap

class ObjectTypeList(
    @JvmField val game: Game,
    @JvmField val language: Language,
    @JvmField val configResource: Js5ResourceProvider?,
    @JvmField val meshResource: Js5ResourceProvider,
) {

    /**
     * Holds the flags last applied, so refreshPreferences can skip a reset when the flags have not
     * changed.
     */
    @JvmField var preferenceMask: Int = 0

    @JvmField var meshCombineCache: Array<Mesh?> = arrayOfNulls(4)

    @JvmField var locresult: TypeResult = TypeResult(null, null)

    /**
     * resetLruCache can replace this field, so callers should read it each time rather than keep
     * their own reference.
     */
    @JvmField var cache: LRUCache = LRUCache(TypeCacheMode.size(256, 8192)).also { it.keepStrong = true }

    @JvmField val modelsByShapeCache: LRUCache = LRUCache(500)

    @JvmField val typeresultCache: LRUCache = LRUCache(TypeCacheMode.size(30, 128))

    @JvmField val uidToModelCache: LRUCache = LRUCache(TypeCacheMode.size(50, 128))

    @JvmField var playerIsMember: Boolean = true

    /**
     * The third constructor argument, true, makes the map access-ordered, so a lookup moves an
     * entry to the end. removeEldestEntry then evicts the least recently used entry once the size
     * passes 64; for example, the 65th distinct key drops the oldest one.
     */
    private val pickModelMemo: MutableMap<PickModelKey, Model> = object : LinkedHashMap<PickModelKey, Model>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<PickModelKey, Model>?): Boolean {
            return size > PICK_MEMO_SIZE
        }
    }

    init {
        // Queries the last archive's file count; the results are not used.
        if (configResource != null) {
            val lastArchive = configResource.archiveCount - 1
            SharedConfigsType.OBJECTS.archiveFileCapacity()
            configResource.getArchiveFileCount(lastArchive)
        }
    }

    /**
     * Only RUNESCAPE puts a translated examine action in the sixth slot; other games start with
     * six null actions.
     */
    @JvmField val defaultActions: Array<String?> = if (game == Game.RUNESCAPE) {
        arrayOf(null, null, null, null, null, LocalizedText.EXAMINE.translate(language))
    } else {
        arrayOfNulls(6)
    }

    fun pickModel(key: PickModelKey): Model? = synchronized(pickModelMemo) {
        pickModelMemo[key]
    }

    fun rememberPickModel(key: PickModelKey, model: Model) = synchronized(pickModelMemo) {
        pickModelMemo[key] = model
    }

    private fun clearPickModels() = synchronized(pickModelMemo) {
        pickModelMemo.clear()
    }

    /**
     * On a cache hit, locTypeList is set again to this list. On a miss, the definition is read and
     * decoded here, and configResource!! throws if no config provider was given.
     */
    fun list(id: Int): ObjectType = synchronized(cache) {
        cache.get(id.toLong()) as? ObjectType
    }?.also { it.locTypeList = this } ?: run {
        val provider = configResource!!
        val data = synchronized(provider) {
            val configRequest = provider.getFile(
                SharedConfigsType.OBJECTS.archiveId(id),
                SharedConfigsType.OBJECTS.archiveFileId(id),
            )
            configRequest
        }
        ObjectType().apply {
            this@apply.id = id
            this@apply.locTypeList = this@ObjectTypeList
            // Each type gets its own copy, so changing one type's actions leaves the shared
            // defaults untouched.
            actions = defaultActions.clone()
            // A missing file leaves the defaults in place, but postDecode and the adjustments
            // below still run and the result is still cached.
            if (data != null) {
                decodeType(Packet(data))
            }
            postDecode()
            // This is copied before the alternate-route override, so it keeps the decoded value;
            // only NonBlockingLocs clears it.
            wasdBlocksMovement = blocksMovement
            if (ignoreClipOnAltRoute == true) {
                blocksMovement = 0
                blocksProjectiles = false
            }
            if (NonBlockingLocs.contains(id)) {
                blocksMovement = 0
                wasdBlocksMovement = 0
            }
            // Member-only objects lose their actions and quests when the player is not a member.
            // setMember resets the definition cache so these are rebuilt when the status changes.
            if (!playerIsMember && members) {
                actions = null
                quests = null
            }
            val loc = this
            synchronized(cache) {
                cache.put(loc, id.toLong())
            }
        }
    }

    /**
     * Clears the derived caches but keeps decoded definitions, meshCombineCache and locresult.
     */
    fun resetCaches(prefFlags: Int) {
        preferenceMask = prefFlags
        clearPickModels()
        synchronized(modelsByShapeCache) {
            modelsByShapeCache.reset()
        }
        synchronized(typeresultCache) {
            typeresultCache.reset()
        }
        synchronized(uidToModelCache) {
            uidToModelCache.reset()
        }
    }

    /**
     * Returns false and clears nothing when the flags are unchanged; otherwise it resets the
     * caches and returns true.
     */
    fun refreshPreferences(prefFlags: Int): Boolean {
        if (preferenceMask == prefFlags) {
            return false
        }
        resetCaches(prefFlags)
        return true
    }

    fun resetAll() {
        resetAll(preferenceMask, true)
    }

    /**
     * Definitions are dropped only when TypeCacheMode.LARGE is false.
     */
    fun resetAll(prefFlags: Int) {
        resetAll(prefFlags, !TypeCacheMode.LARGE)
    }

    fun resetAll(prefFlags: Int, definitions: Boolean) {
        preferenceMask = prefFlags
        clearPickModels()
        if (definitions) {
            synchronized(cache) {
                cache.reset()
            }
        }
        synchronized(modelsByShapeCache) {
            modelsByShapeCache.reset()
        }
        synchronized(typeresultCache) {
            typeresultCache.reset()
        }
        synchronized(uidToModelCache) {
            uidToModelCache.reset()
        }
        // Fresh objects replace these two fields instead of being cleared in place.
        meshCombineCache = arrayOfNulls(4)
        locresult = TypeResult(null, null)
    }

    /**
     * Passes the same argument, 5, to each cache, taking each cache's own lock in turn.
     */
    fun cacheClean() {
        synchronized(cache) {
            cache.clean(5)
        }
        synchronized(modelsByShapeCache) {
            modelsByShapeCache.clean(5)
        }
        synchronized(typeresultCache) {
            typeresultCache.clean(5)
        }
        synchronized(uidToModelCache) {
            uidToModelCache.clean(5)
        }
    }

    fun clearQueue() {
        synchronized(cache) {
            cache.resize()
        }
        synchronized(modelsByShapeCache) {
            modelsByShapeCache.resize()
        }
        synchronized(typeresultCache) {
            typeresultCache.resize()
        }
        synchronized(uidToModelCache) {
            uidToModelCache.resize()
        }
    }

    /**
     * The new cache is sized by a plain capacity, and keepStrong is not set on it as it is on the
     * initial cache.
     */
    fun resetLruCache(capacity: Int) {
        cache = LRUCache(capacity)
    }

    /**
     * A full reset happens only when the membership status actually changes.
     */
    fun setMember(member: Boolean) {
        if (playerIsMember != member) {
            playerIsMember = member
            resetAll()
        }
    }

    companion object {
        const val PICK_MEMO_SIZE = 64
    }

    class PickModelKey(
        @JvmField val uid: Long,
        @JvmField val x: Int,
        @JvmField val height: Int,
        @JvmField val y: Int,
        @JvmField val level: Ground?,
        @JvmField val nextLevel: Ground?,
        @JvmField val flags: Int,
    ) {

        /**
         * Compares the two Ground references by identity, so keys built from equal but distinct
         * Ground objects do not match.
         */
        override fun equals(other: Any?): Boolean =
            other is PickModelKey &&
                other.uid == uid &&
                other.x == x &&
                other.height == height &&
                other.y == y &&
                other.level === level &&
                other.nextLevel === nextLevel &&
                other.flags == flags

        /**
         * Uses uid, x, y and height only. Keys that differ just in level, nextLevel or flags share
         * a hash but stay unequal, which is consistent with equals.
         */
        override fun hashCode(): Int {
            var result = uid.hashCode()
            result = result * 31 + x
            result = result * 31 + y
            result = result * 31 + height
            return result
        }
    }
}
