package com.allabex.game.runetek5.movement.pathfinding

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.scene.CollisionFlag
import com.allabex.game.runetek5.scene.CollisionMap

/**
 * Breadth-first route search over a 128 by 128 tile graph centred on the mover. [directions]
 * holds, for every reached tile, the way back toward the start (bit 1 north, 2 east, 4 south,
 * 8 west; 99 marks the start) and [distances] the step count from the start.
 */
object RouteFinder {

    private const val GRAPH_SIZE = 128
    /**
     * QUEUE_SIZE must stay a power of two, because queue indices wrap with and (QUEUE_SIZE - 1).
     */
    private const val QUEUE_SIZE = 4096
    /**
     * This is non-zero, so the start counts as visited. It is never followed, because the walk
     * back stops on the start tile.
     */
    private const val START = 99
    private const val UNREACHED = 99999999

    /** How far around the destination an alternative end tile is looked for. */
    private const val ALTERNATIVE_RANGE = 10

    @JvmField
    val directions: Array<IntArray> = Array(GRAPH_SIZE) { IntArray(GRAPH_SIZE) }

    @JvmField
    val distances: Array<IntArray> = Array(GRAPH_SIZE) { IntArray(GRAPH_SIZE) }

    @JvmField
    val bufferX = IntArray(QUEUE_SIZE)

    @JvmField
    val bufferY = IntArray(QUEUE_SIZE)

    /** The tile the last search ended on, in scene coordinates. */
    @JvmField
    var exitX = 0

    @JvmField
    var exitY = 0

    private val queueX = IntArray(QUEUE_SIZE)
    private val queueY = IntArray(QUEUE_SIZE)

    private fun reset() {
        for (x in 0 until GRAPH_SIZE) {
            for (y in 0 until GRAPH_SIZE) {
                directions[x][y] = 0
                distances[x][y] = UNREACHED
            }
        }
    }

    /**
     * A tile carrying any of these flags cannot be entered at all.
     */
    private val BLOCK = CollisionMap.BLOCK or CollisionFlag.OBJ_BOUND.flag

    /** The bits that stop a mover from entering a tile across the given edge wall. */
    private fun wall(bit: Int): Int = bit or (bit shl 22)

    /**
     * True when a square mover of side size with its south-west tile at x, y can take one step
     * of dx by dy (each -1, 0 or 1).
     */
    private fun canStep(map: CollisionMap, x: Int, y: Int, dx: Int, dy: Int, size: Int): Boolean {
        // A diagonal needs both straight steps, and the straight step onward from each of those
        // tiles, to be open, so corners are never cut.
        if (dx != 0 && dy != 0) {
            return canStep(map, x, y, dx, 0, size) && canStep(map, x, y, 0, dy, size) &&
                canStep(map, x + dx, y, 0, dy, size) && canStep(map, x, y + dy, dx, 0, size)
        }
        for (k in 0 until size) {
            // The tiles the mover's leading edge enters.
            val tx = if (dx < 0) x - 1 else if (dx > 0) x + size else x + k
            val ty = if (dy < 0) y - 1 else if (dy > 0) y + size else y + k
            var mask = BLOCK
            mask = mask or when {
                dx < 0 -> wall(CollisionFlag.E_OBJ.flag)
                dx > 0 -> wall(CollisionFlag.W_OBJ.flag)
                dy < 0 -> wall(CollisionFlag.N_OBJ.flag)
                else -> wall(CollisionFlag.S_OBJ.flag)
            }
            // Inside the entered row or column the mover spans tiles, so the edges between them
            // must be open too.
            if (dx != 0) {
                // A tile with mover tiles on both sides needs its edges between them open as well.
                if (k > 0) mask = mask or wall(CollisionFlag.S_OBJ.flag)
                if (k < size - 1) mask = mask or wall(CollisionFlag.N_OBJ.flag)
            } else {
                if (k > 0) mask = mask or wall(CollisionFlag.W_OBJ.flag)
                if (k < size - 1) mask = mask or wall(CollisionFlag.E_OBJ.flag)
            }
            if (map.flagsAt(tx, ty) and mask != 0) {
                return false
            }
        }
        return true
    }

    private val STEP_X = intArrayOf(-1, 1, 0, 0, -1, 1, -1, 1)
    private val STEP_Y = intArrayOf(0, 0, -1, 1, -1, -1, 1, 1)

    /** The way back for each step: east for a step west, and so on. */
    private val BACK = intArrayOf(2, 8, 1, 4, 3, 9, 6, 12)

