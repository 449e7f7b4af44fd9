package com.allabex.game.runetek5.entity.pathingentity

import com.allabex.game.runetek5.entity.gameobject.AnimatedGameObject
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.ModernGLToolkit

/**
 * Pose memoizing of players and NPCs: an entity keeps its last composed model with a key of
 * everything that shaped it and reuses it while the key is unchanged. This object holds the
 * switch and the hit and miss counters the render statistics show.
 */
object PoseMemo {

    /**
     * Counters for the render statistics. Nothing in this object changes them.
     */
    @JvmField var poseHits = 0L
    @JvmField var poseMisses = 0L
    @JvmField var poseIneligible = 0L
    @JvmField var shadowHits = 0L
    @JvmField var shadowMisses = 0L
    @JvmField var shadowIneligible = 0L
    @JvmField var inelEntityTint = 0L
    @JvmField var inelTypeTint = 0L
    @JvmField var particleSkips = 0L
    @JvmField var bankHits = 0L
    @JvmField var bankMisses = 0L
    @JvmField var bankBaseDeferred = 0L
    @JvmField var bankBaseDrops = 0L

    /**
     * Memoizing is on (render.posememo) and the toolkit streams model geometry, which is what
     * makes a reused model cheap to draw.
     */
    @JvmStatic
    fun enabledFor(toolkit: AbstractToolkit?): Boolean = AnimatedGameObject.POSE_MEMO && toolkit is ModernGLToolkit

    /**
     * Hands the outgoing memo model's stream key and streamed geometry to the model replacing
     * it. The geometry moves rather than being shared: [src] loses it and [dst] is marked to
     * re-stream into it.
     */
    @JvmStatic
    fun carryGeometry(src: Model?, dst: Model) {
        // A model that is not a ModelGL has no stream state, so nothing is carried.
        val previous = src as? ModelGL ?: return
        val next = dst as? ModelGL ?: return
        // Carrying onto the same model would null its own geometry.
        if (previous === next) return
        // A zero key counts as none, so the destination keeps its own key.
        if (previous.modernStreamKey != 0L) next.modernStreamKey = previous.modernStreamKey
        // If the destination already has geometry, both models keep their own.
        if (next.modernStreamGeometry == null && previous.modernStreamGeometry != null) {
            next.modernStreamGeometry = previous.modernStreamGeometry
            // Marked invalid so the next draw re-streams into the reused buffer.
            next.modernStreamValid = false
            previous.modernStreamGeometry = null
        }
    }
}
