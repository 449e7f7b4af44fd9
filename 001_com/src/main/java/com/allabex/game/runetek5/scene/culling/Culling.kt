/*
 * Builds occluder quads ("culling clusters") from tile offsets, diagonal walls and callers' tile
 * areas, then uses them each frame to decide whether tiles, walls and bounding boxes are hidden.
 * processCulling runs once per frame before any query. It resets the frame's cluster list, filters
 * the three cluster arrays through processCullingCluster, and draws every accepted quad as two
 * triangles through FrustumCulling into a one-third-resolution buffer. isTileHidden, hideTile and
 * hideWall then project triangles through the shared projection array and ask FrustumCulling.cull,
 * returning false while fewer than 102 depth writes were made that frame. Per-tile answers are
 * cached in tileDrawCycles against scene.tileDrawCycle, and interactive clusters are rebuilt from
 * tile offsets by removeInteractiveCullingClusters, which waits while culling is not in effect.
 */
package com.allabex.game.runetek5.scene.culling

import com.allabex.game.runetek5.entity.gameobject.AbstractWall
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.tile.Tile
import com.allabex.game.runetek5.toolkit.AbstractToolkit

class Culling(@JvmField val scene: Scene) {
    /**
     * Set in init from the render.occlusion property; processCulling can turn it off for good when
     * disabledForModern is set and render.occlusion is not "true".
     */
    @JvmField var cullingEnabled: Boolean
    /**
     * Set when a cluster rebuild was asked for while culling was not in effect, so the next
     * processCulling that finds culling effective performs it.
     */
    private var clustersDirty = false
    /**
     * Frame counter so the render.cullstats line prints on every 120th frame only.
     */
    private var statTick = 0
    /**
     * Number of entries of frustumClusters accepted this frame; zeroed at the start of every
     * processCulling call, whether culling runs or not.
     */
    @JvmField var frusumCullingCursorPos: Int
    /**
     * Filled length of tileCullingCluster; createTileCullingCluster appends and nothing shown here
     * removes.
     */
    @JvmField var tileCullingClusterCount: Int
    /**
     * Gates both the per-frame pass and every hide query; while false, every query answers "not
     * hidden".
     */
    @JvmField var drawingScene = true
    /**
     * Becomes true after the first rebuild or deferral of interactive clusters; from then on each
     * addWallCulling offset change triggers a rebuild.
     */
    @JvmField var cullingClustersCleared: Boolean

    /**
     * Fixed-capacity arrays whose filled length is held in a separate counter; entries past the
     * counter are not read by processCulling.
     */
    @JvmField val tileCullingCluster: Array<CullingCluster?>
    @JvmField val interactiveCulling: Array<CullingCluster?>
    @JvmField var interactiveCullingCursorPos = 0
    @JvmField val diagonalWallCulling: Array<CullingCluster?>
    @JvmField var wallCullingCursorPosition = 0
    /**
     * Sized to the sum of the three source arrays so every cluster can be accepted in one frame
     * without overflow.
     */
    @JvmField val frustumClusters: Array<CullingCluster?>
    /**
     * Scratch output of AbstractToolkit.calculateProjection: screen x, screen y and depth. Every
     * projectedPositionHidden call overwrites it, so callers copy the values out before projecting
     * the next point.
     */
    @JvmField val projection = FloatArray(3)

    /**
     * The five visible* arrays are read index by index in parallel by processCullingCluster; an
     * entry whose visibleBelowDrawheight is -1000000 is skipped.
     */
    @JvmField var visibleAboveY: IntArray? = null
    @JvmField var visibleAboveX: IntArray? = null
    @JvmField var visibleBelowX: IntArray? = null

    @JvmField var visibleBelowY: IntArray? = null
    @JvmField var visibleBelowDrawheight: IntArray? = null
    /**
     * Width at index 0 and height at index 1, filled by accumulateViewportDimensions each frame.
     */
    @JvmField val viewport: IntArray
    /**
     * Starts at -1 so the first frame never matches and always allocates depthBuffer.
     */
    @JvmField var oneThirdViewportWidth: Int
    @JvmField var oneThirdViewportHeight: Int
    /**
     * One int per pixel at a third of viewport resolution; reset to Int.MAX_VALUE before any frame
     * that has occluders to draw.
     */
    @JvmField var depthBuffer: IntArray? = null
    @JvmField val benchmarkCulling = true
    /**
     * Copies of scene.fullTileDimension; wall clusters closer to the camera than this along their
     * facing axis are not used as occluders, and a type 4 cluster must sit more than this above
     * cameraPositionY.
     */
    @JvmField val fullTileDimensionX: Int
    @JvmField val fullTileDimensionY: Int
    @JvmField var frustumCulling: FrustumCulling? = null
    /**
     * Per plane and tile: scene.tileDrawCycle once the tile is found hidden this cycle, its
     * negation once found visible, anything else means not yet tested. One larger than the scene
     * in both directions.
     */
    @JvmField val tileDrawCycles: Array<Array<IntArray>>

