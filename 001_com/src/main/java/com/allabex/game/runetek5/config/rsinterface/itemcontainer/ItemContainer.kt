package com.allabex.game.runetek5.config.rsinterface.itemcontainer

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.toolkit.AbstractToolkit

/**
 * The contents of one inventory the server has sent: the item id (-1 for an empty slot), amount
 * and optional tooltip of each slot. The player's own inventories and the other party's (trade,
 * "other" containers) are kept apart under the same id.
 */
class ItemContainer : Node<Any>(), com.allabex.game.runetek5.plugin.api.ItemContainer {
    /**
     * A new or reset container has a single empty slot, so size() reports 1 even when it holds
     * nothing.
     */
    @JvmField
    var itemIds: IntArray = intArrayOf(-1)

    @JvmField
    var amounts: IntArray = intArrayOf(0)

    /**
     * Stays null until the first non-null tooltip arrives. It is then sized to the slots and grows
     * with them.
     */
    @JvmField
    var tooltips: Array<String?>? = null

    override fun size(): Int = itemIds.size

    /**
     * Out-of-range slots read as empty (-1 and 0) instead of throwing.
     */
    override fun itemId(slot: Int): Int = if (slot >= 0 && slot < itemIds.size) itemIds[slot] else -1

    override fun amount(slot: Int): Int = if (slot >= 0 && slot < amounts.size) amounts[slot] else 0

    /** Makes room for [slot], filling new slots as empty. */
    private fun ensureSlot(slot: Int) {
        if (slot < itemIds.size) {
            return
        }
        val oldSize = itemIds.size
        // Grows to exactly slot + 1: size 1 and slot 4 give five slots, with 1..4 set to -1 and
        // amounts padded with 0. A negative slot returns early, and the caller's write then
        // throws.
        itemIds = itemIds.copyOf(slot + 1)
        amounts = amounts.copyOf(slot + 1)
        for (i in oldSize..slot) {
            itemIds[i] = -1
        }
        // Tooltips are grown only when they exist, so they never become longer than the item
        // arrays.
        tooltips?.let { tooltips = it.copyOf(slot + 1) }
    }

