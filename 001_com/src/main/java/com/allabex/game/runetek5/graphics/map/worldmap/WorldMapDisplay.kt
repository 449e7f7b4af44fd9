/*
 * Runs the world map view: it opens a map element, builds that element's assets in stages, picks
 * and clamps the view centre and zoom, and draws element icons, labels and off-screen edge
 * markers. Either reset path stores the requested scroll position, and a full reset also fetches
 * the element. loadAssets then calls loadAssetsStage until a time budget runs out, and each stage
 * moves ComponentMinimap.mapAssetLoadingPercentage through the fixed steps 10, 20, 60, 70, 73 and
 * so on up to 100. At step 10, positionView reads the stored request to size the map and place its
 * centre. When drawing, renderInformation empties WorldMapInteraction.MEC_CLICKZONES, and each
 * element it draws adds a hit box back into it.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.cache.node.NodeIterator
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.client.JSObjectManager
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.mec.MECType
import com.allabex.game.runetek5.config.staticelements.StaticElementTypeList
import com.allabex.game.runetek5.config.staticelements.StaticElements
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.font.HelveticaFont
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.network.PingRequester
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.BufferUtils
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import com.allabex.game.runetek5.MapList
import com.allabex.game.runetek5.core.datastruct.key.DequeIterator
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.statics.WorldMapRenderer
import org.openrs2.deob.annotation.OriginalMember

/**
 * Every field is shared, mutable state on a singleton, and no method here synchronises access to
 * it, so all callers must run on one thread.
 */
object WorldMapDisplay {

    /**
     * A value of -1 means no request. positionView uses a request once and then sets both
     * requested coordinates back to -1.
     */
    @JvmField
    var requestedScrollY: Int = -1

    /**
     * When this is set, renderInformation still empties the clickzones but draws no elements, so
     * nothing on the map can be clicked either.
     */
    @JvmField
    var hideIcons: Boolean = false

    /**
     * Maps a mectypeId to a node. shouldDraw only checks whether a key is present, so any entry
     * hides every element of that type.
     */
    @JvmField
    val hiddenMecIds: IterableNodeMap<Node<Any>> = IterableNodeMap(8)

    /**
     * Maps a categoryId to a node. As with hiddenMecIds, shouldDraw hides an element when its
     * category has any entry here.
     */
    @JvmField
    val hiddenCategoryIds: IterableNodeMap<Node<Any>> = IterableNodeMap(8)

    /**
     * Scroll target in map-relative tiles, where setWorldMapScrollTarget subtracts mapSquareAbsX.
     * It is set back to -1 whenever the centre is moved directly or clamped.
     */
    @JvmField
    var scrollTargetX: Int = -1

    /**
     * Y half of the scroll target. It is cleared on more paths than the X half, because
     * setMapCenterY and setWorldMapZoom reset only this coordinate.
     */
    @JvmField
    var scrollTargetY: Int = -1

    @JvmField
    var isInteractive: Boolean = false

    /**
     * Holds the game X coordinate passed to reset. positionView converts it through
     * gameToMapCoords when it cannot or must not centre on the player.
     */
    @JvmField
    var requestedScrollX: Int = -1

    /**
     * When true, positionView skips centring on the player even if the player is on this map, and
     * uses the requested position or the element's default placement instead.
     */
    @JvmField
    var useTargetPosition: Boolean = false

    /**
     * A shared output buffer for splitLinesToBuffer. Both render methods write into it, so its
     * lines stay valid only until the next split.
     */
    @JvmField
    val RENDERED_WORLDMAP_AREA_NAMELINES: Array<String?> = arrayOfNulls(5)

    /**
     * Element id to flash. The flash test in renderIconsAndNames compares it with category.mecId,
     * and -1 disables this match.
     */
    @JvmField
    var someMecId: Int = -1

    /**
     * Category to flash. It is compared with mectype.categoryId, and -1 disables this match. The
     * highlight setters keep only one of the two ids active at a time.
     */
    @JvmField
    var highlightedCategoryId: Int = -1

    /**
     * A single iterator reused by getFirstActiveCategory. It is reinitialised on
     * WorldMap.worldMapCategories for each call.
     */
    @JvmField
    val categoryIterator: NodeIterator = NodeIterator(NodeCollection())

    /**
     * Map-relative tile coordinates of the view centre. After clampMapCenter, the value lies in
     * 0..WorldMap.mapSizeX inclusive.
     */
    @JvmField
    var mapCenterX: Int = 0

    /**
     * Y centre, clamped to 0..WorldMap.mapSizeY. markDestination flips it, so moving down the
     * screen lowers this value.
     */
    @JvmField
    var mapCenterY: Int = 0

    @JvmField
    var viewBottomTileY: Int = 0

    /**
     * An element waiting to open. The no-argument reset opens it with keepView set, then sets this
     * back to -1.
     */
    @JvmField
    var pendingMapElementId: Int = -1

    /**
     * Same as the five-argument reset with keepView false, so the view is always placed again once
     * the element is open.
     */
    @JvmStatic
    fun reset(mapElementId: Int, scrollX: Int, scrollY: Int, useTarget: Boolean) {
        reset(mapElementId, scrollX, scrollY, useTarget, false)
    }

    /**
     * Opens world map [mapElementId], optionally centring it on the requested scroll position.
     * When [keepView] is set, an in-place reopen keeps the current pan/zoom instead of re-positioning the view.
     */
    @JvmStatic
    fun reset(mapElementId: Int, scrollX: Int, scrollY: Int, useTarget: Boolean, keepView: Boolean) {
        // Log every (re)open so the open path can be traced.
        WorldMapTrace.log("WorldMapDisplay.reset element=$mapElementId")
        // The in-place path keeps the scene and may resume a saved build. It returns before any of
        // the full-reset work below.
        if (WorldMapSpeed.drawsInPlace()) {
            resetInPlace(mapElementId, scrollX, scrollY, useTarget, keepView)
            return
        }
        // Non-incremental mode: full reset.
        WorldMapSpeed.forget()
        // If preferences or the toolkit setting is null, the comparison with 0 is false, so the
        // reload branch runs with render mode 0.
        val i = PreferenceManager.preferences?.activeToolkit?.value == 0

        // With a non-zero toolkit setting, the render mode is switched and client assets are
        // reloaded. With setting 0, only the worldmap caches are cleared.
        if (i == false) {
            AbstractToolkit.activeRenderMode = PreferenceManager.preferences?.activeToolkit?.value ?: 0
            Client.loadAssets(0, true)
        } else {
            GraphicsCache.resetWorldmapCaches(false)
        }

        // The request must be stored before the fetch, because the build's step 10 calls
        // positionView, which reads these three fields.
        requestedScrollX = scrollX
        requestedScrollY = scrollY
        useTargetPosition = useTarget
        WorldMap.fetch(mapElementId)
    }

