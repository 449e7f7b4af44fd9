package com.allabex.game.runetek5.sound.footsteps

import com.allabex.game.runetek5.config.TypeLists

/**
 * Read-only access to floor defs (FLO overlays and FLU underlays) as the
 * footstep classifier wants them: resolved colours and textures for map
 * squares, and materials for textures. [Runtime] serves them from the
 * loaded configs.
 */
interface FloorDefs {

    /** The overlay's tile colour exactly as the floor def defines it. */
    fun overlayColour(raw: Int): Int

    /** The overlay's minimap colour exactly as the floor def defines it. */
    fun overlayMinimapColour(raw: Int): Int

    fun overlayBlends(raw: Int): Boolean

    fun overlaySlot(raw: Int): Int

    /** -1 when the overlay paints with its colour instead of a texture. */
    fun overlayTexture(raw: Int): Int

    fun underlayTexture(raw: Int): Int

    /** Texture databank index -> material effect id. */
    fun materialEffect(texture: Int): Int

    /** Holes: the overlay's tile colour is -1. */
    fun isHole(raw: Int): Boolean = raw != 0 && overlayColour(raw) == HOLE_COLOUR

    /**
     * Runtime implementation backed by the loaded floor type lists.
     * Memoises per overlay/underlay ids.
     */
    object Runtime : FloorDefs {

        /**
         * Marks a slot not yet looked up, since real colours and textures can be -1 or 0.
         */
        private const val UNSET = Int.MIN_VALUE

        /**
         * Only overlay colours start as UNSET; the other overlay arrays are filled together with
         * the colour, so the colour alone gates the cache.
         */
        private val overlayColours = IntArray(IDS) { UNSET }
        private val overlayMinimaps = IntArray(IDS)
        private val overlayBlendsWith = BooleanArray(IDS)
        private val overlaySlots = IntArray(IDS)
        private val overlayTextures = IntArray(IDS)
        private val underlayTextures = IntArray(IDS) { UNSET }
        private val effects = HashMap<Int, Int>()

        /** Drop memoised values. */
        @Synchronized
        fun reset() {
            // Clearing the colour and underlay slots is enough to force every overlay and underlay
            // field to reload on next use.
            overlayColours.fill(UNSET)
            underlayTextures.fill(UNSET)
            effects.clear()
        }

        @Synchronized
        private fun overlay(raw: Int): Int {
            // Only the low byte is used, so raw values over 255 share a slot (256 and 0 both hit
            // id 0).
            val id = raw and 255
            if (overlayColours[id] == UNSET) {
                val list = TypeLists.FLO
                // Id 0 means no overlay and the list is indexed from zero, so def id n lives at
                // list index n - 1. When the list is not loaded yet the defaults are memoised too,
                // until reset.
                if (id != 0 && list != null) {
                    val type = list.list(id - 1)
                    overlayMinimaps[id] = type.minimapColorHsl
                    overlayBlendsWith[id] = type.blendsWithUnderlay
                    overlaySlots[id] = type.slot
                    overlayTextures[id] = type.texture
                    // Written last so another reader never sees a set colour with stale
                    // neighbouring fields; all of this runs under the object lock anyway.
                    overlayColours[id] = type.tileColorHsl
                } else {
                    overlayMinimaps[id] = -1
                    overlayBlendsWith[id] = false
                    overlaySlots[id] = 0
                    overlayTextures[id] = -1
                    overlayColours[id] = 0
                }
            }
            return id
        }

        override fun overlayColour(raw: Int): Int = overlayColours[overlay(raw)]

        override fun overlayMinimapColour(raw: Int): Int = overlayMinimaps[overlay(raw)]

        override fun overlayBlends(raw: Int): Boolean = overlayBlendsWith[overlay(raw)]

        override fun overlaySlot(raw: Int): Int = overlaySlots[overlay(raw)]

        override fun overlayTexture(raw: Int): Int = overlayTextures[overlay(raw)]

        @Synchronized
        override fun underlayTexture(raw: Int): Int {
            val id = raw and 255
            if (underlayTextures[id] == UNSET) {
                val list = TypeLists.FLU
                // Same id-minus-one indexing as overlays; id 0 or an unloaded list gives -1.
                underlayTextures[id] = if (id != 0 && list != null) list.list(id - 1).texture else -1
            }
            return underlayTextures[id]
        }

        @Synchronized
        override fun materialEffect(texture: Int): Int {
            // Negative textures (such as -1 for untextured) map to effect 0 without caching.
            if (texture < 0) return 0
            return effects.getOrPut(texture) {
                val materials = TypeLists.MATERIALS
                if (materials != null && texture < materials.getSize()) {
                    try {
                        // A failed material lookup is cached as 0, so it is not retried until
                        // reset.
                        materials.getMaterial(texture).effectId.toInt()
                    } catch (e: RuntimeException) {
                        0
                    }
                } else {
                    0
                }
            }
        }
    }

    companion object {
        const val IDS = 256
        const val HOLE_COLOUR = -1
    }
}
