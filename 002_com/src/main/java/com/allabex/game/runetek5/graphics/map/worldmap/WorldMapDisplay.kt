package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.MapList
import com.allabex.game.runetek5.client.JSObjectManager
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.config.mec.MECType
import com.allabex.game.runetek5.core.datastruct.key.DequeIterator
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.statics.WorldMapRenderer
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalMember

public object WorldMapDisplay {
    @JvmField
    @OriginalMember(owner = "client!ic", name = "t", descriptor = "I")
    public var someMecId: Int = -1

    @JvmField
    @OriginalMember(owner = "client!oda", name = "l", descriptor = "I")
    public var sceneCameraX: Int = 0

    @JvmField
    @OriginalMember(owner = "client!ca", name = "b", descriptor = "Z")
    public var isInteractive: Boolean = false

    @JvmField
    @OriginalMember(owner = "client!vj", name = "Z", descriptor = "I")
    public var highlightedCategoryId: Int = -1

    @JvmField
    @OriginalMember(owner = "client!ph", name = "q", descriptor = "I")
    public var pendingMapElementId: Int = 0

    @JvmField
    @OriginalMember(owner = "client!te", name = "b", descriptor = "I")
    public var mapCenterY: Int = 0

    @JvmField
    @OriginalMember(owner = "client!iq", name = "m", descriptor = "I")
    public var scrollTargetY: Int = -1

    @JvmField
    @OriginalMember(owner = "client!wga", name = "bd", descriptor = "[Ljava/lang/String;")
    public val RENDERED_WORLDMAP_AREA_NAMELINES: Array<String?> = arrayOfNulls(5)

    @JvmField
    @OriginalMember(owner = "client!ct", name = "D", descriptor = "Lclient!eq;")
    public val hiddenCategoryIds: IterableHashTable = IterableHashTable(8)

    @JvmField
    @OriginalMember(owner = "client!ot", name = "d", descriptor = "Lclient!eq;")
    public val hiddenMecIds: IterableHashTable = IterableHashTable(8)

    @JvmField
    @OriginalMember(owner = "client!r", name = "w", descriptor = "Lclient!cga;")
    public val categoryIterator: DequeIterator = DequeIterator()

    @JvmField
    @OriginalMember(owner = "client!bg", name = "L", descriptor = "Z")
    public var hideIcons: Boolean = false

    @JvmStatic
    @OriginalMember(owner = "client!hc", name = "b", descriptor = "(I)V")
    public fun clearHiddenElements() {
        hiddenMecIds.clear()
        hiddenCategoryIds.clear()
    }

    @JvmField
    @OriginalMember(owner = "client!eaa", name = "e", descriptor = "I")
    public var worldMapRequestedScrollY: Int = -1

    @JvmField
    @OriginalMember(owner = "client!rk", name = "y", descriptor = "I")
    public var mapCenterX: Int = 0

    @JvmStatic
    @OriginalMember(owner = "client!ht", name = "a", descriptor = "(BI)V")
    public fun flashWorldMapElementCategory(someMecId: Int) {
        // Selecting a MEC id clears any category highlight, and flashWorldMapElement does the
        // reverse, so only one highlight is active.
        this.someMecId = someMecId
        JSObjectManager.highlightFlashCycles = 3
        ServerEnvironment.flashCycleCounter = 100
        highlightedCategoryId = -1
    }

    @JvmField
    @OriginalMember(owner = "client!tda", name = "a", descriptor = "I")
    public var scrollTargetX: Int = -1

    @JvmStatic
    @OriginalMember(owner = "client!ma", name = "b", descriptor = "(III)V")
    public fun setWorldMapScrollTarget(x: Int, y: Int) {
        // The target is stored relative to the map square origin, so absolute coordinates are
        // converted here.
        scrollTargetX = x - WorldMap.mapSquareAbsX
        scrollTargetY = y - WorldMap.mapSquareAbsY
    }

    @JvmStatic
    @OriginalMember(owner = "client!pe", name = "a", descriptor = "(I)Lclient!dfa;")
    public fun getWorldMapArea(): WorldMapElement? = WorldMap.area

