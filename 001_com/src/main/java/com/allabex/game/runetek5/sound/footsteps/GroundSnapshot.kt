package com.allabex.game.runetek5.sound.footsteps

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.scene.AsyncMapLoader
import com.allabex.game.runetek5.scene.MapLoader
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.ground.Ground
import java.lang.ref.WeakReference

/**
 * Keeps snapshots of the terrain data of loaded map regions: underlays,
 * overlays, overlay shapes and rotations, so footstep sounds can read the
 * ground without going back to the map loader.
 *
 * Each snapshot is tagged with the scene it was taken from, and [live] only
 * answers with the snapshot taken from the current region's scene.
 */
object GroundSnapshot {

    /**
     * The captured region data. Holds a weak reference to its scene, so a
     * snapshot does not keep the scene it was taken from alive.
     */
    class Snap(
        scene: Scene,
        private val underlayIds: Array<Array<ByteArray>>,
        private val overlayIds: Array<Array<ByteArray>>,
        private val pathShapes: Array<Array<ByteArray>>,
        private val overlayRotations: Array<Array<ByteArray>>,
        override val blendFloor: Boolean,
        override val sizeX: Int,
        override val sizeY: Int,
    ) : TerrainData {
        /**
         * Once the scene is collected, the height lookups below return 0 while the captured arrays
         * stay readable.
         */
        private val sceneRef = WeakReference(scene)

        val scene: Scene? get() = sceneRef.get()

        override fun underlays(plane: Int): Array<ByteArray> = underlayIds[plane]
        override fun overlays(plane: Int): Array<ByteArray> = overlayIds[plane]
        override fun shapes(plane: Int): Array<ByteArray> = pathShapes[plane]
        override fun rotations(plane: Int): Array<ByteArray> = overlayRotations[plane]

        // settings are not part of what the capture keeps; they are read off the
        // current map region when asked for
        override fun settings(plane: Int, x: Int, y: Int): Int {
            val masks = Resource.mapRegion?.settingsBits?.tileFunctionMasks ?: return 0
            return masks.getOrNull(plane)?.getOrNull(x)?.getOrNull(y)?.toInt() ?: 0
        }

        override fun vertexHeight(plane: Int, x: Int, y: Int): Int {
            val ground = scene?.surfaceHeightmap?.getOrNull(plane) ?: return 0
            val heights = ground.tileHeights
            // Coordinates outside the heightmap give 0 rather than throwing.
            return if (x !in heights.indices || y !in heights[x].indices) 0 else heights[x][y]
        }

        override fun groundHeight(plane: Int, x: Int, z: Int): Int {
            val ground: Ground? = scene?.surfaceHeightmap?.getOrNull(plane)
            return ground?.getAverageHeight(x, z) ?: 0
        }
    }

    @Volatile
    private var slots: Array<Snap?> = arrayOfNulls(2)

    /**
     * Keeps the region a load has produced from [scene] and its loader [graph].
     * If the current region's scene is another one, its snapshot is kept
     * alongside the new one; any other snapshot is dropped.
     */
    @JvmStatic
    fun capture(scene: Scene, graph: MapLoader) {
        AsyncMapLoader.checkpoint(4)
        try {
            val planes = graph.regionSizeZ
            // Fewer than four planes keeps the existing snapshots unchanged.
            if (planes < 4) return
            // the per-plane arrays are shared with the loader; only the outer arrays are new
            val snap = Snap(
                scene,
                Array(planes) { graph.underlayIds[it] },
                Array(planes) { graph.overlayIds[it] },
                Array(planes) { graph.overlayPathShapes[it] },
                Array(planes) { graph.overlayRotations[it] },
                graph.blendFloor, graph.regionSizeX, graph.regionSizeY,
            )
            synchronized(this) {
                val liveScene = Resource.mapRegion?.scene
                // When the new scene is already current, or no region is loaded, the older slot
                // ends up null.
                val previous = if (liveScene != null && liveScene !== scene) {
                    slots.firstOrNull { it != null && it.scene === liveScene }
                } else {
                    null
                }
                // Always a fresh two-slot array, never written in place, so a reader holding the
                // old array still sees a consistent pair.
                slots = arrayOf(previous, snap)
            }
        } catch (e: RuntimeException) {
            // A failed capture leaves the previous slots in place.
            System.err.println("[Footsteps] could not keep the region's ground data: $e")
        }
    }

    /** The snapshot for the current region's scene, or null if none is kept for it. */
    fun live(): Snap? {
        val scene = Resource.mapRegion?.scene ?: return null
        // Reads the volatile array once, so both slots come from the same state even if capture
        // replaces it meanwhile.
        val current = slots
        val live = current[0]
        val adjacent = current[1]
        return when {
            // The newer snapshot is checked first, so when both slots hold the current scene the
            // newer one is returned.
            adjacent != null && adjacent.scene === scene -> {
                // the newer snapshot is in use: the older one is no longer needed
                if (live != null) {
                    synchronized(this) {
                        // Swaps only if no capture replaced the array since it was read; otherwise
                        // the newer state from capture wins and is left alone.
                        if (slots === current) slots = arrayOf(null, adjacent)
                    }
                }
                adjacent
            }
            live != null && live.scene === scene -> live
            else -> null
        }
    }
}
