package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.enemy.decal.EnemyDecalRenderer
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.ground.GroundGL
import com.allabex.game.runetek5.sound.footsteps.LocFloors
import com.allabex.game.runetek5.toolkit.ModernGLToolkit

/**
 * VRAM residency governance: bounds the per-ground GL world VBOs and the
 * shadow entries to the grounds of the scenes still referenced (live and
 * loading), releasing the rest a settle delay (2s) after a scene swap.
 */
object SceneRetention {
    private const val SETTLE_NS: Long = 2_000_000_000L

    private val DIAG: Boolean = System.getProperty("mem.diag") != null ||
            System.getProperty("render.predictdiag") != null

    private var dueNs: Long = 0L

    @JvmStatic
    var releases: Int = 0
        private set

    /** Call at a completed scene swap; schedules a release after the settle delay. */
    @JvmStatic
    fun onSwapped() {
        dueNs = System.nanoTime() + SETTLE_NS
    }

    /**
     * Frame-tick hook: when the settle window after the last completed swap
     * has elapsed, release GL data no live owner reads.
     */
    @JvmStatic
    fun pulse() {
        val due = dueNs
        // Zero means nothing is scheduled; a swap during the window pushes the deadline out a
        // further two seconds.
        if (due == 0L || System.nanoTime() < due) return
        // Cleared before releasing so one swap triggers exactly one release; a later onSwapped
        // reschedules it.
        dueNs = 0L
        releaseStale("swap")
    }

    /**
     * Release resident GL data not referenced by the live or the loading
     * scene: ground VBOs, shadow entries, the decal heights and the loc floor
     * uploads. With [keepLive] false the live scene is not kept.
     * No-op without a modern-GL context. Returns the number released.
     */
    @JvmStatic
    @JvmOverloads
    fun releaseStale(why: String, keepLive: Boolean = true): Int {
        val toolkit = Renderers.activeToolkit as? ModernGLToolkit ?: return 0
        val liveScene = if (keepLive) Resource.mapRegion?.scene else null
        val keep = HashSet<Any>()
        addScene(keep, liveScene) // a release must never free GL live geometry reads
        // The loading scene is kept too, so grounds it already built are not freed before it
        // becomes live.
        addScene(keep, Resource.mapRegionLoaderTask?.mapRegion?.scene)
        val vbos = toolkit.pruneResidentGroundVbos(keep)
        val shadows = toolkit.groundRendererForShadows()?.pruneShadowEntries(keep) ?: 0
        // The decal and floor releases each count as at most one, whatever they free.
        val decal = if (EnemyDecalRenderer.releaseStaleGrounds(liveScene?.localHeightmap)) 1 else 0
        val floors = if (LocFloors.releaseIfStale(liveScene)) 1 else 0
        val released = vbos + shadows + decal + floors
        // Counts release passes that freed something, not the entries freed.
        if (released > 0) releases++
        if (DIAG && released > 0) {
            System.err.println("[MemGov] released ($why): groundVbos=$vbos shadowOverlays=$shadows decalHeights=$decal locFloors=$floors resident=${toolkit.residentGroundCount()}")
        }
        return released
    }

    // Adds a scene's live source grounds, and the shadow light-batch owner of
    // each GL ground — the identity anchors the prunes above compare against.
    private fun addScene(keep: HashSet<Any>, scene: Scene?) {
        if (scene == null) return
        scene.surfaceHeightmap.forEach { addGround(keep, it) }
        // The underwater heightmap may be absent, in which case only surface grounds are kept.
        scene.underwaterHeightmap?.forEach { addGround(keep, it) }
    }

    private fun addGround(keep: HashSet<Any>, ground: Any?) {
        ground ?: return
        keep.add(ground)
        (ground as? GroundGL)?.let { gl -> gl.shadowMapper?.let(keep::add) }
    }
}
