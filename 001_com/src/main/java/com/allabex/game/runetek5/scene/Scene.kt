/*
 * Keeps the tile grid of a loaded map area and draws it each frame. Tiles hold walls, decorations,
 * ground items and interactive objects; entities added through the add methods are also linked
 * into per-layer render lists (layer 0 surface, layer 1 underwater), while cached interactive
 * objects sit in a flat array. drawScene fixes the camera window, marks which tiles are on screen,
 * runs culling and particles, then calls drawTiles once for the underwater layer when water tiles
 * exist and once for the surface. drawTiles gathers the visible entities, sorts and draws the
 * opaque ones, draws the floor of each plane, then sorts and draws the alpha ones. A walk cache of
 * the static lists and per-plane floor owner maps are kept current through walkRevision,
 * noteTileCreated and prewarming, so the per-frame work stays small.
 */
package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.cinematic.look.ShotCamera
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.ComparableGraphNode
import com.allabex.game.runetek5.entity.InteractiveEntityContainer
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.AbstractGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.AbstractWall
import com.allabex.game.runetek5.entity.gameobject.AbstractWallDecoration
import com.allabex.game.runetek5.entity.gameobject.AnimatedInteractiveObject
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.gameobject.StationaryInteractiveObject
import com.allabex.game.runetek5.entity.grounditem.AbstractGroundItem
import com.allabex.game.runetek5.entity.hint.HintTrailGraphNode
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.light.FlickeringEffect
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.model.EaveMeet
import com.allabex.game.runetek5.graphics.model.StoreySlit
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystemManager
import com.allabex.game.runetek5.graphics.modern.scene.ZonePlan
import com.allabex.game.runetek5.graphics.shadow.Shadow
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.math.Vector3Pool
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.impl.RoofPreference
import com.allabex.game.runetek5.scene.culling.Culling
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.tile.Tile
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.tools.NanoTimer

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The constructor arguments size everything else: sceneWidth and sceneLength give the x and z
 * extent of every per-tile array, visibleTiles sizes the square frustum grids around the camera,
 * hasUnderwaterMap allocates the water arrays and the one-plane underwater tile set, and hasLights
 * allocates the light slot tables. Without the underwater map, setUnderwater(true) fails on its
 * non-null assertions, and drawScene skips that pass because waterTiles is null.
 */