    /**
     * Incremental re-open: rebuilds the map in place instead of going through a full reset.
     *
     * Re-opening the element that is already open only re-positions the view (unless [keepView] is set).
     * A different element resets just the worldmap caches, fetches the new element and resumes its build
     * from the progress reported by [WorldMapSpeed.restore].
     */
    private fun resetInPlace(mapElementId: Int, scrollX: Int, scrollY: Int, useTarget: Boolean, keepView: Boolean) {
        val current = WorldMap.staticElement

        // If the element is already open, nothing is fetched again. Only the stored request
        // changes.
        if (current != null && current.elementId == mapElementId) {
            // Same element: nothing is torn down; the view is re-positioned once the build is past its first stage.
            WorldMapSpeed.openInPlace = true
            requestedScrollX = scrollX
            requestedScrollY = scrollY
            useTargetPosition = useTarget

            // At 10% or below, step 10 of the build has not run yet, and it will call positionView
            // itself with the request just stored. Above 10%, the view is moved here unless
            // keepView asks to keep the current pan and zoom.
            if (ComponentMinimap.mapAssetLoadingPercentage > 10 && !keepView) {
                positionView()
            }
            return
        }

        // A different element: only the worldmap caches are reset.
        GraphicsCache.resetWorldmapCaches(false)

        // Setting openInPlace makes the build below 10% skip StaticMethods.resetSceneAndCaches, so
        // the scene survives the switch.
        WorldMapSpeed.openInPlace = true
        requestedScrollX = scrollX
        requestedScrollY = scrollY
        useTargetPosition = useTarget
        WorldMap.fetch(mapElementId)

        // If the fetch leaves no element, setup stops here. loadAssetsStage also does nothing
        // while WorldMap.staticElement is null.
        if (WorldMap.staticElement == null) {
            return
        }

        // A negative result stops here and leaves the loading percentage unchanged. Otherwise the
        // result becomes the build step the build resumes from.
        val restoredProgress = WorldMapSpeed.restore(mapElementId)
        if (restoredProgress < 0) {
            return
        }
        if (SanctumMapArea.isSanctum(WorldMap.staticElement)) {
            SanctumMapArea.refreshIcons(WorldMap.worldMapCategories)
        }
        if (!keepView) {
            positionView()
        }

        // The previous element's clickzones are dropped, because their boxes do not apply to the
        // new element.
        WorldMapInteraction.MEC_CLICKZONES = NodeCollection()
        sizeLoadCaches()
        // This is set last so that the next loadAssets call resumes at the restored step, with the
        // view, clickzones and caches already prepared.
        ComponentMinimap.mapAssetLoadingPercentage = restoredProgress
    }

    /**
     * Resizes the type-list caches used while the map is built.
     */
    private fun sizeLoadCaches() {
        // resetInPlace and build step 10 both call this, so both ways into the build use the same
        // cache sizes.
        WorldMap.MECTYPE_LIST!!.createCache(1024, 256)
        WorldMap.MAP_SPRITE_TYPE_LIST!!.resetCaches()
        WorldMap.LOCTYPE_LIST!!.resetLruCache(4096)
        TypeLists.VARPBIT!!.resetCache(256)
    }

    /**
     * Turns a point (x, y) inside a width by height box into a map centre. The map's aspect ratio
     * is fitted to the box and centred in it. For example, with mapSizeX 1280 and mapSizeY 640, a
     * 200 by 200 box and point (100, 100): the ratio is 0.5, offsetY is 100 and destY is 50, so
     * the centre becomes (640, 320).
     */
    @JvmStatic
    fun markDestination(x: Int, y: Int, width: Int, height: Int) {
        val fitXInY = WorldMap.mapSizeY.toFloat() / WorldMap.mapSizeX

        var offsetX = width
        var offsetY = height
        // A ratio below 1 means the map is wider than tall. The map then fills the box width and
        // leaves empty bands above and below. Otherwise it fills the height and leaves bands at
        // the sides.
        if (fitXInY < 1.0F) {
            offsetY = (width * fitXInY).toInt()
        } else {
            offsetX = (height / fitXInY).toInt()
        }

        // Removes half of the empty band, so the coordinates start at the drawn map's corner
        // rather than the box's corner.
        val destX = x - ((width - offsetX) / 2)
        val destY = y - ((height - offsetY) / 2)

        mapCenterX = ((destX * WorldMap.mapSizeX) / offsetX)
        // Y is flipped: the top of the drawn map gives mapSizeY and its bottom gives 0.
        mapCenterY = WorldMap.mapSizeY - ((WorldMap.mapSizeY * destY) / offsetY)
        // A direct jump cancels any scroll target that is still pending.
        scrollTargetX = -1
        scrollTargetY = -1

        clampMapCenter()
    }

    /**
     * Runs as many map build stages as are ready in this call, bounded by [WorldMapSpeed.stageBudgetNanos].
     * Stops when a stage makes no progress or the build reaches 100%.
     */
    @JvmStatic
    fun loadAssets(toolkit: AbstractToolkit, materialProvider: MaterialProvider) {
        // One start time covers every stage run in this call. Each stage also gets its own start
        // time, which is used only for tracing.
        val frameStart = System.nanoTime()

        while (true) {
            val stageStart = System.nanoTime()
            val previous = ComponentMinimap.mapAssetLoadingPercentage
            loadAssetsStage(toolkit, materialProvider)

            val percent = ComponentMinimap.mapAssetLoadingPercentage
            if (percent != previous) {
                // Trace each stage transition with its duration.
                WorldMapTrace.span("map stage $previous->$percent", stageStart)
            }

            // Stages that wait for data return without changing the percentage, so this check
            // stops the loop from spinning on them.
            if (percent == previous || percent >= 100) {
                return
            }
            // The budget is checked only after a stage, so each call runs at least one stage even
            // if that stage takes longer than the budget.
            if (System.nanoTime() - frameStart >= WorldMapSpeed.stageBudgetNanos()) {
                return
            }
        }
    }