    @JvmStatic
    @OriginalMember(owner = "client!ec", name = "a", descriptor = "(IIIBI)V")
    public fun markDestination(width: Int, height: Int, x: Int, y: Int) {
        // The map is fitted into width by height keeping its shape: a map wider than tall fills
        // the width, otherwise the height.
        val aspectRatio = WorldMapRenderer.mapSizeY.toFloat() / WorldMapRenderer.mapSizeX
        val scaledWidth: Int
        val scaledHeight: Int
        if (aspectRatio < 1.0f) {
            scaledHeight = (aspectRatio * width).toInt()
            scaledWidth = width
        } else {
            scaledHeight = height
            scaledWidth = (height / aspectRatio).toInt()
        }

        // The point is moved into the fitted area by removing the centring margin, e.g. width 200
        // with scaledWidth 100 removes 50.
        val offsetX = x - (width - scaledWidth) / 2
        val offsetY = y - (height - scaledHeight) / 2
        scrollTargetY = -1
        // Y is flipped because screen y grows downward while map y grows upward.
        mapCenterY = WorldMapRenderer.mapSizeY - WorldMapRenderer.mapSizeY * offsetY / scaledHeight
        // A zero mapSizeX or mapSizeY gives a zero scaled side here and the division throws.
        mapCenterX = WorldMapRenderer.mapSizeX * offsetX / scaledWidth
        scrollTargetX = -1
        clampMapCenter()
    }

    @JvmStatic
    @OriginalMember(owner = "client!ht", name = "a", descriptor = "(IB)V")
    public fun setWorldMapZoom(zoom: Int) {
        scrollTargetY = -1
        // Only the percentages 37, 50, 75, 100 and 200 change the zoom, mapping to 3, 4, 6, 8 and
        // 16; any other value leaves it as it was.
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

    @JvmStatic
    @OriginalMember(owner = "client!uv", name = "a", descriptor = "(IB)V")
    public fun setMapCenterY(mapCenterY: Int) {
        // Any pending scroll target is dropped so the animation does not override the position set
        // directly.
        scrollTargetY = -1
        this.mapCenterY = mapCenterY
        scrollTargetY = -1
        clampMapCenter()
    }

    @JvmStatic
    @OriginalMember(owner = "client!jr", name = "a", descriptor = "(Lclient!ii;I)Z")
    public fun shouldDraw(mapElementType: MECType?): Boolean {
        if (mapElementType == null) {
            return false
        }

        if (!mapElementType.displayedOnWorldmap) {
            return false
        }

        // The element must pass its variable check and be in neither the hidden MEC table nor the
        // hidden category table.
        if (!mapElementType.shouldDraw(MapList.PLAYER_VAR_PROVIDER)) {
            return false
        } else if (hiddenMecIds.get(mapElementType.mectypeId.toLong()) != null) {
            return false
        } else {
            return hiddenCategoryIds.get(mapElementType.categoryId.toLong()) == null
        }
    }

    @JvmStatic
    @OriginalMember(owner = "client!paa", name = "b", descriptor = "(BI)V")
    public fun setMapCenterX(mapCenterX: Int) {
        scrollTargetY = -1
        scrollTargetX = -1
        this.mapCenterX = mapCenterX
        clampMapCenter()
    }

    @JvmStatic
    @OriginalMember(owner = "client!np", name = "a", descriptor = "(II)V")
    public fun flashWorldMapElement(highlightedCategoryId: Int) {
        JSObjectManager.highlightFlashCycles = 3
        ServerEnvironment.flashCycleCounter = 100
        someMecId = -1
        this.highlightedCategoryId = highlightedCategoryId
    }

    @JvmStatic
    @OriginalMember(owner = "client!il", name = "a", descriptor = "(Z)V")
    public fun clampMapCenter() {
        // Each coordinate is kept in 0..mapSize inclusive; any correction also drops both scroll
        // targets so a scroll does not push the centre out again.
        if (mapCenterX < 0) {
            mapCenterX = 0
            scrollTargetX = -1
            scrollTargetY = -1
        }
        if (mapCenterX > WorldMapRenderer.mapSizeX) {
            mapCenterX = WorldMapRenderer.mapSizeX
            scrollTargetY = -1
            scrollTargetX = -1
        }
        if (mapCenterY < 0) {
            scrollTargetY = -1
            mapCenterY = 0
            scrollTargetX = -1
        }
        if (mapCenterY > WorldMapRenderer.mapSizeY) {
            mapCenterY = WorldMapRenderer.mapSizeY
            scrollTargetX = -1
            scrollTargetY = -1
        }

    }
}