    /**
     * The body model of every item in the container worn together (female or male worn models),
     * coloured by [appearance] when given and animated by [sequence]. Null while a mesh is loading.
     * [variant] is part of the cache key, so components showing the same container apart keep
     * separate models.
     */
    fun getAnimatedBodyModel(
        toolkit: AbstractToolkit,
        functionMask: Int,
        sequence: Sequence?,
        variant: Int,
        female: Boolean,
        appearance: PlayerAppearance?,
    ): Model? {
        var mask = functionMask
        if (sequence != null) {
            mask = mask or sequence.functionMask
        }
        // Mixes the node key (id and side), the variant and the gender, then every slot's item id
        // in slot order. Overflow wraps.
        var hash = (key * 31 + variant) * 2 + (if (female) 1 else 0)
        for (i in itemIds.indices) {
            hash = hash * 31 + itemIds[i]
        }
        // The presence flag keeps a null appearance apart from one with no recolour choices.
        hash = hash * 2 + (if (appearance != null) 1 else 0)
        appearance?.recolorDstIndices?.forEach { hash = hash * 31 + it }
        var model = synchronized(MODEL_CACHE) { MODEL_CACHE[hash] as Model? }
        // On a mask mismatch, the model is rebuilt with the cached model's mask combined in and
        // replaces it under the same hash.
        if (model == null || toolkit.compareFunctionMasks(model.getFunctionMask(), mask) != 0) {
            if (model != null) {
                mask = toolkit.combineFunctionMasks(mask, model.getFunctionMask())
            }
            val objTypeList = TypeLists.OBJ!!
            val meshes = arrayOfNulls<Mesh>(itemIds.size)
            var count = 0
            var loading = false
            for (itemId in itemIds) {
                // Empty slots (-1) add no mesh.
                if (itemId < 0) {
                    continue
                }
                val type = objTypeList.list(itemId)
                // Any body still loading makes the whole build return null, so a partial model is
                // never cached and a later call builds it again.
                if (!type.isBodyCached(female, null)) {
                    loading = true
                    continue
                }
                // Items without a body mesh are left out without blocking the build.
                val mesh = type.getBodyMesh(female, null) ?: continue
                meshes[count++] = mesh
            }
            // A container with nothing worn also gives null.
            if (loading || count == 0) {
                return null
            }
            val combined = Mesh(meshes, count)
            // A failed build returns null and caches nothing.
            model = toolkit.createModel(combined, mask, preferenceMask, 64, 850) ?: return null
            val dstIndices = appearance?.recolorDstIndices
            val paletteSrc = PlayerAppearance.recolorPaletteSrc
            val paletteDst = PlayerAppearance.recolorPaletteDst
            if (dstIndices != null && paletteSrc != null && paletteDst != null) {
                // The wearer's colour choices, as the player's own body model takes them.
                for (slot in paletteSrc.indices) {
                    // Palette slots beyond the wearer's choices keep their colours.
                    if (slot >= dstIndices.size) {
                        break
                    }
                    for (colour in paletteSrc[slot].indices) {
                        // A choice past the end of that palette leaves the colour as it is.
                        if (dstIndices[slot] < paletteDst[slot][colour].size) {
                            model.recolor(paletteSrc[slot][colour], paletteDst[slot][colour][dstIndices[slot]])
                        }
                    }
                }
            }
            model.applyShading(mask)
            // Cached after recolouring and shading, so cache hits come back finished.
            synchronized(MODEL_CACHE) { MODEL_CACHE.put(model, hash) }
        }
        if (sequence == null) {
            return model
        }
        // The sequence animates a copy, leaving the cached model unchanged. If the copy fails, the
        // result is null.
        val animated = model.copy(4.toByte(), mask, true) ?: return null
        sequence.animateRotatedModel(animated, 0)
        return animated
    }