    /**
     * A state machine keyed on exact percentage values. Each call runs at most one branch below
     * step 10 and one branch from step 10 upward, and the two can run in the same call. A
     * percentage between the named steps falls through to the final font branch.
     */
    private fun loadAssetsStage(toolkit: AbstractToolkit, materialProvider: MaterialProvider) {
        if(WorldMap.staticElement != null) {
            Utils.time()
            Utils.time()
            // Below 10, the build waits until the element's map-area data is cached. Sanctum
            // elements do not wait for it.
            if(ComponentMinimap.mapAssetLoadingPercentage < 10) {
                if (SanctumMapArea.isSanctum(WorldMap.staticElement) || WorldMap.MAP_AREA_RESOURCE!!.isCached(WorldMap.staticElement!!.filenamePrefix)) {
                    if (SanctumMapArea.isSanctum(WorldMap.staticElement)) {
                        SanctumMapArea.captureIcons()
                    }
                    // An in-place open keeps the existing scene. A full open clears the scene
                    // before building.
                    if (!WorldMapSpeed.openInPlace) {
                        StaticMethods.resetSceneAndCaches()
                    }
                    ComponentMinimap.mapAssetLoadingPercentage = 10
                } else {
                    // While the archive downloads, the build reports a tenth of the archive's
                    // progress. For example, 55% gives 5, so this phase fills 0..10 on the overall
                    // bar.
                    ComponentMinimap.mapAssetLoadingPercentage = Resource.WORLD_MAP!!.getArchiveLoadingPercent(WorldMap.staticElement!!.filenamePrefix) / 10
                    return
                }
            }

            if(ComponentMinimap.mapAssetLoadingPercentage == 10) {
                // positionView runs before WorldMap.initialize, so mapSquareAbsX/Y, mapSizeX/Y and
                // the zoom are already set when initialize runs.
                WorldMapSpeed.forget()
                positionView()
                WorldMap.initialize()
                WorldMapHd.prepare()
                WorldMapInteraction.MEC_CLICKZONES = NodeCollection()
                // The palette is randomised here, at step 10, because step 20 passes the hue and
                // lightness offsets into the tile load.
                randomisePalette(materialProvider)
                sizeLoadCaches()
                ComponentMinimap.mapAssetLoadingPercentage = 20
            } else if(ComponentMinimap.mapAssetLoadingPercentage == 20) {
                // Keepalives are sent on both sides of the tile load. After a stage,
                // resetDrawCache is called.
                PingRequester.keepalive(true)
                if(SanctumMapArea.isSanctum(WorldMap.staticElement)) {
                    SanctumMapArea.loadMapData(WorldMap.worldMapCategories)
                } else {
                    WorldMap.loadMapTileData(WorldMap.hueRandomisation, WorldMap.lightnessRandomisation)
                }
                ComponentMinimap.mapAssetLoadingPercentage = 60
                PingRequester.keepalive(true)
                GameShell.resetDrawCache()
            } else if(ComponentMinimap.mapAssetLoadingPercentage == 60) {
                // The static-elements file is optional. If it is absent, the element gets an empty
                // StaticElements. If it is present but not yet cached, the stage returns without
                // progress and tries again on a later call.
                if(!WorldMap.MAP_AREA_RESOURCE!!.validFile(WorldMap.staticElement!!.filenamePrefix + "_staticelements")) {
                    WorldMap.staticElements = StaticElements(0)
                } else {
                    if(!WorldMap.MAP_AREA_RESOURCE!!.isCached(WorldMap.staticElement!!.filenamePrefix + "_staticelements")) return
                    WorldMap.staticElements = StaticElementTypeList.list(WorldMap.MAP_AREA_RESOURCE!!, WorldMap.staticElement!!.filenamePrefix + "_staticelements", Client.memberWorld)
                }
                // Categories are loaded after the static elements are in place, and the percentage
                // then moves to 70.
                WorldMap.loadWorldMapCategories()
                ComponentMinimap.mapAssetLoadingPercentage = 70
                PingRequester.keepalive(true)
                GameShell.resetDrawCache()
            } else {
                // Steps 70 to 88 each create one Helvetica size, from 11 up to 26, and move the
                // percentage on by 3. These fonts are what getZoomedHelveticafont returns later.
                if(ComponentMinimap.mapAssetLoadingPercentage == 70) {
                    Resource.helvetica11Font = HelveticaFont(toolkit, 11, GameShell.gameCanvas!!)
                    ComponentMinimap.mapAssetLoadingPercentage = 73
                    PingRequester.keepalive(true)
                    GameShell.resetDrawCache()
                } else if(ComponentMinimap.mapAssetLoadingPercentage == 73) {
                    Resource.helvetica12Font = HelveticaFont(toolkit, 12, GameShell.gameCanvas!!)
                    ComponentMinimap.mapAssetLoadingPercentage = 76
                    PingRequester.keepalive(true)
                    GameShell.resetDrawCache()
                } else if(ComponentMinimap.mapAssetLoadingPercentage == 76) {
                    Resource.helvetica14Font = HelveticaFont(toolkit, 14, GameShell.gameCanvas!!)
                    ComponentMinimap.mapAssetLoadingPercentage = 79
                    PingRequester.keepalive(true)
                    GameShell.resetDrawCache()
                } else if(ComponentMinimap.mapAssetLoadingPercentage == 79) {
                    Resource.helvetica17Font = HelveticaFont(toolkit, 17, GameShell.gameCanvas!!)
                    ComponentMinimap.mapAssetLoadingPercentage = 82
                    PingRequester.keepalive(true)
                    GameShell.resetDrawCache()
                } else if(ComponentMinimap.mapAssetLoadingPercentage == 82) {
                    Resource.helvetica19Font = HelveticaFont(toolkit, 19, GameShell.gameCanvas!!)
                    ComponentMinimap.mapAssetLoadingPercentage = 85
                    PingRequester.keepalive(true)
                    GameShell.resetDrawCache()
                } else if(ComponentMinimap.mapAssetLoadingPercentage == 85) {
                    Resource.helvetica22Font = HelveticaFont(toolkit, 22, GameShell.gameCanvas!!)
                    ComponentMinimap.mapAssetLoadingPercentage = 88
                    PingRequester.keepalive(true)
                    GameShell.resetDrawCache()
                } else if(ComponentMinimap.mapAssetLoadingPercentage == 88) {
                    Resource.helvetica26Font = HelveticaFont(toolkit, 26, GameShell.gameCanvas!!)
                    ComponentMinimap.mapAssetLoadingPercentage = 91
                    PingRequester.keepalive(true)
                    GameShell.resetDrawCache()
                } else {
                    // This branch catches any value not matched above, which in the normal
                    // sequence is 91. It creates the last font and finishes the build at 100.
                    Resource.helvetica30Font = HelveticaFont(toolkit, 30, GameShell.gameCanvas!!)
                    ComponentMinimap.mapAssetLoadingPercentage = 100
                    PingRequester.keepalive(true)
                    GameShell.resetDrawCache()
                }
            }
        }
    }

