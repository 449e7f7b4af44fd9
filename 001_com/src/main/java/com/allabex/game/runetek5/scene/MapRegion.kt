package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.ExplicitRuntimeException
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.config.staticelements.StaticElements
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import com.allabex.game.runetek5.scene.tile.Tile
import com.allabex.game.runetek5.sound.footsteps.GroundSnapshot
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.ModernGLToolkit

/**
 * The loaded map region: the square of tiles around the player that the client has built into a
 * [scene]. It keeps the region's base (south-west corner in world tiles), its size, the region
 * ids and xtea keys of the map squares it covers, the per-plane collision maps, the tile settings
 * bits, and the loc builder ([SceneGraph]) that decodes the "l" (loc) archives of the maps index
 * into the scene.
 *
 * A load runs as [initialize] (reads the rebuild request: size, centre, keys or constructed
 * chunks), then [loadRegion] until it returns true (fetches the archives, waits for the loc types,
 * then builds the scene). [reload] rebuilds the current region from the same squares.
 */
class MapRegion(
    /** True for the region the asynchronous loader builds (its scene is built off the client thread). */
    @JvmField val asynchronous: Boolean,
) {
    @JvmField var scene: Scene? = null
    @JvmField var sceneGraph: SceneGraph? = null
    @JvmField var baseCoordinates: CoordGrid = CoordGrid(0, 0, 0)
    @JvmField var sceneSizeX: Int = 104
    @JvmField var sceneSizeY: Int = 104
    @JvmField var sizeId: Int = 0
    /** Tiles from the server's scene base to this one's, when [ClientFeatures.sceneMapSize] enlarged it. */
    @JvmField var zoneShift: Int = 0
    @JvmField var levels: Int = 4
    @JvmField var underwater: Boolean = false
    @JvmField var loadingType: RegionLoadingType = RegionLoadingType.STANDARD

    /** Map square ids ((squareX shl 8) or squareY) the region covers, and their four xtea keys. */
    @JvmField var regionIds: IntArray = IntArray(0)
    @JvmField var xteas: Array<IntArray> = emptyArray()

    /** Constructed regions: per plane and chunk, the packed source chunk (-1 for none). */
    @JvmField var chunkBitpackedPosition: Array<Array<IntArray>>? = null

    @JvmField var collisionMaps: Array<CollisionMap> = Array(4) { CollisionMap.create(sceneSizeX, sceneSizeY) }
    @JvmField var settingsBits: SettingsBits = SettingsBits(sceneSizeX, sceneSizeY)
    @JvmField var environmentManager: EnvironmentManager = EnvironmentManager
    private var loctypes: ObjectTypeList? = null

    /** The loc type list the build reads; set at startup (before it the type lists do not exist). */
    var loctypeList: ObjectTypeList
        /**
         * This throws until a list has been assigned, through this setter or setLoctypelist.
         */
        @JvmName("loctypeListValue") get() = loctypes!!
        @JvmName("assignLoctypeList") set(value) {
            loctypes = value
        }
    @JvmField var dynamicTint: DynamicTint = DynamicTint()
    @JvmField var drawPriority: Array<IntArray> = Array(sceneSizeX) { IntArray(sceneSizeY) }
    @JvmField var drawPrioritySharedby: Array<IntArray> = Array(sceneSizeX) { IntArray(sceneSizeY) }
    @JvmField var viewRangeStart: Int = 200
    @JvmField var viewRangeEnd: Int = 0

    /** Ambient sounds of the locs this region's build placed, handed over when it goes live. */
    @JvmField var pendingAmbientSounds: NodeCollection? = null

    /** Per plane and tile, the roof flood stamps of [calculateVisibilityAdjustments]. */
    @JvmField var roofStamps: Array<Array<ByteArray>> = Array(4) { Array(sceneSizeX) { ByteArray(sceneSizeY) } }

    /** The roof-override settings bits (null: the region's own bits are in use). */
    private var activeSettingsBits: Array<Array<ByteArray>>? = null

    private var mapData: Array<ByteArray?> = emptyArray()
    private var locData: Array<ByteArray?> = emptyArray()
    private var request: RegionLoadRequest? = null

    fun getScene(): Scene? = scene

    /** Whether a rebuild request has given the region its squares. */
    fun hasRequest(): Boolean = request != null

    fun getBaseCoordinates(): CoordGrid = baseCoordinates

    fun getSettingsBits(): SettingsBits = settingsBits

    fun getEnvironmentManager(): EnvironmentManager = environmentManager

    fun getLoctypeList(): ObjectTypeList = loctypeList

    fun setLoctypelist(list: ObjectTypeList) {
        loctypes = list
    }

    var loctypelist: ObjectTypeList
        @JvmName("loctypelistValue") get() = loctypeList
        @JvmName("assignLoctypelist") set(value) {
            loctypeList = value
        }

    fun getViewRangeStart(): Int = viewRangeStart

    fun getViewRangeEnd(): Int = viewRangeEnd

    fun getCollisionMap(plane: Int): CollisionMap = collisionMaps[plane]

    fun getCollisionMap(plane: Byte): CollisionMap = collisionMaps[plane.toInt()]

    fun getBits(): Array<Array<ByteArray>>? = activeSettingsBits

    fun setActiveSettingsBits(bits: Array<Array<ByteArray>>?) {
        activeSettingsBits = bits
    }

    /** The lighting bytes the loc effects decoder wrote for [plane], if any. */
    fun getLocalLighting(plane: Int): Array<ByteArray?>? {
        val lighting = sceneGraph?.lighting ?: return null
        if (plane < 0 || plane >= lighting.size) return null
        val planeLighting = lighting[plane] ?: return null
        // Only the outer array is new; the row arrays are the graph's own.
        return Array(planeLighting.size) { planeLighting[it] }
    }

    fun getStaticElements(): StaticElements = WorldMap.staticElements ?: StaticElements(0)

    /** The maps-index archive name of a map square: "m"/"l" (terrain/locs), "u" prefix underwater. */
    fun getArchiveName(map: Boolean, underwater: Boolean, squareX: Int, squareY: Int): String =
        (if (underwater) "u" else "") + (if (map) "m" else "l") + squareX + "_" + squareY

    /**
     * Reads a rebuild request. Standard loads carry the size id, the centre chunk and four keys per
     * map square; constructed loads carry the size id, the centre chunk and, per plane and chunk, a
     * presence bit and the packed source chunk, then four keys per distinct source square.
     */
    fun initialize(request: RegionLoadRequest) {
        this.request = request
        loadingType = request.loadingType ?: RegionLoadingType.STANDARD
        val buffer = request.buffer ?: return
        if (loadingType.constructedMap) {
            zoneShift = 0
            buffer.readUByteInverse()
            buffer.readUByteSubtract()
            val mapSize = buffer.readUByteAdd()
            val centreY = buffer.readUShortAdd()
            val centreX = buffer.readUShort()
            setSize(mapSize, centreX, centreY)
            // There is one slot per 8x8 chunk; chunks the bit block leaves unset stay -1.
            val chunks = Array(4) { Array(sceneSizeX shr 3) { IntArray(sceneSizeY shr 3) { -1 } } }
            val ids = ArrayList<Int>()
            buffer.initBitAccess()
            for (plane in 0 until 4) {
                for (chunkX in 0 until (sceneSizeX shr 3)) {
                    for (chunkY in 0 until (sceneSizeY shr 3)) {
                        if (buffer.readBits(1) == 1) {
                            // The packed value holds source plane bits 24-25, chunk x bits 14-23,
                            // chunk y bits 3-13 and rotation bits 1-2. Chunk x 400 and chunk y 440
                            // give square (50 shl 8) + 55 = 12855.
                            val packed = buffer.readBits(26)
                            chunks[plane][chunkX][chunkY] = packed
                            val squareId = ((packed shr 14 and 1023) / 8 shl 8) + (packed shr 3 and 2047) / 8
                            // Each square is listed once, in order of first use, and the keys
                            // below follow that order.
                            if (squareId !in ids) ids.add(squareId)
                        }
                    }
                }
            }
            buffer.finishBitAccess()
            chunkBitpackedPosition = chunks
            regionIds = ids.toIntArray()
            xteas = Array(regionIds.size) { IntArray(4) { buffer.readInt() } }
        } else {
            val shape = RegionKeyStore.parse(buffer) ?: return
            chunkBitpackedPosition = null
            // The scene may be larger than the server's; squares it sent no keys for get zero keys.
            setSize(ClientFeatures.sceneMapSize(shape.sizeId), shape.centreX, shape.centreY)
            zoneShift = ClientFeatures.serverZoneShift(sceneSizeX, shape.size)
            regionIds = RegionPredictor.regionIdsFor(shape.centreX, shape.centreY, sceneSizeX)
            // Keys are matched by square id, not by position, because the predicted list can cover
            // more squares than the server sent.
            xteas = Array(regionIds.size) { shape.keys.getOrNull(shape.regionIds.indexOf(regionIds[it])) ?: IntArray(4) }
        }
        mapData = arrayOfNulls(regionIds.size)
        locData = arrayOfNulls(regionIds.size)
    }

    private fun setSize(mapSize: Int, centreChunkX: Int, centreChunkY: Int) {
        // An unknown size id falls back to 104 tiles.
        val size = MapSize.get(mapSize)?.size ?: 104
        sizeId = mapSize
        // The grids are only replaced when the size changes; otherwise build resets them in place.
        if (size != sceneSizeX || size != sceneSizeY) {
            sceneSizeX = size
            sceneSizeY = size
            collisionMaps = Array(4) { CollisionMap.create(sceneSizeX, sceneSizeY) }
            settingsBits = SettingsBits(sceneSizeX, sceneSizeY)
            drawPriority = Array(sceneSizeX) { IntArray(sceneSizeY) }
            drawPrioritySharedby = Array(sceneSizeX) { IntArray(sceneSizeY) }
            roofStamps = Array(4) { Array(sceneSizeX) { ByteArray(sceneSizeY) } }
        }
        // The chunk environment grid follows the scene size; initialising it also hands the
        // environment manager the toolkit its fog and light calls use.
        if (environmentManager.chunkEnvironments?.size != sceneSizeX shr 3) {
            environmentManager.initialize(sceneSizeX shr 3, Renderers.activeToolkit, sceneSizeY shr 3)
        }
        // The base is the centre chunk less half the scene in chunks. For 104 tiles that is 104
        // shr 4 = 6, so centre chunk 400 gives base x (400 - 6) * 8 = 3152.
        baseCoordinates = CoordGrid(0, (centreChunkX - (sceneSizeX shr 4)) * 8, (centreChunkY - (sceneSizeY shr 4)) * 8)
        calculateViewRange()
    }

    /** Rebuilds the current region from its squares (a reload request carries no new shape). */
    fun reload() {
        mapData = arrayOfNulls(regionIds.size)
        locData = arrayOfNulls(regionIds.size)
        scene = null
        sceneGraph = null
    }

    /**
     * Advances the build: returns false while an archive or a loc type is still being fetched,
     * true once the scene is built.
     */
    fun loadRegion(): Boolean {
        // Without the maps index nothing can be fetched yet, so the load retries.
        val maps = Resource.MAPS ?: return false
        var ready = true
        for (i in regionIds.indices) {
            val squareX = regionIds[i] shr 8
            val squareY = regionIds[i] and 0xff
            if (mapData[i] == null) {
                val group = maps.getGroupId(getArchiveName(true, underwater, squareX, squareY))
                // A negative group means no archive of that name exists. The slot stays null, the
                // square is built without that file, and the load does not wait on it.
                if (group >= 0) {
                    val data = maps.getFile(group, 0)
                    if (data == null) ready = false else mapData[i] = data
                }
            }
            if (locData[i] == null) {
                val group = maps.getGroupId(getArchiveName(false, underwater, squareX, squareY))
                if (group >= 0) {
                    // Loc archives are read with the square's xtea key; a square beyond the key
                    // array gets none.
                    val data = maps.getFile(group, 0, xteas.getOrNull(i))
                    if (data == null) ready = false else locData[i] = data
                }
            }
        }
        // Nothing is decoded until every existing archive has arrived.
        if (!ready) return false
        var incomplete = 0
        // loadLocs returns how many loc types are still loading, so the load repeats each call
        // until every square reports zero.
        forEachSquare(locData) { data, offsetX, offsetY ->
            incomplete += SceneGraph.loadLocs(loctypeList, data, offsetX, offsetY, sceneSizeX, sceneSizeY)
        }
        if (incomplete > 0) return false
        build()
        return true
    }

    private fun build() {
        val toolkit: AbstractToolkit = Renderers.activeToolkit!!
        AsyncMapLoader.checkpoint(0)
        // The decoders below only add bits, so the maps are cleared first to drop the previous
        // build's flags.
        for (map in collisionMaps) map.reset()
        settingsBits.reset()
        for (plane in roofStamps) for (column in plane) column.fill(0)
        val scene = Scene(toolkit, sceneSizeX, sceneSizeY, sceneSizeX shr 2, underwater, toolkit.getMaxLights() > 0)
        val graph = SceneGraph(scene, loctypeList, levels, sceneSizeX, sceneSizeY, false, settingsBits, environmentManager)
        // The terrain of each square (heights, floors, settings), then the effects that follow it.
        val chunks = chunkBitpackedPosition
        if (chunks == null) {
            forEachSquare(mapData) { data, offsetX, offsetY ->
                val buffer = Packet(data)
                graph.decodeTerrain(buffer, offsetX, offsetY)
                graph.decodeEffectsClient(toolkit, buffer, offsetX, offsetY)
            }
        } else {
            forEachCopiedChunk(chunks, mapData) { plane, chunkX, chunkY, sourcePlane, sourceChunkX, sourceChunkY, rotation, data ->
                val buffer = Packet(data)
                graph.decodeTerrainChunk(buffer, plane, chunkX * 8, chunkY * 8, sourcePlane, (sourceChunkX and 7) * 8, (sourceChunkY and 7) * 8, rotation)
                graph.decodeEffectsServer(toolkit, buffer, plane, chunkX * 8, chunkY * 8, sourcePlane, sourceChunkX, sourceChunkY, rotation)
            }
        }
        // This runs after every square so the edge heights copy final values and plane 1's bridge
        // bits exist for all planes.
        graph.applyTerrain(collisionMaps)
        // Each plane's ground over the graph's tile heights (512 units a tile): the locs stand on it.
        for (plane in 0 until levels) {
            // Each ground gets its own plane's heights and the next plane's; the top plane passes
            // its own heights twice.
            scene.setLocalGround(plane, toolkit.createGround(sceneSizeX, sceneSizeY, graph.tileHeights[plane], graph.tileHeights[minOf(plane + 1, levels - 1)], 512, 0, 0))
        }
        AsyncMapLoader.checkpoint(3)
        // The modern toolkit's grass: the tufts among the locs mark the tiles they cover, and the
        // marks, plane 0's heights and floors make the field that goes live at the region's swap.
        val grass = (toolkit as? ModernGLToolkit)?.grass
        grass?.onRegionBuildStart()
        // The marking flag is set before the locs are decoded so that the tufts among them mark
        // their tiles.
        graph.markingGrass = grass != null
        if (chunks == null) {
            forEachSquare(locData) { data, offsetX, offsetY ->
                graph.decodeLocMapClient(toolkit, data, offsetX, offsetY, collisionMaps)
            }
        } else {
            forEachCopiedChunk(chunks, locData) { plane, chunkX, chunkY, sourcePlane, sourceChunkX, sourceChunkY, rotation, data ->
                graph.decodeLocMapServer(
                    toolkit, data, plane, chunkX * 8, chunkY * 8, sourcePlane,
                    (sourceChunkX and 7) * 8, (sourceChunkY and 7) * 8, rotation, collisionMaps,
                )
            }
        }
        grass?.onRegionReady(sceneSizeX, sceneSizeY, graph.tileHeights[0], graph.underlayIds[0], graph.overlayIds[0], graph.overlayPathShapes[0], baseCoordinates.x, baseCoordinates.y)
        // The ground goes in after the locs, whose shadows darken it.
        graph.addGroundTiles()
        graph.calculateVisibility(underwater)
        AsyncMapLoader.checkpoint(5)
        GroundSnapshot.capture(scene, graph)
        // sceneGraph and scene are published only once the build is done; until then readers that
        // check them for null back out.
        this.sceneGraph = graph
        this.scene = scene
        queueStaticElements()
    }

    /** Hands each square's file (squares without one skipped) with the square's offset in the scene. */
    private inline fun forEachSquare(files: Array<ByteArray?>, block: (data: ByteArray, offsetX: Int, offsetY: Int) -> Unit) {
        for (i in regionIds.indices) {
            val data = files[i] ?: continue
            // This is the square's south-west tile relative to the base: square x 50 gives 3200 -
            // 3152 = 48. It is negative for squares that start west of the base.
            block(data, (regionIds[i] shr 8) * 64 - baseCoordinates.x, (regionIds[i] and 0xff) * 64 - baseCoordinates.y)
        }
    }

    /**
     * Hands each chunk of a region built from copied chunks to [block]: the scene plane and chunk, the
     * source plane, chunk and rotation, and the file of the source chunk's square. Empty chunks, chunks
     * whose square has no file and, underwater, chunks from above plane 0 are skipped.
     */
    private inline fun forEachCopiedChunk(
        chunks: Array<Array<IntArray>>,
        files: Array<ByteArray?>,
        block: (plane: Int, chunkX: Int, chunkY: Int, sourcePlane: Int, sourceChunkX: Int, sourceChunkY: Int, rotation: Int, data: ByteArray) -> Unit,
    ) {
        for (plane in 0 until levels) {
            for (chunkX in 0 until (sceneSizeX shr 3)) {
                for (chunkY in 0 until (sceneSizeY shr 3)) {
                    val packed = chunks[plane][chunkX][chunkY]
                    if (packed == -1) continue
                    val sourcePlane = packed shr 24 and 3
                    // Underwater builds keep only chunks copied from source plane 0.
                    if (underwater && sourcePlane != 0) continue
                    val sourceChunkX = packed shr 14 and 1023
                    val sourceChunkY = packed shr 3 and 2047
                    // The square id is built from source chunks as in initialize, so every chunk
                    // it names has a key slot.
                    val index = regionIds.indexOf((sourceChunkX / 8 shl 8) + sourceChunkY / 8)
                    val data = (if (index >= 0) files[index] else null) ?: continue
                    block(plane, chunkX, chunkY, sourcePlane, sourceChunkX, sourceChunkY, packed shr 1 and 3, data)
                }
            }
        }
    }

    /** Queues the indices of the world map's static elements that lie inside this region. */
    private fun queueStaticElements() {
        // The queue is cleared before the null check, so a world map without static elements
        // leaves it empty.
        staticElementsAwaitingDrawing.clear()
        val elements = WorldMap.staticElements ?: return
        for (index in elements.bitpackedPlacement.indices) {
            // Placements pack x in bits 14-27 and y in bits 0-13, both in world tiles.
            val x = (elements.bitpackedPlacement[index] shr 14 and 0x3fff) - baseCoordinates.x
            val y = (elements.bitpackedPlacement[index] and 0x3fff) - baseCoordinates.y
            if (x in 0 until sceneSizeX && y in 0 until sceneSizeY) {
                staticElementsAwaitingDrawing.addLast(IntNode(index))
            }
        }
    }

    /** Drops the built scene and the fetched archives, keeping the region's shape. */
    fun clear() {
        scene = null
        sceneGraph = null
        mapData = arrayOfNulls(regionIds.size)
        locData = arrayOfNulls(regionIds.size)
        for (map in collisionMaps) map.reset()
    }

    /** Removes the interactive entities (players, npcs, projectiles) the scene holds this frame. */
    fun resetInteractiveEntities() {
        scene?.clearInteractives()
    }

    /** Resets the environment (fog, sun, skybox) so it is applied again on the next frame. */
    fun resetAtmosphere() {
        environmentManager.reset()
        // The reset drops the chunk grid and the old toolkit; the frame after draws with both again.
        environmentManager.initialize(sceneSizeX shr 3, Renderers.activeToolkit, sceneSizeY shr 3)
    }

    /** The draw distance: about 34.46 world units per tile of scene, times four, plus a tile when the toolkit extends the build area. */
    fun calculateViewRange() {
        viewRangeStart = 200
        // For 104 tiles, 104 * 34.46 = 3583.84, truncated to 3583, shl 2 = 14332; the extended
        // build area makes it 14844.
        viewRangeEnd = (sceneSizeX.toDouble() * 34.46).toInt() shl 2
        val toolkit = Renderers.activeToolkit
        if (toolkit != null && toolkit.extendBuildArea()) {
            viewRangeEnd += 512
        }
    }

    companion object {
        /** The minimap's background colour. */
        @JvmField var BACKGROUND_COLOR: Int = 0

        @JvmField var requiresClippingReset: Boolean = false
        @JvmField var requiresDisplayResize: Boolean = false
        @JvmField var visualizeClippedTilesOnMinimap: Boolean = false

        /** Indices (IntNodes) of the static elements inside the region, drawn on the minimap. */
        @JvmField val staticElementsAwaitingDrawing: NodeCollection = NodeCollection()

        /** Cutscene maps: the xtea keys the server sent for their squares. */
        @JvmField var CUTSCENE_MAP_XTEAS: Array<IntArray>? = null

        private val roofQueueX = IntArray(4096)
        private val roofQueueY = IntArray(4096)

        /**
         * The ground height at an absolute position inside the scene (world units, 512 a tile),
         * interpolated between the four corners of its tile. A tile whose plane-1 settings carry
         * the bridge bit (2) reads the plane above, as the bridge is drawn there.
         */
        @JvmStatic
        fun tileheightForAbsolutePosition(x: Int, y: Int, plane: Int): Int {
            val region = Resource.mapRegion ?: return 0
            val scene = region.scene ?: return 0
            // There are 512 world units per tile.
            val tileX = x shr 9
            val tileY = y shr 9
            if (tileX < 0 || tileY < 0 || tileX > region.sceneSizeX - 1 || tileY > region.sceneSizeY - 1) {
                return 0
            }
            var level = plane
            // The level < 3 test keeps a bridge tile from reading past plane 3.
            if (level < 3 && (region.settingsBits.tileFunctionMasks[1][tileX][tileY].toInt() and 2) != 0) {
                level++
            }
            val ground = scene.localHeightmap.getOrNull(level) ?: return 0
            return ground.getAverageHeight(x, y)
        }

        @JvmStatic
        fun tileheightForAbsolutePosition(x: Int, y: Int, plane: Byte): Int = tileheightForAbsolutePosition(x, y, plane.toInt())

        /**
         * Replaces the loc of the given layer on a tile: the one there is removed, then (for an id
         * of 0 or more) the new one is placed with its rotation, shape and animation.
         */
        @JvmStatic
        fun transformObject(plane: Int, type: Int, x: Int, y: Int, id: Int, rotation: Int, shape: Int, sequence: Int) {
            val region = Resource.mapRegion ?: return
            val graph = region.sceneGraph ?: return
            val toolkit = Renderers.activeToolkit ?: return
            // This bound is one tile tighter than applyGameobjectAction's, so tiles on the last
            // row and column are never changed here.
            if (x < 0 || y < 0 || x >= region.sceneSizeX - 1 || y >= region.sceneSizeY - 1) return
            var collisionPlane = plane
            // A bridge tile's collision lives one plane lower. On plane 0 that gives -1, so
            // removal flags a throwaway map and addObject receives null.
            if ((region.settingsBits.tileFunctionMasks[1][x][y].toInt() and 2) == 2) {
                collisionPlane = plane - 1
            }
            val collision = if (collisionPlane >= 0) region.collisionMaps[collisionPlane] else null
            if (collision != null) {
                graph.removeGameObject(toolkit, plane, type, x, y, collision)
            } else {
                graph.removeGameObject(toolkit, plane, type, x, y, CollisionMap.create(region.sceneSizeX, region.sceneSizeY))
            }
            if (id >= 0) {
                graph.addObject(toolkit, plane, plane, x, y, id, rotation, shape, collision, sequence)
            }
        }

        /**
         * Applies a queued loc change: removals put the requested replacement (dst) in place of
         * what is there, customizations re-place the dst loc so its customized look is built.
         */
        @JvmStatic
        fun applyGameobjectAction(locAction: LocAction, customization: Boolean) {
            if (!locAction.queued) return
            val region = Resource.mapRegion ?: return
            if (locAction.x < 0 || locAction.y < 0 || locAction.x >= region.sceneSizeX || locAction.y >= region.sceneSizeY) return
            if (customization && locAction.dstId < 0) return
            // The old id is read before the change so that locChanged can report both ids.
            val oldId = com.allabex.game.runetek5.plugin.PluginRuntime.locIdAt(locAction.plane, locAction.x, locAction.y, locAction.gameObjectType)
            transformObject(
                locAction.plane, locAction.gameObjectType, locAction.x, locAction.y,
                locAction.dstId, locAction.dstRotation, locAction.dstShape, -1,
            )
            // Every early return above leaves the action queued.
            locAction.queued = false
            if (!customization) com.allabex.game.runetek5.plugin.PluginRuntime.locChanged(locAction.x, locAction.y, locAction.plane, locAction.gameObjectType, oldId, locAction.dstId, locAction.dstShape, locAction.dstRotation)
        }

        /** Uploads every loc of the tile set to the toolkit (its models become GPU buffers). */
        @JvmStatic
        fun upload(mapRegionTiles: Array<Array<Array<Tile?>>>?) {
            val tiles = mapRegionTiles ?: return
            for (plane in tiles) {
                for (column in plane) {
                    for (tile in column) {
                        if (tile == null) continue
                        (tile.primaryWall as? GameObject)?.upload()
                        (tile.secondaryWall as? GameObject)?.upload()
                        (tile.primaryWallDecoration as? GameObject)?.upload()
                        (tile.secondaryWallDecoration as? GameObject)?.upload()
                        (tile.groundDecoration as? GameObject)?.upload()
                        var interactive = tile.interactives
                        while (interactive != null) {
                            (interactive.interactiveObject as? GameObject)?.upload()
                            interactive = interactive.child
                        }
                    }
                }
            }
        }

        /** Whether the map sprite of the tile's ground decoration (if it has one) is cached. */
        @JvmStatic
        fun isMapSpriteCached(plane: Int, x: Int, y: Int, memo: MapSpriteMemo): Boolean {
            val scene = Resource.mapRegion?.scene ?: return true
            val decoration = scene.getGroundDecoration(plane, x, y) as? GameObject ?: return true
            return memo.isCached(decoration)
        }

        /**
         * Per-frame roof removal when the roof preference is 2: ages one column of roof stamps,
         * clears both views' hidden-level bounds, then floods from the roofed tile under the
         * camera (view 1) when the camera is low and not following the player, else from the
         * player or the camera's roof target (view 0) and from the first roofed tile on the line
         * from the camera to that target (view 1).
         */
        @JvmStatic
        fun handleRoofDisplay() {
            if (PreferenceManager.preferences!!.removeRoofs!!.getValue() != 2) {
                return
            }
            val region = Resource.mapRegion ?: return
            val masks = region.settingsBits.tileFunctionMasks
            val sceneSizeX = region.sceneSizeX
            val sceneSizeY = region.sceneSizeY
            // Roof stamps are aged by writing counter-4 into one column per frame, so over
            // sceneSizeX frames every column is refreshed and stale matches cannot last.
            val roofValue = (Client.timesSceneRendered - 4 and 255).toByte()
            // Example: on frame 1000 with 104 columns, column 64 is written with (996 and 255) =
            // 228.
            val column = Client.timesSceneRendered % sceneSizeX
            for (i in 0..3) {
                for (tileZ in 0 until sceneSizeY) {
                    region.roofStamps[i][column][tileZ] = roofValue
                }
            }
            val level = PlayerUpdate.MY_PLAYER_PLANE
            // On level 3 there are no levels above to hide, so the per-view bounds are left as
            // they are.
            if (level == 3) {
                return
            }
            val heights = Client.visibleBelowDrawheight ?: return
            for (viewIndex in 0..1) {
                // Height -1000000 means nothing is hidden for that view.
                heights[viewIndex] = -1000000
                Client.visibleAboveX!![viewIndex] = 1000000
                Client.visibleBelowX!![viewIndex] = 0
                Client.visibleAboveY!![viewIndex] = 1000000
                Client.visibleBelowY!![viewIndex] = 0
            }
            val tiles = region.scene?.tiles
            val player = PlayerUpdate.MY_PLAYER!!.getAbsolutePosition().coords
            var targetX = player.x.toInt()
            var targetY = player.z.toInt()
            // In this case only the camera tile can seed a flood, and only into view 1.
            if (Camera.cameraCalculationType != 1 && Camera.roofRemovalTargetX == -1) {
                val cameraGroundHeight = tileheightForAbsolutePosition(Camera.cameraPositionAbsoluteX, Camera.cameraPositionAbsoluteY, level)
                // While the camera is within 3200 units above the ground and sits on a roofed
                // tile, roofs are hidden around the camera tile only.
                if (cameraGroundHeight - Camera.cameraPositionAbsoluteZ < 3200 &&
                    (masks[level][Camera.cameraPositionAbsoluteX shr 9][Camera.cameraPositionAbsoluteY shr 9].toInt() and 4) != 0
                ) {
                    calculateVisibilityAdjustments(tiles, 1, Camera.cameraPositionAbsoluteX shr 9, Camera.cameraPositionAbsoluteY shr 9, false)
                }
                return
            }
            // After the return above, this branch means a roof target is set, and it replaces the
            // player as the target.
            if (Camera.cameraCalculationType != 1) {
                targetY = Camera.roofRemovalTargetY
                targetX = Camera.roofRemovalTargetX
            }
            if ((masks[level][targetX shr 9][targetY shr 9].toInt() and 4) != 0) {
                calculateVisibilityAdjustments(tiles, 0, targetX shr 9, targetY shr 9, false)
            }
            // From a pitch of 2560 up, only view 0 is flooded.
            if (Camera.cameraPitch >= 2560) {
                return
            }
            var cameraTileX = Camera.cameraPositionAbsoluteX shr 9
            var cameraTileY = Camera.cameraPositionAbsoluteY shr 9
            val targetTileX = targetX shr 9
            val targetTileY = targetY shr 9
            val deltaX = if (targetTileX > cameraTileX) targetTileX - cameraTileX else cameraTileX - targetTileX
            val deltaY = if (targetTileY > cameraTileY) targetTileY - cameraTileY else cameraTileY - targetTileY
            // A zero delta or a span of sceneSize or more is reported and skipped.
            if ((deltaX == 0 && deltaY == 0) || deltaX >= sceneSizeX || deltaY >= sceneSizeY) {
                ExplicitRuntimeException.reportError(
                    "RC: " + cameraTileX + "," + cameraTileY + " " + targetTileX + "," + targetTileY + " " +
                        region.baseCoordinates.x + "," + region.baseCoordinates.y, null
                )
                return
            }
            // Bresenham-style walk from the camera towards the target in 16.16 fixed point; the
            // first roofed tile met along the line seeds the flood for view 1 and ends the walk.
            if (deltaY >= deltaX) {
                // The start of 32768 is half a step, so the minor axis moves at the rounded
                // points. With deltaX 3 and deltaY 10 the slope is (3 shl 16) / 10 = 19660, and x
                // steps on the 2nd, 5th and 8th y step.
                val slope = (deltaX shl 16) / deltaY
                var accumulator = 32768
                while (targetTileY != cameraTileY) {
                    if (targetTileY > cameraTileY) cameraTileY++ else cameraTileY--
                    if ((masks[level][cameraTileX][cameraTileY].toInt() and 4) != 0) {
                        calculateVisibilityAdjustments(tiles, 1, cameraTileX, cameraTileY, false)
                        return
                    }
                    accumulator += slope
                    if (accumulator >= 65536) {
                        if (cameraTileX < targetTileX) cameraTileX++ else if (targetTileX < cameraTileX) cameraTileX--
                        accumulator -= 65536
                        if ((masks[level][cameraTileX][cameraTileY].toInt() and 4) != 0) {
                            calculateVisibilityAdjustments(tiles, 1, cameraTileX, cameraTileY, false)
                            return
                        }
                    }
                }
            } else {
                val slope = (deltaY shl 16) / deltaX
                var accumulator = 32768
                while (cameraTileX != targetTileX) {
                    if (cameraTileX < targetTileX) cameraTileX++ else cameraTileX--
                    if ((masks[level][cameraTileX][cameraTileY].toInt() and 4) != 0) {
                        calculateVisibilityAdjustments(tiles, 1, cameraTileX, cameraTileY, false)
                        return
                    }
                    accumulator += slope
                    if (accumulator >= 65536) {
                        if (targetTileY > cameraTileY) cameraTileY++ else if (targetTileY < cameraTileY) cameraTileY--
                        accumulator -= 65536
                        if ((masks[level][cameraTileX][cameraTileY].toInt() and 4) != 0) {
                            calculateVisibilityAdjustments(tiles, 1, cameraTileX, cameraTileY, false)
                            return
                        }
                    }
                }
            }
        }

        /**
         * Roof removal: floods from tile (x, y) over the roofed tiles (settings bit 4) of the
         * player's plane, stamping each reached tile, and records for view [viewIndex] the height
         * and x/y bounds of the hidden levels above so culling can drop them. Returns false when
         * the tile was already reached under the current stamp or is not roofed.
         */
        @JvmStatic
        fun calculateVisibilityAdjustments(
            tiles: Array<Array<Array<Tile?>>>?,
            viewIndex: Int,
            x: Int,
            y: Int,
            hideRoofs: Boolean,
        ): Boolean {
            val region = Resource.mapRegion ?: return false
            val masks = region.settingsBits.tileFunctionMasks
            val stamps = region.roofStamps
            val level = PlayerUpdate.MY_PLAYER_PLANE
            // hideRoofs uses a constant stamp of 1; otherwise the stamp is this frame's counter
            // byte, which handleRoofDisplay's column ageing keeps unique.
            val setting: Byte = if (hideRoofs) 1 else (Client.timesSceneRendered and 255).toByte()
            // A tile already stamped this frame was flooded earlier.
            if (stamps[level][x][y] == setting) return false
            if ((masks[level][x][y].toInt() and 4) == 0) return false
            val heights = Client.visibleBelowDrawheight ?: return false
            val minX = Client.visibleAboveX!!
            val maxX = Client.visibleBelowX!!
            val minY = Client.visibleAboveY!!
            val maxY = Client.visibleBelowY!!
            heights[viewIndex] = -1000000
            minX[viewIndex] = Int.MAX_VALUE
            maxX[viewIndex] = Int.MIN_VALUE
            minY[viewIndex] = Int.MAX_VALUE
            maxY[viewIndex] = Int.MIN_VALUE
            var read = 0
            var write = 0
            roofQueueX[write] = x
            roofQueueY[write] = y
            // The queue is a 4096-entry ring. A tile is stamped when queued, so it is queued at
            // most once per stamp.
            write = (write + 1) and 4095
            stamps[level][x][y] = setting
            while (read != write) {
                val tileX = roofQueueX[read]
                val tileY = roofQueueY[read]
                read = (read + 1) and 4095
                // A tile without the roof bit is handled for the levels above but not expanded, so
                // the flood stops one tile past the roof edge.
                val outside = (masks[level][tileX][tileY].toInt() and 4) == 0
                var hidden = false
                if (tiles != null) {
                    for (above in (level + 1) until 4) {
                        // Tiles with settings bit 8 on a level above are never hidden.
                        if ((masks[above][tileX][tileY].toInt() and 8) != 0) continue
                        val tile = tiles[above][tileX][tileY]
                        var interactive = tile?.interactives
                        while (interactive != null) {
                            val entity = interactive.interactiveObject
                            // A loc spanning several tiles gets all its tiles stamped, so it hides
                            // as one piece.
                            if (entity != null && (entity.startX != entity.endX || entity.startZ != entity.endZ)) {
                                for (sx in entity.startX..entity.endX) {
                                    for (sy in entity.startZ..entity.endZ) {
                                        if (sx in 0 until region.sceneSizeX && sy in 0 until region.sceneSizeY) {
                                            stamps[above][sx][sy] = setting
                                        }
                                    }
                                }
                            }
                            interactive = interactive.child
                        }
                        stamps[above][tileX][tileY] = setting
                        hidden = true
                    }
                }
                if (hidden) {
                    val ground = region.scene?.localHeightmap?.getOrNull(level + 1)
                    if (ground != null) {
                        // The recorded height is the ground of the plane directly above the
                        // player's.
                        val height = ground.getHeight(tileX, tileY)
                        if (height > heights[viewIndex]) heights[viewIndex] = height
                    }
                    val worldX = tileX shl 9
                    val worldY = tileY shl 9
                    if (worldX < minX[viewIndex]) minX[viewIndex] = worldX
                    if (worldX > maxX[viewIndex]) maxX[viewIndex] = worldX
                    if (worldY < minY[viewIndex]) minY[viewIndex] = worldY
                    if (worldY > maxY[viewIndex]) maxY[viewIndex] = worldY
                }
                if (!outside) {
                    for (dx in -1..1) {
                        for (dy in -1..1) {
                            if (dx == 0 && dy == 0) continue
                            val nx = tileX + dx
                            val ny = tileY + dy
                            if (nx < 0 || ny < 0 || nx >= region.sceneSizeX || ny >= region.sceneSizeY) continue
                            if (stamps[level][nx][ny] == setting) continue
                            // Diagonal steps only pass between two unroofed corners.
                            if (dx != 0 && dy != 0 &&
                                ((masks[level][tileX][ny].toInt() and 4) != 0 || (masks[level][nx][tileY].toInt() and 4) != 0)
                            ) continue
                            roofQueueX[write] = nx
                            roofQueueY[write] = ny
                            write = (write + 1) and 4095
                            stamps[level][nx][ny] = setting
                        }
                    }
                }
            }
            // When something was hidden, the height is raised by 40 and each bound is widened by a
            // tile (512) on every side.
            if (heights[viewIndex] != -1000000) {
                heights[viewIndex] += 40
                minX[viewIndex] -= 512
                maxX[viewIndex] += 512
                minY[viewIndex] -= 512
                maxY[viewIndex] += 512
            }
            return true
        }
    }
}