    private fun search(srcX: Int, srcY: Int, size: Int, strategy: RouteStrategy, map: CollisionMap): Boolean {
        // The graph origin puts the start at graph tile (64, 64).
        val baseX = srcX - GRAPH_SIZE / 2
        val baseY = srcY - GRAPH_SIZE / 2
        var head = 0
        var tail = 0
        directions[srcX - baseX][srcY - baseY] = START
        distances[srcX - baseX][srcY - baseY] = 0
        queueX[tail] = srcX
        queueY[tail] = srcY
        tail = (tail + 1) and (QUEUE_SIZE - 1)
        while (head != tail) {
            val x = queueX[head]
            val y = queueY[head]
            head = (head + 1) and (QUEUE_SIZE - 1)
            // On failure this holds the last tile taken off the queue.
            exitX = x
            exitY = y
            // The exit check runs when a tile is dequeued, so the start tile itself can be the
            // exit.
            if (strategy.canExit(size, x, y, map)) {
                return true
            }
            val gx = x - baseX
            val gy = y - baseY
            val distance = distances[gx][gy] + 1
            for (i in 0 until 8) {
                val nx = gx + STEP_X[i]
                val ny = gy + STEP_Y[i]
                // Every tile the mover covers, nx to nx + size - 1, must fit inside the graph.
                if (nx < 0 || ny < 0 || nx > GRAPH_SIZE - size || ny > GRAPH_SIZE - size) continue
                // A non-zero direction means the tile has already been queued.
                if (directions[nx][ny] != 0) continue
                if (!canStep(map, x, y, STEP_X[i], STEP_Y[i], size)) continue
                queueX[tail] = x + STEP_X[i]
                queueY[tail] = y + STEP_Y[i]
                tail = (tail + 1) and (QUEUE_SIZE - 1)
                // Diagonal ways back combine two bits. For example, a step south-west stores 3,
                // north plus east.
                directions[nx][ny] = BACK[i]
                distances[nx][ny] = distance
            }
        }
        return false
    }

    @JvmStatic
    fun performCalculationS1(srcX: Int, srcY: Int, strategy: RouteStrategy, clipMap: CollisionMap): Boolean =
        search(srcX, srcY, 1, strategy, clipMap)

    @JvmStatic
    fun performCalculationS2(srcX: Int, srcY: Int, strategy: RouteStrategy, clipMap: CollisionMap): Boolean =
        search(srcX, srcY, 2, strategy, clipMap)

    @JvmStatic
    fun performCalculationSX(srcX: Int, srcY: Int, size: Int, strategy: RouteStrategy, clipMap: CollisionMap): Boolean =
        search(srcX, srcY, size, strategy, clipMap)

    /**
     * Finds a route and writes its turning points, first to last, into bufferX and bufferY.
     * Returns the number written, 0 when the mover already stands on the end tile, or -1 when
     * no route (nor, if asked, an alternative end near the destination) exists.
     */
    @JvmStatic
    fun findRoute(
        srcX: Int, srcY: Int, size: Int, strategy: RouteStrategy, clipMap: CollisionMap,
        findAlternative: Boolean, bufferX: IntArray, bufferY: IntArray,
    ): Int {
        reset()
        val found = when (size) {
            1 -> performCalculationS1(srcX, srcY, strategy, clipMap)
            2 -> performCalculationS2(srcX, srcY, strategy, clipMap)
            else -> performCalculationSX(srcX, srcY, size, strategy, clipMap)
        }
        val baseX = srcX - GRAPH_SIZE / 2
        val baseY = srcY - GRAPH_SIZE / 2
        if (!found) {
            if (!findAlternative) {
                return -1
            }
            // The reached tile nearest the destination rectangle wins; ties go to the shorter walk.
            var bestCost = Int.MAX_VALUE
            var bestDistance = Int.MAX_VALUE
            val destX = strategy.destinationX
            val destY = strategy.destinationY
            val destEndX = destX + maxOf(strategy.destinationSizeX, 1) - 1
            val destEndY = destY + maxOf(strategy.destinationSizeY, 1) - 1
            // The destination is treated as at least 1 by 1, and the scan covers 10 tiles past
            // each side of it.
            for (x in destX - ALTERNATIVE_RANGE..destEndX + ALTERNATIVE_RANGE) {
                for (y in destY - ALTERNATIVE_RANGE..destEndY + ALTERNATIVE_RANGE) {
                    val gx = x - baseX
                    val gy = y - baseY
                    if (gx < 0 || gy < 0 || gx >= GRAPH_SIZE || gy >= GRAPH_SIZE) continue
                    if (distances[gx][gy] >= UNREACHED) continue
                    val dx = if (x < destX) destX - x else if (x > destEndX) x - destEndX else 0
                    val dy = if (y < destY) destY - y else if (y > destEndY) y - destEndY else 0
                    // This is the squared gap to the rectangle, 0 inside it. For example, a tile 3
                    // west and 4 south of it costs 9 + 16 = 25.
                    val cost = dx * dx + dy * dy
                    if (cost < bestCost || cost == bestCost && distances[gx][gy] < bestDistance) {
                        bestCost = cost
                        bestDistance = distances[gx][gy]
                        exitX = x
                        exitY = y
                    }
                }
            }
            if (bestCost == Int.MAX_VALUE) {
                return -1
            }
        }
        // This also returns 0 when the best alternative is the tile the mover stands on.
        if (exitX == srcX && exitY == srcY) {
            return 0
        }
        // Walk back from the end, keeping the tiles where the direction changes.
        var count = 0
        var x = exitX
        var y = exitY
        queueX[count] = x
        queueY[count] = y
        count++
        var last = directions[x - baseX][y - baseY]
        // The end tile is always recorded first. The start tile itself is never recorded.
        var direction = last
        while (x != srcX || y != srcY) {
            if (direction != last) {
                last = direction
                queueX[count] = x
                queueY[count] = y
                count++
            }
            // The stored bit names the way back: 2 means x + 1 and 8 means x - 1, with 1 and 4 the
            // same for y.
            if (direction and 2 != 0) x++ else if (direction and 8 != 0) x--
            if (direction and 1 != 0) y++ else if (direction and 4 != 0) y--
            direction = directions[x - baseX][y - baseY]
        }
        // With short buffers, the turns nearest the start are kept and the end tile is the one
        // dropped.
        val written = minOf(count, bufferX.size, bufferY.size)
        for (i in 0 until written) {
            bufferX[i] = queueX[count - 1 - i]
            bufferY[i] = queueY[count - 1 - i]
        }
        return written
    }

