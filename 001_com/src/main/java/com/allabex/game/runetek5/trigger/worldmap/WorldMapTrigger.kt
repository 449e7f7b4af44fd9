/*
 * Runs the world map's per-call interaction state and sends its minimenu clicks to client script
 * triggers. Each call to ifWorldmapHover eases the zoom toward the requested zoom, and rebuilds
 * the tile masks from BufferUtils when the zoom changes. It also glides the map center toward a
 * pending scroll target and counts down the highlight flash. It then walks the MEC clickzones to
 * add minimenu entries and fire enter, over and leave triggers. Those entries carry click types
 * 1008 to 1012, which onWorldmapMinimenuClick maps back to option triggers; all state lives in
 * shared singletons.
 */
package com.allabex.game.runetek5.trigger.worldmap

import com.allabex.game.runetek5.client.JSObjectManager
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.mec.MECType
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.graphics.map.worldmap.ClickzoneMEC
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapInteraction
import com.allabex.game.runetek5.trigger.ClientTriggerType
import com.allabex.game.runetek5.utils.BufferUtils
import kotlin.jvm.JvmStatic

object WorldMapTrigger {

    @JvmStatic
    fun onWorldmapMinimenuClick(clickType: Int, uid: Int, attr1: Int) {
        when (clickType) {
            1008 -> CS2Executor.executeTrigger(ClientTriggerType.MINIMENU_CLICK_MEC_OPTION1, uid, attr1)
            1009 -> CS2Executor.executeTrigger(ClientTriggerType.MINIMENU_CLICK_MEC_OPTION2, uid, attr1)
            1010 -> CS2Executor.executeTrigger(ClientTriggerType.MINIMENU_CLICK_MEC_OPTION3, uid, attr1)
            1011 -> CS2Executor.executeTrigger(ClientTriggerType.MINIMENU_CLICK_MEC_OPTION4, uid, attr1)
            1012 -> CS2Executor.executeTrigger(ClientTriggerType.MINIMENU_CLICK_MEC_OPTION5, uid, attr1)
        }
    }

