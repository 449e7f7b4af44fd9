package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.movement.CoordGrid

object SanctumMapArea {
    /**
     * Keys of the Sanctum's clientside world-map area.
     */
    const val ELEMENT_ID: Int = 1000
    const val FILENAME_PREFIX: String = "ns99_sanctum"
    const val NAME: String = "The Sanctum"
    const val DEFAULT_ZOOM: Int = 200

    /** Hub-centre map coordinate. */
    private const val CENTRE_X: Int = 11_632
    /**
     * These centre constants are not used in the code shown here.
     */
    private const val CENTRE_Y: Int = 11_624

    /**
     * Map icons captured from the hub scene, waiting to be added to the next category set. Flat
     * records of `[categoryId, absX, absY]` (absolute tiles, converted to area-local on add).
     */
    private var captured: IntArray? = null
    /**
     * Counts triples in captured, not array entries.
     */
    private var capturedCount: Int = 0

    @JvmStatic
    fun create(): WorldMapElement {
        val element = WorldMapElement(
            ELEMENT_ID,
            FILENAME_PREFIX,
            NAME,
            190590312,
            0,
            true,
            DEFAULT_ZOOM,
            0,
        )

        // The hub: a 128-tile square from (11584, 11584), same bounds in area and world space.
        val left = 11584
        val bottom = 11584
        // Inclusive bounds: 11584 to 11711 on each axis.
        val right = left + 128 - 1
        val top = bottom + 128 - 1
        element.worldMapPlacements.addFirst(
            WorldMapPlacement(0, left, bottom, right, top, left, bottom, right, top),
        )
        // Bounds must be recomputed after the placement is added, or the element keeps its empty
        // extent.
        element.recalculateBounds()
        return element
    }

    @JvmStatic
    fun register(definitions: IterableNodeMap<WorldMapElement>) {
        definitions.put(create(), ELEMENT_ID.toLong())
    }

    @JvmStatic
    fun isSanctum(element: WorldMapElement?): Boolean =
        element != null &&
            element.elementId == ELEMENT_ID &&
            element.filenamePrefix == FILENAME_PREFIX

    /**
     * Sanctum stand-in for loading the area's map data: allocates empty underlay arrays instead of
     * reading a map archive, then adds the captured map icons.
     */
    @JvmStatic
    fun loadMapData(categories: NodeCollection) {
        val chunkCount: Int = WorldMap.mapSizeX * WorldMap.mapSizeY
        // No underlay IDs are kept; only the colour arrays are sized to the map, one entry per
        // chunk.
        WorldMap.underlayIds = null
        WorldMap.underlayRgbColors = ByteArray(chunkCount)
        WorldMap.underlayGreenBlue = ShortArray(chunkCount)

        // Capture from the hub scene only when nothing is pending, then add to this category set.
        if (captured == null) captureIcons()
        addCaptured(categories)

        SanctumWorldMapArt.prefetch()

        // Counted before addCaptured cleared captured; capturedCount itself is not reset.
        System.err.println("[SanctumMap] world map area loaded: ${capturedCount} live icons")
    }

    /** Recaptures the hub icons and replaces the whole category set with them. */
    @JvmStatic
    fun refreshIcons(categories: NodeCollection) {
        captureIcons()
        // The whole set is cleared, so any non-hub entries are dropped too.
        categories.remove_all()
        addCaptured(categories)
    }

    private fun addCaptured(categories: NodeCollection) {
        val frame = captured ?: return
        for (index in 0 until capturedCount) {
            val category = WorldMapCategory(frame[index * 3]).apply {
                // Stored as absolute tiles; the area offset is taken at add time so it matches the
                // current map square.
                absX = frame[index * 3 + 1] - WorldMap.mapSquareAbsX
                absY = frame[index * 3 + 2] - WorldMap.mapSquareAbsY
            }
            categories.addFirst(category)
        }
        // Because it is set to null, calling twice without a new capture adds nothing the second
        // time.
        captured = null // consumed; the next add needs a fresh capture
    }

    @JvmStatic
    fun captureIcons() {
        fun add(
            locTypes: ObjectTypeList,
            found: ArrayList<Int>,
            base: CoordGrid,
            id: Int,
            sceneX: Int,
            sceneY: Int,
        ) {
            val category = mapFunction(locTypes, id)
            if (category < 0) return
            found.add(category)
            // Stored absolute, so the record stays valid if the scene base moves before it is
            // added.
            found.add(base.x + sceneX)
            found.add(base.y + sceneY)
        }

        val found = ArrayList<Int>()

        val region = Resource.mapRegion
        val scene = region?.scene
        if (region != null && scene != null) {
            val base = region.baseCoordinates
            val locTypes = region.loctypeList

            // Scan at most the two lowest planes.
            val planes = minOf(2, scene.tiles.size)
            for (sceneX in 0 until region.sceneSizeX) {
                for (sceneY in 0 until region.sceneSizeY) {
                    // Only tiles inside the hub footprint.
                    if (!SanctumMapGeometry.inHub(base.x + sceneX, base.y + sceneY)) continue

                    for (plane in 0 until planes) {
                        val deco = scene.getGroundDecoration(plane, sceneX, sceneY) as? GameObject
                        if (deco != null) {
                            add(locTypes, found, base, deco.id, sceneX, sceneY)
                        }
                        val wall = scene.getWall(plane, sceneX, sceneY) as? GameObject
                        if (wall != null) {
                            add(locTypes, found, base, wall.id, sceneX, sceneY)
                        }
                        val primary = scene.getPrimaryWallDecoration(plane, sceneX, sceneY) as? GameObject
                        if (primary != null) {
                            add(locTypes, found, base, primary.id, sceneX, sceneY)
                        }
                        val interactive = scene.getInteractiveObject(
                            plane,
                            sceneX,
                            sceneY,
                            Client.INTERACTIVE_OBJECT_COMPARABLE,
                        )
                        // A large loc is reached from every tile it covers, so it can be added
                        // more than once.
                        if (interactive is GameObject) {
                            // Multi-tile locs are placed at the centre of their span.
                            add(
                                locTypes,
                                found,
                                base,
                                interactive.id,
                                iconTile(interactive.startX.toInt(), interactive.endX.toInt()),
                                iconTile(interactive.startZ.toInt(), interactive.endZ.toInt()),
                            )
                        }
                    }
                }
            }
        }

        captured = found.toIntArray()
        capturedCount = found.size / 3
    }

    /**
     * Centre tile of a scene span, rounding up; a single-tile span maps to itself.
     */
    @JvmStatic
    fun iconTile(start: Int, end: Int): Int = (start + end + 1) / 2

    /**
     * Map category of a loc, using its multiloc variant for the player's vars when there is one;
     * negative when the loc has none.
     */
    private fun mapFunction(locTypes: ObjectTypeList, id: Int): Int {
        var type = locTypes.list(id)
        if (type.alternativeIds != null) {
            // Without a var provider the base type is kept.
            type = WorldMap.PLAYER_VAR_PROVIDER?.let { type.getMultiLoc(it) } ?: type
        }
        return type.mapCategoryid
    }
}