    /**
     * Displacements 8 and 16 add a diagonal quad across tile (x, y) to diagonalWallCulling at
     * once. Displacements 1 and 2 only store offsets on the tile; removeInteractiveCullingClusters
     * later merges those into interactive clusters. Any other displacement stores nothing but may
     * still trigger a rebuild.
     */
    fun addWallCulling(displacement: Int, z: Int, x: Int, y: Int, cullY: Int, cullXZ: Int) {
        if (displacement == 8 || displacement == 16) {
            // Displacement 8 runs from the south-west corner (startX, startY) to the north-east
            // corner (endX, endY). Corners 0 and 1 follow the ground heights, while corners 2 and
            // 3 repeat them with cullY subtracted. With ground heights 40 and 60 and cullY 300,
            // the four heights are 40, 60, -240 and -260.
            if (displacement == 8) {
                val startX = x shl scene.tileUnits
                val endX = startX + scene.fullTileDimension
                val startY = y shl scene.tileUnits
                val endY = startY + scene.fullTileDimension
                val heightSouthWest = scene.surfaceHeightmap!![z]!!.getHeight(x, y)
                val heightNorthEast = scene.surfaceHeightmap!![z]!!.getHeight(x + 1, y + 1)
                diagonalWallCulling[wallCullingCursorPosition++] = CullingCluster(scene, 8, z, startX, endX, endX, startX, heightSouthWest, heightNorthEast, heightNorthEast - cullY, heightSouthWest - cullY, startY, endY, endY, startY)
            } else {
                // Displacement 16 mirrors the case above: x starts on the east edge and ends on
                // the west edge, so the quad spans the south-east to north-west diagonal.
                val startX = (x shl scene.tileUnits) + scene.fullTileDimension
                val endX = startX - scene.fullTileDimension
                val startY = y shl scene.tileUnits
                val endY = startY + scene.fullTileDimension
                val heightSouthEast = scene.surfaceHeightmap!![z]!!.getHeight(x + 1, y)
                val heightNorthWest = scene.surfaceHeightmap!![z]!!.getHeight(x, y + 1)
                diagonalWallCulling[wallCullingCursorPosition++] = CullingCluster(scene, displacement, z, startX, endX, endX, startX, heightSouthEast, heightNorthWest, heightNorthWest - cullY, heightSouthEast - cullY, startY, endY, endY, startY)
            }
        } else {
            // Offsets are stored on the tile object, so a missing tile is created and registered
            // with the scene first.
            var tile = scene.tiles[z][x][y]
            if (tile == null) {
                tile = Tile(z)
                scene.tiles[z][x][y] = tile
                scene.noteTileCreated(x, y)
            }
            // Type 1 keeps a height offset plus an x position inside the tile; type 2 keeps a
            // height offset plus a z position inside the tile. Those positions become the fixed
            // coordinate of the merged cluster.
            when (displacement) {
                1 -> {
                    tile.cullY = cullY.toShort()
                    tile.cullX = cullXZ.toShort()
                }
                2 -> {
                    tile.interactiveSideViewHeightOffset = cullY.toShort()
                    tile.cullZ = cullXZ.toShort()
                }
            }
            // Only after clusters have been built once; before that, the first rebuild picks up
            // all stored offsets anyway.
            if (cullingClustersCleared) {
                removeInteractiveCullingClusters()
            }
        }
    }

    fun clear() {
        removeInteractiveCullingClusters()
    }

    /**
     * Per-frame pass; must come before the hide queries of the frame, because they read
     * frustumCulling.depthWriteCount and the shared activeToolkit that it sets here. nextPlane is
     * passed to processCullingCluster to decide which clusters go through the visible-region
     * check.
     */
    fun processCulling(toolkit: AbstractToolkit, nextPlane: Int) {
        activeToolkit = toolkit
        // Once the platform flag is set, culling stays off unless render.occlusion explicitly asks
        // for it; cullingEnabled is not turned back on here.
        if (cullingEnabled && disabledForModern) {
            val occlProp = System.getProperty("render.occlusion")
            if (!(occlProp != null && occlProp.equals("true", ignoreCase = true))) {
                cullingEnabled = false
            }
        }
        // Performs a rebuild that removeInteractiveCullingClusters put off while culling was not
        // in effect.
        if (clustersDirty && effectiveCulling) {
            removeInteractiveCullingClusters()
        }
        if (cullingEnabled && drawingScene) {
            if (benchmarkCulling) {
                scene.nanoTimer.time
            }
            // The depth buffer is a third of the viewport in each direction, reallocated only when
            // that size changes. A 1280x720 viewport gives 426x240, so 102240 ints.
            activeToolkit!!.accumulateViewportDimensions(viewport)
            if (oneThirdViewportWidth != (viewport[0] / 3.0f).toInt() || (viewport[1] / 3.0f).toInt() != oneThirdViewportHeight) {
                oneThirdViewportWidth = (viewport[0] / 3.0f).toInt()
                oneThirdViewportHeight = (viewport[1] / 3.0f).toInt()
                depthBuffer = IntArray(oneThirdViewportWidth * oneThirdViewportHeight)
            }
            // Accepted clusters are collected from scratch each frame, in the order tile clusters,
            // interactive clusters, diagonal walls.
            frusumCullingCursorPos = 0
            for (index in 0 until tileCullingClusterCount) {
                processCullingCluster(activeToolkit!!, tileCullingCluster[index]!!, nextPlane)
            }
            for (index in 0 until interactiveCullingCursorPos) {
                processCullingCluster(activeToolkit!!, interactiveCulling[index]!!, nextPlane)
            }
            for (index in 0 until wallCullingCursorPosition) {
                processCullingCluster(activeToolkit!!, diagonalWallCulling[index]!!, nextPlane)
            }
            // Zeroed every frame, so queries fall back to "not hidden" whenever this frame drew
            // too little occluder coverage.
            frustumCulling!!.depthWriteCount = 0
            // The buffer is only cleared and drawn when at least one cluster survived filtering.
            if (frusumCullingCursorPos > 0) {
                var i = 0
                for (it in depthBuffer!!.indices) {
                    depthBuffer!![i++] = Int.MAX_VALUE
                }
                // state is 1 while occluder triangles are sent to cull and 2 afterwards, when
                // isCulled sends test triangles.
                frustumCulling!!.state = 1
                for (index in 0 until frusumCullingCursorPos) {
                    val cluster = frustumClusters[index]!!
                    // Each quad is drawn as triangles 0-1-3 and 1-2-3, which together cover
                    // corners 0..3. Arguments go y first, then x, then depth, the same order
                    // isCulled uses.
                    frustumCulling!!.cull(
                        cluster.projectionY[0].toInt(),
                        cluster.projectionY[1].toInt(),
                        cluster.projectionY[3].toInt(),
                        cluster.projectionX[0].toInt(),
                        cluster.projectionX[1].toInt(),
                        cluster.projectionX[3].toInt(),
                        cluster.projectionZ[0].toInt(),
                        cluster.projectionZ[1].toInt(),
                        cluster.projectionZ[3].toInt()
                    )
                    frustumCulling!!.cull(
                        cluster.projectionY[1].toInt(),
                        cluster.projectionY[2].toInt(),
                        cluster.projectionY[3].toInt(),
                        cluster.projectionX[1].toInt(),
                        cluster.projectionX[2].toInt(),
                        cluster.projectionX[3].toInt(),
                        cluster.projectionZ[1].toInt(),
                        cluster.projectionZ[2].toInt(),
                        cluster.projectionZ[3].toInt()
                    )
                }
                frustumCulling!!.state = 2
            }
            // Reading the property each frame lets the statistics be turned on without restarting.
            if (System.getProperty("render.cullstats") != null) {
                if (statTick++ % 120 == 0) {
                    System.err.println("[CullStat] depthWrites=${frustumCulling!!.depthWriteCount} clusters=$frusumCullingCursorPos tileClusters=$tileCullingClusterCount buf=${oneThirdViewportWidth}x${oneThirdViewportHeight} toolkit=${activeToolkit?.javaClass?.simpleName}")
                }
            }
            if (benchmarkCulling) {
                scene.nanoTimer.time
            }
        } else {
            // With culling off, no stale clusters from an earlier frame stay counted.
            frusumCullingCursorPos = 0
        }
    }

