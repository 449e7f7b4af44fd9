package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.statics.WorldMapRenderer
import kotlin.math.abs

object SmokeTest {
    private const val SHORTEST_PATH_UNTIL = 500

    private const val SHORTEST_PATH_HOLD = 40

    private var shortestPathStep = 0

    private var shortestPathFrame = -1

    private var shortestPathFailure: String? = null

    private var shortestPathFound = -1

    private var frames = 0

    private fun backpackSlotOf(item: Int): Widget? {
        val backpack = ClientApiImpl.widget(149, 0) ?: return null
        // Only children wider than zero count, so hidden slots holding the item are skipped.
        return (0 until backpack.childCount()).mapNotNull { backpack.child(it) }
            .firstOrNull { it.itemId() == item && it.width() > 0 }
    }

    private fun finishItemPrices(): Boolean {
        // Clears the test settings; always returns true so it can serve as a finished check.
        PriceTooltips.showAlchProfit = false
        PriceTooltips.testItem = -1
        return true
    }

    private fun shortestPathDone(player: PlayerEntity): Boolean {
        val api = ClientApiImpl
        when (shortestPathStep) {
            0 -> {
                ShortestPath.enabled = true
                val refused = ShortestPath.refusedTooClose
                var x = api.sceneBaseX() + player.movementBaseX[0]
                var y = api.sceneBaseY() + player.movementBaseY[0]
                ShortestPath.setTarget(api, x + 2, y, player.level)
                // The refusal is recognised only when no target was kept and the refusal counter
                // rose by exactly one during this call.
                if (ShortestPath.targets.isEmpty() && ShortestPath.refusedTooClose == refused + 1) {
                    println("SMOKE shortest path: a target 2 tiles away is refused as within the finish distance, with a chat message")
                } else {
                    shortestPathFailure = "Shortest Path: a target 2 tiles away was ${if (ShortestPath.targets.isEmpty()) "dropped without a word" else "set"}"
                }
                // This second target is far enough to pass the finish distance; its search is
                // checked in step 1.
                x = api.sceneBaseX() + player.movementBaseX[0] - 12
                y = api.sceneBaseY() + player.movementBaseY[0] + 8
                ShortestPath.setTarget(api, x, y, player.level)
                shortestPathFrame = frames
                shortestPathStep = 1
            }

            1 -> {
                val finder = ShortestPath.finder
                // Passes once a search has finished and drawn tiles, or once SHORTEST_PATH_UNTIL
                // frames have gone by since the target was set, so a search that never ends still
                // reaches a verdict.
                if (finder != null && finder.done && ShortestPath.drawnCounts[0] != 0 || frames - shortestPathFrame >= SHORTEST_PATH_UNTIL) {
                    if (finder != null && finder.done && shortestPathFound < 0) {
                        shortestPathFound = frames
                    }
                    // Holds for SHORTEST_PATH_HOLD frames after the search first reports done, so
                    // the saved frame shows the drawn path and not a half-rendered one.
                    if (shortestPathFound >= 0 && frames - shortestPathFound < SHORTEST_PATH_HOLD) {
                        return false
                    }
                    saveFrame("build/smoke/frame-shortestpath.png")
                    // A path under 8 tiles counts as a failure because the target was set 12 tiles
                    // west and 8 north of the player.
                    if (finder == null || !finder.done || !finder.reached || finder.path.size < 8) {
                        shortestPathFailure = "Shortest Path: ${
                            when (finder) {
                                null -> "no search (map ${ShortestPath.grid != null})"
                                else -> "done ${finder.done}, reached ${finder.reached}, ${finder.path.size} tiles"
                            }
                        }"
                    } else if (ShortestPath.drawnCounts[0] == 0 || ShortestPath.drawnCounts[1] == 0) {
                        shortestPathFailure = "Shortest Path: ${ShortestPath.drawnCounts[0]} tiles and ${ShortestPath.drawnCounts[1]} minimap dots drawn"
                    } else {
                        println("SMOKE shortest path: ${finder.path.size} tiles found after ${finder.visitedCount} visited, ${ShortestPath.drawnCounts[0]} drawn on the tiles, ${ShortestPath.drawnCounts[1]} on the minimap")
                    }
                    // The world map checks run only when every earlier check passed; otherwise the
                    // test jumps straight to step 3.
                    if (shortestPathFailure == null) {
                        if (openTab("World Map", "View World Map")) {
                            shortestPathFrame = frames
                            shortestPathStep = 2
                            return false
                        }
                    }
                    // Also reached when the world map tab could not be opened.
                    shortestPathStep = 3
                    return false
                }
                return false
            }

            2 -> {
                // Waits until something is drawn on the world map, or until SHORTEST_PATH_UNTIL
                // frames pass.
                if (ShortestPath.drawnCounts[2] == 0 && frames - shortestPathFrame < SHORTEST_PATH_UNTIL) {
                    return false
                }
                saveFrame("build/smoke/frame-shortestpath-map.png")
                val box = IntArray(4)
                val tile = IntArray(3)
                val point = IntArray(2)
                if (ShortestPath.drawnCounts[2] == 0) {
                    shortestPathFailure = "Shortest Path: nothing drawn on the world map"
                } else if (api.worldMapArea(box) && api.worldMapTile(box[0] + box[2] / 2, box[1] + box[3] / 2, tile)) {
                    // The centre tile must project back to within 8 pixels of the centre on both
                    // axes, so the two conversions agree.
                    if (!(api.projectWorldMap(tile[0], tile[1], tile[2], point) && abs(point[0] - box[0] - box[2] / 2) <= 8 && abs(point[1] - box[1] - box[3] / 2) <= 8)
                    ) {
                        shortestPathFailure = "Shortest Path: the map's centre is tile ${tile[0]},${tile[1]},${tile[2]}, which projects to ${point[0]},${point[1]}"
                    } else {
                        println("SMOKE shortest path: ${ShortestPath.drawnCounts[2]} segments on the world map; its centre is tile ${tile[0]},${tile[1]},${tile[2]}")
                    }
                } else {
                    shortestPathFailure = "Shortest Path: the world map's centre is on no tile"
                }
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(box[0] + box[2] / 2, box[1] + box[3] / 2)
                shortestPathFrame = frames
                // The order runs 2, 21, 23, 22, then back to 3.
                shortestPathStep = 21
            }

            3 -> {
                // Waits for the world map to close after step 22 or 23 clicked component 755,44,
                // or for the timeout.
                if (api.worldMapArea(IntArray(4)) && frames - shortestPathFrame < SHORTEST_PATH_UNTIL) {
                    return false
                }
                ShortestPath.pathStyle = "Arrow line"
                // Searching for the closest bank is skipped once a failure has been recorded.
                if (shortestPathFailure == null && !ShortestPath.findClosest(api, "Bank")) {
                    shortestPathFailure = "Shortest Path: no banks to find (${ShortestPath.destinations.size} kinds of map icon)"
                }
                shortestPathFrame = frames
                shortestPathStep = 4
            }

            4 -> {
                val finder = ShortestPath.finder
                // The bank search gets four times the usual timeout.
                if (shortestPathFailure == null && (finder == null || !finder.done || ShortestPath.drawnCounts[0] == 0) && frames - shortestPathFrame < 4 * SHORTEST_PATH_UNTIL) {
                    return false
                }
                // shortestPathFound is compared with shortestPathFrame so that a finish time kept
                // from step 1 does not count as this search's.
                if (finder != null && finder.done && shortestPathFound < shortestPathFrame) {
                    shortestPathFound = frames
                }
                if (shortestPathFailure == null && finder != null && finder.done && frames - shortestPathFound < SHORTEST_PATH_HOLD) {
                    return false
                }
                if (shortestPathFailure == null) {
                    val banks = ShortestPath.destinations["Bank"] ?: IntArray(0)
                    // The search passes only if its last tile is one of the known bank tiles.
                    if (finder != null && finder.done && finder.reached && banks.contains(finder.path.last())) {
                        saveFrame("build/smoke/frame-shortestpath-bank.png")
                        val end = finder.path.last()
                        println("SMOKE shortest path: the closest of ${banks.size} banks is ${ShortestPathFinder.x(end)},${ShortestPathFinder.y(end)},${ShortestPathFinder.level(end)}, ${finder.path.size} tiles, ${finder.pathTransports.count { it != null }} transports, drawn as an arrow line")
                    } else {
                        shortestPathFailure = "Shortest Path: Find closest bank ${
                            when {
                                finder == null -> "never searched"
                                else -> "done ${finder.done}, reached ${finder.reached}"
                            }
                        }"
                    }
                }
                // Puts back the tile style and turns on every teleport item before the Varrock
                // target is set.
                ShortestPath.pathStyle = "Tiles"
                ShortestPath.useTeleportationItems = "All"
                ShortestPath.setTarget(api, 3212, 3440, 0)
                shortestPathFrame = frames
                // Resetting the finish frame keeps step 5 from reusing the bank search's.
                shortestPathFound = -1
                shortestPathStep = 5
            }

