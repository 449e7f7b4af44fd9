/*
 * Builds a path of hint markers on the ground from a packet. The constructor reads a point count,
 * a base coordinate, and per-point byte offsets. buildList walks from each point to the next one
 * tile at a time, and each step can move diagonally. For every tile inside the scene it creates a
 * HintTrailGraphNode, centred on the tile and at ground height. addTo rebuilds that list and
 * inserts the nodes into the scene. removeFromScene later removes each node by matching it at its
 * plane and start tile.
 */
package com.allabex.game.runetek5.graphics.hint

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.ComparableGraphNode
import com.allabex.game.runetek5.entity.hint.HintTrailComparable
import com.allabex.game.runetek5.entity.hint.HintTrailGraphNode
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.SettingsBits
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.util.Deque
import java.util.LinkedList
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class HintTrail(toolkit: AbstractToolkit, buffer: Packet, @JvmField val modelId: Int) {

    /**
     * Stays null until buildList runs; removeFromScene returns early while it is null.
     */
    @JvmField
    var hintTrialGraphNodes: Deque<HintTrailGraphNode>? = null

    /**
     * Property initializers run in declaration order, so the count is read from the buffer before
     * the arrays are sized and before init reads the offsets.
     */
    @JvmField
    val length = buffer.readSmart()

    @JvmField
    val placementX = IntArray(length)

    @JvmField
    val placementY = IntArray(length)

    init {
        val offsetX = buffer.readUShort()
        val offsetY = buffer.readUShort()
        for (index in 0 until length) {
            // Each point is the base coordinate plus one byte per axis, read in x, y order.
            placementX[index] = offsetX + buffer.readByte()
            placementY[index] = offsetY + buffer.readByte()
        }
        getStationaryModel(toolkit)
    }

    fun getStationaryModel(toolkit: AbstractToolkit): Model? {
        val mesh = Mesh.fromResource(Resource.MODEL!!, modelId) ?: return null
        // Meshes with a version below 13 are upscaled before a model is created.
        if (mesh.version < 13) {
            mesh.upscale()
        }
        // The current trailPreferenceFlags value is read at the moment the model is created.
        return toolkit.createModel(mesh, 2048, trailPreferenceFlags, 64, 768)
    }

    fun addTo(scene: Scene?) {
        // A null scene or a trail with no points adds nothing; otherwise the node list is rebuilt
        // first.
        if (scene != null && length > 0) {
            buildList(scene)
            for (trailGraphNode in hintTrialGraphNodes!!) {
                scene.addInteractive(trailGraphNode as AbstractInteractiveEntity, false)
            }
        }
    }

    fun removeFromScene(scene: Scene?) {
        if (scene == null || hintTrialGraphNodes == null) return
        for (trailGraphNode in hintTrialGraphNodes!!) {
            val plane = trailGraphNode.plane
            val startX = trailGraphNode.startX
            val startZ = trailGraphNode.startZ
            // Each node is matched through HintTrailComparable at its own plane and start
            // coordinates.
            scene.removeInteractiveOnCondition(plane.toInt(), startX.toInt(), startZ.toInt(), HintTrailComparable(trailGraphNode) as ComparableGraphNode)
        }
    }

    fun buildList(scene: Scene) {
        hintTrialGraphNodes = LinkedList()
        val map = Resource.mapRegion!!
        val settingsBits: SettingsBits = map.settingsBits
        val base: CoordGrid = Resource.mapRegion!!.baseCoordinates
        // The first point itself never gets a node, only the tiles stepped into; from (0,0) to
        // (2,1) the steps are (1,1) and (2,1).
        var previous = CoordGrid(PlayerUpdate.MY_PLAYER_PLANE, placementX[0], placementY[0])
        for (index in 1 until length) {
            val current = CoordGrid(PlayerUpdate.MY_PLAYER_PLANE, placementX[index], placementY[index])
            // Step one tile at a time towards the next placement, adding a node for each tile in the scene
            while (previous.x != current.x || previous.y != current.y) {
                if (previous.x < current.x) {
                    previous.x++
                } else if (previous.x > current.x) {
                    previous.x--
                }
                if (previous.y < current.y) {
                    previous.y++
                } else if (previous.y > current.y) {
                    previous.y--
                }
                var plane = PlayerUpdate.MY_PLAYER_PLANE
                val x = previous.x - base.x
                val y = previous.y - base.y
                // Off-scene tiles are skipped, but previous has already moved, so the walk
                // continues past them.
                if (x < 0 || x >= scene.sceneDimensionX || y < 0 || y >= scene.sceneDimensionY) continue
                // Places the node at the tile centre; scene tile 3 gives 3 * 512 + 256 = 1792.
                val absX = (x shl 9) + 256
                val absY = (y shl 9) + 256
                // Where roofs are hidden, the node's plane is raised by one, while the ground
                // height is still sampled on the player's plane.
                if (settingsBits.areRoofsHidden(x, y)) {
                    plane++
                }
                hintTrialGraphNodes!!.add(HintTrailGraphNode(scene, this, PlayerUpdate.MY_PLAYER_PLANE, plane, absX, MapRegion.tileheightForAbsolutePosition(absX, absY, PlayerUpdate.MY_PLAYER_PLANE), absY))
            }
            previous = current
        }
    }

    companion object {
        @JvmField
        var trailPreferenceFlags = 0

        @JvmStatic
        fun resetCache(preferenceFlags: Int) {
            // Only the flags change here; setTrailPreferenceFlags also clears the player model
            // caches.
            trailPreferenceFlags = preferenceFlags
        }

        @JvmStatic
        fun setTrailPreferenceFlags(trailPreferenceFlags: Int) {
            this.trailPreferenceFlags = trailPreferenceFlags
            // Each cache is locked separately while it is cleared, body first, then head.
            synchronized(PlayerAppearance.bodyModelCache) { PlayerAppearance.bodyModelCache.reset() }
            synchronized(PlayerAppearance.headModelCache) { PlayerAppearance.headModelCache.reset() }
        }
    }
}
