/*
 * Computes a walking route from one packed map position to the nearest of several targets,
 * optionally using transports and a bank detour, in resumable slices. The constructor seeds the
 * search, and callers then call step until it returns true. After that, path, pathTransports,
 * reached and endDistance hold the result. Queue entries are either packed nodes or negative
 * indexes into the arrival arrays. A byte recorded when each node is marked lets finish walk back
 * from the end node to the start, and if no target is reached the route ends at the node judged
 * closest.
 */
package com.allabex.game.runetek5.client.features

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import lang.nanoTime

/**
 * Finds walking routes between map positions, including routes that use
 * transports.
 *
 * It performs best-first search over reachable coordinates, but the queue is
 * split by cost in ticks instead of using a heap. Walking ticks cost at most
 * one, so a small bucket array behaves like Dijkstra's algorithm while keeping
 * path reconstruction compact and cheap.
 *
 * The same coordinate can be reached twice: before and after visiting a bank.
 * Nodes keep that layer separately so both states can be searched.
 */
class ShortestPathFinder(
    private val grid: ShortestPathGrid,
    @JvmField val start: Int,
    @JvmField val targets: IntArray,
    private val options: Options,
) {
    /**
     * Search settings read during construction and on every expansion; transports and
     * bankTransports are keyed by packed position without the layer bit.
     */
    class Options {
        @JvmField var transports: Map<Int, List<ShortestPathTransport>> = emptyMap()
        @JvmField var anywhere: List<ShortestPathTransport> = emptyList()
        @JvmField var bankTransports: Map<Int, List<ShortestPathTransport>> = emptyMap()
        @JvmField var bankAnywhere: List<ShortestPathTransport> = emptyList()
        @JvmField var banks: Set<Int> = emptySet()
        /**
         * Extra ticks for the bank detour; values below one are raised to one when queued.
         */
        @JvmField var bankCost: Int = 0
        @JvmField var avoidWilderness: Boolean = false
        @JvmField var wilderness: ShortestPathArea? = null
        /**
         * Once this many nodes have been marked, the search ends at the best node so far.
         */
        @JvmField var maxNodes: Int = 2_500_000
        /**
         * When positive, the number of consecutive step calls without a closer node after which
         * the search gives up; zero disables it.
         */
        @JvmField var cutoffSteps: Int = 0
    }

    @JvmField
    var done: Boolean = false

    /**
     * True only if a target position was popped, not when the search ended at the closest node.
     */
    @JvmField
    var reached: Boolean = false

    /**
     * Packed positions from start to end with the layer bit removed. pathTransports has the same
     * length, and entry i tells how path[i] was reached: a transport, BANK, or null for walking
     * and the start.
     */
    @JvmField
    var path: IntArray = IntArray(0)

    @JvmField
    var pathTransports: Array<ShortestPathTransport?> = emptyArray()

    @JvmField
    var visitedCount: Int = 0

    /**
     * Level-penalised tile distance from the path end to the nearest target; zero when the end is
     * a target or there are no targets.
     */
    @JvmField
    var endDistance: Int = 0

    /**
     * One lazily allocated 64 by 64 byte block per chunk, level and layer. A byte is 0 when
     * unvisited, 1 to 8 for the walking direction used, or a VIA_ constant.
     */
    private val visited = arrayOfNulls<ByteArray>(CHUNKS)

    // Transport and bank arrivals are stored here; the cost buckets refer to
    // them by negative queue entries.
    private var arrivalNode = IntArray(64)
    /**
     * Entry i holds the node the arrival left from; arrivalBy holds its transport, and its size is
     * the arrival count.
     */
    private var arrivalFrom = IntArray(64)
    private val arrivalBy = ArrayList<ShortestPathTransport>()

    /**
     * Predecessor and transport, kept only for nodes reached by transport and keyed by node
     * including the layer bit.
     */
    private val cameFrom = HashMap<Int, Int>()
    private val cameBy = HashMap<Int, ShortestPathTransport>()

    /**
     * Bucket count, a power of two larger than the longest delay pushed, so a pushed entry never
     * lands in the slot being drained.
     */
    private val ring: Int

    private val buckets: Array<IntArray>

    /**
     * Read position within each bucket; a slot is drained when its head catches up with its size.
     */
    private val bucketHeads: IntArray

    private val bucketSizes: IntArray

    private var queued = 0

    /**
     * Tick cost of the bucket being drained; it grows by one each time a slot runs empty.
     */
    private var cost = 0

    private val sortedTargets: IntArray

    private val sortedBanks: IntArray

    private val wildernessAllowed: Boolean

    /**
     * Node with the smallest consider score so far, used as the path end when no target is
     * reached.
     */
    private var best: Int = 0

    private var bestDistance: Long = 0

    /**
     * Consecutive step calls that did not lower bestDistance.
     */
    private var stale = 0

    init {
        ring = ringSize(options)
        buckets = Array(ring) { IntArray(16) }
        bucketHeads = IntArray(ring)
        bucketSizes = IntArray(ring)
        sortedTargets = targets.copyOf()
        sortedTargets.sort()
        sortedBanks = options.banks.toIntArray()
        sortedBanks.sort()
        // Wilderness tiles are excluded only when avoidance is on, an area is set, and neither the
        // start nor any target lies inside it.
        wildernessAllowed =
            if (!options.avoidWilderness || options.wilderness == null || isWilderness(start)) {
                true
            } else {
                targets.any { isWilderness(it) }
            }
        best = start
        bestDistance = Long.MAX_VALUE
        // The start is marked before it is pushed so finish stops there and neighbours cannot
        // re-enter it.
        mark(start, VIA_START)
        push(start, 0)
        // Anywhere transports are effectively available from the beginning.
        for (transport in options.anywhere) {
            // Cost is still zero here, so each anywhere transport lands at its own tick count.
            arrive(transport, start, transport.ticks)
        }
        consider(start)
    }

    /**
     * Pops at most budget entries, compares nanoTime with the deadline every CLOCK_EVERY pops, and
     * returns whether the search has finished.
     */
    fun step(budget: Int, deadline: Long = Long.MAX_VALUE): Boolean {
        var remaining = budget
        val before = bestDistance
        var sinceClock = 0
        while (!done && remaining > 0) {
            // An empty queue or the node cap ends the search at the closest node; the loop then
            // exits because done is set.
            if (queued == 0 || visitedCount >= options.maxNodes) {
                finish(best)
                continue
            }

            val slot = cost % ring
            // Everything at this cost has been handled, so the slot is reset for later costs and
            // the clock advances.
            if (bucketHeads[slot] == bucketSizes[slot]) {
                bucketHeads[slot] = 0
                bucketSizes[slot] = 0
                cost++
                continue
            }

            val bucket = buckets[slot]
            val entry = bucket[bucketHeads[slot]++]
            queued--
            remaining--
            take(entry)
            if (++sinceClock >= CLOCK_EVERY) {
                sinceClock = 0
                if (nanoTime() > deadline) {
                    break
                }
            }
        }
        // stale resets only when this call found a closer node.
        stale = if (bestDistance < before) 0 else stale + 1
        if (!done && options.cutoffSteps > 0 && stale >= options.cutoffSteps) {
            finish(best)
        }
        return done
    }

    private fun take(entry: Int) {
        var node = entry
        if (entry < 0) {
            // Negative entries name arrival -entry-1, so -1 is arrival 0.
            val i = -entry - 1
            node = arrivalNode[i]
            // Arrivals are checked against visited only when popped, so an earlier arrival at the
            // same node wins and this one is dropped.
            if (isVisited(node)) return
            val by = arrivalBy[i]
            // BANK is compared by identity, so only the companion instance marks a bank branch.
            if (by === BANK) {
                // Bank arrivals are interesting because they can immediately
                // consume bank-anywhere options and ordinary anywhere options.
                mark(node, VIA_BANK)
                for (transport in options.bankAnywhere) {
                    arrive(transport, node, cost + transport.ticks)
                }
                for (transport in options.anywhere) {
                    arrive(transport, node, cost + transport.ticks)
                }
            } else {
                mark(node, VIA_TRANSPORT)
                cameFrom[node] = arrivalFrom[i]
                cameBy[node] = by
            }
            consider(node)
        }

        // Targets are compared without the layer bit, so a target counts as reached on either
        // layer.
        if (contains(sortedTargets, position(node))) {
            reached = true
            finish(node)
        } else {
            expand(node)
        }
    }

    private fun expand(node: Int) {
        val x = x(node)
        val y = y(node)
        val level = level(node)
        val layer = layer(node)
        // Regular movement is one tick per tile, so neighbours go into the
        // next cost bucket.
        for (d in 0..7) {
            val nx = x + DX[d]
            val ny = y + DY[d]
            // Neighbours outside the 14-bit coordinate range are skipped rather than wrapped by
            // pack.
            if (nx < 0 || ny < 0 || nx > MAX_COORD || ny > MAX_COORD) {
                continue
            }
            val next = pack(nx, ny, level) or (layer shl LAYER_SHIFT)
            if (grid.canStep(x, y, level, DX[d], DY[d]) && open(next)) {
                // Walking neighbours are marked when pushed, storing d+1 so finish can step back
                // by DX and DY.
                mark(next, d + 1)
                push(next, cost + 1)
                consider(next)
            }
        }

        val here = position(node)
        // Transports at this position are offered on both layers.
        options.transports[here]?.forEach { transport -> arrive(transport, node, cost + transport.ticks) }

        if (layer == 1) {
            // On the bank layer, "anywhere" abilities are already unlocked and
            // the only extra movement edges are the bank-local transports.
            options.bankTransports[here]?.forEach { transport ->
                arrive(transport, node, cost + transport.ticks)
            }
        } else if (contains(sortedBanks, here)) {
            // Banking is a branch into the layer above the normal map layer.
            // The arrival carries BANK so take() can refresh cheap anywhere
            // travel once that branch is popped from the queue.
            queueArrival(node or (1 shl LAYER_SHIFT), node, BANK, cost + max(1, options.bankCost))
        }
    }

    private fun open(node: Int): Boolean {
        return !isVisited(node) && (wildernessAllowed || !isWilderness(node))
    }

    private fun arrive(transport: ShortestPathTransport, from: Int, at: Int) {
        // The destination keeps the layer of the node the transport left from.
        val next = pack(transport.dstX, transport.dstY, transport.dstLevel) or (layer(from) shl LAYER_SHIFT)
        if (!open(next)) {
            return
        }
        queueArrival(next, from, transport, at)
    }

    private fun queueArrival(node: Int, from: Int, by: ShortestPathTransport, at: Int) {
        val i = arrivalBy.size
        if (i == arrivalNode.size) {
            arrivalNode = arrivalNode.copyOf(i * 2)
            arrivalFrom = arrivalFrom.copyOf(i * 2)
        }
        arrivalNode[i] = node
        arrivalFrom[i] = from
        arrivalBy.add(by)
        // The delay is clamped to 1..ring-1 so the entry goes into a later bucket without wrapping
        // onto the current one; for example, cost 10 and at 10 push to bucket cost 11.
        push(-(i + 1), cost + (at - cost).coerceIn(1, ring - 1))
    }

    // Tile distance dominates; the per-axis offsets only break ties.
    private fun consider(node: Int) {
        // Example: a target 5 tiles away with axis offsets 5 and 3 scores 5 * 32768 + 8 = 163848,
        // which beats any node 6 tiles away.
        val d = targets.fold(Long.MAX_VALUE) { acc, target ->
            min(acc, distance(node, target) * 32_768L + abs(x(node) - x(target)) + abs(y(node) - y(target)))
        }
        if (d < bestDistance) {
            bestDistance = d
            best = node
        }
    }

    private fun push(entry: Int, at: Int) {
        val slot = at % ring
        val bucket = buckets[slot].let {
            if (bucketSizes[slot] == it.size) it.copyOf(it.size * 2).also { grown -> buckets[slot] = grown } else it
        }
        bucket[bucketSizes[slot]++] = entry
        queued++
    }

    private fun isWilderness(node: Int): Boolean {
        val area = options.wilderness
        return area != null && area.contains(x(node), y(node), level(node))
    }

    private fun isVisited(node: Int): Boolean {
        val chunk = visited[chunk(node)] ?: return false
        return chunk[tile(node)].toInt() != 0
    }

    // Stores how a node was reached so reconstruction can rebuild the path
    // without keeping a full predecessor entry for every visited tile.
    private fun mark(node: Int, how: Int) {
        val chunk = chunk(node)
        // Chunks are allocated on first mark; a missing chunk reads as unvisited.
        val bits = visited[chunk] ?: ByteArray(CELLS_PER_CHUNK).also { visited[chunk] = it }
        bits[tile(node)] = how.toByte()
        visitedCount++
    }

    private fun how(node: Int): Int {
        return visited[chunk(node)]?.get(tile(node))?.toInt() ?: 0
    }

    /**
     * Walks the stored bytes back from end, collecting positions and transports, then reverses
     * them so the path runs start to end. At most MAX_PATH nodes are collected, and a bank detour
     * leaves its position listed twice.
     */
    private fun finish(end: Int) {
        val nodes = ArrayList<Int>()
        val by = ArrayList<ShortestPathTransport?>()
        var node = end
        while (node != -1 && nodes.size < MAX_PATH) {
            val how = how(node)
            nodes.add(position(node))
            by.add(when (how) {
                VIA_TRANSPORT -> cameBy[node]
                VIA_BANK -> BANK
                else -> null
            })
            node = when (how) {
                // 0 means the node has no record, so the walk stops as at the start.
                0, VIA_START -> -1
                VIA_TRANSPORT -> cameFrom[node] ?: -1
                // A bank step leads to the same tile on the layer without the bank bit.
                VIA_BANK -> node and (1 shl LAYER_SHIFT).inv()
                else -> pack(
                    x(node) - DX[how - 1],
                    y(node) - DY[how - 1],
                    level(node)
                ) or (layer(node) shl LAYER_SHIFT)
            }
        }
        nodes.reverse()
        by.reverse()
        path = IntArray(nodes.size) { nodes[it] }
        pathTransports = by.toTypedArray()
        endDistance = targets.takeIf { it.isNotEmpty() }?.minOf { distance(position(end), it) } ?: 0
        done = true
    }

    companion object {
        private const val MAX_COORD = 16383

        private const val MAX_PATH = 100_000

        private const val LAYER_SHIFT = 30

        private const val CLOCK_EVERY = 512

        private const val CHUNKS = 524_288

        private const val CELLS_PER_CHUNK = 4096

        /**
         * Sentinel transport marking the bank detour in queued arrivals and in pathTransports.
         */
        @JvmField
        val BANK: ShortestPathTransport =
            ShortestPathTransport("BANK", -1, -1, -1, -1, -1, -1, 0, "Bank", emptyMap())

        const val VIA_TRANSPORT = 9

        const val VIA_START = 10

        const val VIA_BANK = 11

        /**
         * Directions 0 to 3 are orthogonal and 4 to 7 diagonal; DX[d] and DY[d] pair up.
         */
        private val DX = intArrayOf(-1, 1, 0, 0, -1, 1, -1, 1)

        private val DY = intArrayOf(0, 0, -1, 1, -1, -1, 1, 1)

        // Distance is primarily tile distance; being on a different level
        // adds a large penalty.
        private const val LEVEL_PENALTY = 20_000

        private fun ringSize(options: Options): Int {
            // Example: a largest delay of 100 ticks gives 128 buckets, since 64 is not above 101
            // but 128 is.
            var most = max(2, options.bankCost + 1)
            for (list in arrayOf(options.anywhere, options.bankAnywhere)) {
                for (t in list) most = max(most, t.ticks)
            }
            for (map in arrayOf(options.transports, options.bankTransports)) {
                for (list in map.values) {
                    for (t in list) most = max(most, t.ticks)
                }
            }
            var size = 64
            while (size <= most + 1) size *= 2
            return size
        }

        private fun contains(sorted: IntArray, value: Int): Boolean {
            var low = 0
            var high = sorted.size - 1
            while (low <= high) {
                val middle = (low + high) ushr 1
                val v = sorted[middle]
                if (v < value) low = middle + 1 else if (v > value) high = middle - 1 else return true
            }
            return false
        }

        @JvmStatic
        fun pack(x: Int, y: Int, level: Int): Int = x and MAX_COORD or ((y and MAX_COORD) shl 14) or ((level and 3) shl 28)

        @JvmStatic
        fun x(node: Int): Int = node and MAX_COORD

        @JvmStatic
        fun y(node: Int): Int = (node shr 14) and MAX_COORD

        @JvmStatic
        fun level(node: Int): Int = (node shr 28) and 3

        private fun layer(node: Int): Int = (node shr LAYER_SHIFT) and 1

        @JvmStatic
        fun position(node: Int): Int = node and ((1 shl LAYER_SHIFT) - 1)

        @JvmStatic
        fun distance(a: Int, b: Int): Int {
            // Chebyshev distance, so a diagonal step counts as one tile.
            val d = max(abs(x(a) - x(b)), abs(y(a) - y(b)))
            return if (level(a) == level(b)) d else d + LEVEL_PENALTY
        }

        private fun chunk(node: Int): Int {
            val cx = x(node) shr 6
            val cy = y(node) shr 6
            // Combines the 64-tile x and y block (8 bits each), the layer and the level, giving up
            // to CHUNKS distinct values.
            return ((((cx shl 8) or cy) shl 3) or (layer(node) shl 2)) or level(node)
        }

        private fun tile(node: Int): Int = ((y(node) and 63) shl 6) or (x(node) and 63)
    }
}
