/*
 * Loads quest definitions from the config archive's quest group as they are asked for, keeps up to
 * 64 decoded quests, and totals quest points. Each quest gets a reference back to this list, so
 * its requirement checks can look up other quests and the points total.
 */
package com.allabex.game.runetek5.config.quest

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.vardomain.VarDomain

import kotlin.jvm.JvmField

/**
 * Decodes quests from the config archive, keeping 64 of them.
 */
class QuestTypeList(@JvmField val configResource: Js5ResourceProvider) {
    @JvmField
    val cache: LRUCache = LRUCache(64)

    @JvmField
    val count: Int = configResource.getArchiveFileCount(SharedConfigsType.QUESTS.id)

    fun list(id: Int): QuestType {
        synchronized(cache) {
            val cached = cache.get(id.toLong()) as QuestType?
            if (cached != null) {
                return cached
            }
        }
        // A missing file still yields a default QuestType, which is cached.
        val data = synchronized(configResource) { configResource.getFile(SharedConfigsType.QUESTS.id, id) }
        val type = QuestType()
        type.questTypeList = this
        if (data != null) {
            type.decode(Packet(data))
        }
        synchronized(cache) {
            cache.put(type, id.toLong())
        }
        return type
    }

    /**
     * The quest points earned: the rewards of every completed quest.
     */
    fun questPoints(vars: VarDomain): Int {
        var points = 0
        // Goes through every id below count via list, so a call may decode files and evict cached
        // quests.
        for (id in 0 until count) {
            val quest = list(id)
            if (quest.isComplete(vars)) {
                points += quest.questPointReward
            }
        }
        return points
    }
}
