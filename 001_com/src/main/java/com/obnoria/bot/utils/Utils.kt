/*
 * Provides shared helpers for straight-line tile distance, random ranges, route step counts and
 * case-insensitive option lookup. findRouteDistance works on the static RouteFinder tables. It
 * clears the 128x128 directions and distances grids, runs the search for the given size, reads
 * exitX/exitY, and then walks the directions back to the source. Because that state is shared, two
 * calls must not run at the same time.
 */
package com.obnoria.bot.utils

import com.allabex.game.runetek5.movement.pathfinding.RouteFinder
import com.allabex.game.runetek5.movement.pathfinding.RouteStrategy
import com.allabex.game.runetek5.scene.CollisionMap

import java.util.Random

object Utils {
    fun distance(t1: Tile, t2: Tile): Int {
        // The Euclidean distance is truncated toward zero: gaps of 3 and 4 give 5, while gaps of 1
        // and 1 give 1.
        return Math.sqrt(((t1.x - t2.x) * (t1.x - t2.x) + (t1.y - t2.y) * (t1.y - t2.y)).toDouble()).toInt()
    }

    private val RANDOM = Random()

    fun getRandom(maxValue: Int): Int {
        // maxValue is included: with 3, Math.random()*4 truncates to a value from 0 to 3.
        return (Math.random() * (maxValue + 1)).toInt()
    }

    fun random(min: Int, max: Int): Int {
        val n = Math.abs(max - min)
        // Argument order does not matter, and the larger bound is excluded: random(5, 2) returns 2
        // plus nextInt(3), a value from 2 to 4. Equal bounds return that value.
        return Math.min(min, max) + (if (n == 0) 0 else random(n))
    }

    fun random(min: Double, max: Double): Double {
        val n = Math.abs(max - min)
        return Math.min(min, max) + if (n == 0.0) 0.0 else RANDOM.nextDouble() * n
    }

    fun random(maxValue: Int): Int {
        // A bound of zero or less returns 0 instead of reaching nextInt, which throws for such
        // bounds.
        return if (maxValue <= 0) 0 else RANDOM.nextInt(maxValue)
    }