            5 -> {
                val finder = ShortestPath.finder
                if (shortestPathFailure == null && (finder == null || !finder.done) && frames - shortestPathFrame < 4 * SHORTEST_PATH_UNTIL) {
                    return false
                }
                if (finder != null && finder.done && shortestPathFound < shortestPathFrame) {
                    shortestPathFound = frames
                }
                if (shortestPathFailure == null && finder != null && finder.done && frames - shortestPathFound < SHORTEST_PATH_HOLD) {
                    return false
                }
                if (shortestPathFailure == null) {
                    // Index 1 is the transport taken on the path's first move; it must be usable
                    // from anywhere for this case to pass.
                    val first = finder?.pathTransports?.getOrNull(1)
                    if (finder == null || !finder.reached || first == null || !first.anywhere) {
                        shortestPathFailure = "Shortest Path: the way to Varrock with every teleport item does not start with a teleport (${first?.label ?: "none"})"
                    } else {
                        saveFrame("build/smoke/frame-shortestpath-teleport.png")
                        println("SMOKE shortest path: to Varrock by ${first.label} (${first.hint}), ${finder.path.size} tiles")
                    }
                }
                if (shortestPathFailure == null) {
                    if (openTab("World Map", "View World Map")) {
                        shortestPathFrame = frames
                        shortestPathStep = 51
                        return false
                    }
                }
                // Also reached when a check failed or the world map tab could not be opened.
                shortestPathStep = 6
            }