    /**
     * Appends a type 4 quad whose corners are (xEnd, yStart), (xStart, yStart), (xStart, yEnd) and
     * (xEnd, yEnd). Corners 0 and 3 take heightStart and corners 1 and 2 take heightEnd.
     */
    fun createTileCullingCluster(plane: Int, xEnd: Int, xStart: Int, yStart: Int, yEnd: Int, heightStart: Int, heightEnd: Int) {
        tileCullingCluster[tileCullingClusterCount++] = CullingCluster(scene, 4, plane, xEnd, xStart, xStart, xEnd, heightStart, heightEnd, heightEnd, heightStart, yStart, yStart, yEnd, yEnd)
    }

    /**
     * Projects corner cullingIndex of the cluster and stores the result as shorts in the cluster's
     * projection arrays. Returns false, storing nothing, when the corner is closer than depth 50,
     * and processCullingCluster then drops the cluster.
     */
    fun calculateProjection(cluster: CullingCluster, cullingIndex: Int): Boolean {
        if (projectedPositionHidden(cluster.tileCullingsX[cullingIndex], cluster.drawHeights[cullingIndex].toFloat(), cluster.tileCullingsZ[cullingIndex])) {
            cluster.projectionX[cullingIndex] = projection[0].toInt().toShort()
            cluster.projectionY[cullingIndex] = projection[1].toInt().toShort()
            cluster.projectionZ[cullingIndex] = projection[2].toInt().toShort()
            return true
        }
        return false
    }

    /**
     * Returns true when the projected depth is at least 50, after dividing screen x and y by 3 to
     * match the depth buffer. A nearer point returns false with projection left unscaled, and
     * callers treat that as not culled.
     */
    fun projectedPositionHidden(x: Int, y: Float, z: Int): Boolean {
        activeToolkit!!.calculateProjection(x.toFloat(), y, z.toFloat(), projection)
        if (projection[2] < 50.0f) {
            return false
        }
        projection[0] /= 3.0f
        projection[1] /= 3.0f
        return true
    }

    /**
     * Same as the float overload, for integer heights.
     */
    fun projectedPositionHidden(x: Int, y: Int, z: Int): Boolean {
        activeToolkit!!.calculateProjection(x.toFloat(), y.toFloat(), z.toFloat(), projection)
        if (projection[2] < 50.0f) {
            return false
        }
        projection[0] /= 3.0f
        projection[1] /= 3.0f
        return true
    }

    /**
     * Tests the tile's ground surface against the depth buffer and caches the answer for the
     * current scene.tileDrawCycle. With tileDrawCycle 7, a stored 7 answers true and a stored -7
     * answers false without projecting; any other value recomputes and stores 7 or -7.
     */
    fun isTileHidden(plane: Int, x: Int, y: Int): Boolean {
        if (!cullingEnabled || !drawingScene) {
            return false
        }
        if (frustumCulling!!.depthWriteCount < 102) {
            return false
        }
        val lastDrawCycle = tileDrawCycles[plane][x][y]
        if (lastDrawCycle == -scene.tileDrawCycle) {
            return false
        }
        if (scene.tileDrawCycle == lastDrawCycle) {
            return true
        }
        // When the local heightmap is the underwater one the tile is reported visible, and nothing
        // is cached.
        if (scene.localHeightmap == scene.underwaterHeightmap) {
            return false
        }
        // The surface is inset by one unit on every edge and split into triangles (SW, NE, NW) and
        // (SW, SE, NE); the tile counts as hidden only if both are culled.
        val upscaledX = x shl scene.tileUnits
        val upscaledZ = y shl scene.tileUnits
        if (isCulled(upscaledX + 1, scene.localHeightmap!![plane]!!.getHeight(x, y), upscaledZ + 1, upscaledX + -1 + scene.fullTileDimension, scene.localHeightmap!![plane]!!.getHeight(x + 1, y + 1), upscaledZ + -1 + scene.fullTileDimension, upscaledX + 1, scene.localHeightmap!![plane]!!.getHeight(x, y + 1), upscaledZ + -1 + scene.fullTileDimension) && isCulled(upscaledX + 1, scene.localHeightmap!![plane]!!.getHeight(x, y), upscaledZ + 1, upscaledX + -1 + scene.fullTileDimension, scene.localHeightmap!![plane]!!.getHeight(x + 1, y), upscaledZ + 1, upscaledX + -1 + scene.fullTileDimension, scene.localHeightmap!![plane]!!.getHeight(x + 1, y + 1), upscaledZ + -1 + scene.fullTileDimension)) {
            tileDrawCycles[plane][x][y] = scene.tileDrawCycle
            return true
        }
        tileDrawCycles[plane][x][y] = -scene.tileDrawCycle
        return false
    }

    /**
     * Adds to the surface test a box one tile wide and deep and minY tall, rising from the
     * south-west corner height; both must be hidden.
     */
    fun isTileHidden(z: Int, x: Int, y: Int, minY: Int): Boolean {
        if (!cullingEnabled || !drawingScene) {
            return false
        }
        if (frustumCulling!!.depthWriteCount < 102) {
            return false
        }
        if (!isTileHidden(z, x, y)) {
            return false
        }
        val upscaledX = x shl scene.tileUnits
        val upscaledY = y shl scene.tileUnits
        return boundaryCulled(upscaledX, scene.localHeightmap!![z]!!.getHeight(x, y), upscaledY, scene.fullTileDimension, minY, scene.fullTileDimension)
    }

