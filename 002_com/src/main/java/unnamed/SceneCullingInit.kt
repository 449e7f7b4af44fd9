/*
 * Resets the shared Culling state when a scene is set up. The tile draw-cycle grid is sized from
 * Scene.length, Scene.sceneWidth and Camera.sceneLength, the four cluster arrays are replaced with
 * empty slots, and the counts set here return to zero. The scene sizes and toolkit must already be
 * set before the call.
 */
package unnamed

import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.culling.Culling
import com.allabex.game.runetek5.scene.culling.CullingCluster
import kotlin.math.max
import org.openrs2.deob.annotation.OriginalMember

public object SceneCullingInit {
    /**
     * Allocates the culling state for the current scene size, and enables
     * culling unless the scene uses the Java render toolkit.
     */
    @JvmStatic
    @OriginalMember(owner = "client!bu", name = "a", descriptor = "(I)V")
    public fun initializeCulling() {
        Culling.tileDrawCycles = Array(Scene.length) { Array(Scene.sceneWidth + 1) { IntArray(Camera.sceneLength + 1) } }
        Culling.dynamicCullingClusterCount = 0
        Culling.occluderMinCameraDistance = Culling.fullTileDimension
        Culling.tileCullingCluster = arrayOfNulls<CullingCluster>(2000)
        Culling.fullTileDimensionY = Culling.fullTileDimension
        Culling.tileCullingClustersBuilt = false
        Culling.cullingClusters = arrayOfNulls<CullingCluster>(500)
        Culling.tileCullingClusterCount = 0
        Culling.groundCullingClusterCount = 0
        Culling.extraCullingClusters = arrayOfNulls<CullingCluster>(1000)
        Culling.activeOccluderCount = 0
        // The size scales with render distance but never drops below 500. For example,
        // RENDER_DISTANCE 1.5 gives 750 slots and 0.5 gives 500.
        Culling.members = arrayOfNulls<CullingCluster>(max(500, (500.0 * ClientFeatures.RENDER_DISTANCE).toInt()))
        Culling.cullingEnabled = Scene.toolkit !is JavaRenderToolkit
    }
}