    /**
     * Routes the local player toward the strategy's destination (destX, destY) and sends the walk
     * to the end tile. Returns false when no route was found.
     */
    @JvmStatic
    fun calculateRoute(destX: Int, destY: Int, findAlternative: Boolean, strategy: RouteStrategy): Boolean {
        val player = PlayerUpdate.MY_PLAYER ?: return false
        val region = Resource.mapRegion ?: return false
        val srcX = player.movementBaseX[0]
        val srcY = player.movementBaseY[0]
        val steps = findRoute(
            srcX, srcY, player.size, strategy, region.getCollisionMap(player.plane.toInt()),
            findAlternative, bufferX, bufferY,
        )
        if (steps < 0) {
            return false
        }
        // Only the final tile is sent; the turning points are not. With zero steps the player
        // walks to their own tile.
        val endX = if (steps == 0) srcX else bufferX[steps - 1]
        val endY = if (steps == 0) srcY else bufferY[steps - 1]
        val packet = PacketEncoder.walkToTile(endX, endY, 0) ?: return false
        Client.GAME_CONNECTION_CONTEXT.queuePacket(packet)
        return true
    }

    /** Walks to a ground item at the given scene tile, or next to it when it can't be stood on. */
    @JvmStatic
    fun routeToGrounditem(x: Int, y: Int): Boolean {
        if (calculateRoute(x, y, false, RouteStrategies.forGroundItem(x, y))) {
            return true
        }
        // The fallback targets the item's tile as a 1 by 1 destination and accepts a nearby
        // alternative end.
        return calculateRoute(x, y, true, RouteStrategies.forPlayer(x, y, 1, 1))
    }

    /**
     * Walks to the loc at the given scene tile. The loc's shape and rotation are read from its
     * menu uid (see MapLoader.getLocMenuUid): rotation in bits 14-15, shape in bits 16-20.
     */
    @JvmStatic
    fun routeToSceneobject(x: Int, y: Int, uid: Long): Boolean {
        // For example, bits 16 to 20 holding 0 and bits 14 to 15 holding 2 give shape 0 and
        // rotation 2.
        val rotation = (uid shr 14).toInt() and 3
        val shapeValue = (uid shr 16).toInt() and 0x1f
        // A shape value with no match falls back to SCENERY_INTERACT. The branch below still tests
        // the raw value.
        val shape = ObjectShapes.values().firstOrNull { it.shape == shapeValue } ?: ObjectShapes.SCENERY_INTERACT
        val strategy = if (shapeValue <= ObjectShapes.WALL_INTERACT.shape) {
            RouteStrategies.forWallObject(x, y, 0, 0, shape, rotation)
        } else {
            RouteStrategies.forInteractiveObject(x, y, shape, rotation)
        }
        return calculateRoute(x, y, true, strategy)
    }
}