    /**
     * Answers whether an object covering tiles startX..endX by startY..endY, with the given
     * bounds, is hidden; a null bounds object is never hidden.
     */
    fun hideTile(z: Int, startX: Int, endX: Int, startY: Int, endY: Int, axisAlignedBoundingBox: Silhouette?): Boolean {
        if (!cullingEnabled || !drawingScene) {
            return false
        }
        if (frustumCulling!!.depthWriteCount < 102) {
            return false
        }
        // A one-tile object runs the full surface test, which also fills the cache.
        if (endX == startX && endY == startY) {
            return isTileHidden(z, startX, startY) && hideBoundary(axisAlignedBoundingBox)
        }
        // For larger areas only the cache is read. Any tile already marked visible this cycle
        // makes the object visible, while untested tiles do not block. For a 2x2 area where tile
        // (5, 6) holds -tileDrawCycle, the answer is false without projecting anything.
        for (x in startX..endX) {
            for (y in startY..endY) {
                if (tileDrawCycles[z][x][y] == -scene.tileDrawCycle) {
                    return false
                }
            }
        }
        return hideBoundary(axisAlignedBoundingBox)
    }

    /**
     * Skipped entirely when render.wallcull is "false". The wall's own tile must pass the surface
     * test first, then the wall's shape is tested from one unit below the south-west ground height
     * up by wall.getMinY().
     */
    fun hideWall(wall: AbstractWall, z: Int, x: Int, y: Int): Boolean {
        if (!wallCullingEnabled) {
            return false
        }
        if (!cullingEnabled || !drawingScene) {
            return false
        }
        if (frustumCulling!!.depthWriteCount < 102) {
            return false
        }
        if (!isTileHidden(z, x, y)) {
            return false
        }
        val upscaledX = x shl scene.tileUnits
        val upscaledY = y shl scene.tileUnits
        val groundHeight = scene.localHeightmap!![z]!!.getHeight(x, y) - 1
        val wallDrawHeight = groundHeight + wall.getMinY()
        // Types 1, 2, 4 and 8 test a full-tile rectangle on the west, north, east and south edge,
        // each as two triangles. Types 16, 32, 64 and 128 test a half-tile box in the north-west,
        // north-east, south-east and south-west quarter. Any other type counts as hidden once the
        // tile is.
        return if (wall.cullingType.toInt() == 1) {
            isCulled(upscaledX, groundHeight, upscaledY, upscaledX, wallDrawHeight, upscaledY, upscaledX, wallDrawHeight, scene.fullTileDimension + upscaledY) && isCulled(upscaledX, groundHeight, upscaledY, upscaledX, wallDrawHeight, scene.fullTileDimension + upscaledY, upscaledX, groundHeight, scene.fullTileDimension + upscaledY)
        } else if (wall.cullingType.toInt() == 2) {
            isCulled(upscaledX, groundHeight, scene.fullTileDimension + upscaledY, scene.fullTileDimension + upscaledX, wallDrawHeight, scene.fullTileDimension + upscaledY, upscaledX, wallDrawHeight, scene.fullTileDimension + upscaledY) && isCulled(upscaledX, groundHeight, scene.fullTileDimension + upscaledY, scene.fullTileDimension + upscaledX, groundHeight, scene.fullTileDimension + upscaledY, scene.fullTileDimension + upscaledX, wallDrawHeight, scene.fullTileDimension + upscaledY)
        } else if (wall.cullingType.toInt() == 4) {
            isCulled(scene.fullTileDimension + upscaledX, groundHeight, upscaledY, scene.fullTileDimension + upscaledX, wallDrawHeight, upscaledY, scene.fullTileDimension + upscaledX, wallDrawHeight, scene.fullTileDimension + upscaledY) && isCulled(scene.fullTileDimension + upscaledX, groundHeight, upscaledY, scene.fullTileDimension + upscaledX, wallDrawHeight, scene.fullTileDimension + upscaledY, scene.fullTileDimension + upscaledX, groundHeight, scene.fullTileDimension + upscaledY)
        } else if (wall.cullingType.toInt() == 8) {
            isCulled(upscaledX, groundHeight, upscaledY, scene.fullTileDimension + upscaledX, wallDrawHeight, upscaledY, upscaledX, wallDrawHeight, upscaledY) && isCulled(upscaledX, groundHeight, upscaledY, scene.fullTileDimension + upscaledX, groundHeight, upscaledY, scene.fullTileDimension + upscaledX, wallDrawHeight, upscaledY)
        } else if (wall.cullingType.toInt() == 16) {
            boundaryCulled(upscaledX, groundHeight, scene.halfTileOffset + upscaledY, scene.halfTileOffset, wall.getMinY(), scene.halfTileOffset)
        } else if (wall.cullingType.toInt() == 32) {
            boundaryCulled(scene.halfTileOffset + upscaledX, groundHeight, scene.halfTileOffset + upscaledY, scene.halfTileOffset, wall.getMinY(), scene.halfTileOffset)
        } else if (wall.cullingType.toInt() == 64) {
            boundaryCulled(scene.halfTileOffset + upscaledX, groundHeight, upscaledY, scene.halfTileOffset, wall.getMinY(), scene.halfTileOffset)
        } else if (wall.cullingType.toInt() == 128) {
            boundaryCulled(upscaledX, groundHeight, upscaledY, scene.halfTileOffset, wall.getMinY(), scene.halfTileOffset)
        } else {
            true
        }
    }

    /**
     * The face at maxY is always tested, as two triangles. After that, only one x face and one z
     * face are tested, chosen by comparing the box minimum with the camera position. Every
     * triangle tested must be culled; the first one that is not returns false.
     */
    fun boundaryCulled(minX: Int, minY: Int, minZ: Int, sizeX: Int, sizeY: Int, sizeZ: Int): Boolean {
        val maxX = minX + sizeX
        val maxY = minY + sizeY
        val maxZ = minZ + sizeZ
        if (!isCulled(minX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ)) {
            return false
        }
        if (!isCulled(minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ)) {
            return false
        }
        // For example, with minX 1000 and cameraPositionX 1500 the face at minX is tested, and
        // with minX 2000 the face at maxX.
        if (minX < scene.cameraPositionX) {
            if (!isCulled(minX, minY, maxZ, minX, maxY, minZ, minX, maxY, maxZ)) {
                return false
            }
            if (!isCulled(minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ)) {
                return false
            }
        } else {
            if (!isCulled(maxX, minY, maxZ, maxX, maxY, minZ, maxX, maxY, maxZ)) {
                return false
            }
            if (!isCulled(maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ)) {
                return false
            }
        }
        if (minZ < scene.cameraPositionZ) {
            if (!isCulled(minX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ)) {
                return false
            }
            if (!isCulled(minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ)) {
                return false
            }
        } else {
            if (!isCulled(minX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ)) {
                return false
            }
            if (!isCulled(minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ)) {
                return false
            }
        }
        return true
    }

