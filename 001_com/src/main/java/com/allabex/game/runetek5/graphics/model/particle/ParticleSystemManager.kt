/*
 * Holds the global state behind every particle system: the active list, the removal ring of
 * timed-out systems kept for reuse, the detail setting that sizes that ring, and the map and count
 * of registered vertex effects. initializeIndex must run before any system is created or updated,
 * because ParticleSystem.activate and the loops here dereference the active list with !!. Each
 * tick, updateParticleSystems advances and retires systems and processParticleCycle runs the
 * on-tick pass. carry shifts the kept systems when the world moves.
 */
package com.allabex.game.runetek5.graphics.model.particle

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.particle.ParticleTypeList
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedList

public object ParticleSystemManager {

    @JvmField
    public var activeParticleSystems: MutableList<ParticleSystem>? = null

    @JvmField
    public var particleCache: Array<Particle?>? = null

    @JvmField
    public var particleCacheCursorPos: Int = 0

    @JvmField
    public var killIndex: Int = 0

    @JvmField
    public var removalQueueSize: Int = 0

    @JvmField
    public var awaitingRemovalCursorPosition: Int = 0

    @JvmField
    public var lastRenderedParticleCount: Int = 0

    /**
     * Resets every cursor and allocates fresh arrays, dropping any systems listed or queued
     * before; the ring gets limit + 1 slots, for example 16 at detail 2.
     */
    @JvmStatic
    public fun initializeIndex(particleProvider: Js5ResourceProvider) {
        particleCacheCursorPos = 0
        killIndex = 0
        activeParticleSystems = LinkedList<ParticleSystem>()
        particleCache = arrayOfNulls<Particle?>(1024)
        particleSystemsAwaitingRemoval = arrayOfNulls<ParticleSystem?>(DETAIL_LEVEL_LIMITS[detailsSetting] + 1)
        removalQueueSize = 0
        awaitingRemovalCursorPosition = 0
        initialize(particleProvider)
        ParticleTypeList.initialize(particleProvider)
    }

    @JvmStatic
    public fun initialize(particleProvider: Js5ResourceProvider) {
        Resource.PARTICLE_PRODUCER = particleProvider
    }

    /**
     * Replaces the vertex effect map and zeroes its count instead of unlinking effects one by one,
     * then destroys every active system, each of which stays in the active list.
     */
    @JvmStatic
    public fun destroy() {
        activeEffectiveVertexEffects = IterableNodeMap(8)
        activeVertexEffectCount = 0
        for (particleSystem in activeParticleSystems!!) {
            particleSystem.destroy()
        }
    }

    /**
     * Systems in keep are shifted, and every other enabled system is destroyed. Returns how many
     * distinct emitter and effective vertex objects were moved.
     */
    @JvmStatic
    public fun carry(keep: MutableSet<ParticleSystem>, dxUnits: Int, dzUnits: Int): Int {
        // Identity semantics mean that distinct objects which compare equal are each moved, while
        // one object reached from several systems moves only once.
        val movedEmitters: MutableSet<Any> = Collections.newSetFromMap<Any>(IdentityHashMap())
        for (particleSystem in activeParticleSystems!!) {
            if (!particleSystem.isDisabled) {
                if (keep.contains(particleSystem)) {
                    particleSystem.translate(dxUnits, dzUnits, movedEmitters)
                } else {
                    // Subtracted before destroy, because destroy unlinks the effects and replaces
                    // the list that linkedVertexEffects counts.
                    activeVertexEffectCount -= particleSystem.linkedVertexEffects()
                    particleSystem.destroy()
                }
            }
        }
        // Keeps the shared count from staying below zero.
        if (activeVertexEffectCount < 0) {
            activeVertexEffectCount = 0
        }
        return movedEmitters.size
    }

    /**
     * Steps every active system to [cycle]. A system that has timed out (performUpdate destroys it
     * and answers false) leaves the active list and waits in the removal ring, where
     * ParticleSystem.get takes it back; when the ring is full it is dropped.
     */
    @JvmStatic
    public fun updateParticleSystems(toolkit: AbstractToolkit?, cycle: Int) {
        val iterator = activeParticleSystems!!.iterator()
        while (iterator.hasNext()) {
            val particleSystem = iterator.next()
            // toolkit must be non-null, and the cycle serves as the current time.
            if (!particleSystem.performUpdate(toolkit!!, cycle.toLong())) {
                iterator.remove()
                // The full check always leaves one slot empty. At detail 0 the mask is 3, so with
                // write at 3 and read at 0, next is 0 and the system is dropped; the ring holds at
                // most 3.
                val next = (awaitingRemovalCursorPosition + 1) and DETAIL_LEVEL_LIMITS[detailsSetting]
                if (next != removalQueueSize) {
                    particleSystemsAwaitingRemoval!![awaitingRemovalCursorPosition] = particleSystem
                    awaitingRemovalCursorPosition = next
                }
            }
        }
    }

    @JvmStatic
    public fun processParticleCycle(scene: Scene, toolkit: AbstractToolkit) {
        for (activeSystem in activeParticleSystems!!) {
            if (activeSystem.containsOntickCycle) {
                activeSystem.processCycleAllParticles(scene, toolkit)
            }
        }
    }

    /**
     * Values outside 0 to 2 fall back to 0, the smallest ring, and not to the nearest level; for
     * example, 5 gives 0. Because the mask changes, the ring is reallocated and both indices
     * reset, which discards any queued systems.
     */
    @JvmStatic
    public fun setDetail(value: Int) {
        var adjustedValue: Int = value
        if (adjustedValue < 0 || adjustedValue > 2) {
            adjustedValue = 0
        }
        detailsSetting = adjustedValue
        particleSystemsAwaitingRemoval = arrayOfNulls<ParticleSystem?>(DETAIL_LEVEL_LIMITS[detailsSetting] + 1)
        removalQueueSize = 0
        awaitingRemovalCursorPosition = 0
    }

    @JvmStatic
    public fun getDetailLevel(): Int {
        return detailsSetting
    }

    @JvmField
    public var activeEffectiveVertexEffects: IterableNodeMap<EffectiveVerticeEffect> = IterableNodeMap<EffectiveVerticeEffect>(8)

    /**
     * Number of registered vertex effects across all systems; initializeEffects registers new ones
     * only while it is below 32.
     */
    @JvmField
    public var activeVertexEffectCount: Int = 0

    /**
     * Index into DETAIL_LEVEL_LIMITS; setDetail keeps it within 0 to 2.
     */
    @JvmField
    public var detailsSetting: Int = 2

    @JvmField
    public var renderedParticleCount: Int = 0

    @JvmField
    public var particleSystemsAwaitingRemoval: Array<ParticleSystem?>? = null

    /**
     * Each value is one less than a power of two, so it works as the ring's index mask, and the
     * ring holds that many systems.
     */
    @JvmField
    public val DETAIL_LEVEL_LIMITS: IntArray = intArrayOf(3, 7, 15)

}