    companion object {
        /** Containers by [key]. */
        private val CONTAINERS = IterableNodeMap<ItemContainer>(32)

        /** Built container body models by content hash. */
        private val MODEL_CACHE = LRUCache(10)

        /** The preference bits models are built with (see [resetCache]). */
        @JvmStatic
        private var preferenceMask = 0

        /** The last containers changed, newest at the cursor (32 entries, wrapping). */
        @JvmField
        val RECENTLY_USED_ITEM_CONTAINERS = IntArray(32)

        /**
         * The other side sets bit 32: container 93 is key 93 for the player and 4294967389 for the
         * other party.
         */
        private fun key(id: Int, other: Boolean): Long = if (other) id.toLong() or (1L shl 32) else id.toLong()

        @JvmStatic
        fun getContainer(id: Int, other: Boolean): ItemContainer? = CONTAINERS[key(id, other)]

        private fun getOrCreate(id: Int, other: Boolean): ItemContainer {
            val key = key(id, other)
            var container = CONTAINERS[key]
            if (container == null) {
                container = ItemContainer()
                CONTAINERS.put(container, key)
            }
            return container
        }

        /** Empties container [id] (creating it if it is not known yet). */
        @JvmStatic
        fun resetContainer(id: Int, other: Boolean) {
            val container = getOrCreate(id, other)
            // Back to a single empty slot, as a new container starts.
            container.itemIds = intArrayOf(-1)
            container.amounts = intArrayOf(0)
            container.tooltips = null
        }

        @JvmStatic
        fun setItemInContainer(id: Int, slot: Int, itemId: Int, amount: Int, other: Boolean) {
            val container = getOrCreate(id, other)
            container.ensureSlot(slot)
            container.itemIds[slot] = itemId
            container.amounts[slot] = amount
        }

        @JvmStatic
        fun setTooltipInContainer(id: Int, slot: Int, tooltip: String?, other: Boolean) {
            val container = getOrCreate(id, other)
            container.ensureSlot(slot)
            var tooltips = container.tooltips
            // A null tooltip on a container without tooltips allocates nothing.
            if (tooltips == null) {
                if (tooltip == null) {
                    return
                }
                // Sized after ensureSlot, so [slot] is in range.
                tooltips = arrayOfNulls(container.itemIds.size)
                container.tooltips = tooltips
            }
            tooltips[slot] = tooltip
        }

        @JvmStatic
        fun deleteItemContainer(id: Int, other: Boolean) {
            // An unknown id does nothing.
            getContainer(id, other)?.unlink()
        }

        @JvmStatic
        fun clearContainers() {
            CONTAINERS.clear()
        }

        @JvmStatic
        fun getItemIdAtSlot(id: Int, slot: Int, other: Boolean): Int = getContainer(id, other)?.itemId(slot) ?: -1

        @JvmStatic
        fun getAmountAtSlot(id: Int, slot: Int, other: Boolean): Int = getContainer(id, other)?.amount(slot) ?: 0

        @JvmStatic
        fun getTooltipAtSlot(id: Int, slot: Int, other: Boolean): String? {
            val tooltips = getContainer(id, other)?.tooltips ?: return null
            return if (slot >= 0 && slot < tooltips.size) tooltips[slot] else null
        }

        /** [slot] when container [id] holds [itemId] there, else -1. */
        @JvmStatic
        fun findTooltipSlot(id: Int, slot: Int, itemId: Int, other: Boolean): Int =
            if (getItemIdAtSlot(id, slot, other) == itemId) slot else -1

        /** The total amount of [itemId] over all slots of container [id]. */
        @JvmStatic
        fun getContainerTotal(id: Int, itemId: Int, other: Boolean): Int {
            val container = getContainer(id, other) ?: return 0
            var total = 0
            for (i in container.itemIds.indices) {
                if (container.itemIds[i] == itemId) {
                    total += container.amounts[i]
                }
            }
            return total
        }

        /** The sum over container [id] of each item's amount times its int param [paramId]. */
        @JvmStatic
        fun getParamBasedContainerTotal(id: Int, paramId: Int, other: Boolean): Int {
            val container = getContainer(id, other) ?: return 0
            val defaultValue = TypeLists.PARAMS!!.list(paramId).defaultInt
            var total = 0
            for (i in container.itemIds.indices) {
                val itemId = container.itemIds[i]
                if (itemId >= 0) {
                    total += container.amounts[i] * TypeLists.OBJ!!.list(itemId).getIntParam(paramId, defaultValue)
                }
            }
            return total
        }

        /** Slots of container [id] (its type's size) not holding an item. */
        @JvmStatic
        fun getFreeSlots(id: Int): Int {
            // The size comes from the container type, not the held array. Slots at or past it are
            // not counted, and only the player's own side is checked: size 28 with 5 items gives
            // 23.
            val size = TypeLists.CONTAINER!!.list(id).maxItemSize
            val container = getContainer(id, false) ?: return size
            var used = 0
            for (i in container.itemIds.indices) {
                if (i < size && container.itemIds[i] >= 0) {
                    used++
                }
            }
            return size - used
        }

        /** Drops the built container models. */
        @JvmStatic
        fun resetContainerItemCache() {
            synchronized(MODEL_CACHE) { MODEL_CACHE.reset() }
        }

        /** Models are rebuilt with the new preference bits. */
        @JvmStatic
        fun resetCache(preferences: Int) {
            // Set before the reset, so every model rebuilt afterwards uses the new bits.
            preferenceMask = preferences
            resetContainerItemCache()
        }

        @JvmStatic
        fun setFeatureMask(featureMask: Int) {
            resetCache(featureMask)
        }
    }
}