    /**
     * Projects the three corners in turn. Each projection overwrites the shared projection array,
     * so its values are copied to locals before the next call. Any corner nearer than depth 50
     * makes the triangle count as not culled.
     */
    fun isCulled(xA: Int, yA: Int, zA: Int, xB: Int, yB: Int, zB: Int, xC: Int, yC: Int, zC: Int): Boolean {
        if (!projectedPositionHidden(xA, yA, zA))
            return false
        val xAProj = projection[0].toInt()
        val yAProj = projection[1].toInt()
        val zAProj = projection[2].toInt()
        if (!projectedPositionHidden(xB, yB, zB))
            return false
        val xBProj = projection[0].toInt()
        val yBProj = projection[1].toInt()
        val zBProj = projection[2].toInt()
        if (!projectedPositionHidden(xC, yC, zC))
            return false
        val xCProj = projection[0].toInt()
        val yCProj = projection[1].toInt()
        val zCProj = projection[2].toInt()
        // FrustumCulling.cull takes the three y values, then the three x values, then the three
        // depths.
        return frustumCulling!!.cull(yAProj, yBProj, yCProj, xAProj, xBProj, xCProj, zAProj, zBProj, zCProj)
    }

    /**
     * Decides whether a cluster joins this frame's frustumClusters. It keeps a cluster only when
     * part of it lies in a tile inside the view frustum, the camera is far enough from it, and all
     * four corners project at depth 50 or more. Those four projections are stored on the cluster
     * for processCulling to draw.
     */
    fun processCullingCluster(toolkit: AbstractToolkit, cullingCluster: CullingCluster, plane: Int) {
        activeToolkit = toolkit
        // A cluster that overlaps any visible region is never used as an occluder
        if (visibleBelowDrawheight != null && cullingCluster.plane >= plane) {
            for (index in visibleBelowDrawheight!!.indices) {
                if (visibleBelowDrawheight!![index] == -1000000)
                    continue
                // An entry is passed over when all four corners lie beyond it on one side for draw
                // height, x or z; only an overlap on every axis returns early.
                if (cullingCluster.drawHeights[0] > visibleBelowDrawheight!![index] && cullingCluster.drawHeights[1] > visibleBelowDrawheight!![index] && cullingCluster.drawHeights[2] > visibleBelowDrawheight!![index] && cullingCluster.drawHeights[3] > visibleBelowDrawheight!![index]) {
                    continue
                }
                if (cullingCluster.tileCullingsX[0] > visibleBelowX!![index] && cullingCluster.tileCullingsX[1] > visibleBelowX!![index] && cullingCluster.tileCullingsX[2] > visibleBelowX!![index] && cullingCluster.tileCullingsX[3] > visibleBelowX!![index]) {
                    continue
                }
                if (cullingCluster.tileCullingsX[0] < visibleAboveX!![index] && cullingCluster.tileCullingsX[1] < visibleAboveX!![index] && cullingCluster.tileCullingsX[2] < visibleAboveX!![index] && cullingCluster.tileCullingsX[3] < visibleAboveX!![index]) {
                    continue
                }
                if (cullingCluster.tileCullingsZ[0] > visibleBelowY!![index] && cullingCluster.tileCullingsZ[1] > visibleBelowY!![index] && cullingCluster.tileCullingsZ[2] > visibleBelowY!![index] && cullingCluster.tileCullingsZ[3] > visibleBelowY!![index]) {
                    continue
                }
                if (cullingCluster.tileCullingsZ[0] < visibleAboveY!![index] && cullingCluster.tileCullingsZ[1] < visibleAboveY!![index] && cullingCluster.tileCullingsZ[2] < visibleAboveY!![index] && cullingCluster.tileCullingsZ[3] < visibleAboveY!![index]) {
                    continue
                }
                return
            }
        }
        // Type 1 quads lie at a single x, so one column of the visible grid is checked.
        // Subtracting the camera grid position and adding visibleTiles gives a tileInFrustum index
        // that is valid from 0 to 2*visibleTiles. With visibleTiles 25 and a cluster 3 columns
        // east of the camera, the column is 28.
        if (cullingCluster.type == 1) {
            val sceneX = scene.visibleTiles + (cullingCluster.startX - scene.cameraGridPositionX)
            if (sceneX in 0..(scene.visibleTiles + scene.visibleTiles)) {
                // Clamp the cluster's Y range to the visible area
                var sceneStartY: Int = scene.visibleTiles + (cullingCluster.startY - scene.cameraGridPositionY)
                if (sceneStartY < 0) {
                    sceneStartY = 0
                } else if (sceneStartY > scene.visibleTiles + scene.visibleTiles) {
                    return
                }
                var sceneEndY: Int = scene.visibleTiles + (cullingCluster.endY - scene.cameraGridPositionY)
                if (sceneEndY > scene.visibleTiles + scene.visibleTiles) {
                    sceneEndY = scene.visibleTiles + scene.visibleTiles
                } else if (sceneEndY < 0) {
                    return
                }
                var onScreen = false
                for (y in sceneStartY..sceneEndY) {
                    if (scene.tileInFrustum[sceneX][y]) {
                        onScreen = true
                        break
                    }
                }
                // World-space distance from the camera to the quad's x position. A quad less than
                // one tile away, on either side, is not used.
                var cameraOffsetX = scene.cameraPositionX.toFloat() - cullingCluster.tileCullingsX[0]
                if (cameraOffsetX < 0.0f) {
                    cameraOffsetX *= -1.0f
                }
                if (onScreen && cameraOffsetX >= fullTileDimensionX && calculateProjection(cullingCluster, 0) && calculateProjection(cullingCluster, 1) && calculateProjection(cullingCluster, 2) && calculateProjection(cullingCluster, 3)) {
                    frustumClusters[frusumCullingCursorPos++] = cullingCluster
                }
            }
        } else if (cullingCluster.type == 2) {
            // Type 2 quads lie at a single z, so the same checks run along one row instead of one
            // column.
            val y = scene.visibleTiles + (cullingCluster.startY - scene.cameraGridPositionY)
            if (y < 0 || y > scene.visibleTiles + scene.visibleTiles) {
                return
            }
            var sceneStartX: Int = scene.visibleTiles + (cullingCluster.startX - scene.cameraGridPositionX)
            if (sceneStartX < 0) {
                sceneStartX = 0
            } else if (sceneStartX > scene.visibleTiles + scene.visibleTiles) {
                return
            }
            var sceneEndX: Int = scene.visibleTiles + (cullingCluster.endX - scene.cameraGridPositionX)
            if (sceneEndX > scene.visibleTiles + scene.visibleTiles) {
                sceneEndX = scene.visibleTiles + scene.visibleTiles
            } else if (sceneEndX < 0) {
                return
            }
            var onScreen = false
            for (x in sceneStartX..sceneEndX) {
                if (scene.tileInFrustum[x][y]) {
                    onScreen = true
                    break
                }
            }
            // World-space distance from the camera to the quad's z position, again requiring at
            // least one tile.
            var cameraOffsetY = scene.cameraPositionZ.toFloat() - cullingCluster.tileCullingsZ[0]
            if (cameraOffsetY < 0.0f) {
                cameraOffsetY *= -1.0f
            }
            if (onScreen && cameraOffsetY >= fullTileDimensionX && calculateProjection(cullingCluster, 0) && calculateProjection(cullingCluster, 1) && calculateProjection(cullingCluster, 2) && calculateProjection(cullingCluster, 3)) {
                frustumClusters[frusumCullingCursorPos++] = cullingCluster
            }
        } else if (cullingCluster.type != 16 && cullingCluster.type != 8) {
            if (cullingCluster.type == 4) {
                // A type 4 quad is only used when its first corner's draw height exceeds the
                // camera's y by more than one tile.
                val cameraHeightOffset = cullingCluster.drawHeights[0] - scene.cameraPositionY
                if (cameraHeightOffset <= fullTileDimensionY) {
                    return
                }
                var sceneStartY: Int = scene.visibleTiles + (cullingCluster.startY - scene.cameraGridPositionY)
                if (sceneStartY < 0) {
                    sceneStartY = 0
                } else if (sceneStartY > scene.visibleTiles + scene.visibleTiles) {
                    return
                }
                var sceneEndY: Int = scene.visibleTiles + (cullingCluster.endY - scene.cameraGridPositionY)
                if (sceneEndY > scene.visibleTiles + scene.visibleTiles) {
                    sceneEndY = scene.visibleTiles + scene.visibleTiles
                } else if (sceneEndY < 0) {
                    return
                }
                var sceneStartX: Int = scene.visibleTiles + (cullingCluster.startX - scene.cameraGridPositionX)
                if (sceneStartX < 0) {
                    sceneStartX = 0
                } else if (sceneStartX > scene.visibleTiles + scene.visibleTiles) {
                    return
                }
                var sceneEndX: Int = scene.visibleTiles + (cullingCluster.endX - scene.cameraGridPositionX)
                if (sceneEndX > scene.visibleTiles + scene.visibleTiles) {
                    sceneEndX = scene.visibleTiles + scene.visibleTiles
                } else if (sceneEndX < 0) {
                    return
                }
                var onScreen = false
                for (x in sceneStartX..sceneEndX) {
                    for (y in sceneStartY..sceneEndY) {
                        if (scene.tileInFrustum[x][y]) {
                            onScreen = true
                            break
                        }
                    }
                }
                if (onScreen && calculateProjection(cullingCluster, 0) && calculateProjection(cullingCluster, 1) && calculateProjection(cullingCluster, 2) && calculateProjection(cullingCluster, 3)) {
                    frustumClusters[frusumCullingCursorPos++] = cullingCluster
                }
            }
        } else {
            // Diagonal quads check only their starting tile, and they are used when the camera is
            // at least a tile away on either axis.
            val startX = scene.visibleTiles + (cullingCluster.startX - scene.cameraGridPositionX)
            if (startX !in 0..(scene.visibleTiles + scene.visibleTiles)) {
                return
            }
            val startY = scene.visibleTiles + (cullingCluster.startY - scene.cameraGridPositionY)
            if (startY >= 0 && startY <= (scene.visibleTiles + scene.visibleTiles) && scene.tileInFrustum[startX][startY]) {
                var cameraOffsetX = scene.cameraPositionX.toFloat() - cullingCluster.tileCullingsX[0]
                if (cameraOffsetX < 0.0f) {
                    cameraOffsetX *= -1.0f
                }
                var cameraOffsetY = scene.cameraPositionZ.toFloat() - cullingCluster.tileCullingsZ[0]
                if (cameraOffsetY < 0.0f) {
                    cameraOffsetY *= -1.0f
                }
                if ((cameraOffsetX >= fullTileDimensionX || cameraOffsetY >= fullTileDimensionX) && calculateProjection(cullingCluster, 0) && calculateProjection(cullingCluster, 1) && calculateProjection(cullingCluster, 2) && calculateProjection(cullingCluster, 3)) {
                    frustumClusters[frusumCullingCursorPos++] = cullingCluster
                }
            }
        }
    }