            21 -> {
                if (frames - shortestPathFrame < 10) {
                    return false
                }
                val setTarget = findEntry("Set Target") != null
                val promoted = PluginRuntime.promotedDefault()
                // Click types 1100 to 1199 and 1013 are treated as plugin entries, so the map's
                // own left click has to promote anything other than those.
                val leftClick = promoted != null && (promoted.clickType < 1100 || promoted.clickType > 1199) && promoted.clickType != 1013
                if (shortestPathFailure == null && (!setTarget || !leftClick)) {
                    shortestPathFailure = "Shortest Path: over the world map Set Target ${if (setTarget) "offered" else "missing"}, the left click ${if (leftClick) "the game's" else "a plugin entry's"}"
                } else if (shortestPathFailure == null) {
                    println("SMOKE shortest path: over the world map Set Target is in the menu and the left click stays the map's (\"${promoted!!.opBase}\")")
                }
                // Moves the world map to these absolute coordinates, made relative to the map
                // square's origin, so that step 23 can look for an icon on screen.
                WorldMapDisplay.mapCenterX = 3096 - WorldMap.mapSquareAbsX
                WorldMapDisplay.mapCenterY = 3470 - WorldMap.mapSquareAbsY
                shortestPathFrame = frames
                shortestPathStep = 23
            }

