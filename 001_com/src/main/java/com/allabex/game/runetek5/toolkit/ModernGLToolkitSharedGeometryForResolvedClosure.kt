package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.modern.batch.ModelCache

/**
 * Supplies a cached model for a key, falling back to the given builder only when no prebuilt
 * geometry is waiting for that model and key.
 */
class ModernGLToolkitSharedGeometryForResolvedClosure(
    private val toolkit: ModernGLToolkit,
    private val model: ModelGL,
    private val key: Long,
    private val build: () -> ModelCache.CachedModel,
) : () -> ModelCache.CachedModel {

    // Prefer geometry that was already built ahead of time, otherwise build it now.
    override fun invoke(): ModelCache.CachedModel =
        toolkit.takePrebuiltGeometry(model, key) ?: build()
}