    /**
     * Sizes the map from the element bounds, then picks the centre. It uses the player's position
     * when the player is on this map and no target is forced. Otherwise it uses the stored
     * request, and failing that the element's default placement. Finally it sets the zoom from the
     * element's default zoom level.
     */
    private fun positionView() {
        val value = WorldMap.staticElement!!
        sizeMap(value)
        // An output buffer for the conversion calls. Indices 1 and 2 receive the map x and y.
        val loadingMapLabelHeight = IntArray(3)

        var x = -1
        var y = -1

        // Shifting the fine position right by 9 divides it by 512, giving the tile offset that is
        // added to the region base coordinates.
        val absolute = PlayerUpdate.MY_PLAYER!!.getAbsolutePosition().coords
        val base = Resource.mapRegion!!.getBaseCoordinates()

        // If the conversion fails, x and y stay -1, which fails the bounds check below.
        if(value.gameToMapCoordsForPlane(PlayerUpdate.MY_PLAYER!!.plane.toInt(), (absolute.x.toInt() shr 9) + base.x, (absolute.z.toInt() shr 9) + base.y, loadingMapLabelHeight)) {
            x = loadingMapLabelHeight[1] - WorldMap.mapSquareAbsX
            y = loadingMapLabelHeight[2] - WorldMap.mapSquareAbsY
        }

        // The player position is used only when it lands inside 0..mapSize-1 on both axes and no
        // target is forced.
        if(useTargetPosition || x < 0 || x >= WorldMap.mapSizeX || y < 0 || y >= WorldMap.mapSizeY) {
            if(requestedScrollX != -1 && requestedScrollY != -1) {
                value.gameToMapCoords(requestedScrollX, requestedScrollY, loadingMapLabelHeight)
                mapCenterX = loadingMapLabelHeight[1] - WorldMap.mapSquareAbsX
                mapCenterY = loadingMapLabelHeight[2] - WorldMap.mapSquareAbsY
                // The request is used once. Both coordinates go back to -1 and the forced-target
                // flag is cleared.
                requestedScrollY = -1
                requestedScrollX = requestedScrollY
                useTargetPosition = false
            } else {
                // The default placement is packed with X in bits 14 to 27 and Y in the low 14
                // bits, each masked to 0..16383. For example, (3200 shl 14) or 3400 unpacks to
                // (3200, 3400).
                value.gameToMapCoords((value.bitpackedPlacement shr 14) and 16383, value.bitpackedPlacement and 16383, loadingMapLabelHeight)
                mapCenterX = loadingMapLabelHeight[1] - WorldMap.mapSquareAbsX
                mapCenterY = loadingMapLabelHeight[2] - WorldMap.mapSquareAbsY
            }
        } else {
            // The random offset is the integer part of random times 10, from 0 to 9, minus 5. That
            // gives a shift of -5 to +4 tiles on each axis.
            x += ((Math.random() * 10.0).toInt()) - 5
            y += ((Math.random() * 10.0).toInt()) - 5
            mapCenterX = x
            mapCenterY = y
        }

        // Level 37 maps to 3, 50 to 4, 75 to 6, 100 to 8 and 200 to 16. Any other level falls back
        // to 8. The current and requested zoom are set together, so no zoom animation is pending.
        when(value.defaultZoomLevel) {
            37 -> {
                WorldMap.mapZoom = 3.0F
                WorldMap.requestedMapZoom = 3.0F
            }
            50 -> {
                WorldMap.mapZoom = 4.0F
                WorldMap.requestedMapZoom = 4.0F
            }
            75 -> {
                WorldMap.mapZoom = 6.0F
                WorldMap.requestedMapZoom = 6.0F
            }
            100 -> {
                WorldMap.mapZoom = 8.0F
                WorldMap.requestedMapZoom = 8.0F
            }
            200 -> {
                WorldMap.mapZoom = 16.0F
                WorldMap.requestedMapZoom = 16.0F
            }
            else -> {
                WorldMap.mapZoom = 8.0F
                WorldMap.requestedMapZoom = 8.0F
            }
        }

        // Half the integer zoom, for example 6.0 gives 3 and 3.0 gives 1. The tile patterns are
        // rebuilt for that size.
        WorldMap.halfZoomLevel = WorldMap.mapZoom.toInt() shr 1
        WorldMap.tileShapePatterns = BufferUtils.generateBytePatterns(WorldMap.halfZoomLevel)
        // The player jitter or a converted request can land outside the map, so the result is
        // clamped here.
        clampMapCenter()
    }

    /**
     * Snaps the element bounds to 64-tile squares. The minimum is rounded down, and the maximum is
     * rounded down and then extended by one square so that its square is included. For example,
     * bounds X 3210..3330 give mapSquareAbsX 3200 and mapSizeX (3328 - 3200) + 64 = 192.
     */
    @JvmStatic
    fun sizeMap(element: WorldMapElement) {
        WorldMap.mapSquareAbsX = element.boundsMinX shr 6 shl 6
        WorldMap.mapSquareAbsY = element.boundsMinY shr 6 shl 6
        WorldMap.mapSizeX = ((element.boundsMaxX shr 6 shl 6) - WorldMap.mapSquareAbsX) + 64
        WorldMap.mapSizeY = ((element.boundsMaxY shr 6 shl 6) - WorldMap.mapSquareAbsY) + 64
    }

    /**
     * A bounded random walk. Each call moves hue and lightness by -2..+2, because the integer part
     * of random times 5 minus 2 falls in that range. The results are clamped to ±8 and ±16.
     */
    @JvmStatic
    fun randomisePalette(materialProvider: MaterialProvider) {
        WorldMap.hueRandomisation += ((Math.random() * 5.0).toInt() - 2)
        if (WorldMap.hueRandomisation < -8) {
            WorldMap.hueRandomisation = -8
        }

        if (WorldMap.hueRandomisation > 8) {
            WorldMap.hueRandomisation = 8
        }

        WorldMap.lightnessRandomisation += ((Math.random() * 5.0).toInt() - 2)
        if (WorldMap.lightnessRandomisation < -16) {
            WorldMap.lightnessRandomisation = -16
        }

        if (WorldMap.lightnessRandomisation > 16) {
            WorldMap.lightnessRandomisation = 16
        }

        // Hue is shifted right by 2 and then left by 10, so 7 becomes 1024 and -8 becomes -2048.
        // Lightness is halved with an arithmetic shift, so 16 becomes 8 and -3 becomes -2.
        WorldMap.calculateRunetekPalette(materialProvider, WorldMap.hueRandomisation shr 2 shl 10, WorldMap.lightnessRandomisation shr 1)
    }

    /**
     * Keeps the centre within 0..mapSize on each axis, with mapSize itself allowed. Any correction
     * cancels both scroll target coordinates, so a pending scroll cannot keep pushing past the
     * edge.
     */
    @JvmStatic
    fun clampMapCenter() {
        if (mapCenterX < 0) {
            mapCenterX = 0
            scrollTargetX = -1
            scrollTargetY = -1
        }
        if (mapCenterX > WorldMap.mapSizeX) {
            mapCenterX = WorldMap.mapSizeX
            scrollTargetX = -1
            scrollTargetY = -1
        }
        if (mapCenterY < 0) {
            mapCenterY = 0
            scrollTargetX = -1
            scrollTargetY = -1
        }
        if (mapCenterY > WorldMap.mapSizeY) {
            mapCenterY = WorldMap.mapSizeY
            scrollTargetX = -1
            scrollTargetY = -1
        }
    }

