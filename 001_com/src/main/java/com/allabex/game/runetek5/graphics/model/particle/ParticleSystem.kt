/*
 * Owns the particles, producers and vertex effects of one particle source and carries them through
 * its life. activate registers the system in ParticleSystemManager's active list. Each
 * performCycle reconciles producers and vertex effects against that cycle's emitters and effective
 * vertices, then records the cycle. performUpdate advances every producer by the elapsed time, and
 * it destroys the system once the time runs more than 750 past the recorded cycle. translate
 * shifts everything when the world moves. The companion's two flag arrays are scratch space shared
 * by every instance, and get can hand out a destroyed system again from the manager's removal
 * ring.
 */
package com.allabex.game.runetek5.graphics.model.particle

import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.util.LinkedList

public class ParticleSystem {

    /**
     * Set by destroy and cleared by activate; while it is set, performCycle does nothing and carry
     * skips the system.
     */
    @JvmField
    public var isDisabled: Boolean = false

    /**
     * Cycle last passed to performCycle, or the starting cycle; performUpdate destroys the system
     * once the time runs more than 750 past it.
     */
    @JvmField
    public var currentCycle: Long = 0

    /**
     * Time of the last performUpdate, from which the next call measures the duration it hands to
     * producers.
     */
    @JvmField
    public var lastCycleCompletion: Long = 0

    /**
     * When set, the next performUpdate first runs each producer's updatesPerCycle single-unit
     * updates and then clears it.
     */
    @JvmField
    public var changePosition: Boolean = false

    /**
     * The manager's processParticleCycle only reaches systems that have this set.
     */
    @JvmField
    public var containsOntickCycle: Boolean = false

    @JvmField
    public var size: Int = 0

    @JvmField
    public var particleProducers: MutableList<ParticleProducer> = LinkedList()

    /**
     * Kept equal to the length of particleProducers by build and destroy; build stops adding
     * producers once it reaches 32.
     */
    @JvmField
    public var particleProducerCount: Int = 0

    @JvmField
    public var effectiveVerticeEffects: MutableList<EffectiveVerticeEffect> = LinkedList()

    /**
     * Counts the entries of effectiveVerticeEffects; initializeEffects stops adding once it
     * reaches 8.
     */
    @JvmField
    public var effectsAwaitingRender: Int = 0

    /**
     * Set by performUpdate when currentCycle differs from lastCycleCompletion; producers receive
     * its negation.
     */
    @JvmField
    public var isNewCycle: Boolean = false

    @JvmField
    public var displayPlane: Int = 0

    /**
     * The same instance is returned by getAllParticles, allParticles and rebuildRenderedParticles,
     * so callers share one tree that is cleared on each rebuild.
     */
    @JvmField
    public val wrapper: ParticleWrapper = ParticleWrapper()

    /**
     * Fixed at 8192 slots, and a null slot is empty; destroy kills and clears every filled slot.
     */
    @JvmField
    public val particles: Array<Particle?> = arrayOfNulls(8192)

    /**
     * Registers the new system at once through activate, so ParticleSystemManager.initializeIndex
     * must have created the active list first, or the !! there throws.
     */
    public constructor(cycle: Int, hasOntick: Boolean) {
        activate(cycle, hasOntick)
    }

    /**
     * Called by the constructor and by get for a reused system; both cycle markers start equal, so
     * the first performUpdate treats the cycle as old.
     */
    public fun activate(startingCycle: Int, hasOntick: Boolean) {
        ParticleSystemManager.activeParticleSystems!!.add(this)
        // A system taken back from the removal queue was destroyed when it timed out.
        isDisabled = false
        currentCycle = startingCycle.toLong()
        lastCycleCompletion = startingCycle.toLong()
        // Forces the warm-up updates on the first performUpdate.
        changePosition = true
        containsOntickCycle = hasOntick
    }

    public fun onEntityUpdate() {
        // Requests the warm-up updates again for the next performUpdate.
        changePosition = true
    }

    /**
     * Empties the system's contents but leaves it in any list that holds it; callers such as carry
     * lower the manager's activeVertexEffectCount before calling.
     */
    public fun destroy() {
        isDisabled = true
        for (particleNode in effectiveVerticeEffects) {
            // Only effects of handling type 1 are unlinked here, matching the type
            // initializeEffects may register in the manager's map.
            if (particleNode.particleType.particleHandlingType == 1) {
                particleNode.unlink()
            }
        }
        val length = particles.size
        for (particleIndex in 0..<length) {
            if (particles[particleIndex] != null) {
                particles[particleIndex]!!.kill()
                particles[particleIndex] = null
            }
        }
        size = 0
        particleProducers = LinkedList()
        particleProducerCount = 0
        effectiveVerticeEffects = LinkedList()
        effectsAwaitingRender = 0
    }