class Scene(
    renderer: AbstractToolkit,
    sceneWidth: Int,
    sceneLength: Int,
    visibleTiles: Int,
    hasUnderwaterMap: Boolean,
    hasLights: Boolean
) {
    /**
     * Tiles used for rendering, indexed by plane, x and y.
     * Switched between [surfaceTiles] and [waterTiles] by [setUnderwater].
     */
    @JvmField
    var tiles: Array<Array<Array<Tile?>>>

    /**
     * Heightmap used for rendering.
     * Switched between [surfaceHeightmap] and [underwaterHeightmap] by [setUnderwater].
     */
    @JvmField
    var localHeightmap: Array<Ground?>

    var priorityRenderedEntityCapacity: Int = 5015

    var interactiveObjectCapacity: Int = 5040

    var tileScanRange: Int = 16

    var depthRenderedEntityCapacity: Int = 10072

    var renderPassCount: Int = 1

    /**
     * Output buffer for activeToolkit.calculateProjection in separateFromFloor; only element 2 is
     * read back, truncated to an Int, as the entity's floorDepth.
     */
    val renderedGraphNodePosition = FloatArray(3)

    /** Lights filled by [SceneGraphEntity.getActiveLights] before an entity is drawn. */
    val activeLights = arrayOfNulls<PointLight>(8)

    val activeToolkit: AbstractToolkit = renderer

    /**
     * Fixed at construction from the toolkit's light limit. It gates the per-entity light copy in
     * placeSceneryObjects, the light reset between the opaque pass and the floors in drawTiles,
     * and the per-frame applyEffect loop in drawScene.
     */
    val copyLights: Boolean = activeToolkit.getMaxLights() > 0

    @JvmField
    val tileUnits: Int = 9

    /**
     * With tileUnits at 9 a tile is 512 units wide and halfTileOffset is 256, so tile x starts at
     * world x * 512 and its centre is at x * 512 + 256. Tile 3 has its centre at 1792, and world x
     * 1800 shifted right by tileUnits gives tile 3 again.
     */
    val fullTileDimension: Int = 1 shl tileUnits

    val halfTileOffset: Int = fullTileDimension shr 1

    /**
     * Number of planes in the tile set currently in use: 4 for the surface set, 1 for the
     * underwater set. setUnderwater updates it, and the plane loops, castShadow's upper-plane
     * check and getTile's bridge test are all bounded by it.
     */
    var regionSizeZ: Int = 4

    @JvmField
    val sceneDimensionX: Int = sceneWidth

    @JvmField
    val sceneDimensionY: Int = sceneLength

    /** Amount of tiles visible to any side of the camera when the scene is rendered. */
    val visibleTiles: Int = visibleTiles

    val nanoTimer: NanoTimer = NanoTimer()

    val culling: Culling = Culling(this)

    /** Tiles used when not rendering underwater, see [setUnderwater]. */
    val surfaceTiles: Array<Array<Array<Tile?>>> = Array(4) { Array(sceneWidth) { arrayOfNulls<Tile>(sceneLength) } }

    /** Ground used when not rendering underwater, see [setUnderwater]. */
    @JvmField
    val surfaceHeightmap = arrayOfNulls<Ground>(4)

    /** Water colour per tile; only present when the underwater map exists. */
    var colors: Array<IntArray>?

    var intensities: Array<ByteArray>?

    var scales: Array<ShortArray>?

    var opcode20: Array<ByteArray>?

    var opcode21: Array<ByteArray>?

    var opcode22: Array<ByteArray>?

    /** Underwater tiles, see [setUnderwater]. */
    var waterTiles: Array<Array<Array<Tile?>>>?

    @JvmField
    var underwaterHeightmap: Array<Ground?>?

    init {
        // The water arrays are per tile, width by length, and only exist with an underwater map;
        // every water getter falls back to 0 when its array is null, and addWater skips the null
        // ones.
        if (hasUnderwaterMap) {
            colors = Array(sceneWidth) { IntArray(sceneLength) }
            intensities = Array(sceneWidth) { ByteArray(sceneLength) }
            scales = Array(sceneWidth) { ShortArray(sceneLength) }
            opcode20 = Array(sceneWidth) { ByteArray(sceneLength) }
            opcode21 = Array(sceneWidth) { ByteArray(sceneLength) }
            opcode22 = Array(sceneWidth) { ByteArray(sceneLength) }
            // The underwater tile set has a single plane, which is why regionSizeZ becomes 1 while
            // it is active.
            waterTiles = Array(1) { Array(sceneWidth) { arrayOfNulls<Tile>(sceneLength) } }
            underwaterHeightmap = arrayOfNulls(1)
        } else {
            colors = null
            intensities = null
            scales = null
            opcode20 = null
            opcode21 = null
            opcode22 = null
            waterTiles = null
            underwaterHeightmap = null
        }
    }

    /** Up to four light slots per tile, packed as 16-bit values. */
    var tileLightUids: Array<Array<LongArray>>?

    /** Lights registered by [calculateLightUid], indexed by slot. */
    var lightSlotOccupant: Array<FlickeringEffect?>?

    /** Whether the light of a slot was already applied to the ground by [addHdLight]. */
    var lightSlotAvailable: BooleanArray?

    /** Next free light slot. */
    var lightSlot: Int = 0

    init {
        if (hasLights) {
            // Per plane and tile, a long holding up to four 16-bit light slot numbers;
            // calculateLightUid fills the lowest zero field. Both slot tables share one fixed
            // capacity, which calculateLightUid checks before registering a light.
            tileLightUids = Array(4) { Array(sceneWidth) { LongArray(sceneLength) } }
            lightSlotOccupant = arrayOfNulls(65361)
            lightSlotAvailable = BooleanArray(65361)
            lightSlot = 0
        } else {
            tileLightUids = null
            lightSlotOccupant = null
            lightSlotAvailable = null
        }
        // Selects the surface tile set so tiles, localHeightmap and regionSizeZ are valid before
        // any other method runs; this relies on surfaceTiles and surfaceHeightmap being
        // initialised earlier in declaration order.
        setUnderwater(false)
    }

    @JvmField
    var storeyCover: StoreySlit.Cover? = null

    @JvmField
    var roofs: EaveMeet.Roofs? = null

    @JvmField
    var walkSurfaces: WalkSurfaces.Grid? = null

    /** Entities drawn in the depth pass, indexed by layer (0 surface, 1 underwater). */
    val staticTextureOpaqueEntities = arrayOfNulls<SceneGraphEntity>(2)

    /** Entities drawn in the alpha pass, indexed by layer (0 surface, 1 underwater). */
    val alphaEntities = arrayOfNulls<SceneGraphEntity>(2)

    /** Entities whose pass is decided every frame, indexed by layer (0 surface, 1 underwater). */
    val dynamicRenderObjects = arrayOfNulls<SceneGraphEntity>(2)

    /**
     * Refilled from index 0 on every drawTiles call; only the first depthObjectCount entries are
     * meaningful, and later slots may still hold entities from earlier frames. addDepthEntity
     * doubles the array when it is full, e.g. 10072 to 20144.
     */
    var depthRenderedEntities: Array<SceneGraphEntity?> = arrayOfNulls(10072)

    /** How many entities are present in [depthRenderedEntities]. */
    var depthObjectCount: Int = 0

    var priorityRenderedEntities: Array<SceneGraphEntity?> = arrayOfNulls(5015)

    /** How many entities are present in [priorityRenderedEntities]. */
    var layeredObjectCount: Int = 0

    var interactiveObjects: Array<AbstractInteractiveEntity?> = arrayOfNulls(5040)

    /** How many entities are present in [interactiveObjects]. */
    var interactiveObjectCount: Int = 0

    /**
     * The on-screen grid has one more cell per side than the frustum grid: with visibleTiles 25 it
     * is 52 by 52 against 51 by 51. drawScene fills tileOnScreen per sample point and marks each
     * tileInFrustum cell from the four samples that surround it.
     */
    var tileInFrustum: Array<BooleanArray> = Array(visibleTiles + visibleTiles + 1) { BooleanArray(visibleTiles + visibleTiles + 1) }

    var tileOnScreen: Array<BooleanArray> = Array(visibleTiles + visibleTiles + 2) { BooleanArray(visibleTiles + visibleTiles + 2) }

    var allTilesVisibleFallback: Array<BooleanArray> = tileInFrustum

    /**
     * Scratch for drawScene: while a column is scanned it still holds the previous column's screen
     * flags for the rows not yet overwritten, letting each frustum cell combine two columns
     * without a second grid.
     */
    val tileVisibility = IntArray(visibleTiles + visibleTiles + 2)

    /** Entities that were rendered on this frame and can be interacted with. */
    @JvmField
    val interactiveEntities: InteractiveEntityCache = InteractiveEntityCache()

    /**
     * Counts drawTiles calls; floorOwnerPlane subtracts the cycle stored per plane to know how
     * many draws went by since that plane's owner map was last refreshed.
     */
    var tileDrawCycle: Int = 0

    /**
     * Set by drawScene before anything is drawn. While false, isHidden hides nothing and the floor
     * pass leaves tileOnScreen as it was.
     */
    var calculateTilesOnScreen: Boolean = false

    /** Tile x position of the camera. */
    var cameraGridPositionX: Int = 0

    /** Tile y position of the camera. */
    var cameraGridPositionY: Int = 0

    /**
     * Filled by drawScene; cameraPositionZ receives the horizontal camera y, while cameraPositionY
     * receives the height.
     */
    var cameraPositionX: Int = 0

    var cameraPositionZ: Int = 0

    var cameraPositionY: Int = 0

    /**
     * Visible tile window for the frame, set by drawScene: the negative bounds are inclusive and
     * clamped at 0, the positive ones exclusive and clamped at the scene size. The inverted values
     * are nonzero only when a negative bound was clamped, and drawTiles uses them as the first
     * grid index to walk.
     */
    var visibleToXnegative: Int = 0

    var visibleToInvertedXnegative: Int = 0

    var visibleToYnegative: Int = 0

    var visibleToInvertedYnegative: Int = 0

    var visibleToXpositive: Int = 0

    var visibleToYpositive: Int = 0

    /**
     * Reassigns the same sets setUnderwater(false) already chose; outside the underwater pass of
     * drawScene, tiles and localHeightmap point at the surface set.
     */
    init {
        tiles = surfaceTiles
        localHeightmap = surfaceHeightmap
    }

    /**
     * Bumped by every structural change to the static render lists or the tiles (adds, removals,
     * shadow casting, resets). The walk cache counts as current only while its stored revision
     * equals this value.
     */
    @JvmField
    var walkRevision: Int = 0

    /**
     * Starts at -1 so the first prepareWalkCache call cannot match walkRevision, which starts at
     * 0, and therefore rebuilds.
     */
    private var walkCacheRevision = -1

    private var walkCacheLayer = -1

    /**
     * Flat copies of the non-retained entities of the static opaque and alpha lists for
     * walkCacheLayer, in list order; they grow by doubling in rebuildWalkCacheArrays, and only the
     * first count entries are live.
     */
    private var walkCacheOpaque = arrayOfNulls<SceneGraphEntity>(1024)

    private var walkCacheOpaqueCount = 0

    private var walkCacheAlpha = arrayOfNulls<SceneGraphEntity>(256)

    private var walkCacheAlphaCount = 0

    /** Entities re-added while the walk cache is current; see [noteWalkReadd]. */
    private val walkReadd = ArrayList<SceneGraphEntity>()

    @JvmField
    var zonePlan: ZonePlan? = null

    /**
     * Set to 1 by prebuildWalkCache; the next prepareWalkCache clears it and records in
     * walkPrepHits or walkPrepMisses whether the prebuilt cache was still valid.
     */
    private var walkPrebuilt = 0

    /** Floor owner maps, one set for the surface tiles and one for the water tiles. */
    private val floorOwners = arrayOfNulls<FloorOwners>(2)

    private var floorVerifyScratch = ByteArray(0)

    /**
     * Client.logicPulses as seen by the previous drawScene; a change means a new logic tick, which
     * lets particles advance once per tick.
     */
    private var lastParticlePulse = -1

    @JvmField
    var particleTickThisFrame: Boolean = true

    /**
     * True unless the render.particletick system property equals false, ignoring case; when it is
     * false, particleTickThisFrame is true on every frame.
     */
    private val PARTICLE_PER_TICK: Boolean = System.getProperty("render.particletick")?.equals("false", ignoreCase = true) != true

    /**
     * Reused key buffer for the sorts, grown to twice the needed count so small growths do not
     * reallocate it every frame.
     */
    private var sortKeys = IntArray(0)

    private val VERIFY_CULL: Boolean = System.getProperty("render.verifycull") != null

    /**
     * Column scratch for the batched on-screen test in drawScene; all four arrays are reallocated
     * together when the grid span outgrows them.
     */
    private var columnScratchZ = IntArray(0)

    private var columnScratchLow = IntArray(0)

    private var columnScratchHigh = IntArray(0)

    private var columnScratchOut = IntArray(0)

    fun empty1() {
    }

    fun empty2() {
    }

    /**
     * Set ground planes used to render.
     * @param underwater whether the underwater tiles and heightmap are used.
     */
    fun setUnderwater(underwater: Boolean) {
        // Switching to the underwater set requires a scene built with an underwater map, or the
        // non-null assertions throw. Entities added while the underwater heightmap is active go to
        // render layer 1, because every add method picks its layer by comparing localHeightmap
        // with underwaterHeightmap.
        if (underwater) {
            val waterTiles = this.waterTiles!!
            tiles = waterTiles
            val underwaterHeightmap = this.underwaterHeightmap!!
            localHeightmap = underwaterHeightmap
        } else {
            tiles = surfaceTiles
            localHeightmap = surfaceHeightmap
        }
        regionSizeZ = tiles.size
    }

    /**
     * Get primary wall of a tile.
     * @return primary wall if present on given position or null
     */
    fun getWall(plane: Int, x: Int, z: Int): AbstractWall? {
        return tiles[plane][x][z]?.primaryWall
    }

    /**
     * Moves the tiles of a column one plane down and keeps the former ground tile as the bridge.
     * @param x tile x
     * @param z tile z
     */
    fun linkBelow(x: Int, z: Int) {
        // Each plane takes the tile from the plane above, so after the loop plane 0 holds the old
        // plane 1 tile and plane 3 is cleared. The moved tiles keep their own plane fields, but
        // the objects on them are moved one plane down.
        val bridgeTile = tiles[0][x][z]
        for (plane in 0..<3) {
            val tileAbove = tiles[plane + 1][x][z]
            tiles[plane][x][z] = tileAbove
            if (tileAbove != null) {
                var container: InteractiveEntityContainer? = tileAbove.interactives
                while (container != null) {
                    val interactive = container.interactiveObject!!
                    // A multi-tile object is linked on every tile of its footprint, so it is
                    // decremented only from its origin tile; otherwise a 2 by 2 object would drop
                    // four planes.
                    if (interactive.startX.toInt() == x && interactive.startZ.toInt() == z) {
                        interactive.plane--
                    }
                    container = container.child
                }
                tileAbove.groundDecoration?.let {
                    it.plane = (it.plane - 1).toByte()
                }
                tileAbove.primaryWall?.let {
                    it.plane = (it.plane - 1).toByte()
                }
                tileAbove.secondaryWall?.let {
                    it.plane = (it.plane - 1).toByte()
                }
                tileAbove.primaryWallDecoration?.let {
                    it.plane = (it.plane - 1).toByte()
                }
                tileAbove.secondaryWallDecoration?.let {
                    it.plane = (it.plane - 1).toByte()
                }
            }
        }

        // When nothing was above, an empty tile with plane field 1 is made, so the column still
        // has a plane 0 tile to carry the old ground as its bridge.
        if (tiles[0][x][z] == null) {
            tiles[0][x][z] = Tile(0)
            tiles[0][x][z]!!.plane = 1
        }
        tiles[0][x][z]!!.bridge = bridgeTile
        tiles[3][x][z] = null
        // Records the column so that prewarmed floor owner maps re-derive it.
        noteTileCreated(x, z)
    }

    /**
     * Creates the missing tiles from the given plane down to plane 0.
     * @param x tile x
     * @param z tile z
     */
    fun loadTiles(plane: Int, x: Int, z: Int) {
        // Under a bridge the column was shifted down by linkBelow, so tiles created here get a
        // plane field one higher than their index.
        val hasBridge = tiles[0][x][z] != null && tiles[0][x][z]!!.bridge != null
        for (p in plane downTo 0) {
            if (tiles[p][x][z] == null) {
                val tile = Tile(p)
                tiles[p][x][z] = tile
                if (hasBridge) {
                    tile.plane++
                }
                noteTileCreated(x, z)
            }
        }
    }

    /**
     * Set heightmap used to render.
     * @param plane used as plane index
     * @param ground what ground to set on the array at given plane
     */
    fun setLocalGround(plane: Int, ground: Ground?) {
        localHeightmap[plane] = ground
    }

    /**
     * Scales are stored as shorts; masking with 0xFFFF returns them unsigned, so a stored -1 comes
     * back as 65535.
     */
    fun getScale(x: Int, z: Int): Int {
        return if (scales != null) {
            val scale = scales!!
            scale[x][z].toInt() and 0xFFFF
        } else {
            0
        }
    }

    /**
     * addWater sets the top byte of every stored colour; this getter masks it off and returns only
     * the 24-bit colour, while addInteractive tests that top byte directly to find tiles with
     * water.
     */
    fun getColor(x: Int, z: Int): Int {
        return if (colors != null) {
            val color = colors!!
            color[x][z] and 0xFFFFFF
        } else {
            0
        }
    }

    fun unusedOpcode22(x: Int, z: Int): Int {
        return if (opcode22 != null) {
            val opcode = opcode22!!
            opcode[x][z].toInt() and 0xFF
        } else {
            0
        }
    }

    fun addWater(
        x: Int, z: Int,
        color: Int, scale: Int, intensity: Int,
        floOpcode20: Int, floOpcode21: Int, floOpcode22: Int
    ) {
        // Each array is written only when it exists. Or-ing 0xFF000000 into the colour means a
        // written tile never has a zero top byte, even for black water, which is how
        // addInteractive tells written tiles from empty ones.
        colors?.let { this.colors!![x][z] = color or 0xFF000000.toInt() }
        scales?.let { this.scales!![x][z] = scale.toShort() }
        intensities?.let { this.intensities!![x][z] = intensity.toByte() }
        opcode20?.let { this.opcode20!![x][z] = floOpcode20.toByte() }
        opcode21?.let { this.opcode21!![x][z] = floOpcode21.toByte() }
        opcode22?.let { this.opcode22!![x][z] = floOpcode22.toByte() }
    }

    /**
     * Add [AbstractGroundDecoration] on given location.
     * @param plane used to index tile arrays
     * @param x position to be added on
     * @param z position to be added on
     * @param decoration the decoration to add
     */
    fun addGroundDecoration(plane: Int, x: Int, z: Int, decoration: AbstractGroundDecoration?) {
        retainedChunkChanged(plane, x, z)
        val tile = getTile(plane, x, z)
        if (tile != null) {
            tile.groundDecoration = decoration
            // Layer 1 when called while the underwater set is active, otherwise 0. Entities go on
            // the front of a singly linked list through child: static textures split into alpha
            // and opaque lists that the walk cache mirrors, while moving textures go to the
            // dynamic list, whose pass drawTiles decides from hasAlpha each frame.
            val layer = if (localHeightmap === underwaterHeightmap) 1 else 0
            // A non-null decoration is required once the tile exists; the tile field has already
            // been set when the assertion runs.
            if (decoration!!.disregardTextureMovement()) {
                if (decoration.hasAlpha()) {
                    decoration.child = alphaEntities[layer]
                    alphaEntities[layer] = decoration
                } else {
                    decoration.child = staticTextureOpaqueEntities[layer]
                    staticTextureOpaqueEntities[layer] = decoration
                }
            } else {
                decoration.child = dynamicRenderObjects[layer]
                dynamicRenderObjects[layer] = decoration
            }
        }
    }

    /**
     * Add [AbstractGroundItem] on given location.
     * @param plane used to index tile arrays
     * @param x position to be added on
     * @param z position to be added on
     * @param y draw height
     * @param model the ground item to add
     */
    fun addGroundItem(plane: Int, x: Int, z: Int, y: Int, model: AbstractGroundItem?) {
        val tile = getTile(plane, x, z)
        if (tile != null) {
            val sceneModelling = model!!

            // Places the item at the tile centre: tile (3, 5) with tileUnits 9 gets x 3 * 512 +
            // 256 = 1792 and z 5 * 512 + 256 = 2816, with y passed through as the draw height.
            sceneModelling.setBasePosition(Vector3((x shl tileUnits) + halfTileOffset, y, (z shl tileUnits) + halfTileOffset))

            tile.groundItem = sceneModelling
            val layer = if (underwaterHeightmap === localHeightmap) 1 else 0
            if (sceneModelling.disregardTextureMovement()) {
                // Only the static lists are mirrored by the walk cache, so only those adds bump
                // walkRevision; the dynamic list is walked every frame anyway.
                walkRevision++
                if (sceneModelling.hasAlpha()) {
                    sceneModelling.child = alphaEntities[layer]
                    alphaEntities[layer] = sceneModelling
                } else {
                    sceneModelling.child = staticTextureOpaqueEntities[layer]
                    staticTextureOpaqueEntities[layer] = sceneModelling
                }
            } else {
                sceneModelling.child = dynamicRenderObjects[layer]
                dynamicRenderObjects[layer] = sceneModelling
            }
        }
    }

    /**
     * Add [AbstractWall]s on given location.
     * @param plane used to index tile arrays
     * @param x position to be added on
     * @param z position to be added on
     * @param wall primary wall
     * @param wall2 secondary wall
     */
    fun addWall(plane: Int, x: Int, z: Int, wall: AbstractWall?, wall2: AbstractWall?) {
        retainedChunkChanged(plane, x, z)
        val tile = getTile(plane, x, z)
        if (tile != null) {
            tile.primaryWall = wall
            tile.secondaryWall = wall2
            val layer = if (underwaterHeightmap === localHeightmap) 1 else 0
            // The primary wall must be non-null; the secondary one is optional and is linked by
            // the same list rule into the same layer.
            if (wall!!.disregardTextureMovement()) {
                if (wall.hasAlpha()) {
                    wall.child = alphaEntities[layer]
                    alphaEntities[layer] = wall
                } else {
                    wall.child = staticTextureOpaqueEntities[layer]
                    staticTextureOpaqueEntities[layer] = wall
                }
            } else {
                wall.child = dynamicRenderObjects[layer]
                dynamicRenderObjects[layer] = wall
            }
            if (wall2 != null) {
                if (wall2.disregardTextureMovement()) {
                    if (wall2.hasAlpha()) {
                        wall2.child = alphaEntities[layer]
                        alphaEntities[layer] = wall2
                    } else {
                        wall2.child = staticTextureOpaqueEntities[layer]
                        staticTextureOpaqueEntities[layer] = wall2
                    }
                } else {
                    wall2.child = dynamicRenderObjects[layer]
                    dynamicRenderObjects[layer] = wall2
                }
            }
        }
    }

    /**
     * Add [AbstractWallDecoration]s on given location.
     * @param plane used to index tile arrays
     * @param x position to be added on
     * @param z position to be added on
     * @param wallDecorationA primary wall decoration
     * @param wallDecorationB secondary wall decoration
     */
    fun addWallDecoration(
        plane: Int,
        x: Int,
        z: Int,
        wallDecorationA: AbstractWallDecoration?,
        wallDecorationB: AbstractWallDecoration?
    ) {
        retainedChunkChanged(plane, x, z)
        val tile = getTile(plane, x, z)
        if (tile != null) {
            tile.primaryWallDecoration = wallDecorationA
            tile.secondaryWallDecoration = wallDecorationB
            val layer = if (underwaterHeightmap === localHeightmap) 1 else 0
            // As in addWall, decoration A must be present and B may be null; both follow the same
            // list choice.
            if (wallDecorationA!!.disregardTextureMovement()) {
                if (wallDecorationA.hasAlpha()) {
                    wallDecorationA.child = alphaEntities[layer]
                    alphaEntities[layer] = wallDecorationA
                } else {
                    wallDecorationA.child = staticTextureOpaqueEntities[layer]
                    staticTextureOpaqueEntities[layer] = wallDecorationA
                }
            } else {
                wallDecorationA.child = dynamicRenderObjects[layer]
                dynamicRenderObjects[layer] = wallDecorationA
            }
            if (wallDecorationB != null) {
                if (wallDecorationB.disregardTextureMovement()) {
                    if (wallDecorationB.hasAlpha()) {
                        wallDecorationB.child = alphaEntities[layer]
                        alphaEntities[layer] = wallDecorationB
                    } else {
                        wallDecorationB.child = staticTextureOpaqueEntities[layer]
                        staticTextureOpaqueEntities[layer] = wallDecorationB
                    }
                } else {
                    wallDecorationB.child = dynamicRenderObjects[layer]
                    dynamicRenderObjects[layer] = wallDecorationB
                }
            }
        }
    }

    /**
     * An interactive entity changed within this scene. Invalidates the walk cache and, for stationary objects,
     * reports every tile of the footprint to the retained hook.
     */
    private fun notifyInteractiveChanged(interactive: AbstractInteractiveEntity) {
        // Hint trail nodes only invalidate the walk cache. Stationary objects also report each
        // footprint tile, so a 2 by 3 object starting at (10, 20) reports the six tiles x 10..11,
        // z 20..22 on its plane. Other interactive types change nothing here.
        if (interactive is HintTrailGraphNode) {
            walkRevision++
            return
        }
        if (interactive is StationaryInteractiveObject) {
            walkRevision++
            val hook = retainedHook ?: return
            val plane = interactive.plane.toInt()
            for (tileX in interactive.startX..interactive.endX) {
                for (tileY in interactive.startZ..interactive.endZ) {
                    hook.chunkChanged(this, plane, tileX, tileY)
                }
            }
        }
    }

    private fun retainedChunkChanged(plane: Int, sceneX: Int, sceneZ: Int) {
        // Every tile-level change bumps walkRevision even when no retained hook is installed, so
        // the walk cache is rebuilt on the next surface draw that uses the hook.
        walkRevision++
        retainedHook?.chunkChanged(this, plane, sceneX, sceneZ)
    }

    private fun retainedSceneReset() {
        // Whole-scene changes such as shading and tile resets invalidate the walk cache and are
        // passed to the hook through sceneReset.
        walkRevision++
        retainedHook?.sceneReset(this)
    }

    /** Records an entity re-added while the walk cache is current; too many re-adds invalidate the cache. */
    fun noteWalkReadd(entity: SceneGraphEntity) {
        // Re-adds only matter while the cache is current; once it is stale, the next
        // prepareWalkCache rebuilds anyway.
        if (walkCacheRevision != walkRevision) {
            return
        }
        // Past WALK_READD_CAP entries tracking stops: bumping walkRevision forces a rebuild
        // instead of scanning a long list every frame.
        if (walkReadd.size >= WALK_READD_CAP) {
            walkRevision++
            walkReadd.clear()
            return
        }
        walkReadd.add(entity)
    }

    fun prebuildWalkCache() {
        // Always builds layer 0, the surface layer, since drawTiles uses the walk cache only for
        // the surface pass.
        rebuildWalkCacheArrays(0)
        walkPrebuilt = 1
    }

    /**
     * Makes the walk cache current for the given layer.
     * @return true if the cache was rebuilt
     */
    private fun prepareWalkCache(layerIndex: Int): Boolean {
        // Statistics only: records whether the cache built by prebuildWalkCache was still current
        // when it was first used.
        if (walkPrebuilt != 0) {
            walkPrebuilt = 0
            if (walkCacheRevision == walkRevision && walkCacheLayer == layerIndex) {
                walkPrepHits++
            } else {
                walkPrepMisses++
            }
        }
        // The cache matches both revision and layer. With no re-adds it is used as is; if every
        // re-added entity is retained, those are handled by the hook, so clearing the list keeps
        // the cache valid.
        if (walkCacheRevision == walkRevision && walkCacheLayer == layerIndex) {
            val readd = walkReadd
            if (readd.isEmpty()) return false
            // a re-added entity that is not retained has to be walked, so the cache is rebuilt
            for (i in 0..<readd.size) {
                if (!readd[i].modernRetained) {
                    rebuildWalkCache(layerIndex)
                    return true
                }
            }
            readd.clear()
            return false
        }
        rebuildWalkCache(layerIndex)
        return true
    }

    /**
     * Runs every frame after prepareWalkCache because an entity can become retained after the
     * cache was built; rebuilds already skip retained entities, so this only removes the ones that
     * changed since.
     */
    private fun compactWalkCache() {
        walkCacheOpaqueCount = compactRetained(walkCacheOpaque, walkCacheOpaqueCount)
        walkCacheAlphaCount = compactRetained(walkCacheAlpha, walkCacheAlphaCount)
    }

    /** Drops retained entities from the cache, keeping the order of the rest. */
    private fun compactRetained(cache: Array<SceneGraphEntity?>, count: Int): Int {
        // Stable in-place filter: for [A retained, B, C retained, D] with count 4 it leaves [B, D,
        // null, null] and returns 2.
        var write = 0
        for (read in 0..<count) {
            val e = cache[read]!!
            if (!e.modernRetained) {
                if (write != read) cache[write] = e
                write++
            }
        }
        // Nulling the vacated tail drops the references to removed entities and keeps the slots
        // past the new count empty.
        if (write < count) cache.fill(null, write, count)
        return write
    }

    private fun verifyWalkCache(layerIndex: Int) {
        // Debug check behind the render.walkverify property, run only when the cache was reused:
        // both cached arrays are compared with a fresh walk of the live lists.
        val opaqueBad = walkCacheDiffers(staticTextureOpaqueEntities[layerIndex], walkCacheOpaque, walkCacheOpaqueCount)
        val alphaBad = walkCacheDiffers(alphaEntities[layerIndex], walkCacheAlpha, walkCacheAlphaCount)
        walkVerifyChecks++
        if (opaqueBad || alphaBad) {
            walkVerifyBad++
            if (walkVerifyBad <= 20L) {
                System.err.println("[WalkVerify] MISMATCH opaque=$opaqueBad alpha=$alphaBad live=$walkCacheOpaqueCount/$walkCacheAlphaCount")
            }
        }
        // The first 20 mismatches are printed individually, and a summary line every 1000 checks.
        if (walkVerifyChecks % 1000L == 0L) {
            System.err.println("[WalkVerify] checks=$walkVerifyChecks mismatches=$walkVerifyBad")
        }
    }

    /** The cache must be exactly the non-retained entities of the live list, in order. */
    private fun walkCacheDiffers(head: SceneGraphEntity?, cache: Array<SceneGraphEntity?>, count: Int): Boolean {
        // Walks the live list, skipping retained entities, and compares each one with the cache by
        // identity; a missing, extra or reordered entity returns true.
        var n = 0
        var entity: SceneGraphEntity? = head
        while (entity != null) {
            if (!entity.modernRetained) {
                if (n >= count || cache[n] !== entity) return true
                n++
            }
            entity = entity.child
        }
        return n != count
    }

    private fun rebuildWalkCache(layerIndex: Int) {
        walkCacheRebuildsAcc++
        rebuildWalkCacheArrays(layerIndex)
    }

    private fun rebuildWalkCacheArrays(layerIndex: Int) {
        // Stamping revision and layer first and clearing walkReadd makes the new arrays count as
        // current for prepareWalkCache.
        walkCacheRevision = walkRevision
        walkCacheLayer = layerIndex
        walkReadd.clear()
        var n = 0
        var entity: SceneGraphEntity? = staticTextureOpaqueEntities[layerIndex]
        while (entity != null) {
            if (!entity.modernRetained) {
                // Doubles the capacity when full, e.g. 1024 to 2048 opaque slots.
                if (n == walkCacheOpaque.size) {
                    walkCacheOpaque = walkCacheOpaque.copyOf(n * 2)
                }
                walkCacheOpaque[n++] = entity
            }
            entity = entity.child
        }
        // Nulls the slots left over from a longer previous build, capped at the array size, so no
        // stale references remain past the new count.
        if (n < walkCacheOpaqueCount) {
            walkCacheOpaque.fill(null, n, walkCacheOpaqueCount.coerceAtMost(walkCacheOpaque.size))
        }
        walkCacheOpaqueCount = n
        n = 0
        entity = alphaEntities[layerIndex]
        while (entity != null) {
            if (!entity.modernRetained) {
                if (n == walkCacheAlpha.size) {
                    walkCacheAlpha = walkCacheAlpha.copyOf(n * 2)
                }
                walkCacheAlpha[n++] = entity
            }
            entity = entity.child
        }
        if (n < walkCacheAlphaCount) {
            walkCacheAlpha.fill(null, n, walkCacheAlphaCount.coerceAtMost(walkCacheAlpha.size))
        }
        walkCacheAlphaCount = n
    }

    /**
     * Add an interactive object to the scene.
     * @param interactive the scene object to add
     * @param cached true to keep it in [interactiveObjects], false to link it into the render lists
     * @return false if the object does not fit in the scene
     */
    fun addInteractive(interactive: AbstractInteractiveEntity, cached: Boolean): Boolean {
        val underwater = localHeightmap === underwaterHeightmap
        var color = 0
        var scale: Short = 0
        var intensity: Byte = 0

        // The footprint bounds used below come from calculatePosition, so it runs before the
        // bounds test and the tile loops.
        interactive.calculatePosition()
        notifyInteractiveChanged(interactive)

        // Objects whose footprint leaves the scene return false and are linked to no tile.
        if (interactive.startX < 0 || interactive.startZ < 0 || interactive.endX >= sceneDimensionX || interactive.endZ >= sceneDimensionY) {
            return false
        }

        var heightOffset: Short = 0

        for (x in interactive.startX..interactive.endX) {
            for (z in interactive.startZ..interactive.endZ) {
                val tile = getTile(interactive.plane.toInt(), x, z)
                if (tile != null) {
                    // Each footprint tile gets its own container for the same object, appended at
                    // the tail, so objects added earlier are met first by getInteractiveObject and
                    // the other list walks.
                    val container = InteractiveEntityContainer.add(interactive)

                    // append to the end of the tile's interactive list
                    tile.interactives?.let {
                        var currentNode = it
                        while (currentNode.child != null) {
                            currentNode = currentNode.child!!
                        }
                        currentNode.child = container
                    } ?: run {
                        tile.interactives = container
                    }

                    // On the underwater pass, a footprint tile whose colour has a nonzero top byte
                    // has water; its colour, scale and intensity are kept, the last such tile in x
                    // then z order winning.
                    if (underwater && (colors!![x][z] and 0xFFFFFF.inv()) != 0) {
                        color = colors!![x][z]
                        scale = scales!![x][z]
                        intensity = intensities!![x][z]
                    }

                    if (!cached && tile.groundDecoration != null && tile.groundDecoration!!.floorOffsetY > heightOffset) {
                        heightOffset = tile.groundDecoration!!.floorOffsetY
                    }
                }
            }
        }

        // spread the found water over the tiles of the footprint that have none
        if (underwater && (color and 0xFFFFFF.inv()) != 0) {
            // Footprint tiles without water then copy those values, so every tile under the object
            // has water settings, including its origin tile, which placeSceneryObjects reads.
            for (x in interactive.startX..interactive.endX) {
                for (z in interactive.startZ..interactive.endZ) {
                    if ((colors!![x][z] and 0xFFFFFF.inv()) == 0) {
                        colors!![x][z] = color
                        scales!![x][z] = scale
                        intensities!![x][z] = intensity
                    }
                }
            }
        }

        // Cached objects go into the flat interactiveObjects array, which drawTiles walks only on
        // the surface pass, and get this scene as owner; the others join the render lists with the
        // usual layer and pass choice.
        if (cached) {
            addInteractiveObject(interactive)
            interactive.scene = this
        } else {
            val layer = if (underwaterHeightmap === localHeightmap) 1 else 0
            if (interactive.disregardTextureMovement()) {
                walkRevision++
                if (interactive.hasAlpha()) {
                    interactive.child = alphaEntities[layer]
                    alphaEntities[layer] = interactive
                } else {
                    interactive.child = staticTextureOpaqueEntities[layer]
                    staticTextureOpaqueEntities[layer] = interactive
                }
            } else {
                interactive.child = dynamicRenderObjects[layer]
                dynamicRenderObjects[layer] = interactive
            }
        }

        if (cached) {
            val movedPosition = Vector3Pool.vector3From(interactive.getAbsolutePosition().coords)
            movedPosition.y -= heightOffset
            interactive.setBasePosition(movedPosition)
            movedPosition.pushVectorStack()
        }
        return true
    }

    /**
     * Scales the position of the wall decorations of a tile.
     * @param plane of the tile
     * @param x tile x
     * @param z tile z
     * @param offset displacement
     */
    fun offsetWallDecoration(plane: Int, x: Int, z: Int, offset: Int) {
        retainedChunkChanged(plane, x, z)
        tiles[plane][x][z]?.let { tile ->
            tile.primaryWallDecoration?.let {
                // The divisor is 16 << (tileUnits - 7), which is 64 with tileUnits 9, so offset 64
                // keeps the position and smaller offsets scale it down: positionX 100 with offset
                // 32 becomes 3200 / 64 = 50. Results are truncated to Short.
                it.positionX = ((offset * it.positionX) / (16 shl (tileUnits - 7))).toShort()
                it.positionY = ((offset * it.positionY) / (16 shl (tileUnits - 7))).toShort()
            }
            tile.secondaryWallDecoration?.let {
                it.positionX = ((offset * it.positionX) / (16 shl (tileUnits - 7))).toShort()
                it.positionY = ((offset * it.positionY) / (16 shl (tileUnits - 7))).toShort()
            }
        }
    }

    fun clearInteractives() {
        // Removes each cached object from its tiles with clearFully true, which skips
        // pushIntoStack; the array slots are nulled and the count is reset.
        for (i in 0..<interactiveObjectCount) {
            val entity = interactiveObjects[i]!!

            removeInteractive(entity, true)

            interactiveObjects[i] = null
        }

        interactiveObjectCount = 0
    }

    /** Casts the tile shadows of all walls, interactive objects and ground decorations. */
    fun applyShading() {
        // Scans every tile of every plane in the current tile set. Each caster casts only once,
        // because removeTileShadow runs right after, so later tiles of its footprint see
        // hasTileShadow false.
        retainedSceneReset()

        for (plane in 0..<regionSizeZ) {
            for (x in 0..<sceneDimensionX) {
                for (z in 0..<sceneDimensionY) {
                    val tile = tiles[plane][x][z]
                    if (tile != null) {
                        val primary = tile.primaryWall
                        val secondary = tile.secondaryWall

                        // The secondary wall is only considered when the primary one casts. It
                        // casts onto its surroundings, then onto the primary wall itself, before
                        // both lose their shadow flags.
                        if (primary?.hasTileShadow() == true) {
                            castShadow(primary, plane, x, z, 1, 1)

                            if (secondary?.hasTileShadow() == true) {
                                castShadow(secondary, plane, x, z, 1, 1)
                                secondary.castShadow(primary, 0, 0, 0, false)
                                secondary.removeTileShadow()
                            }
                            primary.removeTileShadow()
                        }

                        // Multi-tile objects appear on each footprint tile, but tiles are scanned
                        // in increasing x then z, so the first visit is the origin tile, which
                        // casts with the object's full size; a 2 by 3 object passes width 2 and
                        // length 3.
                        var container: InteractiveEntityContainer? = tile.interactives
                        while (container != null) {
                            val entity = container.interactiveObject
                            if (entity != null && entity.hasTileShadow()) {
                                val xSize = (entity.endX - entity.startX) + 1
                                val zSize = (entity.endZ - entity.startZ) + 1
                                castShadow(entity, plane, x, z, xSize, zSize)
                                entity.removeTileShadow()
                            }
                            container = container.child
                        }

                        val groundDecoration = tile.groundDecoration
                        if (groundDecoration != null && groundDecoration.hasTileShadow()) {
                            castShadow(groundDecoration, plane, x, z)
                            groundDecoration.removeTileShadow()
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove the primary [AbstractWallDecoration] of a tile.
     * @return the removed decoration or null
     */
    fun removePrimaryWallDecoration(plane: Int, x: Int, z: Int): AbstractWallDecoration? {
        retainedChunkChanged(plane, x, z)
        // pushIntoStack accepts null, so it runs before the null test to unlink the decoration
        // from the render lists; the tile field is then cleared and the old value returned.
        tiles[plane][x][z]?.let { tile ->
            pushIntoStack(tile.primaryWallDecoration)
            return if (tile.primaryWallDecoration != null) {
                val wallDecoration = tile.primaryWallDecoration
                tile.primaryWallDecoration = null
                wallDecoration
            } else {
                null
            }
        }
        return null
    }

    /**
     * Remove the [AbstractGroundDecoration] of a tile.
     * @return the removed decoration or null
     */
    fun removeGroundDecoration(plane: Int, x: Int, z: Int): AbstractGroundDecoration? {
        retainedChunkChanged(plane, x, z)
        tiles[plane][x][z]?.let { tile ->
            pushIntoStack(tile.groundDecoration)
            return if (tile.groundDecoration != null) {
                val decoration = tile.groundDecoration
                tile.groundDecoration = null
                decoration
            } else {
                null
            }
        }
        return null
    }

    /**
     * Remove the [AbstractGroundItem] of a tile.
     * @return the removed ground item or null
     */
    fun removeGroundItem(plane: Int, x: Int, z: Int): AbstractGroundItem? {
        // Clears the slot, unlinks the item from the render lists and returns it, or returns null
        // when the tile is absent; an empty slot returns null too.
        tiles[plane][x][z]?.let { tile ->
            val modeling = tile.groundItem
            tile.groundItem = null
            pushIntoStack(modeling)
            return modeling
        }
        return null
    }

    fun removeInteractive(interactive: AbstractInteractiveEntity, clearFully: Boolean) {
        notifyInteractiveChanged(interactive)
        // Walks each footprint tile's container list, unlinks the first container holding this
        // object and releases it; tiles that no longer exist are skipped.
        for (x in interactive.startX..interactive.endX) {
            for (z in interactive.startZ..interactive.endZ) {
                val tile = tiles[interactive.plane.toInt()][x][z]
                if (tile != null) {
                    var previousNode: InteractiveEntityContainer? = null
                    var currentNode: InteractiveEntityContainer? = tile.interactives
                    while (currentNode != null) {
                        if (interactive === currentNode.interactiveObject) {
                            if (previousNode != null) {
                                previousNode.child = currentNode.child
                            } else {
                                tile.interactives = currentNode.child
                            }
                            currentNode.release()
                            break
                        }
                        previousNode = currentNode
                        currentNode = currentNode.child
                    }
                }
            }
        }
        // With clearFully false, the object is also detached and unlinked from the render lists;
        // clearInteractives passes true.
        if (!clearFully) {
            pushIntoStack(interactive)
        }
    }

    /** Detaches the entity and unlinks it from whichever render list holds it. */
    fun pushIntoStack(entity: SceneGraphEntity?) {
        if (entity != null) {
            // Searches both layers and all three lists, stopping at the first match. Removing from
            // the static opaque or alpha list bumps walkRevision because the walk cache mirrors
            // those lists; the dynamic list is not cached, so removing from it does not bump. An
            // entity found in no list is only detached.
            entity.detach()
            for (layer in 0..<2) {
                var previous: SceneGraphEntity? = null
                var node = staticTextureOpaqueEntities[layer]
                while (node != null) {
                    if (node === entity) {
                        if (previous != null) {
                            previous.child = node.child
                        } else {
                            staticTextureOpaqueEntities[layer] = node.child
                        }
                        walkRevision++
                        return
                    }
                    previous = node
                    node = node.child
                }

                previous = null
                node = alphaEntities[layer]
                while (node != null) {
                    if (node === entity) {
                        if (previous != null) {
                            previous.child = node.child
                        } else {
                            alphaEntities[layer] = node.child
                        }
                        walkRevision++
                        return
                    }
                    previous = node
                    node = node.child
                }

                previous = null
                node = dynamicRenderObjects[layer]
                while (node != null) {
                    if (node === entity) {
                        if (previous != null) {
                            previous.child = node.child
                        } else {
                            dynamicRenderObjects[layer] = node.child
                        }
                        return
                    }
                    previous = node
                    node = node.child
                }
            }
        }
    }

    /**
     * Return the secondary wall of a tile in the scene.
     * @return the secondary wall on the given position or null
     */
    fun getSecondaryWall(plane: Int, x: Int, z: Int): AbstractWall? {
        return tiles[plane][x][z]?.secondaryWall
    }

    /**
     * Find the interactive object whose origin is on the given tile.
     * @param comparable optional filter; when null any interactive is accepted
     * @return the first matching interactive
     */
    fun getInteractiveObject(plane: Int, x: Int, z: Int, comparable: ComparableGraphNode?): AbstractInteractiveEntity? {
        // Only the entity whose start tile equals (x, z) is returned, so a multi-tile object is
        // found from its origin tile alone, even though it is linked on every tile it covers.
        val tile = tiles[plane][x][z]
        if (tile != null) {
            var container = tile.interactives
            while (container != null) {
                val entity = container.interactiveObject!!
                if (comparable == null || comparable.matches(entity)) {
                    if (x == entity.startX.toInt() && z == entity.startZ.toInt()) {
                        return entity
                    }
                }
                container = container.child
            }
        }
        return null
    }

    fun getGroundDecoration(plane: Int, x: Int, z: Int): AbstractGroundDecoration? {
        val tile = tiles[plane][x][z]
        return if (tile != null && tile.groundDecoration != null) {
            tile.groundDecoration
        } else {
            null
        }
    }

    /**
     * Casts the shadow of an entity onto the ground decorations of the neighbouring tiles.
     * @param entity the shadow caster
     * @param plane in tile grid
     * @param x tile x
     * @param z tile z
     */
    fun castShadow(entity: SceneGraphEntity, plane: Int, x: Int, z: Int) {
        retainedChunkChanged(plane, x, z)
        // Each neighbour receives the shadow with its offset from this tile in world units, with
        // tileUnits 9: east (512, 0, 0), north (0, 0, 512), north-east (512, 0, 512) and
        // south-east (512, 0, -512). West and south neighbours are not visited here.
        if (x < sceneDimensionX - 1) {
            tiles[plane][x + 1][z]?.let { tile ->
                if (tile.groundDecoration != null && tile.groundDecoration!!.hasTileShadow()) {
                    entity.castShadow(tile.groundDecoration!!, fullTileDimension, 0, 0, true)
                }
            }
        }
        // This bound check keeps the northern neighbour inside the scene.
        if (z < sceneDimensionY - 1) {
            tiles[plane][x][z + 1]?.let { tile ->
                if (tile.groundDecoration != null && tile.groundDecoration!!.hasTileShadow()) {
                    entity.castShadow(tile.groundDecoration!!, 0, 0, fullTileDimension, true)
                }
            }
        }
        if (x < sceneDimensionX - 1 && z < sceneDimensionY - 1) {
            tiles[plane][x + 1][z + 1]?.let { tile ->
                if (tile.groundDecoration != null && tile.groundDecoration!!.hasTileShadow()) {
                    entity.castShadow(tile.groundDecoration!!, fullTileDimension, 0, fullTileDimension, true)
                }
            }
        }
        if (x < sceneDimensionX - 1 && z > 0) {
            tiles[plane][x + 1][z - 1]?.let { tile ->
                if (tile.groundDecoration != null && tile.groundDecoration!!.hasTileShadow()) {
                    entity.castShadow(tile.groundDecoration!!, fullTileDimension, 0, -fullTileDimension, true)
                }
            }
        }
    }

    /**
     * Projects the entity's centre and stores the resulting depth in [SceneGraphEntity.floorDepth].
     * @param entity entity to estimate the depth for
     */
    fun separateFromFloor(entity: SceneGraphEntity) {
        // Counts walked nodes for statistics, then projects the entity's base position offset in y
        // by half of getMinY.
        walkNodes++
        val position = entity.getAbsolutePosition().coords

        activeToolkit.calculateProjection(
            position.x,
            position.y + (entity.getMinY() shr 1),
            position.z,
            renderedGraphNodePosition
        )

        // drawTiles queues the entity only when this depth is not -1, and both sorts order by this
        // value.
        entity.floorDepth = renderedGraphNodePosition[2].toInt()
    }

    /**
     * Remove the primary wall of a tile.
     * @return the removed wall or null
     */
    fun removePrimaryWall(plane: Int, x: Int, z: Int): AbstractWall? {
        retainedChunkChanged(plane, x, z)
        tiles[plane][x][z]?.let { tile ->
            pushIntoStack(tile.primaryWall)
            return if (tile.primaryWall != null) {
                val wall = tile.primaryWall
                tile.primaryWall = null
                wall
            } else {
                null
            }
        }
        return null
    }

    /**
     * @param entity entity to test
     * @return true if the entity is not drawn this frame
     */
    fun isHidden(
        entity: SceneGraphEntity,
        hideInteractives: Boolean,
        settingBits: Array<Array<ByteArray>>?,
        lowestRenderedPlane: Int,
        roofPreference: Byte
    ): Boolean {
        // Until drawScene has set up the frame, nothing is hidden.
        if (!calculateTilesOnScreen) return false
        if (entity is AbstractInteractiveEntity) {
            // the first tile of the footprint that lies in the visible area decides
            for (x in entity.startX..entity.endX) {
                for (y in entity.startZ..entity.endZ) {
                    // The first footprint tile that lies inside the visible window, on a plane
                    // below regionSizeZ, decides the result; if no tile qualifies, the loop ends
                    // and the object is hidden.
                    if (entity.collisionPlane < regionSizeZ && x >= visibleToXnegative && x < visibleToXpositive
                        && y >= visibleToYnegative && y < visibleToYpositive
                    ) {
                        // Hidden when setting bits are given, the plane is at or above
                        // lowestRenderedPlane and the tile's setting byte equals roofPreference,
                        // or when the object cannot render or is soft hidden.
                        if (settingBits != null && entity.plane >= lowestRenderedPlane
                            && roofPreference == settingBits[entity.plane.toInt()][x][y]
                            || !entity.canRender() || entity.isSoftHidden(activeToolkit)
                        ) {
                            // Hidden objects within 16 tiles of the camera still advance their
                            // particles on particle ticks of the surface pass.
                            if (particleTickThisFrame && !hideInteractives && x >= cameraGridPositionX - 16
                                && x <= cameraGridPositionX + 16 && y >= cameraGridPositionY - 16
                                && y <= cameraGridPositionY + 16
                            ) {
                                entity.particleCycle(activeToolkit)
                            }
                            return true
                        }
                        return false
                    }
                }
            }
            return true
        }
        // Other entities are placed by the tile under their absolute position: x 1800 and z 2900
        // give tile (3, 5).
        val position = entity.getAbsolutePosition().coords
        val sceneX = position.x.toInt() shr tileUnits
        val sceneY = position.z.toInt() shr tileUnits
        if (entity.collisionPlane < regionSizeZ && sceneX >= visibleToXnegative && sceneX < visibleToXpositive
            && sceneY >= visibleToYnegative && sceneY < visibleToYpositive
        ) {
            val entityPlane = entity.plane.toInt()
            val locByLowPlane = entityPlane < lowestRenderedPlane
            val locByBits = settingBits != null && !locByLowPlane
                    && roofPreference != settingBits[entityPlane][sceneX][sceneY]
            // Same rule as for interactive objects: hidden when settings are given, the plane is
            // not below lowestRenderedPlane and the tile's setting byte equals roofPreference, or
            // when the entity cannot render or is soft hidden.
            if (settingBits != null && !locByLowPlane && !locByBits || !entity.canRender()
                || entity.isSoftHidden(activeToolkit)
            ) {
                if (particleTickThisFrame && !hideInteractives && sceneX >= cameraGridPositionX - 16
                    && sceneX <= cameraGridPositionX + 16 && sceneY >= cameraGridPositionY - 16
                    && sceneY <= cameraGridPositionY + 16
                ) {
                    entity.particleCycle(activeToolkit)
                }
                return true
            }
            return false
        }
        return true
    }

    /**
     * Adds a shadow to the ground of every plane up to the caster's plane.
     * @param shadow the shadow to add
     * @param casterPlane plane of the shadow caster
     * @param x position to add on
     * @param y position to add on
     * @param shadowedPlanes optional per-plane result of [Ground.hasRenderingShadows]
     * @return true if the shadow was added to any plane
     */
    fun renderShadows(shadow: Shadow, casterPlane: Int, x: Int, y: Int, shadowedPlanes: BooleanArray?): Boolean {
        var isShadowed = false
        // Shadows are only added while the surface set is active. Each plane up to the caster's
        // gets the caster's average height minus its own as the height difference, so the shadow
        // also falls onto the planes beneath.
        if (localHeightmap !== underwaterHeightmap) {
            val heightmap = surfaceHeightmap[casterPlane]!!
            val casterHeight = heightmap.getAverageHeight(x, y)
            for (shadowPlane in 0..casterPlane) {
                val localGround = surfaceHeightmap[shadowPlane]
                if (localGround != null) {
                    val heightDifference = casterHeight - localGround.getAverageHeight(x, y)
                    if (shadowedPlanes != null) {
                        // With shadowedPlanes given, each plane first reports whether it takes the
                        // shadow, and the answer is stored; removeShadow later uses the same array
                        // to undo only those planes.
                        shadowedPlanes[shadowPlane] = localGround.hasRenderingShadows(shadow, x, heightDifference, y)
                        if (shadowedPlanes[shadowPlane]) {
                            localGround.addShadow(shadow, x, heightDifference, y)
                            isShadowed = true
                        }
                    } else {
                        localGround.addShadow(shadow, x, heightDifference, y)
                        isShadowed = true
                    }
                }
            }
        }
        return isShadowed
    }

    fun removeShadow(shadow: Shadow, casterPlane: Int, x: Int, y: Int, shadowedPlanes: BooleanArray?) {
        // Mirror of renderShadows: it recomputes the same height differences and removes the
        // shadow from each plane that shadowedPlanes marks, or from every existing plane when it
        // is null.
        if (underwaterHeightmap !== localHeightmap) {
            val heightmap = surfaceHeightmap[casterPlane]!!
            val casterHeight = heightmap.getAverageHeight(x, y)
            for (i in 0..casterPlane) {
                if (shadowedPlanes == null || shadowedPlanes[i]) {
                    surfaceHeightmap[i]?.let { ground ->
                        ground.removeShadow(shadow, x, casterHeight - ground.getAverageHeight(x, y), y)
                    }
                }
            }
        }
    }

    fun resetSurfaceTiles() {
        // Fills the missing tiles of plane 0 in the current tile set. The floor owner maps are
        // marked for a full re-derive, because many tiles may appear at once.
        retainedSceneReset()
        noteTilesRebuilt()
        for (x in 0..<sceneDimensionX) {
            for (z in 0..<sceneDimensionY) {
                if (tiles[0][x][z] == null) {
                    tiles[0][x][z] = Tile(0)
                }
            }
        }
    }

    fun addHdShadow() {
        // Uses every plane of the current tile set.
        addHdShadow(regionSizeZ)
    }

    /**
     * Registers a light in the next free slot and records the slot on every tile the light reaches.
     * @param positionedLight the light to register
     */
    fun calculateLightUid(positionedLight: FlickeringEffect) {
        // The counter is incremented before the tile loops, so the value stored on tiles is the
        // table index plus one: the light in index 0 is stored as 1, leaving 0 to mean an empty
        // field.
        if (lightSlot < 65361) {
            val light = positionedLight.pointLight
            lightSlotOccupant!![lightSlot] = positionedLight
            lightSlotAvailable!![lightSlot] = false
            lightSlot++

            val minPlane = if (positionedLight.growsDownwards) 0 else positionedLight.level
            // Lights that grow downwards cover planes from 0, those that grow upwards cover up to
            // the top plane, and the others cover only their own level.
            val maxPlane = if (positionedLight.growsUpwards) regionSizeZ - 1 else positionedLight.level

            for (plane in minPlane..maxPlane) {
                var rangeIndex = 0
                val shape = light!!
                // First covered row; rows cut off below 0 advance rangeIndex so the packed ranges
                // stay aligned with the light's own rows.
                var lightStartY = (shape.z - shape.size2d + halfTileOffset) shr tileUnits
                if (lightStartY < 0) {
                    rangeIndex -= lightStartY
                    lightStartY = 0
                }
                var lightEndY = (shape.z + shape.size2d - halfTileOffset) shr tileUnits
                if (lightEndY >= sceneDimensionY) {
                    lightEndY = sceneDimensionY - 1
                }
                for (y in lightStartY..lightEndY) {
                    val range = positionedLight.ranges[rangeIndex++]
                    // Each range packs a start offset from the light's left edge in the high byte
                    // and a tile count in the low byte: 0x0305 covers tiles left + 3 through left
                    // + 7.
                    var lightStartX = ((shape.x - shape.size2d + halfTileOffset) shr tileUnits) + (range.toInt() ushr 8)
                    var lightEndX = (range.toInt() and 0xff) + lightStartX - 1
                    if (lightStartX < 0) {
                        lightStartX = 0
                    }
                    if (lightEndX >= sceneDimensionX) {
                        lightEndX = sceneDimensionX - 1
                    }
                    for (x in lightStartX..lightEndX) {
                        // store the slot in the first free 16-bit part of the tile's uid
                        val lightBaseUids = tileLightUids!![plane][x][y]
                        // Uses the first zero 16-bit field, starting from the lowest; when all
                        // four are taken, the tile does not record this light.
                        if ((lightBaseUids and 0xffffL) == 0L) {
                            tileLightUids!![plane][x][y] = lightBaseUids or lightSlot.toLong()
                        } else if ((lightBaseUids and 0xffff0000L) == 0L) {
                            tileLightUids!![plane][x][y] = lightBaseUids or (lightSlot.toLong() shl 16)
                        } else if ((lightBaseUids and 0xffff00000000L) == 0L) {
                            tileLightUids!![plane][x][y] = lightBaseUids or (lightSlot.toLong() shl 32)
                        } else if ((lightBaseUids and 0xffffffffffffL.inv()) == 0L) {
                            tileLightUids!![plane][x][y] = lightBaseUids or (lightSlot.toLong() shl 48)
                        }
                    }
                }
            }
        }
    }

    /** Adds every registered light that was not applied yet to the ground of its plane. */
    fun addHdLight() {
        // Each registered light not yet applied gets a displacement grid of dimension by dimension
        // tiles around it, is then marked applied, and is handed to its plane's ground together
        // with that grid.
        for (slotIndex in 0..<lightSlot) {
            if (!lightSlotAvailable!![slotIndex]) {
                val positionedLight = lightSlotOccupant!![slotIndex]!!
                val light = positionedLight.pointLight
                val plane = positionedLight.level
                val shape = light!!
                // Grid size in tiles: with size2d 1280 and halfTileOffset 256, offset is 1024 and
                // dimension is (2048 >> 9) + 1 = 5, giving a 5 by 5 grid.
                val offset = shape.size2d - halfTileOffset
                val dimension = ((offset * 2) shr tileUnits) + 1
                var rangeIndex = 0
                val lightDisplacement = IntArray(dimension * dimension)
                val sceneBaseX = (shape.x - offset) shr tileUnits
                var sceneStartY = (shape.z - offset) shr tileUnits
                var sceneEndY = (shape.z + offset) shr tileUnits
                if (sceneStartY < 0) {
                    rangeIndex -= sceneStartY
                    sceneStartY = 0
                }
                if (sceneEndY >= sceneDimensionY) {
                    sceneEndY = sceneDimensionY - 1
                }

                for (y in sceneStartY..sceneEndY) {
                    val range = positionedLight.ranges[rangeIndex]
                    val rangeStartOffset = range.toInt() ushr 8
                    // Indexes the grid at the light's own row and column; a clipped west edge
                    // advances it by the cut tiles so the later cells stay aligned.
                    var displacementIndex = rangeStartOffset + rangeIndex * dimension
                    var sceneStartX = (range.toInt() ushr 8) + sceneBaseX
                    var sceneEndX = (range.toInt() and 0xff) + sceneStartX - 1
                    if (sceneStartX < 0) {
                        displacementIndex -= sceneStartX
                        sceneStartX = 0
                    }
                    if (sceneEndX >= sceneDimensionX) {
                        sceneEndX = sceneDimensionX - 1
                    }
                    for (x in sceneStartX..sceneEndX) {
                        var displacement = 1
                        val interactive = getInteractiveObject(plane, x, y, null)
                        // Tiles default to 1. Under a rotated object the value depends on which of
                        // the row's neighbours lie inside the light: rotation 1 gives 4 when only
                        // the west one is inside and 2 when only the east one is, other rotations
                        // give 3 and 5. At a row end the test falls back to the next or previous
                        // row's range.
                        if (interactive != null && interactive.rotation.toInt() != 0) {
                            if (interactive.rotation.toInt() == 1) {
                                var westWithinScene = x - 1 >= sceneStartX
                                var eastWithinScene = x + 1 <= sceneEndX
                                if (!westWithinScene && y + 1 <= sceneEndY) {
                                    val bitpackedRange = positionedLight.ranges[rangeIndex + 1]
                                    val startX = (bitpackedRange.toInt() ushr 8) + sceneBaseX
                                    val endX = (bitpackedRange.toInt() and 0xff) + startX
                                    westWithinScene = x > startX && x < endX
                                }
                                if (!eastWithinScene && y - 1 >= sceneStartY) {
                                    val bitpackedRange = positionedLight.ranges[rangeIndex - 1]
                                    val startX = (bitpackedRange.toInt() ushr 8) + sceneBaseX
                                    val endX = (bitpackedRange.toInt() and 0xff) + startX
                                    eastWithinScene = x > startX && x < endX
                                }
                                if (westWithinScene && !eastWithinScene) {
                                    displacement = 4
                                } else if (eastWithinScene && !westWithinScene) {
                                    displacement = 2
                                }
                            } else {
                                var westWithinScene = x - 1 >= sceneStartX
                                var eastWithinScene = x + 1 <= sceneEndX
                                if (!westWithinScene && y - 1 >= sceneStartY) {
                                    val bitpackedRange = positionedLight.ranges[rangeIndex - 1]
                                    val startX = (bitpackedRange.toInt() ushr 8) + sceneBaseX
                                    val endX = (bitpackedRange.toInt() and 0xff) + startX
                                    westWithinScene = x > startX && x < endX
                                }
                                if (!eastWithinScene && y + 1 <= sceneEndY) {
                                    val bitpackedRange = positionedLight.ranges[rangeIndex + 1]
                                    val startX = (bitpackedRange.toInt() ushr 8) + sceneBaseX
                                    val endX = (bitpackedRange.toInt() and 0xff) + startX
                                    eastWithinScene = x > startX && x < endX
                                }
                                if (westWithinScene && !eastWithinScene) {
                                    displacement = 3
                                } else if (eastWithinScene && !westWithinScene) {
                                    displacement = 5
                                }
                            }
                        }
                        lightDisplacement[displacementIndex++] = displacement
                    }
                    rangeIndex++
                }
                // Marking the slot applied stops later addHdLight calls from adding the same light
                // again.
                lightSlotAvailable!![slotIndex] = true
                localHeightmap[plane]!!.addLight(shape, lightDisplacement)
            }
        }
    }

    fun getWaterOpcode20(x: Int, z: Int): Int {
        return if (opcode20 != null) {
            val opcode = opcode20!!
            opcode[x][z].toInt() and 0xFF
        } else {
            0
        }
    }

    fun getGroundItem(plane: Int, x: Int, z: Int): AbstractGroundItem? {
        return tiles[plane][x][z]?.groundItem
    }

    fun removeSecondaryWallDecoration(plane: Int, x: Int, z: Int): AbstractWallDecoration? {
        retainedChunkChanged(plane, x, z)
        tiles[plane][x][z]?.let { tile ->
            pushIntoStack(tile.secondaryWallDecoration)
            return if (tile.secondaryWallDecoration != null) {
                val wallDecoration = tile.secondaryWallDecoration
                tile.secondaryWallDecoration = null
                wallDecoration
            } else {
                null
            }
        }
        return null
    }

    /** Add entity to [depthRenderedEntities], growing the array when full. */
    private fun addDepthEntity(entity: SceneGraphEntity) {
        // Doubles the array when full and keeps the count; the two helpers below follow the same
        // pattern.
        if (depthObjectCount == depthRenderedEntities.size) {
            val temp = depthRenderedEntities
            depthRenderedEntities = arrayOfNulls(depthObjectCount * 2)
            temp.copyInto(depthRenderedEntities)
        }
        depthRenderedEntities[depthObjectCount++] = entity
    }

    /** Add entity to [priorityRenderedEntities], growing the array when full. */
    private fun addPriorityEntity(entity: SceneGraphEntity) {
        if (layeredObjectCount == priorityRenderedEntities.size) {
            val temp = priorityRenderedEntities
            priorityRenderedEntities = arrayOfNulls(layeredObjectCount * 2)
            temp.copyInto(priorityRenderedEntities)
        }
        priorityRenderedEntities[layeredObjectCount++] = entity
    }

    /** Add entity to [interactiveObjects], growing the array when full. */
    private fun addInteractiveObject(interactive: AbstractInteractiveEntity) {
        if (interactiveObjectCount == interactiveObjects.size) {
            val temp = interactiveObjects
            interactiveObjects = arrayOfNulls(interactiveObjectCount * 2)
            temp.copyInto(interactiveObjects)
        }
        interactiveObjects[interactiveObjectCount++] = interactive
    }

    /**
     * Collects the visible entities, draws the depth sorted ones, then the floors and finally the alpha entities.
     * @param hideInteractives true for the underwater pass, which uses layer 1 and skips [interactiveObjects]
     */
    fun drawTiles(
        hideInteractives: Boolean,
        settingBits: Array<Array<ByteArray>>?,
        lowestRenderedPlane: Int,
        roofPreference: Byte
    ) {
        // The underwater pass uses layer 1 and never the walk cache or the cached interactive
        // objects. Both result lists restart at 0 on each call.
        val layerIndex = if (hideInteractives) 1 else 0
        depthObjectCount = 0
        layeredObjectCount = 0
        tileDrawCycle++

        val walkStarted = System.nanoTime()
        val hook = retainedHook
        // The walk cache is used only on the surface pass with an active hook; otherwise the
        // static lists are walked directly.
        val retained = hook != null && !hideInteractives && hook.active(this)
        if (retained) {
            val rebuilt = prepareWalkCache(layerIndex)
            compactWalkCache()
            // Verification runs only when the cache was reused, since a fresh rebuild matches the
            // lists by construction.
            if (WALK_VERIFY && !rebuilt) {
                verifyWalkCache(layerIndex)
            }
            val opaque = walkCacheOpaque
            val opaqueCount = walkCacheOpaqueCount
            for (i in 0..<opaqueCount) {
                val entity = opaque[i]!!
                if (!isHidden(entity, hideInteractives, settingBits, lowestRenderedPlane, roofPreference)) {
                    separateFromFloor(entity)
                    // Visible static opaque entities go to the depth list and static alpha ones to
                    // the priority list; entities whose depth came back as -1 are dropped.
                    if (entity.floorDepth != -1) addDepthEntity(entity)
                }
            }
            val alpha = walkCacheAlpha
            val alphaCount = walkCacheAlphaCount
            for (i in 0..<alphaCount) {
                val entity = alpha[i]!!
                if (!isHidden(entity, hideInteractives, settingBits, lowestRenderedPlane, roofPreference)) {
                    separateFromFloor(entity)
                    if (entity.floorDepth != -1) addPriorityEntity(entity)
                }
            }
        } else {
            var entity: SceneGraphEntity? = staticTextureOpaqueEntities[layerIndex]
            while (entity != null) {
                if (!isHidden(entity, hideInteractives, settingBits, lowestRenderedPlane, roofPreference)) {
                    separateFromFloor(entity)
                    if (entity.floorDepth != -1) addDepthEntity(entity)
                }
                entity = entity.child
            }
            entity = alphaEntities[layerIndex]
            while (entity != null) {
                if (!isHidden(entity, hideInteractives, settingBits, lowestRenderedPlane, roofPreference)) {
                    separateFromFloor(entity)
                    if (entity.floorDepth != -1) addPriorityEntity(entity)
                }
                entity = entity.child
            }
        }
        // Dynamic entities are never cached; each frame, their hasAlpha decides which list they
        // join.
        var entity = dynamicRenderObjects[layerIndex]
        while (entity != null) {
            if (!isHidden(entity, hideInteractives, settingBits, lowestRenderedPlane, roofPreference)) {
                separateFromFloor(entity)
                if (entity.floorDepth != -1) {
                    if (entity.hasAlpha()) addPriorityEntity(entity)
                    else addDepthEntity(entity)
                }
            }
            entity = entity.child
        }
        if (!hideInteractives) {
            for (i in 0..<interactiveObjectCount) {
                val interactive = interactiveObjects[i]!!
                // retained entities are submitted through the hook instead
                if (retained && interactive.modernRetained) continue
                // Cached objects pass false for hideInteractives, which only affects their
                // particle tick in isHidden; retained ones are left to submitStatics below.
                if (!isHidden(interactive, false, settingBits, lowestRenderedPlane, roofPreference)) {
                    separateFromFloor(interactive)
                    if (interactive.floorDepth != -1) {
                        if (interactive.hasAlpha()) {
                            addPriorityEntity(interactive)
                        } else {
                            addDepthEntity(interactive)
                        }
                    }
                }
            }
        }
        phaseWalkNs += System.nanoTime() - walkStarted
        walkDrawn += depthObjectCount.toLong() + layeredObjectCount
        if (retained) {
            val retainedStarted = System.nanoTime()
            // The hook submits its statics after the walk and before anything is drawn, with the
            // same roof settings.
            hook!!.submitStatics(this, settingBits, lowestRenderedPlane, roofPreference)
            phaseRetainedNs += System.nanoTime() - retainedStarted
        }

        // Depth entities are sorted by increasing floorDepth and drawn in that order.
        if (depthObjectCount > 0) {
            val sortStarted = System.nanoTime()
            quicksortBelow(depthRenderedEntities, 0, depthObjectCount - 1)
            phaseSortNs += System.nanoTime() - sortStarted
            val drawStarted = System.nanoTime()
            for (i in 0..<depthObjectCount) placeSceneryObjects(depthRenderedEntities[i]!!, activeLights)
            phaseDrawNs += System.nanoTime() - drawStarted
        }

        // Clears the toolkit lights after the opaque pass so the floors are not drawn with the
        // last entity's lights.
        if (copyLights) {
            activeToolkit.copyLights(0, null)
        }

        val floorStarted = System.nanoTime()
        // Each plane with a renderable floor is drawn; tileOnScreen is rewritten as that plane's
        // mask before renderFloor reads it.
        for (plane in 0..<regionSizeZ) {
            val planeGround = localHeightmap[plane]
            if (planeGround != null && planeGround.hasRenderableFloor()) {
                planesDrawn++
                if (plane >= lowestRenderedPlane && settingBits != null) {
                    // Clips the walk at the scene edge: with visibleTiles 25 the grid is 51 wide;
                    // if visibleToXnegative is 65 in a 104-wide scene, 51 + 65 - 0 = 116 exceeds
                    // 104 by 12, so 39 columns are walked, reaching scene x 103.
                    var visibleSizeX = tileInFrustum.size
                    if (tileInFrustum.size + visibleToXnegative - visibleToInvertedXnegative > sceneDimensionX) {
                        visibleSizeX -= tileInFrustum.size + visibleToXnegative - visibleToInvertedXnegative - sceneDimensionX
                    }
                    var visibleSizeY = tileInFrustum[0].size
                    if (tileInFrustum[0].size + visibleToYnegative - visibleToInvertedYnegative > sceneDimensionY) {
                        visibleSizeY -= tileInFrustum[0].size + visibleToYnegative - visibleToInvertedYnegative - sceneDimensionY
                    }
                    if (calculateTilesOnScreen) {
                        val yBase = visibleToYnegative - visibleToInvertedYnegative
                        val cullingLocal = culling
                        val owner = floorOwnerPlane(plane)
                        val dimY = sceneDimensionY
                        val cullingOff = !cullingLocal.cullingEnabled
                        // A tile of this floor is drawn only when it is in the frustum, some plane
                        // owns the floor there, the owning plane is below lowestRenderedPlane or
                        // its setting byte differs from roofPreference, and culling, when enabled,
                        // does not hide it.
                        for (tileX in visibleToInvertedXnegative..<visibleSizeX) {
                            val sceneX = tileX + visibleToXnegative - visibleToInvertedXnegative
                            val onScreenRow = tileOnScreen[tileX]
                            val adjacentRow = tileInFrustum[tileX]
                            val ownerBase = sceneX * dimY
                            for (tileY in visibleToInvertedYnegative..<visibleSizeY) {
                                if (!adjacentRow[tileY]) {
                                    onScreenRow[tileY] = false
                                } else {
                                    val sceneY = tileY + yBase
                                    // lowest plane holding a tile that belongs to this floor, or -1
                                    val descendingPlane = owner[ownerBase + sceneY].toInt()
                                    if (descendingPlane < 0) {
                                        onScreenRow[tileY] = false
                                    } else {
                                        val byLowPlane = descendingPlane < lowestRenderedPlane
                                        val byRoofBits = settingBits[descendingPlane][sceneX][sceneY] != roofPreference
                                        onScreenRow[tileY] = (byLowPlane || byRoofBits)
                                                && (cullingOff || !cullingLocal.isTileHidden(plane, sceneX, sceneY))
                                    }
                                }
                            }
                        }
                    }
                    planeGround.renderFloor(cameraGridPositionX, cameraGridPositionY, visibleTiles, tileOnScreen, false)
                } else {
                    // Without setting bits, or below lowestRenderedPlane, only the frustum and
                    // culling.isTileHidden decide.
                    var visibleSizeX = tileInFrustum.size
                    if (tileInFrustum.size + visibleToXnegative - visibleToInvertedXnegative > sceneDimensionX) {
                        visibleSizeX -= tileInFrustum.size + visibleToXnegative - visibleToInvertedXnegative - sceneDimensionX
                    }
                    var visibleSizeY = tileInFrustum[0].size
                    if (tileInFrustum[0].size + visibleToYnegative - visibleToInvertedYnegative > sceneDimensionY) {
                        visibleSizeY -= tileInFrustum[0].size + visibleToYnegative - visibleToInvertedYnegative - sceneDimensionY
                    }
                    if (calculateTilesOnScreen) {
                        val yBase = visibleToYnegative - visibleToInvertedYnegative
                        val cullingLocal = culling
                        for (tileX in visibleToInvertedXnegative..<visibleSizeX) {
                            val sceneX = tileX + visibleToXnegative - visibleToInvertedXnegative
                            val onScreenRow = tileOnScreen[tileX]
                            val adjacentRow = tileInFrustum[tileX]
                            for (tileY in visibleToInvertedYnegative..<visibleSizeY) {
                                onScreenRow[tileY] = adjacentRow[tileY] && !cullingLocal.isTileHidden(plane, sceneX, tileY + yBase)
                            }
                        }
                    }
                    planeGround.renderFloor(cameraGridPositionX, cameraGridPositionY, visibleTiles, tileOnScreen, true)
                }
            } else {
                planesSkipped++
            }
        }
        phaseFloorNs += System.nanoTime() - floorStarted

        // The alpha dump counter advances once per surface pass.
        if (DUMP_ALPHA && !hideInteractives) dumpAlphaTick++
        if (layeredObjectCount > 0) {
            val alphaStarted = System.nanoTime()
            // Alpha entities are sorted by decreasing floorDepth; alphaPassActive is cleared in
            // finally, so a throwing draw cannot leave it set.
            quicksortAbove(priorityRenderedEntities, 0, layeredObjectCount - 1)
            alphaPassActive = true
            try {
                for (i in 0..<layeredObjectCount) placeSceneryObjects(priorityRenderedEntities[i]!!, activeLights)
            } finally {
                alphaPassActive = false
            }
            phaseAlphaNs += System.nanoTime() - alphaStarted
            walkAlpha += layeredObjectCount.toLong()
        }
    }

    /**
     * Returns the floor owner map of a plane for the current tiles. A few columns are re-derived each call,
     * more when draw cycles were skipped.
     */
    private fun floorOwnerPlane(plane: Int): ByteArray {
        // One FloorOwners set per tile set, slot 0 for the surface and 1 for water, replaced when
        // the slot holds a different array. Changes recorded since prewarming are applied first.
        val tiles = this.tiles
        val slot = if (tiles === surfaceTiles) 0 else 1
        var set = floorOwners[slot]
        if (set == null || set.tiles !== tiles) {
            set = FloorOwners(tiles)
            floorOwners[slot] = set
        }
        val dimX = sceneDimensionX
        val dimY = sceneDimensionY
        if (set.prewarmed) {
            consumePrewarmed(set, tiles)
        }
        val elapsed = tileDrawCycle - set.cycle[plane]
        set.cycle[plane] = tileDrawCycle
        var owner = set.maps[plane]
        if (owner != null && owner.size == dimX * dimY) {
            // Refreshes at least a 32nd of the columns per call, more after skipped draws: with
            // 104 columns it is normally 4; after a gap of 10 cycles, due is (1040 + 63) / 64 =
            // 17, so 17 columns; a very long gap is capped at the full width.
            var columns = (dimX + 31) / 32
            val due = (dimX.toLong() * elapsed.coerceAtLeast(0) + 63) / 64
            if (due > columns) {
                columns = Math.min(due, dimX.toLong()).toInt()
            }
            var from = set.cursor[plane]
            // Columns are refreshed round-robin from the plane's cursor, wrapping past the last
            // column.
            while (columns > 0) {
                if (from >= dimX) {
                    from = 0
                }
                val to = Math.min(dimX, from + columns)
                deriveFloorOwners(tiles, plane, owner, from, to)
                columns -= to - from
                from = to
            }
            set.cursor[plane] = if (from >= dimX) 0 else from
        } else {
            // A missing or wrongly sized map is derived in full, and the cursor restarts.
            owner = ByteArray(dimX * dimY)
            deriveFloorOwners(tiles, plane, owner, 0, dimX)
            set.maps[plane] = owner
            set.cursor[plane] = 0
        }
        if (FLOOR_VERIFY) {
            verifyFloorOwners(tiles, plane, owner)
        }
        return owner
    }

    /** Derives every floor owner map of the current tiles in full. */
    fun prewarmFloorOwners() {
        // Derives every plane's map in full and stamps the current draw cycle, so the first
        // floorOwnerPlane afterwards refreshes only the usual few columns; tiles created in
        // between are tracked through noteTileCreated until consumePrewarmed runs.
        val tiles = this.tiles
        val slot = if (tiles === surfaceTiles) 0 else 1
        var set = floorOwners[slot]
        if (set == null || set.tiles !== tiles) {
            set = FloorOwners(tiles)
            floorOwners[slot] = set
        }
        val dimX = sceneDimensionX
        val dimY = sceneDimensionY
        for (plane in tiles.indices) {
            var owner = set.maps[plane]
            if (owner == null || owner.size != dimX * dimY) {
                owner = ByteArray(dimX * dimY)
            }
            deriveFloorOwners(tiles, plane, owner, 0, dimX)
            set.maps[plane] = owner
            set.cursor[plane] = 0
            set.cycle[plane] = tileDrawCycle
        }
        set.touchedCount = 0
        set.touchedAll = false
        set.prewarmed = true
    }

    /** Remembers a tile created after the floor owners were prewarmed so it is re-derived later. */
    fun noteTileCreated(x: Int, y: Int) {
        // Tracks only while the set for the current tile set is prewarmed and not already marked
        // for a full re-derive.
        val set = floorOwners[if (tiles === surfaceTiles) 0 else 1] ?: return
        if (set.prewarmed && set.tiles === tiles && !set.touchedAll) {
            val n = set.touchedCount
            // Skips an immediate repeat of the same tile; positions are packed as x << 16 | y, so
            // (3, 5) is 196613.
            if (n > 0 && set.touched[n - 1] == (x shl 16 or y)) {
                return
            }
            // After FLOOR_TOUCH_LIMIT positions the list gives up, and the whole map is re-derived
            // instead.
            if (n >= FLOOR_TOUCH_LIMIT) {
                set.touchedAll = true
                return
            }
            // Grows to twice the size, at least 32.
            if (n == set.touched.size) {
                set.touched = set.touched.copyOf(Math.max(32, n * 2))
            }
            set.touched[n] = x shl 16 or y
            set.touchedCount = n + 1
        }
    }

    /**
     * Bulk tile changes are not listed one by one, so the whole prewarmed set is marked for a full
     * re-derive.
     */
    private fun noteTilesRebuilt() {
        val set = floorOwners[if (tiles === surfaceTiles) 0 else 1] ?: return
        if (set.prewarmed && set.tiles === tiles) {
            set.touchedAll = true
        }
    }

    private fun consumePrewarmed(set: FloorOwners, tiles: Array<Array<Array<Tile?>>>) {
        // Runs once, on the first floorOwnerPlane after prewarming. Each touched position is
        // re-derived on every plane, because a new tile can change the owner of any floor.
        set.prewarmed = false
        val dimX = sceneDimensionX
        val dimY = sceneDimensionY
        val before = if (FLOOR_VERIFY) floorMismatches(set, tiles) else 0
        var cells = 0
        for (plane in tiles.indices) {
            val owner = set.maps[plane] ?: continue
            if (owner.size == dimX * dimY) {
                if (set.touchedAll) {
                    deriveFloorOwners(tiles, plane, owner, 0, dimX)
                } else {
                    for (k in 0..<set.touchedCount) {
                        val packed = set.touched[k]
                        val x = packed ushr 16
                        val y = packed and 0xffff
                        // Unpacks x and y; positions outside the current scene size are skipped.
                        if (x < dimX && y < dimY) {
                            owner[x * dimY + y] = floorOwnerAt(tiles, plane, x, y).toByte()
                            cells++
                        }
                    }
                }
            }
        }
        val after = if (FLOOR_VERIFY) floorMismatches(set, tiles) else 0
        if (FLOOR_VERIFY || FLOOR_PREWARM_DIAG && (set.touchedCount > 0 || set.touchedAll)) {
            System.err.println(
                String.format(
                    "[FloorVerify] prewarmed maps: %s re-derived after the swap (cycle %d)%s",
                    if (set.touchedAll) "all" else "${set.touchedCount} cells ($cells plane cells)",
                    tileDrawCycle,
                    if (FLOOR_VERIFY) " mismatchedCells before=$before after=$after" else ""
                )
            )
        }
        // Resets the tracking and drops the position list.
        set.touchedCount = 0
        set.touchedAll = false
        set.touched = IntArray(0)
    }

    /**
     * Debug only: counts the cells of all planes that differ from a full re-derive into the shared
     * scratch array.
     */
    private fun floorMismatches(set: FloorOwners, tiles: Array<Array<Array<Tile?>>>): Int {
        var bad = 0
        for (plane in tiles.indices) {
            val owner = set.maps[plane] ?: continue
            if (floorVerifyScratch.size != owner.size) {
                floorVerifyScratch = ByteArray(owner.size)
            }
            val fresh = floorVerifyScratch
            deriveFloorOwners(tiles, plane, fresh, 0, sceneDimensionX)
            for (i in owner.indices) {
                if (owner[i] != fresh[i]) {
                    bad++
                }
            }
        }
        return bad
    }

    /** @return the lowest plane at or below [plane] whose tile belongs to floor [plane], or -1 */
    private fun floorOwnerAt(tiles: Array<Array<Array<Tile?>>>, plane: Int, x: Int, y: Int): Int {
        // Scans from plane down to 0 and returns the first index whose tile's own plane field
        // equals the floor, which is the highest such index; if index 1 has no tile with plane
        // field 1 but index 0 does, floor 1 maps to index 0.
        for (p in plane downTo 0) {
            val tile = tiles[p][x][y]
            if (tile != null && tile.plane.toInt() == plane) {
                return p
            }
        }
        return -1
    }

    /**
     * Same search as floorOwnerAt for columns x0 until x1 and every row; owner is laid out as x *
     * sceneDimensionY + y and holds -1 where no tile belongs to the floor.
     */
    private fun deriveFloorOwners(tiles: Array<Array<Array<Tile?>>>, plane: Int, owner: ByteArray, x0: Int, x1: Int) {
        val dimY = sceneDimensionY
        for (x in x0..<x1) {
            val base = x * dimY
            for (y in 0..<dimY) {
                var found = -1
                for (p in plane downTo 0) {
                    val tile = tiles[p][x][y]
                    if (tile != null && tile.plane.toInt() == plane) {
                        found = p
                        break
                    }
                }
                owner[base + y] = found.toByte()
            }
        }
    }

    /**
     * Debug only, behind render.floorverify: compares the incremental map with a full derive,
     * prints the first 40 mismatching calls, and prints a summary every 2000 calls.
     */
    private fun verifyFloorOwners(tiles: Array<Array<Array<Tile?>>>, plane: Int, owner: ByteArray) {
        if (floorVerifyScratch.size != owner.size) {
            floorVerifyScratch = ByteArray(owner.size)
        }
        val fresh = floorVerifyScratch
        deriveFloorOwners(tiles, plane, fresh, 0, sceneDimensionX)
        var bad = 0
        for (i in owner.indices) {
            if (owner[i] != fresh[i]) {
                bad++
            }
        }
        floorVerifyCalls++
        if (bad > 0) {
            floorVerifyBadCalls++
            floorVerifyBadCells += bad.toLong()
            if (floorVerifyBadCalls <= 40L) {
                System.err.println("[FloorVerify] MISMATCH plane=$plane surface=${tiles === surfaceTiles} cells=$bad cycle=$tileDrawCycle")
            }
        }
        if (floorVerifyCalls % 2000L == 0L) {
            System.err.println("[FloorVerify] calls=$floorVerifyCalls mismatchedCalls=$floorVerifyBadCalls mismatchedCells=$floorVerifyBadCells")
        }
    }

    fun drawScene(
        rotation: Int,
        cameraXIn: Int,
        cameraZIn: Int,
        cameraYIn: Int,
        settingBits: Array<Array<ByteArray>>?,
        visibleBelowDrawheight: IntArray?,
        visibleAboveX: IntArray?,
        visibleBelowX: IntArray?,
        visibleBelowY: IntArray?,
        visibleAboveY: IntArray?,
        lowestRenderedPlane: Int,
        roofPreference: Byte,
        disableFlickeringEffects: Boolean
    ) {
        WorldStreamer.frame(this)
        // An active ShotCamera overrides the passed camera position.
        val shot = ShotCamera.active
        val cameraX = if (shot) ShotCamera.sceneX else cameraXIn
        val cameraZ = if (shot) ShotCamera.sceneHeight else cameraZIn
        val cameraY = if (shot) ShotCamera.sceneZ else cameraYIn
        culling.drawingScene = true
        calculateTilesOnScreen = true
        cameraGridPositionX = cameraX shr tileUnits
        cameraGridPositionY = cameraY shr tileUnits
        cameraPositionX = cameraX
        cameraPositionZ = cameraY
        cameraPositionY = cameraZ
        // Window of tiles around the camera; the lower bounds are clamped to 0 here and the upper
        // bounds to the scene size below.
        visibleToXnegative = cameraGridPositionX - visibleTiles
        if (visibleToXnegative < 0) {
            visibleToInvertedXnegative = -(visibleToXnegative * 1607871809) * -1275764031
            visibleToXnegative = 0
        } else {
            visibleToInvertedXnegative = 0
        }
        visibleToYnegative = cameraGridPositionY - visibleTiles
        if (visibleToYnegative < 0) {
            visibleToInvertedYnegative = -(visibleToYnegative * 1831414049) * -2139776287
            visibleToYnegative = 0
        } else {
            visibleToInvertedYnegative = 0
        }
        visibleToXpositive = visibleTiles + cameraGridPositionX
        if (visibleToXpositive > sceneDimensionX) {
            visibleToXpositive = sceneDimensionX
        }
        visibleToYpositive = visibleTiles + cameraGridPositionY
        if (visibleToYpositive > sceneDimensionY) {
            visibleToYpositive = sceneDimensionY
        }
        val unadjustedAdjacentTilesOnScreen = tileInFrustum
        val unadjustedTilesOnScreen = tileOnScreen
        val gridSpan = visibleTiles + visibleTiles + 2
        val tileUnitsLocal = tileUnits
        // Vertical margin added around each tile's height range, 4000 with tileUnits 9, which
        // widens the range given to the on-screen test.
        val heightBias = 1000 shl (tileUnitsLocal - 7)
        val fullTile = fullTileDimension
        val dimX = sceneDimensionX
        val dimY = sceneDimensionY
        val originX = cameraGridPositionX - visibleTiles
        val originY = cameraGridPositionY - visibleTiles
        val toolkit = activeToolkit
        val visibility = tileVisibility
        val onScreenGrid = tileOnScreen
        val adjacentGrid = tileInFrustum
        val topSurface = surfaceHeightmap[surfaceHeightmap.size - 1]!!
        // The lower bound uses plane 0 of the underwater heightmap when one exists, else the
        // surface ground of plane 0.
        val lowSurface = underwaterHeightmap?.get(0) ?: surfaceHeightmap[0]!!
        // test each column of tiles against the screen in one batched call
        for (tileX in 0..<gridSpan) {
            var previousOnScreen = 0
            var currentOnScreen = 0
            val sceneX = tileX + originX
            val xInRange = sceneX >= 0 && sceneX < dimX
            val upscaledSceneX = sceneX shl tileUnitsLocal
            // Height rows of the top surface plane and of the lowest ground for this column, null
            // when the column is outside the scene.
            val topRow = if (xInRange) topSurface.tileHeights[sceneX] else null
            val lowRow = if (xInRange) lowSurface.tileHeights[sceneX] else null
            val onScreenRow = onScreenGrid[tileX]
            // The frustum row written for this column lies between it and the previous column, so
            // the first column writes none.
            val adjacentRow = if (tileX > 0) adjacentGrid[tileX - 1] else null
            if (columnScratchZ.size < gridSpan) {
                columnScratchZ = IntArray(gridSpan)
                columnScratchLow = IntArray(gridSpan)
                columnScratchHigh = IntArray(gridSpan)
                columnScratchOut = IntArray(gridSpan)
            }
            val zs = columnScratchZ
            val lows = columnScratchLow
            val highs = columnScratchHigh
            val flags = columnScratchOut
            var runCount = 0
            var runFirstY = 0
            if (xInRange) {
                // Rows before scene y 0 are skipped, and the run stops at the first row past the
                // scene, so runIndex maps grid rows to run entries.
                runFirstY = if (originY < 0) -originY else 0
                for (tileY in runFirstY..<gridSpan) {
                    val sceneY = tileY + originY
                    if (sceneY >= dimY) {
                        break
                    }
                    zs[runCount] = sceneY shl tileUnitsLocal
                    // Each sample spans from the top surface height minus the margin to the lowest
                    // ground height plus one tile and the margin.
                    lows[runCount] = topRow!![sceneY] - heightBias
                    highs[runCount] = lowRow!![sceneY] + fullTile + heightBias
                    runCount++
                }
                if (runCount > 0) {
                    walkTiles += runCount.toLong()
                    // One call tests the whole run and writes a flag per tile into flags; a flag
                    // of 0 means on screen.
                    toolkit.isColumnRunOnScreen(upscaledSceneX, zs, lows, highs, flags, runCount)
                    // Debug comparison with the per-tile test, behind render.verifycull; the first
                    // 10 mismatches are printed.
                    if (VERIFY_CULL) {
                        for (i in 0..<runCount) {
                            val expected = toolkit.isOnScreen(upscaledSceneX, lows[i], zs[i], upscaledSceneX, highs[i], zs[i])
                            cullVerifyChecks++
                            if (expected != flags[i]) {
                                cullVerifyBad++
                                if (cullVerifyBad <= 10L) {
                                    System.err.println("[CullVerify] tile x=$upscaledSceneX z=${zs[i]} batched=${flags[i]} expected=$expected")
                                }
                            }
                        }
                    }
                }
            }
            for (tileY in 0..<gridSpan) {
                // visibility[tileY - 2] is overwritten only once the previous column's value there
                // is no longer needed.
                if (tileY > 1) {
                    visibility[tileY - 2] = previousOnScreen
                }
                previousOnScreen = currentOnScreen
                val runIndex = tileY - runFirstY
                if (runIndex in 0..<runCount) {
                    currentOnScreen = flags[runIndex]
                    // Rows outside the scene get flag -1 and are not on screen.
                    onScreenRow[tileY] = currentOnScreen == 0
                } else {
                    currentOnScreen = -1
                    onScreenRow[tileY] = false
                }
                if (adjacentRow != null && tileY > 0) {
                    // The frustum cell between both columns and rows tileY - 1 and tileY is marked
                    // when the bitwise AND of its four corner flags is 0, which any corner with
                    // flag 0 guarantees; a cell whose corners are all -1 stays unmarked.
                    val isOnscreen = visibility[tileY - 1] and visibility[tileY] and previousOnScreen and currentOnScreen
                    adjacentRow[tileY - 1] = isOnscreen == 0
                }
            }
            // Stores the last two samples, so visibility holds this whole column for the next one.
            visibility[gridSpan - 2] = previousOnScreen
            visibility[gridSpan - 1] = currentOnScreen
        }
        // Hands the per-frame occluder arrays to culling before it processes the frame.
        culling.visibleBelowDrawheight = visibleBelowDrawheight
        culling.visibleAboveX = visibleAboveX
        culling.visibleBelowX = visibleBelowX
        culling.visibleBelowY = visibleBelowY
        culling.visibleAboveY = visibleAboveY
        val cullStarted = System.nanoTime()
        culling.processCulling(activeToolkit, lowestRenderedPlane)
        phaseCullNs += System.nanoTime() - cullStarted
        // Particles advance once per logic pulse, or on every frame when PARTICLE_PER_TICK is off;
        // isHidden also reads this flag.
        particleTickThisFrame = !PARTICLE_PER_TICK || Client.logicPulses != lastParticlePulse
        lastParticlePulse = Client.logicPulses
        if (particleTickThisFrame) {
            ParticleSystemManager.processParticleCycle(this, activeToolkit)
        }
        // Picking results are cleared each frame unless the cache is set to remove duplicates.
        if (!interactiveEntities.removeDuplicates) {
            interactiveEntities.clear()
        }
        // Every registered light gets its per-frame effect update with the camera rotation.
        if (copyLights) {
            for (slotIndex in 0..<lightSlot) {
                lightSlotOccupant!![slotIndex]!!.applyEffect(rotation, disableFlickeringEffects)
            }
        }
        // The underwater layer is drawn first with the water tile set active, then the scene
        // switches back before the surface pass.
        if (waterTiles != null) {
            setUnderwater(true)
            activeToolkit.addWater(WaterTile())
            drawTiles(true, settingBits, lowestRenderedPlane, roofPreference)
            activeToolkit.onTilesDrawn()
            setUnderwater(false)
        }
        val tilesStarted = System.nanoTime()
        drawTiles(false, settingBits, lowestRenderedPlane, roofPreference)
        phaseTilesNs += System.nanoTime() - tilesStarted
        phaseSamples++
        if (!calculateTilesOnScreen) {
            // If the flag was cleared during the frame, the grid arrays captured at the start are
            // put back.
            tileInFrustum = unadjustedAdjacentTilesOnScreen
            tileOnScreen = unadjustedTilesOnScreen
        }
    }

    /**
     * Casts the shadow of an entity covering several tiles onto the walls and interactive objects around it,
     * on its own plane and the plane above.
     */
    fun castShadow(entity: SceneGraphEntity, basePlane: Int, startX: Int, startY: Int, width: Int, length: Int) {
        // Every footprint tile is reported as changed first.
        for (px in startX..<startX + width) {
            for (py in startY..<startY + length) {
                retainedChunkChanged(basePlane, px, py)
            }
        }
        var isSamePlane = true
        var lowestX = startX
        val highestX = startX + width
        val lowestY = startY - 1
        val highestY = startY + length
        // Two passes: the base plane, then the plane above unless the base is the top plane. The
        // second pass widens the box one column west and drops the same-plane exclusion.
        for (plane in basePlane..basePlane + 1) {
            if (plane != regionSizeZ) {
                for (x in lowestX..highestX) {
                    if (x >= 0 && x < sceneDimensionX) {
                        for (y in lowestY..highestY) {
                            // On the base plane only the east column, the north row and the south
                            // row minus its first tile are used: for a 1 by 1 object at (10, 10)
                            // the box is x 10..11, y 9..11, and the tiles used are (11, 9), (11,
                            // 10), (11, 11) and (10, 11), skipping (10, 9) and (10, 10).
                            if (y >= 0 && y < sceneDimensionY && (!isSamePlane || x >= highestX
                                        || y >= highestY || y < startY && startX != x)
                            ) {
                                val tile = tiles[plane][x][y]
                                if (tile != null) {
                                    val ground = localHeightmap[plane]!!
                                    val baseGround = localHeightmap[basePlane]!!
                                    // Height offset between the target tile and the caster's
                                    // origin tile, each taken as the average of its four corner
                                    // heights.
                                    val heightDelta = (ground.getHeight(x, y) + ground.getHeight(1 + x, y)
                                            + ground.getHeight(x, 1 + y) + ground.getHeight(1 + x, 1 + y)) / 4 -
                                            (baseGround.getHeight(startX, startY) + baseGround.getHeight(startX + 1, startY)
                                                    + baseGround.getHeight(startX, startY + 1)
                                                    + baseGround.getHeight(startX + 1, startY + 1)) / 4
                                    val primaryWall = tile.primaryWall
                                    val secondaryWall = tile.secondaryWall
                                    if (primaryWall != null && primaryWall.hasTileShadow()) {
                                        // Wall offsets are in world units from the caster's
                                        // centre, (x - startX) * 512 plus (1 - width) * 256: 512
                                        // for the column east of a 1-wide caster and 768 for the
                                        // column east of a 2-wide one.
                                        entity.castShadow(
                                            primaryWall,
                                            (x - startX) * fullTileDimension + (1 - width) * halfTileOffset, heightDelta,
                                            (y - startY) * fullTileDimension + (1 - length) * halfTileOffset, isSamePlane
                                        )
                                    }
                                    if (secondaryWall != null && secondaryWall.hasTileShadow()) {
                                        entity.castShadow(
                                            secondaryWall,
                                            (x - startX) * fullTileDimension + (1 - width) * halfTileOffset, heightDelta,
                                            (y - startY) * fullTileDimension + (1 - length) * halfTileOffset, isSamePlane
                                        )
                                    }
                                    var container: InteractiveEntityContainer? = tile.interactives
                                    while (container != null) {
                                        val interactive = container.interactiveObject
                                        // An object qualifies only on tiles matching its origin x
                                        // or the box's west column, and its origin z or the box's
                                        // south row.
                                        if (interactive != null && interactive.hasTileShadow()
                                            && (x == interactive.startX.toInt() || lowestX == x)
                                            && (y == interactive.startZ.toInt() || lowestY == y)
                                        ) {
                                            val sizeX = interactive.endX - interactive.startX + 1
                                            val sizeZ = interactive.endZ - interactive.startZ + 1
                                            entity.castShadow(
                                                interactive,
                                                fullTileDimension * (interactive.startX - startX) + halfTileOffset * (sizeX - width),
                                                heightDelta,
                                                fullTileDimension * (interactive.startZ - startY) + halfTileOffset * (sizeZ - length),
                                                isSamePlane
                                            )
                                        }
                                        container = container.child
                                    }
                                }
                            }
                        }
                    }
                }
                // Before the plane above is scanned, the box grows one column west.
                lowestX--
                isSamePlane = false
            }
        }
    }

    /** Returns the tile, creating the missing tiles of the column unless it is a bridge at the top plane. */
    fun getTile(plane: Int, x: Int, y: Int): Tile? {
        // A column with a bridge lost its top plane in linkBelow, so there no tile is created and
        // null is returned; otherwise the missing tiles from this plane down to 0 are created.
        if (tiles[plane][x][y] == null) {
            val isBridge = tiles[0][x][y] != null && tiles[0][x][y]!!.bridge != null
            if (isBridge && plane >= regionSizeZ - 1) {
                return null
            }
            loadTiles(plane, x, y)
        }
        return tiles[plane][x][y]
    }

    fun removeSecondaryWall(plane: Int, x: Int, y: Int): AbstractWall? {
        retainedChunkChanged(plane, x, y)
        tiles[plane][x][y]?.let { tile ->
            pushIntoStack(tile.secondaryWall)
            return if (tile.secondaryWall != null) {
                val wall = tile.secondaryWall
                tile.secondaryWall = null
                wall
            } else {
                null
            }
        }
        return null
    }

    fun unusedOpcode21(x: Int, y: Int): Int {
        return if (opcode21 != null) {
            val opcode = opcode21!!
            opcode[x][y].toInt() and 0xFF
        } else {
            0
        }
    }

    /** Copies the floor depths of the entities into a reused key array. */
    private fun extractSortKeys(entities: Array<SceneGraphEntity?>, count: Int): IntArray {
        // floorDepth is copied into a parallel key array, so the sorts compare ints and swap keys
        // alongside entities; keys must be extracted after separateFromFloor has set the depths.
        var keys = sortKeys
        if (keys.size < count) {
            keys = IntArray(count * 2)
            sortKeys = keys
        }
        for (i in 0..<count) {
            keys[i] = entities[i]!!.floorDepth
        }
        return keys
    }

    fun quicksortBelow(entities: Array<SceneGraphEntity?>, startPosition: Int, endPosition: Int) {
        quicksortBelow(entities, extractSortKeys(entities, endPosition + 1), startPosition, endPosition)
    }

    private fun quicksortBelow(entities: Array<SceneGraphEntity?>, keys: IntArray, startPosition: Int, endPosition: Int) {
        if (startPosition < endPosition) {
            // The middle element is the pivot and is swapped to the end; smaller keys move to the
            // front, then the pivot goes to their boundary and both sides recurse.
            val center = (endPosition + startPosition) / 2
            var curPosition = startPosition
            val pivotEntity = entities[center]
            val pivotKey = keys[center]
            entities[center] = entities[endPosition]
            keys[center] = keys[endPosition]
            entities[endPosition] = pivotEntity
            keys[endPosition] = pivotKey
            val offset = pivotKey
            for (index in startPosition..<endPosition) {
                // Ties alternate by index, so a key equal to the pivot moves left only at odd
                // indices: with pivot 5, a 5 at index 3 goes left and a 5 at index 4 stays right,
                // splitting runs of equal depths across both sides.
                if (keys[index] < (index and 1) + offset) {
                    val entity = entities[index]
                    val key = keys[index]
                    entities[index] = entities[curPosition]
                    keys[index] = keys[curPosition]
                    entities[curPosition] = entity
                    keys[curPosition] = key
                    curPosition++
                }
            }
            entities[endPosition] = entities[curPosition]
            keys[endPosition] = keys[curPosition]
            entities[curPosition] = pivotEntity
            keys[curPosition] = pivotKey
            quicksortBelow(entities, keys, startPosition, curPosition - 1)
            quicksortBelow(entities, keys, curPosition + 1, endPosition)
        }
    }

    fun quicksortAbove(entities: Array<SceneGraphEntity?>, startPosition: Int, endPosition: Int) {
        quicksortAbove(entities, extractSortKeys(entities, endPosition + 1), startPosition, endPosition)
    }

    private fun quicksortAbove(entities: Array<SceneGraphEntity?>, keys: IntArray, startPosition: Int, endPosition: Int) {
        if (startPosition < endPosition) {
            val center = (endPosition + startPosition) / 2
            var curPosition = startPosition
            val pivotEntity = entities[center]
            val pivotKey = keys[center]
            entities[center] = entities[endPosition]
            keys[center] = keys[endPosition]
            entities[endPosition] = pivotEntity
            keys[endPosition] = pivotKey
            val offset = pivotKey
            for (index in startPosition..<endPosition) {
                // Mirror of quicksortBelow with the comparison reversed, giving decreasing
                // floorDepth; equal keys at odd indices likewise move left.
                if (keys[index] > (index and 1) + offset) {
                    val entity = entities[index]
                    val key = keys[index]
                    entities[index] = entities[curPosition]
                    keys[index] = keys[curPosition]
                    entities[curPosition] = entity
                    keys[curPosition] = key
                    curPosition++
                }
            }
            entities[endPosition] = entities[curPosition]
            keys[endPosition] = keys[curPosition]
            entities[curPosition] = pivotEntity
            keys[curPosition] = pivotKey
            quicksortAbove(entities, keys, startPosition, curPosition - 1)
            quicksortAbove(entities, keys, curPosition + 1, endPosition)
        }
    }

    /** Casts the shadows of the upper planes' ground onto every plane below. */
    fun addHdShadow(renderUpToPlane: Int) {
        // One Shadow object is passed back into createShadowAt for reuse; a null result means the
        // tile casts nothing.
        var shadow: Shadow? = null
        for (plane in 1..<renderUpToPlane) {
            val ground = surfaceHeightmap[plane]
            if (ground != null) {
                for (y in 0..<sceneDimensionY) {
                    for (x in 0..<sceneDimensionX) {
                        shadow = ground.createShadowAt(x, y, shadow)
                        if (shadow != null) {
                            val scaledX = x shl tileUnits
                            val scaledY = y shl tileUnits
                            for (lowerPlane in plane - 1 downTo 0) {
                                val lowerGround = surfaceHeightmap[lowerPlane]
                                if (lowerGround != null) {
                                    // Each lower plane gets the shadow at the tile's world origin
                                    // with the average of the four corner height differences;
                                    // differences of 100, 120, 80 and 100 give 100.
                                    val heightSw = ground.getHeight(x, y) - lowerGround.getHeight(x, y)
                                    val heightSe = ground.getHeight(x + 1, y) - lowerGround.getHeight(x + 1, y)
                                    val heightNe = ground.getHeight(x + 1, y + 1) - lowerGround.getHeight(x + 1, y + 1)
                                    val heightNw = ground.getHeight(x, y + 1) - lowerGround.getHeight(x, y + 1)
                                    lowerGround.addShadow(shadow, scaledX, (heightNw + heightNe + heightSe + heightSw) / 4, scaledY)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun getInteractiveObjects(plane: Int, x: Int, y: Int): InteractiveEntityContainer? {
        return tiles[plane][x][y]?.interactives
    }

    /** Draws one entity with its lights and, when underwater, its water tile. */
    fun placeSceneryObjects(entity: SceneGraphEntity, lights: Array<PointLight?>) {
        // Lights are copied per entity only for fixed-function toolkits.
        if (copyLights && activeToolkit.usesFixedFunctionLights()) {
            val lightCount = entity.getActiveLights(lights)
            activeToolkit.copyLights(lightCount, lights)
        }
        // On the underwater pass each entity is drawn over a water tile built from the water
        // arrays at its tile, the origin tile for interactive objects and the tile under its
        // position otherwise; the height comes from surface plane 0.
        if (underwaterHeightmap === localHeightmap) {
            val absolutePosition = entity.getAbsolutePosition().coords
            val sceneX: Int
            val sceneY: Int
            if (entity is AbstractInteractiveEntity) {
                sceneX = entity.startX.toInt()
                sceneY = entity.startZ.toInt()
            } else {
                sceneX = absolutePosition.x.toInt() shr tileUnits
                sceneY = absolutePosition.z.toInt() shr tileUnits
            }
            val waterTile = WaterTile()
            waterTile.color = getColor(sceneX, sceneY)
            waterTile.scale = getScale(sceneX, sceneY)
            waterTile.intensity = getIntensity(sceneX, sceneY)
            waterTile.floOpcode20 = getWaterOpcode20(sceneX, sceneY)
            waterTile.floUnusedOpcode21 = unusedOpcode21(sceneX, sceneY)
            waterTile.floUnusedOpcode22 = unusedOpcode22(sceneX, sceneY)
            activeToolkit.addWaterTile(
                surfaceHeightmap[0]!!.getAverageHeight(absolutePosition.x.toInt(), absolutePosition.z.toInt()),
                waterTile
            )
        }
        // Exposed as currentDrawEntity only for the duration of draw.
        currentDrawEntity = entity
        if (DUMP_ALPHA && alphaPassActive) {
            // Debug dump behind render.dumpalpha: on pass counts 120 and 121 it prints the alpha
            // entities within 6 tiles of the camera.
            if (dumpAlphaTick in 120..<122) {
                val abs = entity.getAbsolutePosition().coords
                val tx = abs.x.toInt() shr tileUnits
                val ty = abs.z.toInt() shr tileUnits
                if (Math.abs(tx - cameraGridPositionX) <= 6 && Math.abs(ty - cameraGridPositionY) <= 6) {
                    val id = (entity as? StationaryInteractiveObject)?.id
                        ?: ((entity as? AnimatedInteractiveObject)?.id ?: -1)
                    System.err.println(
                        "[AlphaDump] ${entity.javaClass.simpleName} id=$id tile=($tx,$ty) plane=${entity.plane}" +
                                " depth=${entity.floorDepth} hasAlpha=${entity.hasAlpha()} retained=${entity.modernRetained}"
                    )
                }
            }
        }
        // Timing is taken only when render.entitydiag is set; a value of 2.5 logs draws taking 2.5
        // ms or more, since ENTITY_DIAG_NANOS is that value times 1E06.
        val entityStarted = if (ENTITY_DIAG_NANOS > 0L) System.nanoTime() else 0L
        val entityReference: RenderedEntity? = entity.draw(activeToolkit)
        if (entityStarted != 0L) {
            val entityNanos = System.nanoTime() - entityStarted
            if (entityNanos >= ENTITY_DIAG_NANOS) {
                val at = entity.getAbsolutePosition().coords
                System.err.println(
                    "[EntityDraw] wall=${System.currentTimeMillis()} ms=${entityNanos / 1E06} alpha=$alphaPassActive" +
                            " class=${entity.javaClass.simpleName} loc=${(entity as? GameObject)?.id ?: -1}" +
                            " tile=(${at.x.toInt() shr tileUnits},${at.z.toInt() shr tileUnits}) plane=${entity.plane}"
                )
            }
        }
        currentDrawEntity = null
        // Interactive draw results are stored with their entity for picking; the others are passed
        // to RenderedEntityCache.clear.
        if (entityReference != null) {
            if (entityReference.interactive) {
                entityReference.entity = entity
                interactiveEntities.add(entityReference)
            } else {
                RenderedEntityCache.clear(entityReference)
            }
        }
    }

    fun getPrimaryWallDecoration(plane: Int, x: Int, y: Int): AbstractWallDecoration? {
        return tiles[plane][x][y]?.primaryWallDecoration
    }

    /** Removes and returns the first matching interactive whose origin is on the given tile. */
    fun removeInteractiveOnCondition(plane: Int, x: Int, y: Int, comparable: ComparableGraphNode?): AbstractInteractiveEntity? {
        // Like getInteractiveObject, only objects whose origin is this tile match; the match is
        // removed from all its tiles and from the render lists before being returned.
        val tile = tiles[plane][x][y]
        if (tile != null) {
            var container = tile.interactives
            while (container != null) {
                val interactive = container.interactiveObject!!
                if (comparable == null || comparable.matches(interactive)) {
                    if (x == interactive.startX.toInt() && y == interactive.startZ.toInt()) {
                        removeInteractive(interactive, false)
                        return interactive
                    }
                }
                container = container.child
            }
        }
        return null
    }

    /**
     * Intensities are bytes returned unsigned, so a stored -1 becomes 255.
     */
    fun getIntensity(x: Int, z: Int): Int {
        return if (intensities != null) {
            val intensity = intensities!!
            intensity[x][z].toInt() and 0xFF
        } else {
            0
        }
    }

    companion object {
        /**
         * The statistics counters are static, shared by all scenes and only ever added to in this
         * class; walkCacheRebuildsTotal is the one shown method that resets a count.
         */
        @JvmStatic
        var phaseCullNs: Long = 0L

        @JvmStatic
        var phaseTilesNs: Long = 0L

        @JvmStatic
        var phaseSamples: Int = 0

        @JvmStatic
        var walkNodes: Long = 0L

        @JvmStatic
        var walkTiles: Long = 0L

        @JvmStatic
        var cullVerifyChecks: Long = 0L

        @JvmStatic
        var cullVerifyBad: Long = 0L

        @JvmStatic
        var planesDrawn: Long = 0L

        @JvmStatic
        var planesSkipped: Long = 0L

        @JvmStatic
        var walkDrawn: Long = 0L

        @JvmStatic
        var walkAlpha: Long = 0L

        @JvmStatic
        var walkCacheRebuildsAcc: Int = 0

        @JvmStatic
        var walkPrepHits: Int = 0

        @JvmStatic
        var walkPrepMisses: Int = 0

        /**
         * Re-adds tracked per cache build before noteWalkReadd gives up and invalidates the cache.
         */
        private const val WALK_READD_CAP = 4096

        /**
         * The debug switches are read once from system properties when the class loads.
         */
        private val WALK_VERIFY: Boolean = System.getProperty("render.walkverify")?.equals("true", ignoreCase = true) ?: false

        private var walkVerifyChecks = 0L

        private var walkVerifyBad = 0L

        private val FLOOR_VERIFY: Boolean = System.getProperty("render.floorverify")?.equals("true", ignoreCase = true) ?: false

        private val FLOOR_PREWARM_DIAG: Boolean = System.getProperty("render.predrawdiag") != null

        /**
         * Tile creations tracked after prewarming before a full re-derive is used instead.
         */
        private const val FLOOR_TOUCH_LIMIT = 4096

        private var floorVerifyCalls = 0L

        private var floorVerifyBadCalls = 0L

        private var floorVerifyBadCells = 0L

        @JvmStatic
        var phaseAlphaNs: Long = 0L

        @JvmStatic
        var phaseRetainedNs: Long = 0L

        /** Entities whose draw takes at least this long are logged; 0 disables the log. */
        private val ENTITY_DIAG_NANOS: Long = ((System.getProperty("render.entitydiag")?.toDoubleOrNull() ?: 0.0) * 1E06).toLong()

        private val DUMP_ALPHA: Boolean = System.getProperty("render.dumpalpha") != null

        private var dumpAlphaTick = 0

        /** True while the alpha entities are drawn. */
        @Volatile
        @JvmStatic
        var alphaPassActive: Boolean = false

        /**
         * When it is set and active, the surface pass walks the cached static lists, skips
         * retained objects and lets the hook submit statics; scene changes are also reported to
         * it.
         */
        @JvmStatic
        var retainedHook: RetainedSceneHook? = null

        /** The entity currently being drawn, or null. */
        @JvmStatic
        var currentDrawEntity: SceneGraphEntity? = null

        @JvmStatic
        var phaseWalkNs: Long = 0L

        @JvmStatic
        var phaseSortNs: Long = 0L

        @JvmStatic
        var phaseFloorNs: Long = 0L

        @JvmStatic
        var phaseDrawNs: Long = 0L

        /** Returns the walk cache rebuilds since the last call and resets the count. */
        @JvmStatic
        fun walkCacheRebuildsTotal(): Int {
            val v = walkCacheRebuildsAcc
            walkCacheRebuildsAcc = 0
            return v
        }

        @JvmStatic
        fun setRoofOverride() {
            // Chooses roof handling from the override preference. Mode 0 clears the region's
            // setting bits and sizes the occluder arrays to 0. Mode 1 fills the bits with 0, gives
            // the arrays 512 entries and recomputes visibility. Any other value fills the bits
            // with (timesSceneRendered - 4) & 0xff, so 10 gives 6, and gives the arrays 2 entries.
            val preferences: GamePreferences = PreferenceManager.preferences!!
            val removeRoofsOptionOverride: RoofPreference = preferences.removeRoofsOptionOverride!!
            val roofToggle = removeRoofsOptionOverride.getValue()
            when (roofToggle) {
                0 -> {
                    Resource.mapRegion!!.setActiveSettingsBits(null)
                    initializeRoofSettings(0)
                }

                1 -> {
                    resetSettingsBits(0)
                    initializeRoofSettings(512)
                    if (Resource.mapRegion!!.getScene() != null) {
                        updateTileVisibility()
                    }
                }

                else -> {
                    resetSettingsBits((Client.timesSceneRendered - 4 and 0xff).toByte())
                    initializeRoofSettings(2)
                }
            }
            // Remembers the local player's plane for which the override was applied.
            Client.ROOF_OVERRIDE = PlayerUpdate.MY_PLAYER_PLANE
        }

        /** Applies visibility adjustments to the tiles of the current scene, at most 512. */
        @JvmStatic
        fun updateTileVisibility() {
            // Counts the tiles for which calculateVisibilityAdjustments returns true and stops at
            // 512, the array size setRoofOverride gives in mode 1.
            var adjustmentCount = 0
            val scene = Resource.mapRegion!!.getScene()!!
            for (sceneX in 0..<Resource.mapRegion!!.sceneSizeX) {
                for (sceneY in 0..<Resource.mapRegion!!.sceneSizeY) {
                    if (MapRegion.calculateVisibilityAdjustments(scene.tiles, adjustmentCount, sceneX, sceneY, true)) {
                        adjustmentCount++
                    }
                    if (adjustmentCount >= 512) {
                        return
                    }
                }
            }
        }

        @JvmStatic
        fun initializeRoofSettings(capacity: Int) {
            // Replaces all five occluder arrays in Client with fresh zeroed arrays of the given
            // size.
            Client.visibleBelowDrawheight = IntArray(capacity)
            Client.visibleAboveX = IntArray(capacity)
            Client.visibleBelowX = IntArray(capacity)
            Client.visibleBelowY = IntArray(capacity)
            Client.visibleAboveY = IntArray(capacity)
        }

        /** Fills the map region's setting bits with the given value, creating them when missing. */
        @JvmStatic
        fun resetSettingsBits(defaultSettings: Byte) {
            // Missing bits are created as four planes of the region's size and made active before
            // filling.
            var settingsBits = Resource.mapRegion!!.getBits()
            if (settingsBits == null) {
                settingsBits = Array(4) {
                    Array(Resource.mapRegion!!.sceneSizeX) { ByteArray(Resource.mapRegion!!.sceneSizeY) }
                }
                Resource.mapRegion!!.setActiveSettingsBits(settingsBits)
            }
            for (plane in 0..<4) {
                for (x in 0..<Resource.mapRegion!!.sceneSizeX) {
                    for (y in 0..<Resource.mapRegion!!.sceneSizeY) {
                        settingsBits[plane][x][y] = defaultSettings
                    }
                }
            }
        }
    }

    /** Per plane, the lowest plane whose tile belongs to that floor, for one tile set. */
    private class FloorOwners(@JvmField val tiles: Array<Array<Array<Tile?>>>) {
        /**
         * Owner maps per plane, laid out as x * sceneDimensionY + y; each stays null until first
         * derived.
         */
        @JvmField
        val maps = arrayOfNulls<ByteArray>(tiles.size)

        /** Next column to re-derive, per plane. */
        @JvmField
        val cursor = IntArray(tiles.size)

        /** Draw cycle of the last use, per plane. */
        @JvmField
        val cycle = IntArray(tiles.size)

        /**
         * Set by prewarmFloorOwners and cleared by consumePrewarmed.
         */
        @JvmField
        var prewarmed: Boolean = false

        /** Packed (x shl 16 or y) positions of tiles created after prewarming. */
        @JvmField
        var touched = IntArray(0)

        @JvmField
        var touchedCount: Int = 0

        /**
         * Set when too many tiles were created or the tiles were rebuilt; consumePrewarmed then
         * re-derives every map in full.
         */
        @JvmField
        var touchedAll: Boolean = false
    }
}