    /**
     * Moving the centre directly cancels both scroll target coordinates before clamping.
     */
    @JvmStatic
    fun setMapCenterX(x: Int) {
        mapCenterX = x
        scrollTargetX = -1
        scrollTargetY = -1
        clampMapCenter()
    }

    @JvmStatic
    fun getStaticElement(): WorldMapElement? {
        return WorldMap.staticElement
    }

    /**
     * Unlike setMapCenterX, this clears only scrollTargetY. scrollTargetX changes only if clamping
     * triggers.
     */
    @JvmStatic
    fun setMapCenterY(y: Int) {
        mapCenterY = y
        scrollTargetY = -1
        clampMapCenter()
    }

    /**
     * Flashes every element of a category and clears any single-element flash. The flash cycles
     * and the counter read by renderIconsAndNames are restarted.
     */
    @JvmStatic
    fun highlightCategory(categoryId: Int) {
        someMecId = -1
        highlightedCategoryId = categoryId
        JSObjectManager.highlightFlashCycles = 3
        ServerEnvironment.flashCycleCounter = 100
    }

    /** @return true if the element lies outside the view and was not drawn */
    @JvmStatic
    fun renderIconsAndNames(toolkit: AbstractToolkit, category: WorldMapCategory, mectype: MECType): Boolean {
        // The bounds start inverted, so the first real extent replaces them. An element with no
        // offsets, no icon and no label keeps these extremes, fails the view test and is reported
        // as off-screen.
        var renderedTextAreaBoundsLeft = Int.MAX_VALUE
        var renderedTextAreaBoundsRight = Int.MIN_VALUE
        var renderedTextAreaBoundsTop = Int.MIN_VALUE
        var renderedTextAreaBoundsBottom = Int.MAX_VALUE

        // Tile offsets are projected to pixels as viewStart + pixelSpan × (tile - tileViewStart) /
        // tileSpan. For example, a pixel span of 800, a tile span of 100 and a relative tile of 25
        // add 200. Screen Y is measured down from pixelViewEndY, so Top here holds the larger
        // screen y and Bottom the smaller.
        mectype.offsets?.let {
            renderedTextAreaBoundsLeft = ((WorldMap.pixelViewEndX - WorldMap.pixelViewStartX) * (mectype.minOffsetX + category.absX - WorldMap.tileViewStartX) / (WorldMap.tileViewEndX - WorldMap.tileViewStartX)) + WorldMap.pixelViewStartX
            renderedTextAreaBoundsRight = WorldMap.pixelViewStartX + ((WorldMap.pixelViewEndX - WorldMap.pixelViewStartX) * (mectype.maxOffsetX + category.absX - WorldMap.tileViewStartX) / (WorldMap.tileViewEndX - WorldMap.tileViewStartX))
            renderedTextAreaBoundsTop = WorldMap.pixelViewEndY - ((WorldMap.pixelViewEndY - WorldMap.pixelViewStartY) * (mectype.minOffsetY + category.absY - WorldMap.tileViewStartY) / (WorldMap.tileViewEndY - WorldMap.tileViewStartY))
            renderedTextAreaBoundsBottom = WorldMap.pixelViewEndY - ((WorldMap.pixelViewEndY - WorldMap.pixelViewStartY) * (mectype.maxOffsetY + category.absY - WorldMap.tileViewStartY) / (WorldMap.tileViewEndY - WorldMap.tileViewStartY))
        }

        var somethingRendered = null as NativeSprite?
        var iconBoundsLeft = 0
        var iconBoundsRight = 0
        var iconBoundsUp = 0
        var iconBoundsDown = 0

        if (mectype.defaultIconArchive != -1) {
            // The hover icon is used only when the pointer is over the element and the type
            // defines a hover archive.
            somethingRendered = if(category.isMouseOver && mectype.mouseOverIconArchive != -1) {
                mectype.getIcon(toolkit, true)
            } else {
                mectype.getIcon(toolkit, false)
            }

            if (somethingRendered != null) {
                // Half sizes round up, so a width of 15 gives 8. The icon's hit box therefore
                // covers the whole sprite.
                iconBoundsLeft = category.screenX - ((somethingRendered.spriteWidth + 1) shr 1)
                if (iconBoundsLeft < renderedTextAreaBoundsLeft) {
                    renderedTextAreaBoundsLeft = iconBoundsLeft
                }

                iconBoundsRight = category.screenX + ((somethingRendered.spriteWidth + 1) shr 1)
                if (iconBoundsRight > renderedTextAreaBoundsRight) {
                    renderedTextAreaBoundsRight = iconBoundsRight
                }

                iconBoundsUp = category.screenY - ((somethingRendered.spriteHeight + 1) shr 1)
                if (iconBoundsUp < renderedTextAreaBoundsBottom) {
                    renderedTextAreaBoundsBottom = iconBoundsUp
                }

                iconBoundsDown = category.screenY + ((somethingRendered.spriteHeight + 1) shr 1)
                if (iconBoundsDown > renderedTextAreaBoundsTop) {
                    renderedTextAreaBoundsTop = iconBoundsDown
                }
            }
        }

        var helvetica = null as HelveticaFont?
        var lineCount = 0
        var labelX = 0
        var labelY = 0

        var renderedTextWidth = 0

        var renderedTextBoundsLeft = 0

        var renderedTextBoundsRight = 0

        var renderedTextBoundsUp = 0

        var renderedTextBoundsDown = 0

        val toDisplayOnWorldmap = mectype.areaName

        if(toDisplayOnWorldmap != null) {
            // This returns null for a text zoom other than 0..2, or for a map zoom below 8 other
            // than 3, 4 or 6. In that case no label is laid out and the text bounds stay 0.
            helvetica = getZoomedHelveticafont(mectype.baseTextzoom)

            if (helvetica != null) {
                // The returned count is the number of lines written into the shared five-entry
                // buffer.
                lineCount = FontManager.worldMapAreaFont!!.splitLinesToBuffer(toDisplayOnWorldmap, null, RENDERED_WORLDMAP_AREA_NAMELINES, null)
                // The label offset is given in tiles and is scaled to pixels with the same
                // pixel-per-tile ratio as the view.
                labelX = ((((WorldMap.pixelViewEndX - WorldMap.pixelViewStartX) * mectype.labelOffsetX) / (WorldMap.tileViewEndX - WorldMap.tileViewStartX)) + category.screenX)
                labelY = category.screenY - (((WorldMap.pixelViewEndY - WorldMap.pixelViewStartY) * mectype.labelOffsetY) / (WorldMap.tileViewEndY - WorldMap.tileViewStartY))

                // With no icon, the text block is centred vertically on the element. With an icon,
                // the block sits above the icon: a sprite height of 20 with 2 lines of height 14
                // raises labelY by 10 + 28 = 38.
                if (somethingRendered == null) {
                    labelY -= ((lineCount * helvetica.height) / 2)
                } else {
                    labelY -= ((somethingRendered.spriteHeight shr 1) + (lineCount * helvetica.lineHeight))
                }

                for (i in 0 until lineCount) {
                    val lineText = RENDERED_WORLDMAP_AREA_NAMELINES[i]
                    if (lineText != null) {
                        // Every line but the last carries a 4-character line-break suffix.
                        val toRenderBuffer = if (i < lineCount - 1) {
                            lineText.substring(0, lineText.length - 4)
                        } else {
                            lineText
                        }

                        val textWidth = helvetica.getTextWidth(toRenderBuffer)
                        if (textWidth > renderedTextWidth) {
                            renderedTextWidth = textWidth
                        }
                    }
                }

                // The text block is centred horizontally on labelX, and its width is the widest
                // line.
                renderedTextBoundsLeft = labelX - (renderedTextWidth / 2)

                if (renderedTextBoundsLeft < renderedTextAreaBoundsLeft) {
                    renderedTextAreaBoundsLeft = renderedTextBoundsLeft
                }

                renderedTextBoundsRight = ((renderedTextWidth / 2) + labelX)
                if (renderedTextBoundsRight > renderedTextAreaBoundsRight) {
                    renderedTextAreaBoundsRight = renderedTextBoundsRight
                }

                // labelY is the smaller screen y of the text block, so it extends Bottom. labelY
                // plus the block height extends Top.
                renderedTextBoundsDown = labelY
                if (renderedTextBoundsDown < renderedTextAreaBoundsBottom) {
                    renderedTextAreaBoundsBottom = renderedTextBoundsDown
                }

                renderedTextBoundsUp = labelY + (lineCount * helvetica.lineHeight )
                if (renderedTextBoundsUp > renderedTextAreaBoundsTop) {
                    renderedTextAreaBoundsTop = renderedTextBoundsUp
                }
            }
        }

        // The element is drawn if the combined icon, text and offset box overlaps the view at all.
        if (renderedTextAreaBoundsRight >= WorldMap.pixelViewStartX && renderedTextAreaBoundsLeft <= WorldMap.pixelViewEndX && renderedTextAreaBoundsTop >= WorldMap.pixelViewStartY && renderedTextAreaBoundsBottom <= WorldMap.pixelViewEndY) {
            // Category lines are drawn before the icon, so the icon appears on top of them.
            WorldMap.renderCategoryLines(toolkit, category, mectype)

            // There is a flash colour only while flash cycles remain and the element matches
            // either the flashed element id or the flashed category. Otherwise the colour is 0 and
            // no rings are drawn.
            var someActualColor = if(JSObjectManager.highlightFlashCycles <= 0 || ((someMecId == -1 || someMecId != category.mecId) && (highlightedCategoryId == -1 || mectype.categoryId != highlightedCategoryId))) {
                0
            } else {
                // Alpha follows a triangle over the counter. Counter 100 gives 0, 75 gives 50, 50
                // gives 100 and 25 gives 50.
                val alpha = if(ServerEnvironment.flashCycleCounter > 50) {
                    200 - ServerEnvironment.flashCycleCounter * 2
                } else {
                    ServerEnvironment.flashCycleCounter * 2
                }

                // The alpha goes in the top byte and is ORed with a fixed RGB constant. The result
                // is never 0, even when the alpha is 0.
                alpha shl 24 or 16776960
            }

            // The flash draws five rings at half the sprite width plus 7, 5, 3, 1 and 0, from the
            // outside in, before the sprite itself.
            if (somethingRendered != null) {
                if (someActualColor != 0) {
                    toolkit.drawMapCategory(category.screenX, category.screenY, (somethingRendered.width / 2) + 7, someActualColor)
                    toolkit.drawMapCategory(category.screenX, category.screenY, (somethingRendered.width / 2) + 5, someActualColor)
                    toolkit.drawMapCategory(category.screenX, category.screenY, (somethingRendered.width / 2) + 3, someActualColor)
                    toolkit.drawMapCategory(category.screenX, category.screenY, (somethingRendered.width / 2) + 1, someActualColor)

                    toolkit.drawMapCategory(category.screenX, category.screenY, somethingRendered.width / 2, someActualColor)
                }
                // The sprite is centred using halves rounded down, while its hit box above used
                // halves rounded up.
                somethingRendered.draw(category.screenX - (somethingRendered.spriteWidth shr 1), category.screenY - (somethingRendered.spriteHeight shr 1))

            }

            if (mectype.areaName != null && helvetica != null) {
                WorldMapElement.renderWorldmapAreaText(toolkit, category, mectype, lineCount, labelX, labelY, renderedTextWidth, helvetica)
            }

            // A hit box is registered only when there is an icon archive or a label. Sprite edges
            // stay 0 when no icon was drawn, and text edges stay 0 when no label was laid out.
            if (mectype.defaultIconArchive != -1 || mectype.areaName != null) {
                val clickzone = ClickzoneMEC(category)

                clickzone.spriteLeft = iconBoundsLeft
                clickzone.spriteRight = iconBoundsRight
                clickzone.spriteBottom = iconBoundsUp
                clickzone.spriteTop = iconBoundsDown
                clickzone.textLeft = renderedTextBoundsLeft
                clickzone.textRight = renderedTextBoundsRight
                clickzone.textBottom = renderedTextBoundsDown
                clickzone.textTop = renderedTextBoundsUp

                WorldMapInteraction.MEC_CLICKZONES!!.addFirst(clickzone)
            }

            return false
        }

        // True means the element lies outside the view. renderInformation then draws an edge
        // marker for it.
        return true
    }