    /**
     * For diagonal walls, the first cluster of the same type and plane whose start or end
     * coordinates match (x, y) is removed by shifting the later entries down one place. Other
     * displacements clear the tile's height offset and rebuild all interactive clusters.
     */
    fun removeCullingCluster(displacement: Int, z: Int, x: Int, y: Int) {
        if (displacement == 8 || displacement == 16) {
            for (clusterIndex in 0 until wallCullingCursorPosition) {
                val wallCluster = diagonalWallCulling[clusterIndex]!!
                if (wallCluster.type == displacement && z == wallCluster.plane && ((x == wallCluster.startX && y == wallCluster.startY) || (x == wallCluster.endX && y == wallCluster.endY))) {
                    System.arraycopy(diagonalWallCulling, clusterIndex + 1, diagonalWallCulling, clusterIndex, diagonalWallCulling.size - (clusterIndex + 1))
                    wallCullingCursorPosition--
                    break
                }
            }
        } else {
            val tile = scene.tiles[z][x][y]
            if (tile != null) {
                if (displacement == 1) {
                    // Only the height offset is zeroed; the rebuild seeds clusters only from tiles
                    // whose offset is non-zero, so the x position left behind no longer produces a
                    // cluster.
                    tile.cullY = 0
                } else if (displacement == 2) {
                    tile.interactiveSideViewHeightOffset = 0
                }
            }
            removeInteractiveCullingClusters()
        }
    }

