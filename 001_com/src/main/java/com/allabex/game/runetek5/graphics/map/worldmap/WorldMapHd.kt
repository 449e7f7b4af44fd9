package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * World map rendering from pre-rendered image packs rather than the classic flat-coloured tile map.
 *
 * Chunks are decoded on a background thread and uploaded through the renderer's own `createNativeSprite`, so the same
 * path serves GL and Software. Until a level's chunks are decoded, the placeholder chunks -- the coarsest level, decoded
 * whole -- are drawn stretched; anything beyond those is filled with the ocean colour.
 *
 * Only the "main" area is handled; any other area, or a pack that does not match the loaded area, draws the classic
 * tiles.
 *
 * Toggle: `worldmap.hd=false` (launch flag) or the `worldmap` console command.
 */
object WorldMapHd {

    /**
     * One map chunk level. Ordered from the placeholder to the sharpest.
     *
     * @param scale       pixels per 100 tiles at this level
     * @param sourceScale the pack that supplies the pixels
     * @param factor      upscale applied after decoding
     */
    private class Level(val index: Int, val scale: Int, val sourceScale: Int, val factor: Int)

    private class Chunk(
        val key: Int,
        val level: Level,
        val column: Int,
        val row: Int,
        val width: Int, // final texture size, upscale included
        val height: Int,
    ) {
        var pixels: IntArray? = null // ARGB; cached chunks drop them once uploaded
        var sprite: NativeSprite? = null

        /** Frame on which the chunk was last used, for cache accounting. */
        var lastFrame = 0

        /* geometry, in tile coordinates, origin in the south-west */
        var tileLeft = 0.0
        var tileRight = 0.0
        var tileTop = 0.0
        var tileBottom = 0.0
    }

    private const val AREA = "main"

    /** Zoom levels, coarse to fine. */
    private val LEVELS = arrayOf(
        Level(index = 0, scale = 50, sourceScale = 50, factor = 1),
        Level(index = 1, scale = 150, sourceScale = 150, factor = 1),
        Level(index = 2, scale = 200, sourceScale = 200, factor = 1),
        Level(index = 3, scale = 300, sourceScale = 300, factor = 1),
        Level(index = 4, scale = 400, sourceScale = 400, factor = 1),
        Level(index = 5, scale = 800, sourceScale = 400, factor = 2),
    )

    /** The coarsest level, decoded whole and drawn behind everything else. */
    private val PLACEHOLDER = LEVELS[0]

    /** At most this many decoded chunks are uploaded per frame. */
    private const val MAX_UPLOADS_PER_FRAME = 16

    /**
     * This much decoded pixels may stay resident in the chunk cache (the placeholder is not counted); beyond it the
     * least recently drawn chunks are evicted.
     */
    private const val MAX_CACHED_PIXELS = 8 * 1024 * 1024

    /** A request that has not been wanted for this many frames is dropped before decoding. */
    private const val STALE_REQUEST_FRAMES = 30

    /** Delay before the placeholder is decoded in the background after the first release. */
    private const val WARM_UP_DELAY_MS = 8_000L

    /* ---------- preferences ---------- */

    /** The HD picture is on unless launched with `worldmap.hd=false`. */
    @JvmField
    var enabled = !System.getProperty("worldmap.hd")?.trim().equals("false", ignoreCase = true)

    /* ---------- state ---------- */

    /** One entry per `(level, column, row)`, keyed by [key], in access order for eviction. */
    private val cache = LinkedHashMap<Int, Chunk>(256, 0.75f, true)
    private var cachedPixels = 0

    /** Decoded on a worker thread, uploaded on the render thread. */
    private val inFlight = ConcurrentHashMap<Int, Int>() // key -> frame requested
    private val decoded: ConcurrentLinkedQueue<Chunk> = ConcurrentLinkedQueue()

    /** Placeholder chunks in use on the render thread. */
    private var placeholder: Array<Chunk>? = null
    /** Assembled by the worker, adopted by the render thread. */
    @Volatile
    private var decodedPlaceholder: Array<Chunk>? = null
    @Volatile
    private var decodedOceanColor = 0
    private val placeholderDecoding = AtomicBoolean()
    private val warmUpStarted = AtomicBoolean()

    /** The toolkit the cached sprites were created on. */
    private var spriteToolkit: AbstractToolkit? = null