            22 -> {
                if (frames - shortestPathFrame < 10) {
                    return false
                }
                // The last map icon entry in the menu
                var icon: MiniMenuEntry? = null
                // Walks the whole menu list, so the entry kept is the last one with a map icon
                // click type.
                var entry = MiniMenu.entryList.first() as MiniMenuEntry?
                while (entry != null) {
                    when (entry.clickType) {
                        1002, 1003, 1006, 1009, 1012 -> icon = entry
                    }
                    entry = MiniMenu.entryList.next() as MiniMenuEntry?
                }
                // The left click is treated as broken if the promoted default is the Cancel
                // option.
                val cancelled = PluginRuntime.promotedDefault() === MiniMenu.cancelOption
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
                if (shortestPathFailure == null && (icon == null || cancelled)) {
                    shortestPathFailure = "Shortest Path: over a map icon ${if (icon == null) "no icon entry" else "the left click went to Cancel, not \"${icon.opBase}\""}"
                } else if (shortestPathFailure == null) {
                    println("SMOKE shortest path: over a map icon the left click stays the icon's (\"${icon!!.opBase}\")")
                }
                clickComponent(755, 44)
                shortestPathFrame = frames
                shortestPathStep = 3
            }

            23 -> {
                if (frames - shortestPathFrame < 15) {
                    return false
                }
                val icon = worldMapIcon()
                if (icon == null) {
                    // A missing icon is logged but not treated as a failure.
                    println("SMOKE shortest path: no clickable map icon on screen; the icon's left click is not checked")
                    (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
                    clickComponent(755, 44)
                    shortestPathFrame = frames
                    shortestPathStep = 3
                    return false
                }
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(icon[0], icon[1])
                shortestPathFrame = frames
                shortestPathStep = 22
            }

            51 -> {
                if (!api.worldMapArea(IntArray(4)) && frames - shortestPathFrame < SHORTEST_PATH_UNTIL) {
                    return false
                }
                // Sets both the current and the requested zoom so the renderer does not animate
                // back to another level.
                WorldMap.mapZoom = 16f
                WorldMapRenderer.requestedMapZoom = 16f
                // Centres the map on the player, so Varrock may end up outside the zoomed view.
                WorldMapDisplay.mapCenterX = api.sceneBaseX() + player.movementBaseX[0] - WorldMap.mapSquareAbsX
                WorldMapDisplay.mapCenterY = api.sceneBaseY() + player.movementBaseY[0] - WorldMap.mapSquareAbsY
                shortestPathFrame = frames
                shortestPathStep = 52
            }

            52 -> {
                if (frames - shortestPathFrame < 20) {
                    return false
                }
                saveFrame("build/smoke/frame-shortestpath-map-zoomed.png")
                val varrock = IntArray(2)
                // Being off the map is only reported; the check needs just one dashed jump line
                // drawn.
                val offMap = !api.projectWorldMap(3212, 3428, 0, varrock)
                if (ShortestPathOverlay.drawnJumps == 0) {
                    shortestPathFailure = "Shortest Path: zoomed in (${WorldMap.mapZoom}), the teleport's line to Varrock ${if (offMap) "(off the map) " else ""}was not drawn"
                } else {
                    println("SMOKE shortest path: zoomed in to ${WorldMap.mapZoom}, Varrock ${if (offMap) "off the map" else "on the map"}, the teleport's dashed line still drawn")
                }
                clickComponent(755, 44)
                shortestPathFrame = frames
                shortestPathStep = 53
            }

            53 -> {
                // Waits for the map to close after the click, or for the timeout.
                if (api.worldMapArea(IntArray(4)) && frames - shortestPathFrame < SHORTEST_PATH_UNTIL) {
                    return false
                }
                shortestPathStep = 6
            }

            else -> {
                // Clears the target and reloads saved settings, so the style and teleport options
                // changed here do not last past the test.
                ShortestPath.clearTarget()
                ShortestPath.context?.config()?.let(ShortestPath::readSettings)
                // Returns true either way; a failure is first reported through fail.
                shortestPathFailure?.let {
                    fail(it)
                    return true
                }
                return true
            }
        }
        return false
    }
}