    /**
     * Converts the silhouette's min and max corners into the origin-and-size form boundaryCulled
     * expects; null counts as not hidden.
     */
    fun hideBoundary(axisAlignedBoundingBox: Silhouette?): Boolean {
        return if (axisAlignedBoundingBox == null) false else boundaryCulled(axisAlignedBoundingBox.minX, axisAlignedBoundingBox.minY, axisAlignedBoundingBox.minZ, axisAlignedBoundingBox.maxX - axisAlignedBoundingBox.minX, axisAlignedBoundingBox.maxY - axisAlignedBoundingBox.minY, axisAlignedBoundingBox.maxZ - axisAlignedBoundingBox.minZ)
    }

    /**
     * Despite the name, this rebuilds every interactive cluster from tile offsets. It uses the
     * offset's sign as a mark: all positive offsets are negated first, each negative tile then
     * seeds a run of matching neighbours, and the run is flipped back to positive so its other
     * tiles do not seed again.
     */
    fun removeInteractiveCullingClusters() {
        for (index in 0 until interactiveCullingCursorPos) {
            interactiveCulling[index] = null
        }
        interactiveCullingCursorPos = 0

        // Culling is not in effect: defer rebuilding the clusters until it is
        if (!effectiveCulling) {
            clustersDirty = true
            cullingClustersCleared = true
            return
        }

        // Negate every positive offset to mark the tile as not yet merged into a cluster
        clustersDirty = false
        for (scenePlane in 0 until scene.regionSizeZ) {
            for (sceneY in 0 until scene.sceneDimensionX) {
                for (sceneX in 0 until scene.sceneDimensionY) {
                    val tile = scene.tiles[scenePlane][sceneX][sceneY]
                    if (tile != null) {
                        if (tile.cullY > 0) {
                            tile.cullY = (tile.cullY * -1).toShort()
                        }
                        if (tile.interactiveSideViewHeightOffset > 0) {
                            tile.interactiveSideViewHeightOffset = (tile.interactiveSideViewHeightOffset * -1).toShort()
                        }
                    }
                }
            }
        }

        for (scenePlane in 0 until scene.regionSizeZ) {
            for (sceneY in 0 until scene.sceneDimensionX) {
                for (sceneX in 0 until scene.sceneDimensionY) {
                    val tile = scene.tiles[scenePlane][sceneX][sceneY]
                    if (tile != null) {
                        // When the plane-0 tile at this position has a bridge, cluster heights are
                        // read from the plane above.
                        val hasBridge = scene.tiles[0][sceneX][sceneY] != null && scene.tiles[0][sceneX][sceneY]!!.bridge != null
                        // A type 1 run grows along y through tiles with the same still-negated
                        // height offset and the same cullX. Both the next tile's height and the
                        // one after it must equal the seed height.
                        if (tile.cullY < 0) {
                            var yStart = sceneY
                            var yEnd = sceneY
                            val zEnd = scenePlane
                            var nextTile = if (sceneY > 0) scene.tiles[scenePlane][sceneX][sceneY - 1] else null
                            val count = scene.surfaceHeightmap!![scenePlane]!!.getHeight(sceneX, sceneY)
                            while (nextTile != null && nextTile.cullY < 0 && nextTile.cullY == tile.cullY && nextTile.cullX == tile.cullX) {
                                if (count != scene.surfaceHeightmap!![scenePlane]!!.getHeight(sceneX, yStart - 1)) {
                                    break
                                }
                                if (yStart - 1 > 0 && count != scene.surfaceHeightmap!![scenePlane]!!.getHeight(sceneX, yStart - 2)) {
                                    break
                                }
                                // Growth stops once the run spans more than 10 tiles beyond the
                                // seed, so a run covers at most 12 tiles.
                                if (yEnd - yStart > 10) {
                                    break
                                }
                                yStart--
                                nextTile = if (yStart > 0) scene.tiles[scenePlane][sceneX][yStart - 1] else null
                            }
                            nextTile = if (yEnd + 1 < scene.sceneDimensionY) scene.tiles[scenePlane][sceneX][yEnd + 1] else null
                            while (yEnd < scene.sceneDimensionY && nextTile != null && nextTile.cullY < 0 && nextTile.cullY == tile.cullY && nextTile.cullX == tile.cullX) {
                                if (count != scene.surfaceHeightmap!![scenePlane]!!.getHeight(sceneX, yEnd + 1)) {
                                    break
                                }
                                if (yEnd + 1 < scene.sceneDimensionY && count != scene.surfaceHeightmap!![scenePlane]!!.getHeight(sceneX, yEnd + 2)) {
                                    break
                                }
                                if (yEnd - yStart > 10) {
                                    break
                                }
                                yEnd++
                                nextTile = if (yEnd + 1 < scene.sceneDimensionY) scene.tiles[scenePlane][sceneX][yEnd + 1] else null
                            }
                            val highestSouthWest = scene.surfaceHeightmap!![if (hasBridge) scenePlane + 1 else scenePlane]!!.getHeight(sceneX, yStart)
                            // tile.cullY is still negated here, so adding it lowers the value. A
                            // stored offset of 300 gives a top height of ground minus 300,
                            // matching addWallCulling.
                            val culledHeightSW = highestSouthWest + tile.cullY
                            val highestNorthWest = scene.surfaceHeightmap!![if (hasBridge) scenePlane + 1 else scenePlane]!!.getHeight(sceneX, yEnd + 1)
                            val culledHeightNW = highestNorthWest + tile.cullY
                            val mainX = sceneX shl scene.tileUnits
                            val tileEndY2 = yStart shl scene.tileUnits
                            val worldYEnd = (yEnd shl scene.tileUnits) + scene.fullTileDimension
                            // All four corners share x = tile origin + cullX. The quad spans from
                            // the south edge of the first tile in the run to the north edge of the
                            // last.
                            interactiveCulling[interactiveCullingCursorPos++] = CullingCluster(scene, 1, scenePlane, mainX + tile.cullX, mainX + tile.cullX, mainX + tile.cullX, mainX + tile.cullX, highestSouthWest, highestNorthWest, culledHeightNW, culledHeightSW, tileEndY2, worldYEnd, worldYEnd, tileEndY2)
                            // zEnd equals scenePlane, so this flips only the current plane's run
                            // back to positive.
                            for (tilePlane in scenePlane..zEnd) {
                                for (tileY in yStart..yEnd) {
                                    scene.tiles[tilePlane][sceneX][tileY]!!.cullY = (scene.tiles[tilePlane][sceneX][tileY]!!.cullY * -1).toShort()
                                }
                            }
                        }
                        // A type 2 run grows along x in the same way, matching the side height
                        // offset and cullZ.
                        if (tile.interactiveSideViewHeightOffset < 0) {
                            var xStart = sceneX
                            var xEnd = sceneX
                            val zEnd = scenePlane
                            var nextTile = if (sceneX > 0) scene.tiles[scenePlane][sceneX - 1][sceneY] else null
                            val drawHeight = scene.surfaceHeightmap!![scenePlane]!!.getHeight(sceneX, sceneY)
                            while (nextTile != null && nextTile.interactiveSideViewHeightOffset < 0 && nextTile.interactiveSideViewHeightOffset == tile.interactiveSideViewHeightOffset && nextTile.cullZ == tile.cullZ) {
                                if (drawHeight != scene.surfaceHeightmap!![scenePlane]!!.getHeight(xStart - 1, sceneY)) {
                                    break
                                }
                                if (xStart - 1 > 0 && drawHeight != scene.surfaceHeightmap!![scenePlane]!!.getHeight(xStart - 2, sceneY)) {
                                    break
                                }
                                if (xEnd - xStart > 10) {
                                    break
                                }
                                xStart--
                                nextTile = if (xStart > 0) scene.tiles[scenePlane][xStart - 1][sceneY] else null
                            }
                            nextTile = if (xEnd + 1 < scene.sceneDimensionX) scene.tiles[scenePlane][xEnd + 1][sceneY] else null
                            while (xEnd < scene.sceneDimensionX && nextTile != null && nextTile.interactiveSideViewHeightOffset < 0 && nextTile.interactiveSideViewHeightOffset == tile.interactiveSideViewHeightOffset && nextTile.cullZ == tile.cullZ) {
                                if (drawHeight != scene.surfaceHeightmap!![scenePlane]!!.getHeight(xEnd + 1, sceneY)) {
                                    break
                                }
                                if (xEnd + 1 < scene.sceneDimensionX) {
                                    if (drawHeight != scene.surfaceHeightmap!![scenePlane]!!.getHeight(xEnd + 2, sceneY)) {
                                        break
                                    }
                                }
                                if (xEnd - xStart > 10) {
                                    break
                                }
                                xEnd++
                                nextTile = if (xEnd + 1 < scene.sceneDimensionX) scene.tiles[scenePlane][xEnd + 1][sceneY] else null
                            }
                            val heightSouthWest = scene.surfaceHeightmap!![if (hasBridge) scenePlane + 1 else scenePlane]!!.getHeight(xStart, sceneY)
                            val culledHeightSW = heightSouthWest + tile.interactiveSideViewHeightOffset
                            val heightSouthEast = scene.surfaceHeightmap!![if (hasBridge) scenePlane + 1 else scenePlane]!!.getHeight(xEnd + 1, sceneY)
                            val culledHeightSE = heightSouthEast + tile.interactiveSideViewHeightOffset
                            val startX = xStart shl scene.tileUnits
                            val endX = (xEnd shl scene.tileUnits) + scene.fullTileDimension
                            val startY = sceneY shl scene.tileUnits
                            // All four corners share z = tile origin + cullZ, running from the
                            // west edge of the first tile in the run to the east edge of the last.
                            interactiveCulling[interactiveCullingCursorPos++] = CullingCluster(scene, 2, scenePlane, startX, endX, endX, startX, heightSouthWest, heightSouthEast, culledHeightSE, culledHeightSW, startY + tile.cullZ, startY + tile.cullZ, startY + tile.cullZ, startY + tile.cullZ)
                            for (tilePlane in scenePlane..zEnd) {
                                for (tileX in xStart..xEnd) {
                                    val tileAtPoint = scene.tiles[tilePlane][tileX][sceneY]!!
                                    tileAtPoint.interactiveSideViewHeightOffset = (scene.tiles[tilePlane][tileX][sceneY]!!.interactiveSideViewHeightOffset * -1).toShort()
                                }
                            }
                        }
                    }
                }
            }
        }
        cullingClustersCleared = true
    }