    /** Packs by source scale, once [WorldMapArt] has them. */
    private val packs = ConcurrentHashMap<Int, WorldMapArtPack>()
    private val requestedPacks: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    private val executor: ExecutorService by lazy {
        Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, "worldmap-hd-decode").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 }
        }
    }

    /** Bumped by [release]: a decode started under an older generation is discarded. */
    private @Volatile var generation = 0

    /** Advances once per [render] call. Drives eviction ranking and the stale-request check. */
    private @Volatile var frame = 0

    /** Becomes false when [release] clears the cached preparation. */
    private var ready = false
    /** The element id [ready] was decided for. */
    private var preparedElementId = -1
    private var attempted = false // one decisive check per prepared map; releasing re-opens it

    private var tilesX = 0
    private var tilesY = 0

    private var oceanColor = 0xFF0D4D73.toInt()

    private var preparedNs = 0L
    private var firstRenderNs = 0L
    private var firstCompleteLogged = false

    /** Sum of decode nanoseconds and count, for [decodeStats] */
    private val decodeNanos = AtomicLong()
    private val decodeCount = AtomicInteger()

    /* ---------- lifecycle ---------- */

    @JvmStatic
    fun isActive(): Boolean = enabled && ready

    /**
     * Whether this frame should be drawn from the HD picture at all. Releases the preparation when the loaded element
     * has changed, and prepares once per map.
     */
    @JvmStatic
    fun drawsLoadedMap(): Boolean {
        if (!enabled)
            return false

        val staticElement = WorldMap.staticElement

        // A different element means another map; the prepared state and textures of the previous
        // one are dropped before preparing again.
        if ((ready || attempted) && staticElement != null && staticElement.elementId != preparedElementId)
            release()

        if (!ready && !attempted && staticElement != null && WorldMap.mapSizeX > 0)
            prepare()

        return ready
    }

    /**
     * Settles whether this map can be painted from the HD image.
     */
    @JvmStatic
    fun prepare() {
        release()

        if (!enabled)
            return

        /* Set before the checks below, so a map that fails them is not checked again every frame. */
        attempted = true

        val staticElement = WorldMap.staticElement ?: return
        preparedElementId = staticElement.elementId
        if (staticElement.filenamePrefix != AREA)
            return

        val start = System.nanoTime()
        val placeholderPack = pack(PLACEHOLDER.sourceScale) ?: return

        /* The packs must cover exactly the loaded area; otherwise the classic tiles are drawn. */
        if (placeholderPack.originX != WorldMap.mapSquareAbsX || placeholderPack.originY != WorldMap.mapSquareAbsY
            || placeholderPack.tilesX != WorldMap.mapSizeX || placeholderPack.tilesY != WorldMap.mapSizeY
        ) {
            System.err.println(
                "[WorldMapHd] packs show ${placeholderPack.tilesX}x${placeholderPack.tilesY} tiles at " +
                    "(${placeholderPack.originX},${placeholderPack.originY}), the area is ${WorldMap.mapSizeX}x${WorldMap.mapSizeY} at " +
                    "(${WorldMap.mapSquareAbsX},${WorldMap.mapSquareAbsY}); classic map",
            )
            return
        }

        tilesX = placeholderPack.tilesX
        tilesY = placeholderPack.tilesY

        /* The placeholder is decoded off the render thread. */
        if (decodedPlaceholder == null)
            executor.execute { decodePlaceholder("open") }

        preparedNs = System.nanoTime()
        firstRenderNs = 0L
        firstCompleteLogged = false
        ready = true
        preparedElementId = staticElement.elementId
        System.err.println(
            "[WorldMapHd] ready in ${(preparedNs - start) / 1_000_000} ms; decoding in the background",
        )
    }

    /** Drops every cached texture and the prepared state. */
    @JvmStatic
    fun release() {
        // Bumped first so that a worker finishing during the clears below sees the new generation
        // and discards its result instead of adding it to the emptied queue.
        generation++ // orphans any in-flight decode before the cache is touched
        ready = false
        preparedElementId = -1
        attempted = false

        // Sprites are disposed only while the toolkit that made them is active; otherwise
        // references are just dropped and the placeholder pixels are kept for a re-upload.
        val dispose = spriteToolkit != null && spriteToolkit === Renderers.activeToolkit
        if (dispose) {
            cache.values.forEach { disposeSprite(it.sprite) }
            placeholder?.forEach { disposeSprite(it.sprite) }
        }
        // Placeholder chunks keep their pixels, which never go null, so clearing the sprite is
        // enough for drawPlaceholder() to upload them again.
        placeholder?.forEach { it.sprite = null }
        cache.clear()
        cachedPixels = 0
        placeholder = null
        inFlight.clear()
        decoded.clear()
        spriteToolkit = null

        /*
         * One warm-up per session: the placeholder pixels survive the cache being dropped above, so they are decoded
         * once, in the background, after a delay.
         */
        if (enabled && decodedPlaceholder == null && warmUpStarted.compareAndSet(false, true)) {
            val warm = Thread({
                Thread.sleep(WARM_UP_DELAY_MS)
                decodePlaceholder("warm-up")
            }, "worldmap-hd-warmup").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
            warm.start()
        }
    }

    /**
     * Decodes the placeholder chunks to pixels on a worker thread. One decode at a time.
     */
    private fun decodePlaceholder(reason: String) {
        // The flag keeps the open decode and the warm-up thread from decoding at the same time;
        // the later one returns once decodedPlaceholder is set.
        if (decodedPlaceholder != null || !placeholderDecoding.compareAndSet(false, true))
            return
        try {
            val timeStart = System.nanoTime()
            val placeholderPack = pack(PLACEHOLDER.sourceScale) ?: return
            val chunks = Array(placeholderPack.columns * placeholderPack.rows) { i ->
                newChunk(PLACEHOLDER, placeholderPack, i % placeholderPack.columns, i / placeholderPack.columns)
                    .also { it.pixels = decodeChunkPixels(placeholderPack, it.column, it.row) }
            }
            decodedOceanColor = borderColor(chunks, placeholderPack)
            // Written last because the volatile write publishes the chunks and ocean colour to the
            // render thread; assigning it before borderColor() could let takePlaceholder() read a
            // stale decodedOceanColor.
            decodedPlaceholder = chunks // write last: takePlaceholder() keys off it
            System.err.println(
                "[WorldMapHd] placeholder ${placeholderPack.width}x${placeholderPack.height} decoded" +
                    " ($reason) in ${(System.nanoTime() - timeStart) / 1_000_000} ms",
            )
        } catch (t: Throwable) {
            System.err.println("[WorldMapHd] placeholder failed: $t")
        } finally {
            placeholderDecoding.set(false)
        }
    }

    /**
     * Adopts the decoded placeholder on the render thread, takes its ocean colour, and clears the minimap's overview
     * sprite.
     */
    private fun takePlaceholder() {
        if (placeholder != null)
            return
        val chunks = decodedPlaceholder ?: return
        placeholder = chunks
        oceanColor = decodedOceanColor

        // The minimap's overview sprite is cleared so it is rebuilt now that the placeholder is in
        // place.
        ComponentMinimap.worldMapOverviewSprite = null
    }

    /** Fills the whole map view with the ocean colour. */
    private fun fillOcean(toolkit: AbstractToolkit) =
        toolkit.drawFilledRectangle(
            WorldMap.pixelViewStartX,
            WorldMap.pixelViewStartY,
            WorldMap.pixelViewEndX - WorldMap.pixelViewStartX,
            WorldMap.pixelViewEndY - WorldMap.pixelViewStartY,
            oceanColor,
            0,
        )

    /* ---------- the frame ---------- */

    /**
     * Draws the world map image in place of the classic tiles. Returns false when the classic tiles should be drawn.
     */
    @JvmStatic
    fun render(toolkit: AbstractToolkit, pixelsPerTileX: Int, pixelsPerTileY: Int): Boolean {
        if (!drawsLoadedMap())
            return false

        // The old sprites belong to another toolkit and are not disposed here; the cache is
        // emptied so every chunk is decoded and uploaded again on the new one.
        if (toolkit !== spriteToolkit) {
            /* A different toolkit: forget the old sprites and let the cache refill */
            cache.clear()
            cachedPixels = 0
            placeholder?.forEach { it.sprite = null }
            spriteToolkit = toolkit
        }

        frame++
        if (firstRenderNs == 0L)
            firstRenderNs = System.nanoTime()

        takePlaceholder()

        val pptX = pixelsPerTileX / 65536.0
        val pptY = pixelsPerTileY / 65536.0
        // pixelsPerTile is 16.16 fixed point, so 65536 means one pixel per tile; a zero or
        // negative scale draws nothing but still counts as handled.
        if (pptX <= 0.0 || pptY <= 0.0)
            return true

        /* Whether the view reaches past the map's tiles, where there is no image to draw. */
        val outsideComputedMap = WorldMap.tileViewStartX < 0 || WorldMap.tileViewEndX > tilesX ||
            WorldMap.tileViewStartY < 0 || WorldMap.tileViewEndY > tilesY

        val level = levelFor(max(pptX, pptY))
        // The placeholder never needs a level pack, since its chunks are decoded whole in
        // decodePlaceholder().
        val levelPack = if (level === PLACEHOLDER) null else packs[level.sourceScale]
            ?: WorldMapArt.cachedPack(level.sourceScale)?.also { packs.putIfAbsent(level.sourceScale, it) }

        if (levelPack == null) {
            /* The level's pack is not loaded yet: request it and draw the placeholder meanwhile. */
            if (level !== PLACEHOLDER)
                requestPack(level.sourceScale)
            if (outsideComputedMap || placeholder == null)
                fillOcean(toolkit)
            drawPlaceholder(toolkit, pptX, pptY)
            return true
        }

        acceptDecoded(toolkit)

        /* The chunks of this level covering the view; missing ones are requested. */
        val visible = ArrayList<Chunk>()
        var missing = false
        // Tiles covered by one chunk: for example a 512-pixel chunk at scale 200 covers 512 * 100
        // / 200 = 256 tiles.
        val chunkTiles = levelPack.chunk * 100.0 / levelPack.scale
        val firstX = max(0, floor(WorldMap.tileViewStartX / chunkTiles).toInt())
        val lastX = min(levelPack.columns - 1, floor(WorldMap.tileViewEndX / chunkTiles).toInt())
        // Rows count down from the north, so the view's top and bottom tile bounds are flipped
        // through tilesY before being turned into rows.
        val firstY = max(0, floor((tilesY - WorldMap.tileViewEndY) / chunkTiles).toInt())
        val lastY = min(levelPack.rows - 1, floor((tilesY - WorldMap.tileViewStartY) / chunkTiles).toInt())
        for (row in firstY..lastY) {
            for (column in firstX..lastX) {
                val key = key(level, column, row)
                val chunk = cache[key]
                if (chunk == null) {
                    missing = true
                    request(level, levelPack, column, row, key)
                } else {
                    chunk.lastFrame = frame
                    visible += chunk
                }
            }
        }

        // The ocean fill goes underneath when the view passes the map edge, or when chunks are
        // missing and there is no placeholder yet to cover them.
        if (outsideComputedMap || (missing && placeholder == null))
            fillOcean(toolkit)

        /*
         * Missing chunks are backed by the placeholder and by whatever chunks of the other levels are cached.
         */
        if (missing) {
            drawPlaceholder(toolkit, pptX, pptY)
            for (other in LEVELS) {
                if (other === level || other === PLACEHOLDER)
                    continue
                for (chunk in cache.values) {
                    if (chunk.level === other)
                        draw(chunk, pptX, pptY)
                }
            }
        }
        for (chunk in visible)
            draw(chunk, pptX, pptY)

        evict()

        if (!missing && !firstCompleteLogged) {
            firstCompleteLogged = true
            val timeNow = System.nanoTime()
            System.err.println(
                "[WorldMapHd] first complete frame ${(timeNow - firstRenderNs) / 1_000_000} ms after the first frame" +
                    " (${(timeNow - preparedNs) / 1_000_000} ms after prepare): level ${level.scale}," +
                    " ${visible.size} chunks; ${decodeStats()}",
            )
        }

        return true
    }

    private fun drawPlaceholder(toolkit: AbstractToolkit, pptX: Double, pptY: Double) {
        val chunks = placeholder ?: return
        for (chunk in chunks) {
            if (chunk.sprite == null)
                upload(toolkit, chunk)
            draw(chunk, pptX, pptY)
        }
    }

    /**
     * One quad covering the chunk, in map-screen coordinates; skipped when it is off the view or empty.
     */
    private fun draw(chunk: Chunk, pptX: Double, pptY: Double) {
        val sprite = chunk.sprite ?: return

        val x1 = WorldMap.pixelViewStartX + floor((chunk.tileLeft - WorldMap.tileViewStartX) * pptX).toInt()
        val x2 = WorldMap.pixelViewStartX + floor((chunk.tileRight - WorldMap.tileViewStartX) * pptX).toInt()
        val y1 = WorldMap.pixelViewEndY - floor((chunk.tileTop - WorldMap.tileViewStartY) * pptY).toInt()
        val y2 = WorldMap.pixelViewEndY - floor((chunk.tileBottom - WorldMap.tileViewStartY) * pptY).toInt()
        if (x2 <= WorldMap.pixelViewStartX || x1 >= WorldMap.pixelViewEndX || y2 <= WorldMap.pixelViewStartY || y1 >= WorldMap.pixelViewEndY)
            return
        if (x2 <= x1 || y2 <= y1)
            return

        sprite.drawCircle(x1, y1, x2 - x1, y2 - y1)
    }

    /* ---------- decode and upload ---------- */

    private fun key(level: Level, column: Int, row: Int): Int =
        (level.index shl 24) or (row shl 12) or column

    private fun request(level: Level, pack: WorldMapArtPack, column: Int, row: Int, key: Int) {
        // inFlight doubles as the dedupe set: a key already present is not queued again, but put()
        // still refreshes its frame, so a chunk wanted every frame never turns stale.
        if (inFlight.put(key, frame) != null)
            return

        val issuedGeneration = generation
        executor.execute {
            var submitted = false
            try {
                /* Skip requests from an older generation and ones no longer wanted for a while. */
                if (issuedGeneration != generation || inFlight[key]?.let { frame - it } ?: return@execute > STALE_REQUEST_FRAMES)
                    return@execute

                val timeStart = System.nanoTime()
                val chunk = newChunk(level, pack, column, row)
                var pixels = decodeChunkPixels(pack, column, row)
                if (level.factor == 2)
                    pixels = upscale2x(pixels, chunk.width / 2, chunk.height / 2)
                chunk.pixels = pixels
                decodeNanos.addAndGet(System.nanoTime() - timeStart)
                decodeCount.incrementAndGet()

                /* A generation intervened while it decoded: its result belongs to the previous cache. */
                if (issuedGeneration != generation)
                    return@execute
                decoded.add(chunk)
                submitted = true
            } catch (t: Throwable) {
                /* A missing or malformed entry must not take the world map down: the lower levels keep covering it */
                System.err.println("[WorldMapHd] chunk ${level.scale}/$column/$row failed: $t")
            } finally {
                // Any path that did not hand the chunk to the render thread clears its inFlight
                // entry, so a failed or skipped chunk is requested again the next time it is in
                // view.
                if (!submitted)
                    inFlight.remove(key)
            }
        }
    }

    private fun acceptDecoded(toolkit: AbstractToolkit) {
        var uploads = 0
        while (uploads < MAX_UPLOADS_PER_FRAME) {
            val chunk = decoded.poll() ?: break
            // The key leaves inFlight only here, once the render thread has the chunk, so the
            // worker cannot queue a second decode in between.
            inFlight.remove(chunk.key)
            // A duplicate can arrive when a request was skipped or failed and then reissued; the
            // cached copy wins and the extra pixels are dropped.
            if (cache.containsKey(chunk.key))
                continue

            upload(toolkit, chunk)
            // Only cached chunks drop their pixels; after eviction they are decoded again rather
            // than re-uploaded.
            chunk.pixels = null // the texture owns them now
            chunk.lastFrame = frame
            cache[chunk.key] = chunk
            cachedPixels += chunk.width * chunk.height
            uploads++
        }
    }

    /** Creates the chunk's sprite from its decoded pixels, if it has any. */
    private fun upload(toolkit: AbstractToolkit, chunk: Chunk) {
        val pixels = chunk.pixels ?: return
        chunk.sprite = toolkit.createNativeSprite(pixels, 0, chunk.width, chunk.width, chunk.height, false)
    }

    private fun evict() {
        if (cachedPixels <= MAX_CACHED_PIXELS)
            return

        /* Sprites are only disposed while their toolkit is the active one */
        val dispose = spriteToolkit === Renderers.activeToolkit
        // LinkedHashMap with accessOrder=true moves every chunk read by cache[key] to the end, so
        // iteration starts at the least recently drawn.
        val it = cache.values.iterator() // access order: drawn last frame is last in line
        while (cachedPixels > MAX_CACHED_PIXELS && it.hasNext()) {
            val chunk = it.next()
            // Chunks used in this frame or the last one are never evicted; because the map is in
            // access order, hitting one means the rest are newer too, so the cache may stay above
            // the limit for a while.
            if (frame - chunk.lastFrame < 2)
                break
            it.remove()
            cachedPixels -= chunk.width * chunk.height
            if (dispose)
                disposeSprite(chunk.sprite)
            chunk.sprite = null
        }
    }

    private fun disposeSprite(sprite: NativeSprite?) {
        if (sprite is SpriteGL) {
            try {
                sprite.texture2d.dispose()
            } catch (t: Throwable) {
                System.err.println("[WorldMapHd] texture release failed: $t")
            }
        }
    }

    /* ---------- packs ---------- */

    /**
     * Builds the geometry of one chunk without touching its pixels.
     */
    private fun newChunk(level: Level, pack: WorldMapArtPack, column: Int, row: Int): Chunk {
        val x = column * pack.chunk
        val y = row * pack.chunk
        // The last column and row may be narrower than pack.chunk when the pack size is not a
        // multiple of it.
        val width = min(pack.chunk, pack.width - x)
        val height = min(pack.chunk, pack.height - y)

        val chunk = Chunk(key(level, column, row), level, column, row, width * level.factor, height * level.factor)
        val tilesPerPixel = 100.0 / pack.scale
        chunk.tileLeft = x * tilesPerPixel
        chunk.tileRight = (x + width) * tilesPerPixel
        /* The top row of pixels is the north edge of the pack. */
        chunk.tileTop = pack.tilesY - y * tilesPerPixel
        chunk.tileBottom = pack.tilesY - (y + height) * tilesPerPixel
        return chunk
    }

    /**
     * The pack for a source scale, remembered once [WorldMapArt] has it. Null when it is not available.
     */
    private fun pack(sourceScale: Int): WorldMapArtPack? {
        packs[sourceScale]?.let { return it }

        val pack = WorldMapArt.pack(sourceScale) ?: return null
        packs.putIfAbsent(sourceScale, pack)
        return pack
    }

    /**
     * Each source scale is requested at most once per session, even if the load fails and pack()
     * stays null.
     */
    private fun requestPack(sourceScale: Int) {
        if (requestedPacks.add(sourceScale))
            executor.execute { pack(sourceScale) }
    }

    /** One chunk's pixels, fully opaque */
    private fun decodeChunkPixels(pack: WorldMapArtPack, column: Int, row: Int): IntArray {
        val image = pack.decodeChunk(column, row) ?: throw IllegalArgumentException("unsupported or invalid map chunk image")

        val pixels = IntArray(image.width * image.height)
        image.getRGB(0, 0, image.width, image.height, pixels, 0, image.width)
        for (i in pixels.indices)
            // Alpha is forced to 255 so a source image with transparency never shows what lies
            // underneath.
            pixels[i] = pixels[i] or (0xFF shl 24)

        return pixels
    }

    /**
     * Doubles the image in both directions with a linear filter: each output pixel takes 3/4 of the nearer source
     * pixel and 1/4 of the farther one along each axis, with the edges clamped.
     */
    private fun upscale2x(source: IntArray, width: Int, height: Int): IntArray {
        val out = IntArray(width * 2 * height * 2)
        val outWidth = width * 2

        /* wx and wy are the weight, over 4, of the far source pixel on each axis; the result is rounded. */
        for (y in 0 until height * 2) {
            // Output pixel x sits between source pixels (x-1)>>1 and the next; even x gives the
            // far pixel weight 1/4 (wx = 3 means near weight 4 - wx = 1... on the x0 side).
            // Worked: x = 2 gives sourceX 0, weights 1 on x0 and 3 on x1.
            val srcY = (y - 1) shr 1
            val y0 = srcY.coerceIn(0, height - 1)
            val y1 = (srcY + 1).coerceIn(0, height - 1)
            val wy = if (y and 1 == 0) 3 else 1

            for (x in 0 until outWidth) {
                val sourceX = (x - 1) shr 1
                val x0 = sourceX.coerceIn(0, width - 1)
                val x1 = (sourceX + 1).coerceIn(0, width - 1)
                val wx = if (x and 1 == 0) 3 else 1

                val p00 = source[y0 * width + x0]
                val p01 = source[y0 * width + x1]
                val p10 = source[y1 * width + x0]
                val p11 = source[y1 * width + x1]

                var out00 = 0xFF shl 24
                for (shift in 16 downTo 0 step 8) {
                    val a = (p00 shr shift and 0xFF) * (4 - wx) + (p01 shr shift and 0xFF) * wx
                    val b = (p10 shr shift and 0xFF) * (4 - wx) + (p11 shr shift and 0xFF) * wx
                    // The two passes each weigh out of 4, giving a total out of 16; adding 8
                    // before the shift by 4 rounds to the nearest value. Alpha is forced opaque
                    // rather than interpolated.
                    out00 = out00 or ((a * (4 - wy) + b * wy + 8) shr 4 shl shift)
                }
                out[y * outWidth + x] = out00
            }
        }
        return out
    }

    /** Average colour of the pack's outermost pixels, or the current ocean colour when there are none */
    private fun borderColor(chunks: Array<Chunk>, pack: WorldMapArtPack): Int {
        var r = 0L
        var g = 0L
        var b = 0L
        var count = 0L
        for (chunk in chunks) {
            val pixels = chunk.pixels ?: continue
            for (y in 0 until chunk.height)
                for (x in 0 until chunk.width) {
                    // Only pixels on the outer edge of the whole pack count; inner chunk borders
                    // are skipped.
                    val edge = chunk.column == 0 && x == 0 || chunk.row == 0 && y == 0 ||
                        chunk.column == pack.columns - 1 && x == chunk.width - 1 ||
                        chunk.row == pack.rows - 1 && y == chunk.height - 1
                    if (!edge)
                        continue
                    val pixel = pixels[y * chunk.width + x]
                    r += pixel shr 16 and 0xFF
                    g += pixel shr 8 and 0xFF
                    b += pixel and 0xFF
                    count++
                }
        }

        if (count == 0L)
            return oceanColor

        return (0xFF shl 24) or ((r / count).toInt() shl 16) or ((g / count).toInt() shl 8) or (b / count).toInt()
    }

    /* ---------- console ---------- */

    /** The `worldmap` console command */
    @JvmStatic
    fun console(argument: String): String {
        when (argument.lowercase(Locale.ROOT)) {
            "", "status" -> Unit
            "hd", "on" -> setEnabled(true)
            "classic", "off" -> setEnabled(false)
            else -> return "Usage: worldmap [hd|classic|status]"
        }

        return "World map: ${if (enabled) "HD picture" else "classic tiles"}, " +
            (if (ready) "packs ready, ${cache.size} chunks cached" else "packs not loaded") +
            "; ${decodeStats()}"
    }

    @JvmStatic
    fun setEnabled(on: Boolean) {
        if (enabled == on)
            return

        enabled = on
        ComponentMinimap.worldMapOverviewSprite = null
        // Prepares only once the minimap reports its map assets fully loaded.
        if (on && !ready && WorldMap.staticElement != null && ComponentMinimap.mapAssetLoadingPercentage >= 100)
            prepare()
    }

    @JvmStatic
    fun decodeStats(): String {
        val count = decodeCount.get()
        val average = if (count > 0) ", avg %.2f ms".format(decodeNanos.get() / 1_000_000.0 / count) else ""
        return "$count chunks decoded$average"
    }

    /* ---------- maths ---------- */

    /** The coarsest level with about as many pixels per tile as the view, else the finest */
    private fun levelFor(pixelsPerTile: Double): Level {
        for (level in LEVELS) {
            // The 2% slack keeps a slightly coarser level when the view is only just above it; for
            // example a view at 1.52 pixels per tile picks scale 150 since 1.5 >= 1.4896.
            if (level.scale / 100.0 >= pixelsPerTile * 0.98)
                return level
        }
        return LEVELS[LEVELS.size - 1]
    }
}