    /**
     * Chooses a font from the text zoom (0, 1 or 2) and the map zoom. The sizes come from the
     * fields filled at build steps 70 to 91, so they are null until those steps have run.
     */
    @JvmStatic
    fun getZoomedHelveticafont(predefinedTextZoom: Int): HelveticaFont? {
        when(predefinedTextZoom) {
            0 -> {
                if(WorldMap.mapZoom == 3.0F) {
                    return Resource.helvetica11Font
                }

                if(WorldMap.mapZoom == 4.0F) {
                    return Resource.helvetica12Font
                }

                if(WorldMap.mapZoom == 6.0F) {
                    return Resource.helvetica14Font
                }

                // Any zoom of 8 or more, including 16, uses the largest font for this text zoom.
                if (WorldMap.mapZoom >= 8.0F) {
                    return Resource.helvetica17Font
                }
            }
            1 -> {
                if(WorldMap.mapZoom == 3.0F) {
                    return Resource.helvetica14Font
                }

                if(WorldMap.mapZoom == 4.0F) {
                    return Resource.helvetica17Font
                }

                if(WorldMap.mapZoom == 6.0F) {
                    return Resource.helvetica19Font
                }

                if (WorldMap.mapZoom >= 8.0F) {
                    return Resource.helvetica22Font
                }
            }
            2 -> {
                if(WorldMap.mapZoom == 3.0F) {
                    return Resource.helvetica19Font
                }

                if(WorldMap.mapZoom == 4.0F) {
                    return Resource.helvetica22Font
                }

                if(WorldMap.mapZoom == 6.0F) {
                    return Resource.helvetica26Font
                }

                if (WorldMap.mapZoom >= 8.0F) {
                    return Resource.helvetica30Font
                }
            }
        }

        return null
    }

