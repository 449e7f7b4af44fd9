package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.entity.gameobject.GameObject

/**
 * Pass-scoped memo of whether a loc's map icon sprite is cached (a loc without an icon counts as
 * cached), keyed by loc id.
 *
 * Generation-stamped, so [begin] only clears the stamps when the generation
 * counter is about to overflow.
 */
class MapSpriteMemo {
    private var stamps = IntArray(0)
    private var generation = 0

    fun begin(): Unit {
        // Stamps start at zero and the first call makes the generation 1, so untouched slots never
        // match the current pass.
        generation++
        if (generation == Int.MAX_VALUE) {
            // Resetting before the counter wraps keeps old stamps from matching a recycled
            // generation.
            java.util.Arrays.fill(stamps, 0)
            generation = 1
        }
    }

    fun isCached(gameObject: GameObject): Boolean {
        val id = gameObject.id
        // Negative ids and ids beyond the array are never memoised, so they always query the type
        // list again.
        if (id in stamps.indices && stamps[id] == generation) {
            return true
        }
        val iconId = Resource.mapRegion!!.getLoctypeList().list(id).mapIconId
        val cached = iconId == -1 || TypeLists.MAP_SPRITE!!.list(iconId).ready()
        // Only positive results for non-negative ids are memoised; the stamp
        // array grows to fit the id when needed.
        if (cached && id >= 0) {
            if (id >= stamps.size) {
                // Grows at least to 4096 or double the size; for example, id 5000 on an empty
                // array gives max(5001, 4096) = 5001 slots.
                stamps = stamps.copyOf(maxOf(id + 1, maxOf(stamps.size * 2, 4096)))
            }
            stamps[id] = generation
        }
        return cached
    }
}
