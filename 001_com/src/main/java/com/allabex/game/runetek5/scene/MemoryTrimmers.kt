package com.allabex.game.runetek5.scene

/**
 * The default release set, registered against [MemoryGovernor].
 */
object MemoryTrimmers {

    fun installDefaults() {
        // Releases stale scene leftovers; reports -1 when anything was released.
        MemoryGovernor.register("scene-leftovers", true) {
            // -1 reports that something was released without a byte count; 0 means nothing was
            // done.
            if (com.allabex.game.runetek5.scene.SceneRetention.releaseStale("pressure") > 0) -1L else 0L
        }

        // Anything short of CRITICAL keeps half of the memo; only CRITICAL
        // takes it to zero.
        MemoryGovernor.register("texture-memo", true) { level ->
            val limit = when (level) {
                // Only CRITICAL empties the memo entirely.
                MemoryLevel.CRITICAL -> 0L
                else -> com.allabex.game.runetek5.config.material.TexturePack.memoMaxBytes() / 2
            }
            com.allabex.game.runetek5.config.material.TexturePack.trimMemo(limit)
        }

        // Cleared only once the map region's loc types and the floor types are
        // loaded.
        MemoryGovernor.register("soft-caches", true) {
            // Clearing before these lists exist would leave nothing to rebuild from, so the
            // trimmer reports 0 instead.
            val ready = com.allabex.game.runetek5.config.Resource.mapRegion
                ?.loctypeList != null &&
                com.allabex.game.runetek5.config.TypeLists.FLO != null
            if (ready) {
                com.allabex.game.runetek5.config.TypeLists.clear()
                -1L
            } else {
                0L
            }
        }
    }
}