    /**
     * Culling is in effect when it is enabled and either the platform flag is clear or
     * render.occlusion was "true" when the class loaded.
     */
    private val effectiveCulling: Boolean
        get() = cullingEnabled && (!disabledForModern || OCCLUSION_REQUESTED)

    companion object {
        // Shared by every instance; set by processCulling and processCullingCluster, and read by
        // the projection helpers, which therefore need one of those to have run first.
        @JvmField var activeToolkit: AbstractToolkit? = null
        // Read once when the class loads: wall culling is on unless render.wallcull is "false".
        @JvmField var wallCullingEnabled = !(System.getProperty("render.wallcull")?.equals("false", ignoreCase = true) ?: false)
        @JvmStatic var disabledForModern = false
        // Read once when the class loads, unlike processCulling, which reads the property again
        // each frame.
        private val OCCLUSION_REQUESTED = System.getProperty("render.occlusion")?.equals("true", ignoreCase = true) ?: false
    }

    init {
        // Recomputed at the end of init, where disabledForModern is also taken into account.
        cullingEnabled = !(System.getProperty("render.occlusion")?.equals("false", ignoreCase = true) ?: false)
        oneThirdViewportWidth = -1
        oneThirdViewportHeight = -1
        viewport = IntArray(2)
        fullTileDimensionX = scene.fullTileDimension
        fullTileDimensionY = scene.fullTileDimension
        tileCullingCluster = arrayOfNulls(509)
        tileCullingClusterCount = 0
        interactiveCulling = arrayOfNulls(2034)
        diagonalWallCulling = arrayOfNulls(1027)
        frustumClusters = arrayOfNulls(tileCullingCluster.size + interactiveCulling.size + diagonalWallCulling.size)
        frusumCullingCursorPos = 0
        // One slot larger than the scene in x and y, sized per plane.
        tileDrawCycles = Array(scene.regionSizeZ) {
            Array(scene.sceneDimensionX + 1) {
                IntArray(scene.sceneDimensionY + 1)
            }
        }
        cullingClustersCleared = false
        // Final value: off when render.occlusion is "false", and otherwise off under
        // disabledForModern unless render.occlusion is "true".
        cullingEnabled = !(System.getProperty("render.occlusion")?.equals("false", ignoreCase = true) ?: false) && (!disabledForModern || (System.getProperty("render.occlusion")?.equals("true", ignoreCase = true) ?: false))
        // frustumCulling exists only when culling starts enabled.
        if (cullingEnabled) {
            frustumCulling = FrustumCulling(this)
        }
    }
}