    /**
     * Rebuilds the clickzones from scratch each call. It walks the collection with its own first()
     * and next() cursor and skips any node that is not a WorldMapCategory, which ends the walk.
     */
    @JvmStatic
    fun renderInformation(toolkit: AbstractToolkit, categories: NodeCollection) {
        WorldMapInteraction.MEC_CLICKZONES!!.remove_all()

        if (!hideIcons) {

            val head = categories.first

            var category = head as? WorldMapCategory

            while(category != null) {
                val categoryType = WorldMap.MECTYPE_LIST!!.list(category.mecId)

                if(shouldDraw(categoryType)) {
                    val canOnlyRenderText = renderIconsAndNames(toolkit, category, categoryType!!)

                    // For an element outside the view, an arrow and label are pinned to the
                    // nearest edge instead.
                    if(canOnlyRenderText) {
                        renderOffscreenIndicator(toolkit, category, categoryType)
                    }
                }

                val next = categories.next() as? WorldMapCategory

                category = next
            }
        }
    }

    /**
     * An element is drawn only if its type exists, is shown on the world map, passes its
     * player-variable check, and neither its type id nor its category id is in the hidden maps.
     */
    @JvmStatic
    fun shouldDraw(mectype: MECType?): Boolean {
        return mectype != null && mectype.displayedOnWorldmap && mectype.shouldDraw(WorldMap.PLAYER_VAR_PROVIDER!!) && hiddenMecIds[mectype.mectypeId] == null && hiddenCategoryIds[mectype.categoryId] == null
    }

    /**
     * Draws a marker for an element outside the view. The type's sprite is pinned to the nearest
     * view edge and rotated toward the element, with the label beside it in the fixed 14-point
     * font. If the type has no sprite, nothing is drawn and no hit box is added.
     */
    @JvmStatic
    fun renderOffscreenIndicator(toolkit: AbstractToolkit, category: WorldMapCategory, mectype: MECType) {
        val mapDrawer = mectype.getSprite(toolkit) ?: return

        val rotationSprite = mapDrawer

        // The marker is laid out in a square as large as the sprite's larger side.
        var highestDimension = rotationSprite.width

        if (rotationSprite.height > highestDimension) {
            highestDimension = rotationSprite.height
        }

        val renderPadding = 10

        var newScreenX = category.screenX
        var newScreenY = category.screenY

        var renderedAreaNameSize = 0

        var renderedAreaNameWidth = 0

        var textHeight = 0

        val toDisplayOnWorldmap = mectype.areaName

        // The label is measured with the 14-point font whatever the zoom. The height also allows
        // an extra half font height below the text.
        if (toDisplayOnWorldmap != null) {
            renderedAreaNameSize = FontManager.worldMapAreaFont!!.splitLinesToBuffer(toDisplayOnWorldmap, null, RENDERED_WORLDMAP_AREA_NAMELINES, null)

            for(index in 0 until renderedAreaNameSize) {
                val lineText = RENDERED_WORLDMAP_AREA_NAMELINES[index]

                if (lineText != null) {
                    val text = if(index < renderedAreaNameSize - 1) {
                        lineText.substring(0, lineText.length - 4)
                    } else {
                        lineText
                    }

                    val textWidth = Resource.helvetica14Font!!.getTextWidth(text)

                    if (textWidth > renderedAreaNameWidth) {
                        renderedAreaNameWidth = textWidth
                    }
                }
            }

            textHeight = (renderedAreaNameSize * Resource.helvetica14Font!!.lineHeight) + (Resource.helvetica14Font!!.height / 2)
        }

        // By default the label centre sits half a box to the right of the element. Each axis below
        // changes only when the element is within one box of that edge.
        var outsideScreenXOffset = (highestDimension / 2) + category.screenX
        var outsideScreenYOffset = category.screenY

        // At the left edge, the marker moves to pixelViewStartX and the label centre moves to its
        // right. For example, with the edge at 0, a box of 20 and text 60 wide, the centre is 5 +
        // 0 + 10 + 30 + 10 = 55.
        if (newScreenX < highestDimension + WorldMap.pixelViewStartX) {
            newScreenX = WorldMap.pixelViewStartX
            outsideScreenXOffset = 5 + WorldMap.pixelViewStartX + (highestDimension / 2) + (renderedAreaNameWidth / 2) + renderPadding
        } else if (newScreenX > WorldMap.pixelViewEndX - highestDimension) {
            // At the right edge, the marker stops one box inside, and the label centre is placed
            // to its left with the same margins.
            newScreenX = WorldMap.pixelViewEndX - highestDimension
            outsideScreenXOffset = WorldMap.pixelViewEndX - (highestDimension / 2) - renderPadding - (renderedAreaNameWidth / 2) - 5
        }

        // At the top edge, the label starts below the marker. At the bottom edge, the label is
        // lifted by the whole text height so it sits above the marker.
        if (newScreenY < highestDimension + WorldMap.pixelViewStartY) {
            newScreenY = WorldMap.pixelViewStartY
            outsideScreenYOffset = (highestDimension / 2) + renderPadding + WorldMap.pixelViewStartY
        } else if (newScreenY > WorldMap.pixelViewEndY - highestDimension) {
            newScreenY = WorldMap.pixelViewEndY - highestDimension
            outsideScreenYOffset = WorldMap.pixelViewEndY - (highestDimension / 2) - renderPadding - textHeight
        }

        // Angle from the element towards the clamped position, in 16-bit rotation units.
        val rotation = (Math.atan2((newScreenX - category.screenX).toDouble(), (newScreenY - category.screenY).toDouble()) / 3.141592653589793 * 32767.0).toInt() and 65535

        // The angle runs from 0 to 65535. A marker pinned straight above gives 32767, and one
        // pinned to the right gives about 16383. The sprite is drawn centred in its box.
        rotationSprite.drawRotatedCenter(newScreenX + highestDimension / 2.0f, highestDimension / 2.0f + newScreenY, 4096, rotation)

        // Without a label these placeholders stay in the hit box, so the text part of the
        // clickzone does not overlap any real pixel.
        var renderedTextBoundsLeft = -2
        var renderedTextBoundsBottom = -2
        var renderedTextBoundsRight = -2
        var renderedTextBoundsUp = -2

        if (mectype.areaName != null) {
            // The label box adds 5 pixels on each side of the widest line and 3 pixels below the
            // last line.
            renderedTextBoundsLeft = outsideScreenXOffset - (renderedAreaNameWidth / 2) - 5
            renderedTextBoundsBottom = outsideScreenYOffset
            renderedTextBoundsRight = renderedTextBoundsLeft + renderedAreaNameWidth + 10
            renderedTextBoundsUp = outsideScreenYOffset + (renderedAreaNameSize * Resource.helvetica14Font!!.lineHeight) + 3

            // A colour value of 0 turns off the background fill or the outline.
            if (mectype.backgroundColor != 0) {
                toolkit.clearPixels(renderedTextBoundsLeft, outsideScreenYOffset, renderedTextBoundsRight - renderedTextBoundsLeft, renderedTextBoundsUp - outsideScreenYOffset, mectype.backgroundColor)
            }

            if (mectype.outlineColor != 0) {
                toolkit.drawOpaqueRectangle(renderedTextBoundsLeft, outsideScreenYOffset, renderedTextBoundsRight - renderedTextBoundsLeft, renderedTextBoundsUp - outsideScreenYOffset, mectype.outlineColor)
            }

            for(index in 0 until renderedAreaNameSize) {
                val lineText = RENDERED_WORLDMAP_AREA_NAMELINES[index]

                if (lineText != null) {
                    val text = if(index < renderedAreaNameSize - 1) {
                        lineText.substring(0, lineText.length - 4)
                    } else {
                        lineText
                    }

                    // Each line is drawn at the running Y, which then moves down by one line
                    // height.
                    Resource.helvetica14Font!!.drawClippedText(toolkit, text, outsideScreenXOffset, outsideScreenYOffset, mectype.defaultTextColor)
                    outsideScreenYOffset += Resource.helvetica14Font!!.lineHeight
                }
            }
        }

        if (mectype.defaultIconArchive != -1 || mectype.areaName != null) {
            val clickzone = ClickzoneMEC(category)

            // The hit box is centred on the pinned corner position, while the sprite above is
            // drawn centred half a box further right and down.
            clickzone.spriteLeft = newScreenX - (highestDimension shr 1)
            clickzone.spriteRight = newScreenX + (highestDimension shr 1)
            clickzone.spriteBottom = newScreenY - (highestDimension shr 1)
            clickzone.spriteTop = newScreenY + (highestDimension shr 1)

            clickzone.textLeft = renderedTextBoundsLeft
            clickzone.textRight = renderedTextBoundsRight
            clickzone.textBottom = renderedTextBoundsBottom
            clickzone.textTop = renderedTextBoundsUp

            WorldMapInteraction.MEC_CLICKZONES!!.addFirst(clickzone)
        }
    }

