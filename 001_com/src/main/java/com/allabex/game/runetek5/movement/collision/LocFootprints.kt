/*
 * Builds, for each scene tile, a 64 by 64 bit mask of blocked cells, stored as one long per row.
 * It gets the mask by rasterizing the models of nearby walls, ground decorations and interactive
 * locs, and uses the collision flags where no model covers them. update spends a small time budget
 * each cycle on the tiles nearest the focus, ensureAround fills every unbuilt tile in a box
 * without sampling new models, and buildNow samples with no deadline. All builds share one set of
 * scratch fields and samplingDeadline, so builds must not overlap. Sampled loc masks live in an
 * LRU cache, and loc add or remove events, the periodic recheck and cache eviction invalidate the
 * grid tiles a loc can reach.
 */
package com.allabex.game.runetek5.movement.collision

import com.allabex.game.runetek5.config.`object`.NonBlockingLocs
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.AbstractGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.AbstractWall
import com.allabex.game.runetek5.entity.gameobject.AnimatedGameObject
import com.allabex.game.runetek5.entity.gameobject.AnimatedGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.AnimatedInteractiveObject
import com.allabex.game.runetek5.entity.gameobject.AnimatedWall
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.graphics.modern.grass.Foliage
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.CollisionFlag
import com.allabex.game.runetek5.scene.CollisionMap
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.SceneGraph
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.tile.Tile
import com.allabex.game.runetek5.toolkit.AbstractToolkit

object LocFootprints {
    /**
     * Exposes flagsAt as a TileFlags so callers can read the merged collision and overlay flags.
     */
    @JvmField val flags = TileFlags(::flagsAt)

    /**
     * Grid for the followed scene. It is replaced on a scene change and set to null when there is
     * no scene or the plane is out of range, so readers must handle null.
     */
    @JvmStatic
    var grid: FootprintGrid? = null
        private set

    /**
     * Per-cycle statistics, zeroed at the start of each update. ensureAround also adds to them, so
     * they cover everything since the last update; failures is never reset.
     */
    var buildsThisCycle = 0
        private set
    var standInsThisCycle = 0
        private set
    var buildNanosThisCycle = 0L
        private set
    var samplesThisCycle = 0
        private set
    var slowestSampleNanos = 0L
        private set
    var failures = 0
        private set

    /**
     * Scene, plane and per-plane data bound by the last follow() call; build and flagsAt read
     * them.
     */
    private var scene: Scene? = null
    private var plane = NO_PLANE
    private var collisionMap: CollisionMap? = null
    private var types: ObjectTypeList? = null
    private var toolkit: AbstractToolkit? = null

    private var cyclesSinceRecheck = 0
    /**
     * Nanotime past which maskOf stops sampling and returns PENDING. It holds NO_SAMPLING outside
     * update and buildNow, so a cache miss at any other time is always deferred.
     */
    private var samplingDeadline = NO_SAMPLING
    /**
     * Scratch state for the build in progress. deferred marks a pending mask, the covered flags
     * record that a sampled model covers the target tile's own loc, fillWhole forces a fully
     * blocked tile, and coveredWalls holds wall edge bits already drawn by models.
     */
    private var deferred = false
    private var objectCovered = false
    private var decorationCovered = false
    private var fillWhole = false
    private var coveredWalls = 0

    /**
     * One 64-bit row per cell row of the tile being built. Bit 0 is the west column, bit 63 the
     * east one, and row 0 is the south edge.
     */
    private val tileRows = LongArray(64)
    /**
     * Interactives already added in this build, compared by identity, so a loc reached from
     * several tiles is rasterized only once.
     */
    private val seenInteractives = mutableListOf<SceneGraphEntity>()
    private val rasterizer = BandRasterizer()

