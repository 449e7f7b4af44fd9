package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.cache.node.Queue
import com.allabex.game.runetek5.cache.node.lru.CacheableNode

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Groups mini-menu entries sharing tagStart. Entries sit on the secondary links of nodeQueue,
 * sorted by click-type priority, and queueSize counts them.
 */
@OriginalClass("client!vq")
class ColoredMiniMenuEntry @OriginalMember(owner = "client!vq", name = "<init>", descriptor = "(Ljava/lang/String;)V") constructor(
    @OriginalArg(0)
    @OriginalMember(owner = "client!vq", name = "A", descriptor = "Ljava/lang/String;")
    @JvmField
    val tagStart: String?
) : CacheableNode() {
    @OriginalMember(owner = "client!vq", name = "y", descriptor = "I")
    @JvmField
    var queueSize: Int = 0

    @OriginalMember(owner = "client!vq", name = "E", descriptor = "Lclient!mn;")
    @JvmField
    val nodeQueue: Queue = Queue()

    @OriginalMember(owner = "client!vq", name = "a", descriptor = "(Lclient!db;I)Z")
    fun addEntry(@OriginalArg(0) miniMenuEntryInner: MiniMenuEntry?): Boolean {
        var firstEntry = true
        // Detach first so the entry is never linked into two secondary lists at once.
        miniMenuEntryInner!!.unlinkSecondary()
        var entry = nodeQueue.first() as MiniMenuEntry?
        while (null != entry) {
            // Inserts before the first entry that the new one outranks, so the head always holds
            // the highest-priority action.
            if (MiniMenu.hasHigherPriority(entry.clickType, miniMenuEntryInner.clickType)) {
                CacheableNode.insertSecondaryBefore(entry, miniMenuEntryInner)
                queueSize++
                return if (firstEntry) {
                    false
                } else {
                    true
                }
            } else {
                entry = nodeQueue.next() as MiniMenuEntry?
                firstEntry = false
            }
        }
        // Appending returns true only when the queue was empty.
        nodeQueue.insert(miniMenuEntryInner)
        queueSize++
        return firstEntry
    }

    @OriginalMember(owner = "client!vq", name = "a", descriptor = "(BLclient!db;)Z")
    fun removeEntry(@OriginalArg(1) miniMenuEntryInner: MiniMenuEntry?): Boolean {
        // The head action is read before unlinking, so the result tells whether removal changed
        // the group's action.
        val oldAction = getAction()
        miniMenuEntryInner!!.unlinkSecondary()
        queueSize--
        if (queueSize != 0) {
            return getAction() != oldAction
        }
        // When the last entry leaves, the group unlinks itself from both lists. It is then cached
        // under the removed entry's bitpacked key.
        unlink()
        unlinkSecondary()
        MiniMenu.coloredEntryCount--
        MiniMenu.coloredEntryCache.put(this, miniMenuEntryInner.bitpacked)
        return false
    }

    /**
     * Returns -1 for an empty queue, otherwise the click type of the head entry.
     */
    @OriginalMember(owner = "client!vq", name = "a", descriptor = "(I)I")
    fun getAction(): Int = if (nodeQueue.sentinel === nodeQueue.sentinel.secondaryNext) -1 else (nodeQueue.sentinel.secondaryNext as MiniMenuEntry).clickType
}