    @JvmStatic
    fun ifWorldmapHover(x: Int, y: Int) {
        // Each call moves the zoom by one thirtieth of its current value and clamps it so it never
        // passes the target; e.g. 4.0 toward 8.0 becomes about 4.133.
        if (WorldMap.mapZoom < WorldMap.requestedMapZoom) {
            WorldMap.mapZoom = (WorldMap.mapZoom + WorldMap.mapZoom / 30.0).toFloat()
            if (WorldMap.mapZoom > WorldMap.requestedMapZoom) {
                WorldMap.mapZoom = WorldMap.requestedMapZoom
            }
            // The center is re-clamped and the masks are rebuilt only when the zoom changed;
            // halfZoomLevel is the integer zoom halved (4.133 gives 2) and is the mask tile size.
            WorldMapDisplay.clampMapCenter()
            WorldMap.halfZoomLevel = WorldMap.mapZoom.toInt() shr 1
            WorldMap.tileShapePatterns = BufferUtils.generateBytePatterns(WorldMap.halfZoomLevel)
        } else if (WorldMap.mapZoom > WorldMap.requestedMapZoom) {
            WorldMap.mapZoom = (WorldMap.mapZoom - WorldMap.mapZoom / 30.0).toFloat()
            if (WorldMap.mapZoom < WorldMap.requestedMapZoom) {
                WorldMap.mapZoom = WorldMap.requestedMapZoom
            }
            WorldMapDisplay.clampMapCenter()
            WorldMap.halfZoomLevel = WorldMap.mapZoom.toInt() shr 1
            WorldMap.tileShapePatterns = BufferUtils.generateBytePatterns(WorldMap.halfZoomLevel)
        }
        // -1 in either coordinate means no scroll is pending.
        if (WorldMapDisplay.scrollTargetX != -1 && WorldMapDisplay.scrollTargetY != -1) {
            // The center moves an eighth of the remaining distance with integer division, e.g. 80
            // gives 10. A distance of exactly 2 is applied whole, and other distances under 8 in
            // size round to 0.
            var dx = WorldMapDisplay.scrollTargetX - WorldMapDisplay.mapCenterX
            if (dx < 2 || dx > 2) {
                dx /= 8
            }
            var dy = WorldMapDisplay.scrollTargetY - WorldMapDisplay.mapCenterY
            if (dy < 2 || dy > 2) {
                dy /= 8
            }
            WorldMapDisplay.mapCenterX += dx
            WorldMapDisplay.mapCenterY += dy
            // The target is dropped once neither axis moves, which can leave the center short;
            // e.g. remaining distances of 5 and 0 both round to 0.
            if (dx == 0 && dy == 0) {
                WorldMapDisplay.scrollTargetX = -1
                WorldMapDisplay.scrollTargetY = -1
            }
            WorldMapDisplay.clampMapCenter()
        }
        // highlightFlashCycles drops by one every 100 decrements of flashCycleCounter. Once none
        // remain, the highlighted MEC and category are cleared.
        if (JSObjectManager.highlightFlashCycles > 0) {
            ServerEnvironment.flashCycleCounter--
            if (ServerEnvironment.flashCycleCounter == 0) {
                JSObjectManager.highlightFlashCycles--
                ServerEnvironment.flashCycleCounter = 100
            }
        } else {
            WorldMapDisplay.someMecId = -1
            WorldMapDisplay.highlightedCategoryId = -1
        }
        val clickzones = WorldMapInteraction.MEC_CLICKZONES
        if (WorldMapDisplay.isInteractive && clickzones != null) {
            var currentClickzone = clickzones.first as ClickzoneMEC?
            while (currentClickzone != null) {
                // MECTYPE_LIST must already be loaded, since the !! throws otherwise.
                val mec: MECType = WorldMap.MECTYPE_LIST!!.list(currentClickzone.category.mecId)
                val mecId = currentClickzone.category.mecId
                if (currentClickzone.mouseWithin(x, y)) {
                    // Actions are added from the fifth slot down to the first, each with the click
                    // type that onWorldmapMinimenuClick maps back to that slot. A present action
                    // with a null minimenuName throws at the !!.
                    if (mec.minimenuActions[4] != null) {
                        MiniMenu.addEntry(mec.minimenuActions[4]!!, mec.minimenuName!!, -1, 1012, -1, mecId.toLong(), mec.categoryId, 0, true, false, mecId.toLong(), false)
                    }
                    if (mec.minimenuActions[3] != null) {
                        MiniMenu.addEntry(mec.minimenuActions[3]!!, mec.minimenuName!!, -1, 1011, -1, mecId.toLong(), mec.categoryId, 0, true, false, mecId.toLong(), false)
                    }
                    if (mec.minimenuActions[2] != null) {
                        MiniMenu.addEntry(mec.minimenuActions[2]!!, mec.minimenuName!!, -1, 1010, -1, mecId.toLong(), mec.categoryId, 0, true, false, mecId.toLong(), false)
                    }
                    if (mec.minimenuActions[1] != null) {
                        MiniMenu.addEntry(mec.minimenuActions[1]!!, mec.minimenuName!!, -1, 1009, -1, mecId.toLong(), mec.categoryId, 0, true, false, mecId.toLong(), false)
                    }
                    if (mec.minimenuActions[0] != null) {
                        MiniMenu.addEntry(mec.minimenuActions[0]!!, mec.minimenuName!!, -1, 1008, -1, mecId.toLong(), mec.categoryId, 0, true, false, mecId.toLong(), false)
                    }
                    // isMouseOver keeps hover across calls. Enter fires only on the call the mouse
                    // arrives; over fires on every call while inside, that first one included;
                    // leave fires once when the mouse departs.
                    if (!currentClickzone.category.isMouseOver) {
                        currentClickzone.category.isMouseOver = true
                        CS2Executor.executeTrigger(ClientTriggerType.MEC_MOUSE_ENTER, currentClickzone.category.mecId, mec.categoryId)
                    }
                    if (currentClickzone.category.isMouseOver) {
                        CS2Executor.executeTrigger(ClientTriggerType.MEC_MOUSE_OVER, currentClickzone.category.mecId, mec.categoryId)
                    }
                } else if (currentClickzone.category.isMouseOver) {
                    currentClickzone.category.isMouseOver = false
                    CS2Executor.executeTrigger(ClientTriggerType.MEC_MOUSE_LEAVE, currentClickzone.category.mecId, mec.categoryId)
                }
                currentClickzone = clickzones.next() as ClickzoneMEC?
            }
        }
    }
}