    /**
     * Moves are given in whole units. movedEmitters is an identity set that carry shares across
     * systems, so an emitter or effective vertex reached from several producers or systems is
     * shifted only once per carry.
     */
    public fun translate(dxUnits: Int, dzUnits: Int, movedEmitters: MutableSet<Any>) {
        // particle positions are stored with 12 fractional bits
        val worldDx = dxUnits shl 12
        val worldDz = dzUnits shl 12
        val length = particles.size
        for (index in 0..<length) {
            val particle = particles[index]
            if (particle != null) {
                particle.x += worldDx
                particle.z += worldDz
            }
        }
        for (particleProducer in particleProducers) {
            translateTriangle(particleProducer.current, dxUnits, dzUnits)
            // When both fields point at the same triangle, the second shift is skipped so that the
            // triangle does not move twice.
            if (particleProducer.particleTriangle !== particleProducer.current) {
                translateTriangle(particleProducer.particleTriangle, dxUnits, dzUnits)
            }
            val particleEmitter = particleProducer.particleEmitter
            // add returns false for an object already seen, which skips the shift.
            if (movedEmitters.add(particleEmitter)) {
                particleEmitter.verticeXA += dxUnits
                particleEmitter.verticeXB += dxUnits
                particleEmitter.verticeXC += dxUnits
                particleEmitter.verticeZA += dzUnits
                particleEmitter.verticeZB += dzUnits
                particleEmitter.verticeZC += dzUnits
            }
        }
        for (effectiveVerticeEffect in effectiveVerticeEffects) {
            // The effect's own copy of the position always moves; the shared vertex moves only the
            // first time it is seen.
            effectiveVerticeEffect.verticeX += dxUnits
            effectiveVerticeEffect.verticeZ += dzUnits
            val effectiveVertex = effectiveVerticeEffect.effectiveVertex
            if (movedEmitters.add(effectiveVertex)) {
                effectiveVertex.verticeX += dxUnits
                effectiveVertex.verticeZ += dzUnits
            }
        }
    }

    /**
     * Y values and centerY stay the same, because the move is only along X and Z.
     */
    private fun translateTriangle(t: ParticleTriangle, dxUnits: Int, dzUnits: Int) {
        t.verticeXA += dxUnits
        t.verticeXB += dxUnits
        t.verticeXC += dxUnits
        t.verticeZA += dzUnits
        t.verticeZB += dzUnits
        t.verticeZC += dzUnits
        t.centerX += dxUnits
        t.centerZ += dzUnits
    }

    /**
     * Counts the effects still linked into the manager's map; carry subtracts this from
     * activeVertexEffectCount before destroy unlinks them.
     */
    public fun linkedVertexEffects(): Int {
        var linked = 0
        for (effectiveVerticeEffect in effectiveVerticeEffects) {
            if (effectiveVerticeEffect.linked()) {
                linked++
            }
        }
        return linked
    }

    public fun setIsOldCycle() {
        isNewCycle = false
    }

    /**
     * Returns false only after a timeout has destroyed the system, which makes the manager drop it
     * from the active list. For example, with currentCycle 1000, a currentTime of 1751 gives 751 >
     * 750 and destroys it, while 1750 keeps it alive.
     */
    public fun performUpdate(toolkit: AbstractToolkit, currentTime: Long): Boolean {
        if (currentCycle != lastCycleCompletion) {
            setIsNewCycle()
        } else {
            setIsOldCycle()
        }
        if (currentTime - currentCycle > 750L) {
            destroy()
            return false
        }
        // The time since the last update, for example 1230 - 1200 = 30, narrowed to Int.
        val cycleDuration = (currentTime - lastCycleCompletion).toInt()
        if (changePosition) {
            for (particleProducer in particleProducers) {
                val updateCount = particleProducer.definition.updatesPerCycle
                for (i in 0..<updateCount) {
                    // Each warm-up step passes a duration of 1.
                    particleProducer.performUpdate(toolkit, currentTime, 1, !isNewCycle)
                }
            }
            changePosition = false
        }
        for (particleProducer in particleProducers) {
            particleProducer.performUpdate(toolkit, currentTime, cycleDuration, !isNewCycle)
        }
        // Recorded last, so the next call measures its duration from this time.
        lastCycleCompletion = currentTime
        return true
    }