    // Access-ordered cache of sampled loc masks; an evicted watched mask gets its tiles rebuilt.
    private val masks = object : LinkedHashMap<SceneGraphEntity, LocMask>(MASK_CACHE_SIZE, MASK_CACHE_LOAD, true) {
        // Evicts once the map holds more than 768 entries. A watched mask, meaning animated or
        // still waiting for its model, invalidates its reach so those tiles are rebuilt and the
        // loc is sampled again instead of silently losing its entry.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<SceneGraphEntity, LocMask>?): Boolean {
            if (size <= MASK_CACHE_SIZE) return false
            val mask = eldest?.value
            if (mask != null && mask.watched) rebuildReach(mask)
            return true
        }
    }

    /**
     * Called once per cycle. It zeroes the statistics, follows the region and plane, moves the
     * grid focus to the tile under the position, and every RECHECK_CYCLES (50) cycles rechecks
     * watched masks. It then walks the 49 ring offsets nearest first, skips final tiles, and
     * builds at most BUILDS_PER_CYCLE (3) within a 1 ms sampling budget. A build that needs a
     * model after the deadline returns false without storing and ends the cycle. The finally block
     * restores NO_SAMPLING so that nothing outside this loop samples.
     */
    @JvmStatic
    fun update(region: MapRegion, plane: Int, sceneX: Double, sceneZ: Double) {
        buildsThisCycle = 0
        standInsThisCycle = 0
        buildNanosThisCycle = 0L
        samplesThisCycle = 0
        slowestSampleNanos = 0L

        val grid = follow(region, plane) ?: return
        val tileX = tileOf(sceneX)
        val tileZ = tileOf(sceneZ)
        grid.focusTileX = tileX
        grid.focusTileZ = tileZ

        if (++cyclesSinceRecheck >= RECHECK_CYCLES) {
            cyclesSinceRecheck = 0
            recheck()
        }

        val started = System.nanoTime()
        samplingDeadline = started + BUILD_BUDGET_NANOS
        var built = 0
        try {
            for (i in RING_X.indices) {
                val x = tileX + RING_X[i]
                val z = tileZ + RING_Z[i]
                if (grid.isFinal(x, z)) continue
                if (!build(x, z, standInAllowed = false)) break
                // The deadline is checked again after a build because one build can sample several
                // models.
                if (++built >= BUILDS_PER_CYCLE || System.nanoTime() > samplingDeadline) break
            }
        } finally {
            samplingDeadline = NO_SAMPLING
        }
        buildsThisCycle += built
        buildNanosThisCycle += System.nanoTime() - started
    }

    @JvmStatic
    fun ensureAround(region: MapRegion, plane: Int, sceneX: Double, sceneZ: Double, reach: Double): FootprintGrid? {
        val grid = follow(region, plane) ?: return null
        val started = System.nanoTime()
        val minX = tileOf(sceneX - reach)
        val maxX = tileOf(sceneX + reach)
        val minZ = tileOf(sceneZ - reach)
        val maxZ = tileOf(sceneZ + reach)
        for (x in minX..maxX) {
            for (z in minZ..maxZ) {
                if (grid.isBuilt(x, z)) continue
                build(x, z, standInAllowed = true)
                if (grid.isFinal(x, z)) buildsThisCycle++ else standInsThisCycle++
            }
        }
        buildNanosThisCycle += System.nanoTime() - started
        return grid
    }

    /**
     * Forwards the change to WasdOverlay even for a graph of another scene, but invalidates tiles
     * only for the followed scene. Nothing happens when the graph's overlay is hidden.
     */
    @JvmStatic
    fun onLocAdded(graph: SceneGraph, map: CollisionMap?, type: ObjectType, tileX: Int, tileY: Int, shape: Int, rotation: Int) {
        if (graph.overlayHidden) return
        WasdOverlay.add(map, type, tileX, tileY, shape, rotation)
        if (graph.scene === scene) invalidateAround(type, tileX, tileY, rotation)
    }

    @JvmStatic
    fun onLocRemoved(graph: SceneGraph, map: CollisionMap?, type: ObjectType, tileX: Int, tileY: Int, shape: Int, rotation: Int) {
        if (graph.overlayHidden) return
        WasdOverlay.remove(map, type, tileX, tileY, shape, rotation)
        if (graph.scene === scene) invalidateAround(type, tileX, tileY, rotation)
    }

    /**
     * Builds one tile with a deadline that is never passed, so every uncached model is sampled.
     * Returns false only when there is no grid, scene or tile plane.
     */
    fun buildNow(tileX: Int, tileZ: Int): Boolean {
        samplingDeadline = Long.MAX_VALUE
        return try {
            build(tileX, tileZ, standInAllowed = false)
        } finally {
            samplingDeadline = NO_SAMPLING
        }
    }

    /**
     * Returns the static collision flags ORed with the wasdFlags overlay at a world tile, after
     * subtracting the map offset. With no map, or outside it, the result is EMPTY's flag. Where
     * the overlay array is smaller than the map, the overlay counts as 0.
     */
    fun flagsAt(tileX: Int, tileY: Int): Int {
        val map = collisionMap ?: return CollisionFlag.EMPTY.flag
        val x = tileX - map.offsetX
        val y = tileY - map.offsetY
        if (x < 0 || y < 0 || x >= map.sizeX || y >= map.sizeY) return CollisionFlag.EMPTY.flag
        val dynamic = map.wasdFlags
        val overlay = if (x < dynamic.size && y < dynamic[x].size) dynamic[x][y] else 0
        return map.collisionFlags[x][y] or overlay
    }

    /**
     * With a missing scene or an out-of-range plane, this clears everything. A new scene gets a
     * fresh grid sized to its dimensions and an empty mask cache. A plane change on the same scene
     * keeps the cache but invalidates every grid tile. The collision map, loc types and toolkit
     * are read again on every call.
     */
    private fun follow(region: MapRegion, plane: Int): FootprintGrid? {
        val live = region.scene
        if (live == null || plane !in live.surfaceTiles.indices) {
            scene = null
            grid = null
            collisionMap = null
            masks.clear()
            return null
        }
        if (live !== scene) {
            scene = live
            grid = FootprintGrid(live.sceneDimensionX, live.sceneDimensionY)
            masks.clear()
            this.plane = plane
        } else if (plane != this.plane) {
            this.plane = plane
            grid?.invalidateAll()
        }
        collisionMap = region.collisionMaps.getOrNull(plane)
        types = region.loctypeList
        toolkit = Renderers.activeToolkit
        return grid
    }

    /**
     * Invalidates the loc's footprint plus INVALIDATION_MARGIN tiles on each side, since a model
     * can overhang that far. An odd rotation swaps the sizes: a 3x2 type at (10,20) with rotation
     * 1 spans 2 by 3, so tiles x 8..13 and z 18..24 are invalidated.
     */
    private fun invalidateAround(type: ObjectType, tileX: Int, tileY: Int, rotation: Int) {
        val grid = grid ?: return
        val walkable = rotation and 1 == 1
        val sizeX = if (walkable) type.sizeY else type.sizeX
        val sizeZ = if (walkable) type.sizeX else type.sizeY
        invalidateTiles(grid, tileX - INVALIDATION_MARGIN, tileY - INVALIDATION_MARGIN,
            tileX + sizeX - 1 + INVALIDATION_MARGIN, tileY + sizeZ - 1 + INVALIDATION_MARGIN)
    }

    private fun invalidateTiles(grid: FootprintGrid, minX: Int, minZ: Int, maxX: Int, maxZ: Int) {
        for (x in minX..maxX) for (z in minZ..maxZ) grid.invalidate(x, z)
    }

    /**
     * An animated loc whose resolved model id or customisation object has changed is dropped and
     * its reach invalidated. Otherwise a mask still waiting for its model spends one retry per
     * recheck while the model is uncached. Once the model is cached, the mask is dropped so the
     * next build samples it. Removal goes through the iterator so the loop stays valid.
     */
    private fun recheck() {
        val iterator = masks.entries.iterator()
        while (iterator.hasNext()) {
            val (key, mask) = iterator.next()
            if (!mask.watched) continue
            val animated = mask.animated
            val changed = animated != null &&
                (ModelSampler.resolve(animated) != mask.resolvedId ||
                    animated.locCustomisation !== mask.customisation)
            if (!changed && (mask.modelRetries == 0 || !modelReady(key))) {
                if (mask.modelRetries > 0) mask.modelRetries--
                continue
            }
            iterator.remove()
            rebuildReach(mask)
        }
    }

    /**
     * Invalidates the tiles the mask was sampled for, widened by the margin.
     */
    private fun rebuildReach(mask: LocMask) {
        val grid = grid ?: return
        invalidateTiles(grid, mask.minTileX - INVALIDATION_MARGIN, mask.minTileZ - INVALIDATION_MARGIN,
            mask.maxTileX + INVALIDATION_MARGIN, mask.maxTileZ + INVALIDATION_MARGIN)
    }

    private fun build(tileX: Int, tileZ: Int, standInAllowed: Boolean): Boolean {
        val grid = grid ?: return false
        val scene = scene ?: return false
        val tiles = scene.surfaceTiles?.getOrNull(plane) ?: return false

        tileRows.fill(0L)
        objectCovered = false
        decorationCovered = false
        fillWhole = false
        coveredWalls = 0
        deferred = false
        seenInteractives.clear()
        try {
            gather(tiles, tileX, tileZ)
            if (deferred && !standInAllowed) return false
        } catch (e: RuntimeException) {
            noteFailure("footprint of tile $tileX,$tileZ fell back to its flags", e)
            tileRows.fill(0L)
            objectCovered = false
            decorationCovered = false
            fillWhole = false
            coveredWalls = 0
            deferred = false
        }
        val flags = flagsAt(tileX, tileZ)
        val flagsUncovered = flags and CollisionFlag.OBJ.flag != 0 && !objectCovered
        val decoFlagsUncovered = flags and CollisionFlag.BLOCKED_DECO.flag != 0 && !decorationCovered
        if (fillWhole || flags and CollisionFlag.BLOCKED.flag != 0 || flagsUncovered || decoFlagsUncovered) {
            tileRows.fill(-1L)
        } else {
            paintWallStrips(flags and WallEdges.ALL_WALLS and coveredWalls.inv())
        }
        grid.store(tileX, tileZ, tileRows, deferred)
        return true
    }

    /**
     * Visits the tiles within OVERHANG_TILES of the target, clamped to the plane's arrays, so
     * models up to two tiles away that overhang into the target are included. Each tile's
     * interactives form a chain linked through child.
     */
    private fun gather(tiles: Array<Array<Tile?>>, tileX: Int, tileZ: Int) {
        val minX = (tileX - OVERHANG_TILES).coerceAtLeast(0)
        val maxX = (tileX + OVERHANG_TILES).coerceAtMost(tiles.size - 1)
        for (tx in minX..maxX) {
            val column = tiles[tx]
            val minZ = (tileZ - OVERHANG_TILES).coerceAtLeast(0)
            val maxZ = (tileZ + OVERHANG_TILES).coerceAtMost(column.size - 1)
            for (tz in minZ..maxZ) {
                val tile = column[tz] ?: continue
                addWall(tile.primaryWall, tile, tx, tz, tileX, tileZ)
                addWall(tile.secondaryWall, tile, tx, tz, tileX, tileZ)
                addDecoration(tile.groundDecoration, tx, tz, tileX, tileZ)
                var container = tile.interactives
                while (container != null) {
                    val interactive = container.interactiveObject
                    if (interactive is GameObject && seenInteractives.none { it === interactive }) {
                        seenInteractives.add(interactive)
                        addInteractive(interactive, tileX, tileZ)
                    }
                    container = container.child
                }
            }
        }
    }

    /**
     * A wall counts as blocking when wasdBlocksMovement is non-zero. When its mask has cells, the
     * edges it lies on in the target tile are marked covered so paintWallStrips skips them. The
     * secondary half of a whole-corner wall adds WHOLE_CORNER_SECOND_HALF_BACK to its rotation to
     * find its edge.
     */
    private fun addWall(wall: AbstractWall?, tile: Tile, tx: Int, tz: Int, tileX: Int, tileZ: Int) {
        if (wall !is GameObject) return
        val list = types ?: return
        val type = list.list(wall.id) ?: return
        if (type.wasdBlocksMovement == 0) return
        val mask = maskOf(wall, type, wall.shape, tx, tz, tx, tz)
        orInto(mask, tileX, tileZ)
        val backRotation = wall === tile.secondaryWall && wall.shape == ObjectShapes.WALL_WHOLE_CORNER.shape
        val rotation = if (backRotation) wall.getRotation() + WHOLE_CORNER_SECOND_HALF_BACK else wall.getRotation()
        val bits = WallEdges.bitsOn(wall.shape, rotation, tx, tz, tileX, tileZ)
        if (bits != 0 && mask.hasCells) coveredWalls = coveredWalls or bits
    }

    /**
     * Only decorations with wasdBlocksMovement exactly 1 block. For a decoration on the target
     * tile, a mask with cells covers its BLOCKED_DECO flag, while an empty, failed or pending mask
     * fills the whole tile.
     */
    private fun addDecoration(decoration: AbstractGroundDecoration?, tx: Int, tz: Int,
                              tileX: Int, tileZ: Int) {
        if (decoration !is GameObject) return
        val list = types ?: return
        val type = list.list(decoration.id) ?: return
        if (type.wasdBlocksMovement != 1) return
        val mask = maskOf(decoration, type, decoration.shape, tx, tz, tx, tz)
        orInto(mask, tileX, tileZ)
        if (tx == tileX && tz == tileZ) {
            if (mask.hasCells) decorationCovered = true else fillWhole = true
        }
    }

    /**
     * Handles shapes from WALL_INTERACT up to, but not including, GROUND_DECORATION. Locs accepted
     * by SanctumFootprints.isPost are kept even when their type does not block, but they never
     * mark the tile covered or filled. Locs with blocksOwnTileOnly are ignored. The footprint
     * starts at startX and startZ, with sizes swapped for odd rotations. When the target lies
     * inside the footprint, a mask with cells covers the OBJ flag and a mask without cells fills
     * the tile.
     */
    private fun addInteractive(interactive: AbstractInteractiveEntity, tileX: Int, tileZ: Int) {
        val loc = interactive as GameObject
        val shape = loc.shape
        if (shape < ObjectShapes.WALL_INTERACT.shape || shape >= ObjectShapes.GROUND_DECORATION.shape) return
        val list = types ?: return
        val type = list.list(loc.id) ?: return
        val isPost = SanctumFootprints.isPost(loc.id)
        if ((type.wasdBlocksMovement == 0 && !isPost) || NonBlockingLocs.blocksOwnTileOnly(loc.id)) return

        val rotated = loc.getRotation() and 1 == 1
        val minX = interactive.startX
        val minZ = interactive.startZ
        val maxX = minX + (if (rotated) type.sizeY else type.sizeX) - 1
        val maxZ = minZ + (if (rotated) type.sizeX else type.sizeY) - 1
        val surrounds = minX <= tileX && tileX <= maxX && minZ <= tileZ && tileZ <= maxZ
        if (!surrounds && SanctumFootprints.keepsToOwnTiles(loc.id)) return

        val mask = maskOf(interactive, type, shape, minX.toInt(), minZ.toInt(), maxX, maxZ)
        orInto(mask, tileX, tileZ)
        if (surrounds && !isPost) {
            if (mask.hasCells) objectCovered = true else fillWhole = true
        }
    }

    // ORs the part of the mask that falls inside the tile's 64x64 cell window into tileRows.
    private fun orInto(mask: LocMask, tileX: Int, tileZ: Int) {
        val cells = mask.cells
        if (cells == null || cells.isEmpty) return
        // There are 64 cells per tile, so tile z 10 spans cells 640..703. A mask with originZ 600
        // and endZ 660 touches rows 640..659, which are stored at indices 0..19; endX and endZ are
        // exclusive.
        val left = tileX shl 6
        val top = tileZ shl 6
        if (cells.endX <= left || cells.originX >= left + 64) return
        val minRow = maxOf(top, cells.originZ)
        val maxRow = minOf(top + 64, cells.endZ) - 1
        for (cellZ in minRow..maxRow) {
            tileRows[cellZ - top] = tileRows[cellZ - top] or cells.rowWindow(cellZ, left)
        }
    }

    // Paints one-cell strips along the tile edges whose wall flags no sampled model covered.
    private fun paintWallStrips(walls: Int) {
        if (walls == 0) return
        // W and E flags mark their column in every row. S and N flags fill the whole edge row, and
        // diagonal corner flags mark only the matching corner cell. For example, W_OBJ alone sets
        // bit 0 in all 64 rows.
        val westColumn = 1L
        val eastColumn = 1L shl 63
        for (cellZ in 0 until 64) {
            val southRow = cellZ < 1
            val northRow = cellZ >= 63
            var row = 0L
            if (walls and CollisionFlag.W_OBJ.flag != 0) row = row or westColumn
            if (walls and CollisionFlag.E_OBJ.flag != 0) row = row or eastColumn
            if (southRow && walls and CollisionFlag.S_OBJ.flag != 0 || northRow && walls and CollisionFlag.N_OBJ.flag != 0) row = -1L
            if (southRow && walls and CollisionFlag.SW_OBJ.flag != 0 || northRow && walls and CollisionFlag.NW_OBJ.flag != 0) row = row or westColumn
            if (southRow && walls and CollisionFlag.SE_OBJ.flag != 0 || northRow && walls and CollisionFlag.NE_OBJ.flag != 0) row = row or eastColumn
            tileRows[cellZ] = tileRows[cellZ] or row
        }
    }

    /**
     * A hit returns the cached mask and refreshes its LRU position. A miss after samplingDeadline
     * marks the build deferred and returns the shared, uncached PENDING. Otherwise the model is
     * sampled, and the animated loc's resolved id and customisation are recorded for recheck. A
     * mask whose model is not cached yet gets MODEL_RETRIES (30) retries, which keeps it watched.
     * Storing the mask can evict the eldest entry.
     */
    private fun maskOf(entity: SceneGraphEntity, type: ObjectType, shape: Int,
                       minTileX: Int, minTileZ: Int, maxTileX: Int, maxTileZ: Int): LocMask {
        masks[entity]?.let { return it }
        val started = System.nanoTime()
        if (started > samplingDeadline) {
            deferred = true
            return PENDING
        }
        val animated = animatedOf(entity)
        val resolvedId = if (animated != null) ModelSampler.resolve(animated) else NOT_ANIMATED
        val cells = sample(entity, type, shape, minTileX, minTileZ, maxTileX, maxTileZ)
        val retries = if (cells == null && !modelReady(entity)) MODEL_RETRIES else 0
        val mask = LocMask(cells, animated, resolvedId, animated?.locCustomisation,
            minTileX, minTileZ, maxTileX, maxTileZ, retries)
        masks[entity] = mask
        samplesThisCycle++
        slowestSampleNanos = maxOf(slowestSampleNanos, System.nanoTime() - started)
        return mask
    }

    /**
     * Returns null without a toolkit, when ModelSampler reports no model, or when sampling throws;
     * callers then treat the loc as having no cells. Otherwise it rasterizes the sampled positions
     * and faces at the entity's position, over its footprint widened by OVERHANG_TILES at 512
     * units per tile. Ground heights come from the heightmap of the entity's collision plane, or
     * else from the entity's own height.
     */
    private fun sample(entity: SceneGraphEntity, type: ObjectType, shape: Int,
                       minTileX: Int, minTileZ: Int, maxTileX: Int, maxTileZ: Int): CellMask? {
        val tk = toolkit ?: return null
        val sampled = try {
            ModelSampler.sample(entity, tk)
        } catch (e: Exception) {
            noteFailure("loc model sampling failed, the loc blocks its whole footprint", e)
            false
        }
        if (!sampled) return null
        val position = entity.absolutePosition.coords
        val baseHeight = position.y
        val ground = scene?.surfaceHeightmap?.getOrNull(entity.collisionPlane.toInt())
        return rasterizer.model(ModelSampler.positionsX, ModelSampler.positionsY,
            ModelSampler.positionsZ, ModelSampler.positionCount,
            ModelSampler.faces, ModelSampler.faceCount,
            position.x.toDouble(), baseHeight.toDouble(), position.z.toDouble(),
            if (ground != null) groundUnder(ground) else GroundHeight { _, _ -> baseHeight.toInt() },
            (minTileX - OVERHANG_TILES) * 512.0,
            (minTileZ - OVERHANG_TILES) * 512.0,
            (maxTileX + 1 + OVERHANG_TILES) * 512.0,
            (maxTileZ + 1 + OVERHANG_TILES) * 512.0,
            isTree(type, shape))
    }

    /**
     * Only SCENERY_INTERACT and GROUND_INTERACT shapes qualify. A "Chop down" action in any letter
     * case, or any face material that Foliage.isFoliage accepts, marks a tree. Faces are read from
     * ModelSampler's current buffers, so the result reflects the model sampled last.
     */
    @JvmStatic fun isTree(type: ObjectType, shape: Int): Boolean {
        if (shape != ObjectShapes.SCENERY_INTERACT.shape && shape != ObjectShapes.GROUND_INTERACT.shape) return false
        if (type.actions?.any { it.equals(CHOP_DOWN, ignoreCase = true) } == true) return true
        for (face in 0 until ModelSampler.faceCount) {
            if (Foliage.isFoliage(ModelSampler.faceMaterials[face])) return true
        }
        return false
    }

    /**
     * Clamps coordinates into the ground's extent, which is width and length shifted by tileScale,
     * before reading the average height, so overhanging models never read outside it.
     */
    private fun groundUnder(ground: Ground): GroundHeight {
        val worldMaxX = (ground.width shl ground.tileScale) - 1
        val worldMaxZ = (ground.length shl ground.tileScale) - 1
        return GroundHeight { x, z -> ground.getAverageHeight(x.coerceIn(0, worldMaxX), z.coerceIn(0, worldMaxZ)) }
    }

    /**
     * Only the three animated wrappers yield an AnimatedGameObject; any other entity gives null.
     */
    private fun animatedOf(entity: SceneGraphEntity): AnimatedGameObject? = when (entity) {
        is AnimatedWall -> entity.gameObject
        is AnimatedInteractiveObject -> entity.activeGameObject
        is AnimatedGroundDecoration -> entity.gameObject
        else -> null
    }

    /**
     * Reports whether the models a loc needs are cached. It reports ready when there is no type
     * list, the animation resolves to -1, or the entity is not a GameObject, so such masks are not
     * retried.
     */
    private fun modelReady(entity: SceneGraphEntity): Boolean {
        val list = types ?: return true
        val animated = animatedOf(entity)
        if (animated != null) {
            val id = ModelSampler.resolve(animated)
            if (id == -1) return true
            return ModelSampler.modelsCached(list, list.list(id), animated.type, animated.locCustomisation?.objectModelIds)
        }
        val loc = entity as? GameObject ?: return true
        return ModelSampler.modelsCached(list, list.list(loc.id), loc.shape, null)
    }

    /**
     * Counts every failure but prints only the first LOGGED_FAILURES (5); the fifth message notes
     * that later ones are only counted.
     */
    private fun noteFailure(what: String, e: Exception) {
        failures++
        if (failures <= LOGGED_FAILURES) {
            val tail = if (failures == LOGGED_FAILURES)
                " (further failures are only counted, see err= in [MoveTrace])" else ""
            System.err.println("[WasdCollision] $what: $e$tail")
        }
    }

    /**
     * How far a model may reach beyond its own footprint. gather, the sampling bounds and the
     * invalidation margin all use this value, so a smaller margin would leave tiles holding masks
     * that no longer match.
     */
    const val OVERHANG_TILES = 2
    private const val CHOP_DOWN = "Chop down"
    const val PRECOMPUTE_RADIUS = 3
    const val INVALIDATION_MARGIN = OVERHANG_TILES
    const val BUILDS_PER_CYCLE = 3
    const val BUILD_BUDGET_NANOS = 1_000_000L
    const val RECHECK_CYCLES = 50
    const val MODEL_RETRIES = 30
    const val WALL_STRIP_UNITS = 16
    private const val STRIP_CELLS = 1

    private const val MASK_CACHE_SIZE = 768
    private const val MASK_CACHE_LOAD = 0.75f
    private const val NO_PLANE = -1
    private const val NOT_ANIMATED = -2
    private const val NO_SAMPLING = Long.MIN_VALUE
    private const val LOGGED_FAILURES = 5
    private const val WHOLE_CORNER_SECOND_HALF_BACK = 3

    private val RING_X: IntArray
    private val RING_Z: IntArray

    /**
     * Cached sampling result. It holds the cells (null when sampling gave nothing), the animation
     * state recheck compares, the tile range it was sampled for, and the retries left.
     */
    private class LocMask(
        val cells: CellMask?,
        val animated: AnimatedGameObject?,
        val resolvedId: Int,
        val customisation: Any?,
        val minTileX: Int,
        val minTileZ: Int,
        val maxTileX: Int,
        val maxTileZ: Int,
        var modelRetries: Int
    ) {
        val hasCells: Boolean get() = cells != null && !cells.isEmpty
        /**
         * Watched masks are the ones recheck revisits and whose eviction invalidates their tiles.
         */
        val watched: Boolean get() = animated != null || modelRetries > 0
    }

    /**
     * Returned when sampling is deferred. It is never cached, and having no cells it reads as
     * uncovered.
     */
    private val PENDING = LocMask(null, null, NOT_ANIMATED, null, 0, 0, 0, 0, 0)

    // Tile offsets around the focus tile, nearest first.
    init {
        // There are 49 offsets within PRECOMPUTE_RADIUS (3), sorted by squared distance. The
        // stable sort keeps generation order on ties, so (0,0) comes first, then (-1,0), (0,-1),
        // (0,1) and (1,0).
        val radius = PRECOMPUTE_RADIUS
        val ring = buildList {
            for (dx in -radius..radius) for (dz in -radius..radius) add(intArrayOf(dx, dz))
        }.sortedBy { it[0] * it[0] + it[1] * it[1] }
        RING_X = IntArray(ring.size) { ring[it][0] }
        RING_Z = IntArray(ring.size) { ring[it][1] }
    }
}