    fun findRouteDistance(srcX: Int, srcY: Int, srcSizeXY: Int, strategy: RouteStrategy, clipMap: CollisionMap,
                          findAlternative: Boolean, bufferX: IntArray, bufferY: IntArray): Int {
        // Both grids are reset before each search. The distance 99999999 marks unreached cells,
        // and the alternative scan rejects them by requiring distances under 100.
        for (x in 0 until 128) {
            for (y in 0 until 128) {
                RouteFinder.directions[x][y] = 0
                RouteFinder.distances[x][y] = 99999999
            }
        }

        // Sizes 1 and 2 have their own calculations; every other size uses the general one.
        val found = when (srcSizeXY) {
            1 -> RouteFinder.performCalculationS1(srcX, srcY, strategy, clipMap)
            2 -> RouteFinder.performCalculationS2(srcX, srcY, strategy, clipMap)
            else -> RouteFinder.performCalculationSX(srcX, srcY, srcSizeXY, strategy, clipMap)
        }

        // The grids are centred on the source, so graph cell (64, 64) is the source tile. For
        // example, source (3200, 3200) puts the graph origin at (3136, 3136).
        val graphBaseX = srcX - 64
        val graphBaseY = srcY - 64
        var endX = RouteFinder.exitX
        var endY = RouteFinder.exitY

        // if a route to the target was not found, find the next-closest tile
        if (!found) {
            // If we don't want an alternative route, don't bother calculating one
            if (!findAlternative) {
                // With no alternative allowed, a failed search still returns zero steps if the
                // exit is the source itself.
                return if (srcX == endX && srcY == endY) 0 else -1
            }

            var lowestCost = Integer.MAX_VALUE
            var lowestDistance = Integer.MAX_VALUE

            /*
             * The range in which to try to find a different tile which is
             * closest to the destination.
             */
            val alternativeRouteRange = 10

            /*
             * The destination's coordinates and size
             */
            val approxDestX = strategy.destinationX
            val approxDestY = strategy.destinationY
            val approxDestinationSizeX = strategy.destinationSizeX
            val approxDestinationSizeY = strategy.destinationSizeY

            // Loop through valid points near the destination
            var checkX = approxDestX - alternativeRouteRange
            while (checkX <= approxDestX + alternativeRouteRange) {
                var checkY = approxDestY - alternativeRouteRange
                while (checkY <= approxDestY + alternativeRouteRange) {
                    val graphX = checkX - graphBaseX
                    val graphY = checkY - graphBaseY
                    // A tile is a candidate only if it lies inside the grid and was reached in
                    // fewer than 100 steps.
                    if (graphX >= 0 && graphY >= 0 && graphX < 128 && graphY < 128 && RouteFinder.distances[graphX][graphY] < 100) {
                        var deltaX = 0
                        // deltaX is the gap to the nearest column of the destination's footprint
                        // and is zero inside it. With destination x 10 and size 2, checkX 14 gives
                        // 14 - 11 = 3.
                        if (checkX < approxDestX) {
                            deltaX = approxDestX - checkX
                        } else if (checkX > approxDestX + approxDestinationSizeX - 1) {
                            deltaX = checkX - (approxDestX + approxDestinationSizeX - 1)
                        }

                        var deltaY = 0
                        if (checkY < approxDestY) {
                            deltaY = approxDestY - checkY
                        } else if (checkY > approxDestY + approxDestinationSizeY - 1) {
                            deltaY = checkY - (approxDestY + approxDestinationSizeY - 1)
                        }

                        val cost = deltaX * deltaX + deltaY * deltaY

                        // We found a tile with a lower cost!
                        if (cost < lowestCost || cost == lowestCost && RouteFinder.distances[graphX][graphY] < lowestDistance) {
                            lowestCost = cost
                            lowestDistance = RouteFinder.distances[graphX][graphY]
                            endX = checkX
                            endY = checkY
                        }
                    }
                    checkY++
                }
                checkX++
            }

            // If lowestCost is still MAX_VALUE, no reached tile lay within 10 tiles of the
            // destination.
            if (lowestCost == Integer.MAX_VALUE)
            // no alternative route could be found so fallback to no route
            {
                return -1
            }
        }

        if (srcX == endX && srcY == endY) {
            return 0
        }

        // steps counts the turn points written to RouteFinder.bufferX/Y, and realSteps counts
        // every tile walked. Only realSteps is returned.
        var steps = 0
        var realSteps = 0
        RouteFinder.bufferX[steps] = endX
        RouteFinder.bufferY[steps] = endY
        steps++

        var lastwritten = RouteFinder.directions[endX - graphBaseX][endY - graphBaseY]
        var direction = lastwritten

        // Trace the route backwards from the endpoint
        while (srcX != endX || endY != srcY) {
            // A waypoint is stored each time the direction changes, so a straight run stores only
            // its end.
            if (lastwritten != direction) {
                lastwritten = direction
                RouteFinder.bufferX[steps] = endX
                RouteFinder.bufferY[steps] = endY
                steps++
            }

            // The direction bits move the walk one tile back toward the source: 0x2 and 0x8 move x
            // up or down, and 0x1 and 0x4 move y up or down. A diagonal move combines one x bit
            // with one y bit.
            if (direction and 0x2 != 0) {
                endX++
            } else if (direction and 0x8 != 0) {
                endX--
            }
            if (direction and 0x1 != 0) {
                endY++
            } else if (direction and 0x4 != 0) {
                endY--
            }

            // Each pass through the loop moves one tile, so a diagonal move counts as one step.
            realSteps++

            direction = RouteFinder.directions[endX - graphBaseX][endY - graphBaseY]
        }

        return realSteps
    }

    /**
     * Returns the 1-based index of the first case-insensitive match. Null entries are skipped, and
     * a null array or no match gives -1.
     */
    fun stringContainsIgnoreCase(options: Array<String?>?, option: String): Int {
        if (options == null) {
            return -1
        }
        for (i in options.indices) {
            val s = options[i]
            if (s != null && s.equals(option, ignoreCase = true)) {
                return i + 1
            }
        }
        return -1
    }
}