    /**
     * Disabled systems ignore the call. Producers and effects are reconciled before currentCycle
     * moves, so new producers are built with the previous cycle; refreshing currentCycle here
     * keeps performUpdate's 750 timeout from firing.
     */
    public fun performCycle(toolkit: AbstractToolkit, cycle: Long, emitters: Array<EmissiveTriangle?>?, effectiveVertices: Array<EffectiveVertex?>?) {
        if (!isDisabled) {
            build(toolkit, emitters)
            initializeEffects(effectiveVertices)
            currentCycle = cycle
        }
    }

    public fun setCurrentCycle(currentCycle: Long) {
        this.currentCycle = currentCycle
    }

    /**
     * Existing effects that match a vertex, directly or through its child, claim that slot and
     * reload their positions. Unmatched effects are removed, and linked ones are unlinked with the
     * manager's count lowered. Each unclaimed slot then gets a new effect.
     */
    public fun initializeEffects(effectiveVertices: Array<EffectiveVertex?>?) {
        // The flags are shared by every instance, so they are reset here, and two reconciliations
        // must not interleave.
        for (index in 0..<MAX_VERTEX_EFFECTS) {
            EFFECT_SLOT_OCCUPIED[index] = false
        }
        val it = effectiveVerticeEffects.iterator()
        while (true) {
            while (true) {
                if (!it.hasNext()) {
                    if (effectiveVertices != null) {
                        var index: Int = 0
                        while (index < effectiveVertices.size) {
                            // With 10 vertices and no effects held, slots 0 to 7 get effects and
                            // the loop stops at index 8.
                            if (index != MAX_VERTEX_EFFECTS && effectsAwaitingRender != MAX_VERTEX_EFFECTS) {
                                if (!EFFECT_SLOT_OCCUPIED[index]) {
                                    var effectiveVerticeEffect: EffectiveVerticeEffect? = null
                                    // An effect is registered in the manager's map only when it is
                                    // of handling type 1 and fewer than 32 are active across all
                                    // systems; otherwise a plain unregistered effect is made.
                                    if (effectiveVertices[index]!!.particleType.particleHandlingType == 1 && ParticleSystemManager.activeVertexEffectCount < 32) {
                                        effectiveVerticeEffect = EffectiveVerticeEffect(effectiveVertices[index]!!)
                                        ParticleSystemManager.activeEffectiveVertexEffects.put(effectiveVerticeEffect, effectiveVertices[index]!!.effectId)
                                        ParticleSystemManager.activeVertexEffectCount++
                                    }
                                    if (effectiveVerticeEffect == null) {
                                        effectiveVerticeEffect = EffectiveVerticeEffect(effectiveVertices[index]!!)
                                    }
                                    effectiveVerticeEffects.add(effectiveVerticeEffect)
                                    effectsAwaitingRender++
                                    EFFECT_SLOT_OCCUPIED[index] = true
                                }
                                index++
                                continue
                            }
                            break
                        }
                    }
                    break
                }
                val effectiveVerticeEffect = it.next()
                var found = false
                if (effectiveVertices != null) {
                    val length = effectiveVertices.size
                    for (index in 0..<length) {
                        if (effectiveVertices[index] == effectiveVerticeEffect.effectiveVertex || effectiveVertices[index]!!.child == effectiveVerticeEffect.effectiveVertex) {
                            found = true
                            EFFECT_SLOT_OCCUPIED[index] = true
                            effectiveVerticeEffect.loadVertexPositions()
                            break
                        }
                    }
                }
                if (!found) {
                    it.remove()
                    effectsAwaitingRender--
                    if (effectiveVerticeEffect.linked()) {
                        effectiveVerticeEffect.unlink()
                        ParticleSystemManager.activeVertexEffectCount--
                    }
                }
            }
            break
        }
    }

    public fun setLogicHeight(logicHeight: Int) {
        displayPlane = logicHeight
    }

    public fun processCycleAllParticles(scene: Scene, toolkit: AbstractToolkit) {
        // Cleared first, so nothing from an earlier pass stays in the tree while producers
        // process.
        wrapper.particleBinaryTree.unlinkAll()
        for (particleProducer in particleProducers) {
            particleProducer.processCycle(scene, toolkit)
        }
    }

    /**
     * Returns the shared wrapper without rebuilding its tree.
     */
    public fun getAllParticles(): ParticleWrapper {
        return wrapper
    }

    /** [getAllParticles] as a property. */
    public val allParticles: ParticleWrapper
        /**
         * The JVM name avoids a clash with getAllParticles(), which the getter would otherwise be
         * named.
         */
        @JvmName("allParticlesValue") get() = wrapper

