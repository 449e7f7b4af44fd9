/*
 * Builds NPC types on demand from config files and keeps them in a type cache, alongside caches
 * for body and head models. list is the entry point. The other methods reset, clean or resize the
 * three caches, each under its own lock, when membership or preference flags change or when cache
 * upkeep calls for it.
 */
package com.allabex.game.runetek5.config.npc

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.cache.node.lru.TypeCacheMode
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.tools.LocalizedText

class NpcTypeList(
    @JvmField
    val game: Game,
    @JvmField
    val lang: Language,
    @JvmField
    val configResource: Js5ResourceProvider?,
    @JvmField
    val modelResource: Js5ResourceProvider
) {
    @JvmField
    val bodymodelCache: LRUCache
    /**
     * Six action slots copied into every new type. For Game.RUNESCAPE the last slot holds the
     * translated examine text, and the other five are null; for any other game all six are null.
     */
    @JvmField
    val defaultActions: Array<String?>
    @JvmField
    val headmodelCache: LRUCache
    @JvmField
    val typeCache: LRUCache

    @JvmField
    var preferenceFlags: Int = 0
    @JvmField
    var isMember = true

    /**
     * Returns the cached type when present. Otherwise it reads the id's file, builds and decodes a
     * new type, caches it under the id, and returns it.
     */
    fun list(id: Int): NPCType {
        var npcType: NPCType?
        synchronized(typeCache) { npcType = typeCache[id.toLong()] as NPCType? }
        if (npcType != null) return npcType!!
        // configResource must be non-null here, because the !! throws otherwise. Its lock
        // serialises file reads.
        val data: ByteArray? = synchronized(configResource!!) {
            configResource.getFile(
                SharedConfigsType.NPCS.archiveId(id),
                SharedConfigsType.NPCS.archiveFileId(id)
            )
        }
        val type = NPCType()
        type.type = id
        type.npcTypeList = this
        // Cloned so that changes to this type's actions never reach the shared defaults or other
        // types.
        type.actions = defaultActions.clone()
        // When no file is found, the type keeps only its id, back-reference and default actions
        // before setGameType runs.
        if (data != null) {
            type.decodeType(Packet(data))
        }
        type.setGameType()
        synchronized(typeCache) {
            typeCache.put(type, id.toLong())
            return type
        }
    }

    fun resetBodyCaches() {
        synchronized(bodymodelCache) { bodymodelCache.reset() }
        synchronized(headmodelCache) { headmodelCache.reset() }
    }

    /**
     * Clears only the two model caches; decoded types stay in typeCache.
     */
    fun setPreferenceFlags(prefFlags: Int) {
        preferenceFlags = prefFlags
        synchronized(bodymodelCache) {
            bodymodelCache.reset()
        }
        synchronized(headmodelCache) {
            headmodelCache.reset()
        }
    }

    fun sweepCaches() {
        synchronized(typeCache) {
            typeCache.clean(5)
        }
        synchronized(bodymodelCache) {
            bodymodelCache.clean(5)
        }
        synchronized(headmodelCache) {
            headmodelCache.clean(5)
        }
    }

    fun clearCacheQueues() {
        synchronized(typeCache) {
            typeCache.resize()
        }
        synchronized(bodymodelCache) {
            bodymodelCache.resize()
        }
        synchronized(headmodelCache) {
            headmodelCache.resize()
        }
    }

    fun resetCaches() {
        synchronized(typeCache) {
            typeCache.reset()
        }
        synchronized(bodymodelCache) {
            bodymodelCache.reset()
        }
        synchronized(headmodelCache) {
            headmodelCache.reset()
        }
    }

    /**
     * Resets all three caches only when the value changes, so repeated calls with the same flag
     * keep cached entries.
     */
    fun setMember(member: Boolean) {
        if (isMember != member) {
            isMember = member
            resetCaches()
        }
    }

    init {
        typeCache = LRUCache(TypeCacheMode.size(256, 1024))
        typeCache.keepStrong = true
        bodymodelCache = LRUCache(256)
        headmodelCache = LRUCache(5)
        isMember = true
        if (configResource != null) {
            val lastArchive = configResource.getArchiveCount() - 1
            SharedConfigsType.NPCS.archiveFileCapacity()
            configResource.getArchiveFileCount(lastArchive)
        }
        defaultActions = if (game == Game.RUNESCAPE) {
            arrayOf(null, null, null, null, null, LocalizedText.EXAMINE.translate(lang))
        } else arrayOfNulls(6)
    }
}