    /**
     * Returns the first category if its type is visible and passes its player-variable check.
     * Otherwise it hands over to WorldMap.getNextActiveCategory. Unlike shouldDraw, this check
     * ignores the hidden-id maps.
     */
    @JvmStatic
    fun getFirstActiveCategory(): WorldMapCategory? {
        categoryIterator.reinitialize(WorldMap.worldMapCategories)

        val mecCategory = categoryIterator.nextAndReset() as? WorldMapCategory ?: return null

        val mecCat = WorldMap.MECTYPE_LIST!!.list(mecCategory.mecId)

        if(mecCat != null && mecCat.visible && mecCat.shouldDraw(WorldMap.PLAYER_VAR_PROVIDER!!)) {
            return mecCategory
        }

        return WorldMap.getNextActiveCategory()
    }

    /**
     * Opens the pending element with no scroll request and keepView set, then clears the pending
     * id. With no pending id, it does nothing.
     */
    @JvmStatic
    fun reset() {
        if(pendingMapElementId != -1) {
            reset(pendingMapElementId, -1, -1, false, true)
            pendingMapElementId = -1
        }
    }


    @JvmField
    @OriginalMember(owner = "client!oda", name = "l", descriptor = "I")
    public var sceneCameraX: Int = 0

    /**
     * Emptying both maps makes shouldDraw stop hiding any element by type or category.
     */
    @JvmStatic
    @OriginalMember(owner = "client!hc", name = "b", descriptor = "(I)V")
    public fun clearHiddenElements() {
        hiddenMecIds.clear()
        hiddenCategoryIds.clear()
    }

    @JvmField
    @OriginalMember(owner = "client!eaa", name = "e", descriptor = "I")
    public var worldMapRequestedScrollY: Int = -1

    /**
     * Flashes a single element and clears the category flash. The parameter shadows the field, so
     * the assignment needs this.
     */
    @JvmStatic
    @OriginalMember(owner = "client!ht", name = "a", descriptor = "(BI)V")
    public fun flashWorldMapElementCategory(someMecId: Int) {
        this.someMecId = someMecId
        JSObjectManager.highlightFlashCycles = 3
        ServerEnvironment.flashCycleCounter = 100
        highlightedCategoryId = -1
    }

    /**
     * Converts absolute tile coordinates to map-relative ones. For example, X 3250 with
     * mapSquareAbsX 3200 gives 50. The target is not clamped here.
     */
    @JvmStatic
    @OriginalMember(owner = "client!ma", name = "b", descriptor = "(III)V")
    public fun setWorldMapScrollTarget(x: Int, y: Int) {
        scrollTargetX = x - WorldMap.mapSquareAbsX
        scrollTargetY = y - WorldMap.mapSquareAbsY
    }

    @JvmStatic
    @OriginalMember(owner = "client!pe", name = "a", descriptor = "(I)Lclient!dfa;")
    public fun getWorldMapArea(): WorldMapElement? = WorldMap.staticElement

    /**
     * Sets the requested zoom on WorldMapRenderer rather than on WorldMap. A value outside 37, 50,
     * 75, 100 and 200 leaves it unchanged. Only scrollTargetY is cleared.
     */
    @JvmStatic
    @OriginalMember(owner = "client!ht", name = "a", descriptor = "(IB)V")
    public fun setWorldMapZoom(zoom: Int) {
        scrollTargetY = -1
        when (zoom) {
            37 -> {
                WorldMapRenderer.requestedMapZoom = 3.0f
            }
            50 -> {
                WorldMapRenderer.requestedMapZoom = 4.0f
            }
            75 -> {
                WorldMapRenderer.requestedMapZoom = 6.0f
            }
            100 -> {
                WorldMapRenderer.requestedMapZoom = 8.0f
            }
            200 -> {
                WorldMapRenderer.requestedMapZoom = 16.0f
            }
        }

        scrollTargetY = -1
    }

    /**
     * Flashes a whole category and clears the single-element flash. It has the same effect as
     * highlightCategory.
     */
    @JvmStatic
    @OriginalMember(owner = "client!np", name = "a", descriptor = "(II)V")
    public fun flashWorldMapElement(highlightedCategoryId: Int) {
        JSObjectManager.highlightFlashCycles = 3
        ServerEnvironment.flashCycleCounter = 100
        someMecId = -1
        this.highlightedCategoryId = highlightedCategoryId
    }
}