    public fun setIsNewCycle() {
        isNewCycle = true
    }

    /**
     * Scans all 8192 slots in index order and inserts only the particles whose getProducer() is
     * non-null.
     */
    public fun rebuildRenderedParticles(): ParticleWrapper {
        wrapper.particleBinaryTree.unlinkAll()
        val length = particles.size
        for (index in 0..<length) {
            if (particles[index] != null && particles[index]!!.getProducer() != null) {
                wrapper.particleBinaryTree.insert(particles[index]!!)
            }
        }
        return wrapper
    }

    /**
     * An existing producer whose emitter matches one given, directly or through its child, claims
     * that slot and refreshes its position. An unmatched producer is removed if it has no
     * particles; otherwise it is kept with requiresPositionUpdate set, and a later build removes
     * it once its particleCount is 0. Each unclaimed slot then gets a new producer.
     */
    public fun build(toolkit: AbstractToolkit, emitters: Array<EmissiveTriangle?>?) {
        // Shared scratch flags are reset here, for the same reason as in initializeEffects.
        for (index in 0..<MAX_PARTICLE_PRODUCERS) {
            ACTIVE_PRODUCERS[index] = false
        }
        val iterator = particleProducers.iterator()
        while (true) {
            while (true) {
                if (!iterator.hasNext()) {
                    if (emitters != null) {
                        var index: Int = 0
                        while (index < emitters.size) {
                            // With 40 emitters and no producers held, slots 0 to 31 get producers
                            // and the loop stops at index 32.
                            if (index != MAX_PARTICLE_PRODUCERS && particleProducerCount != MAX_PARTICLE_PRODUCERS) {
                                if (!ACTIVE_PRODUCERS[index]) {
                                    // Receives currentCycle before performCycle advances it.
                                    val particleProducer = ParticleProducer(toolkit, emitters[index], this, currentCycle)
                                    particleProducers.add(particleProducer)
                                    particleProducerCount++
                                    ACTIVE_PRODUCERS[index] = true
                                }
                                index++
                                continue
                            }
                            break
                        }
                    }
                    break
                }
                val particleProducer = iterator.next()
                var found = false
                if (emitters != null) {
                    val length = emitters.size
                    for (index in 0..<length) {
                        if (emitters[index] == particleProducer.particleEmitter || emitters[index]!!.child == particleProducer.particleEmitter) {
                            found = true
                            ACTIVE_PRODUCERS[index] = true
                            particleProducer.updatePosition()
                            particleProducer.requiresPositionUpdate = false
                            break
                        }
                    }
                }
                if (!found) {
                    if (particleProducer.particleCount == 0) {
                        iterator.remove()
                        particleProducerCount--
                    } else {
                        particleProducer.requiresPositionUpdate = true
                    }
                }
            }
            break
        }
    }

    public companion object {
        /**
         * Also the length of EFFECT_SLOT_OCCUPIED, so vertex slots at index 8 and above never get
         * an effect.
         */
        private const val MAX_VERTEX_EFFECTS: Int = 8

        private const val MAX_PARTICLE_PRODUCERS: Int = 32

        /**
         * One flag per emitter slot; build resets and fills it on each call.
         */
        @JvmField
        public val ACTIVE_PRODUCERS: BooleanArray = BooleanArray(MAX_PARTICLE_PRODUCERS)

        @JvmField
        public val EFFECT_SLOT_OCCUPIED: BooleanArray = BooleanArray(MAX_VERTEX_EFFECTS)

        /**
         * removalQueueSize is the read end of the ring and awaitingRemovalCursorPosition is the
         * write end; when they are equal the ring is empty.
         */
        @JvmStatic
        public fun get(cycle: Int, hasOntick: Boolean): ParticleSystem {
            // reuse a system from the removal ring buffer when one is queued
            if (ParticleSystemManager.awaitingRemovalCursorPosition != ParticleSystemManager.removalQueueSize) {
                val cachedParticleSystem = ParticleSystemManager.particleSystemsAwaitingRemoval!![ParticleSystemManager.removalQueueSize]!!
                ParticleSystemManager.removalQueueSize++
                ParticleSystemManager.removalQueueSize = ParticleSystemManager.removalQueueSize and ParticleSystemManager.DETAIL_LEVEL_LIMITS[ParticleSystemManager.detailsSetting]
                // Puts the reused system back on the active list and re-enables it.
                cachedParticleSystem.activate(cycle, hasOntick)
                return cachedParticleSystem
            }
            return ParticleSystem(cycle, hasOntick)
        }
    }
}
