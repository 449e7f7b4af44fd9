package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * The Sanctum's world map art: a sky fill, the repeating sky raster around the hub and the hub
 * raster on top, placed with the world map's own tile transform. Rasters are decoded on a
 * background thread at several pixels-per-tile levels and uploaded as sprites one level per frame.
 */
object SanctumWorldMapArt {
    /**
     * Fill colour drawn under everything, also shown alone when no level is ready.
     */
    private const val SKY_COLOUR = -4929064

    // one zoom level: rasters from the decode thread, then sprites uploaded on the render thread
    private class Level(val ppt: Int) {
        @Volatile
        var decodedHub: SanctumRaster? = null

        @Volatile
        var decodedSky: SanctumRaster? = null

        @Volatile
        var failed = false

        /**
         * Guards request so each level is queued at most once until reset by a toolkit change or
         * release.
         */
        val requested: AtomicBoolean = AtomicBoolean()
        var hub: NativeSprite? = null
        var sky: NativeSprite? = null
        /**
         * A level is drawable only once both sprites exist; render dereferences both.
         */
        val ready: Boolean get() = hub != null && sky != null
    }

    // ascending pixels per tile
    private val levels = arrayOf(Level(2), Level(4), Level(8))

    /**
     * The pixels-per-tile level to display: the smallest at or above the requested zoom (98%
     * tolerates rounding jitter), or the largest one when the zoom exceeds them all.
     */
    @JvmStatic
    fun levelFor(pixelsPerTile: Double): Int = levels.firstOrNull { it.ppt >= pixelsPerTile * 0.98 }?.ppt ?: levels.last().ppt

    /** Queues background decoding of every level. */
    @JvmStatic
    fun prefetch() {
        // Each call is a no-op for levels already requested, failed or ready.
        levels.forEach(::request)
    }

    /**
     * Paints the art at [WorldMap]'s current view. Returns false when the Sanctum element is not
     * shown, true otherwise. The pixels-per-tile arguments are 16.16 fixed point.
     */
    @JvmStatic
    fun render(toolkit: AbstractToolkit, pixelsPerTileX: Int, pixelsPerTileY: Int): Boolean {
        if (!SanctumMapArea.isSanctum(WorldMap.staticElement)) return false
        // sprites belong to the toolkit that created them: drop them and request them again
        if (toolkit !== spriteToolkit) {
            // Only uploaded levels are reset; levels still decoding keep their request and upload
            // onto the new toolkit.
            levels.forEach { level ->
                if (level.hub != null || level.sky != null) {
                    level.hub = null
                    level.sky = null
                    level.requested.set(false)
                }
            }
            spriteToolkit = toolkit
        }

        // fill the whole view with the sky colour first
        toolkit.drawFilledRectangle(
            WorldMap.pixelViewStartX, WorldMap.pixelViewStartY,
            WorldMap.pixelViewEndX - WorldMap.pixelViewStartX, WorldMap.pixelViewEndY - WorldMap.pixelViewStartY,
            SKY_COLOUR, 0
        )

        val pptX = pixelsPerTileX / 65536.0
        val pptY = pixelsPerTileY / 65536.0
        // Fixed point divided by 65536: 131072 is 2.0 pixels per tile.
        if (pptX <= 0.0 || pptY <= 0.0) return true // degenerate view: draw nothing more

        // at most one upload per frame
        uploadOne(toolkit)

        // Picks the level by the larger axis so the sprite is never drawn coarser than needed on
        // either axis.
        val wanted = levels.first { it.ppt == levelFor(max(pptX, pptY)) }
        if (!wanted.ready) request(wanted)
        // until the wanted level is uploaded use the closest ready one; none ready: only the fill
        val level = if (wanted.ready) wanted else levels.filter { it.ready }.minByOrNull { abs(it.ppt - wanted.ppt) }
            ?: return true

        drawSky(level.sky!!, pptX, pptY)

        // the hub art, relative to the current map square
        val offsetX = (SanctumMapGeometry.ORIGIN_X - WorldMap.mapSquareAbsX).toDouble()
        val offsetY = (SanctumMapGeometry.ORIGIN_Y - WorldMap.mapSquareAbsY).toDouble()
        val size = SanctumMapGeometry.TILES.toDouble()
        // Top is offsetY + size because world Y grows north while screen Y grows down.
        draw(level.hub!!, offsetX, offsetX + size, offsetY + size, offsetY, pptX, pptY)
        return true
    }

    // tiles the repeating sky sprite in blocks over the view, leaving out the blocks the hub covers
    private fun drawSky(sky: NativeSprite, pptX: Double, pptY: Double) {
        val block = SanctumMapGeometry.SKY_TILES
        val sourceOffsetX = SanctumMapGeometry.ORIGIN_X - WorldMap.mapSquareAbsX
        val sourceTop = SanctumMapGeometry.ORIGIN_Y - WorldMap.mapSquareAbsY + SanctumMapGeometry.TILES
        // With 128 and 64 this is 2, so the hub covers blocks 0..1 on both axes.
        val sourceShift = SanctumMapGeometry.TILES / block // hub span in blocks

        val firstX = Math.floorDiv(WorldMap.tileViewStartX - sourceOffsetX, block)
        val lastX = Math.floorDiv(WorldMap.tileViewEndX - sourceOffsetX, block)
        // Block rows count down from the hub's north edge, so row 0 is the top hub block, matching
        // the sky raster's top-down rows.
        val firstY = Math.floorDiv(sourceTop - WorldMap.tileViewEndY, block)
        val lastY = Math.floorDiv(sourceTop - WorldMap.tileViewStartY, block)
        val cells = (lastX - firstX + 1).toLong() * (lastY - firstY + 1)
        // Caps drawing at 4096 blocks when zoomed far out; the fill alone shows then.
        if (cells > 64 * 64) return // too many blocks in view: skip the sky
        for (y in firstY..lastY) for (x in firstX..lastX) {
            // the hub is drawn separately
            if (x in 0..<sourceShift && y in 0..<sourceShift) continue
            val left = (sourceOffsetX + x * block).toDouble()
            val top = (sourceTop - y * block).toDouble()
            draw(sky, left, left + block, top, top - block, pptX, pptY)
        }
    }

    // every edge runs through the same floor, so adjacent blocks meet without gaps
    private fun draw(sprite: NativeSprite, left0: Double, right0: Double, top0: Double, bottom0: Double, pptX: Double, pptY: Double) {
        val left = WorldMap.pixelViewStartX + floor((left0 - WorldMap.tileViewStartX) * pptX).toInt()
        val right = WorldMap.pixelViewStartX + floor((right0 - WorldMap.tileViewStartX) * pptX).toInt()
        val top = WorldMap.pixelViewEndY - floor((top0 - WorldMap.tileViewStartY) * pptY).toInt()
        val bottom = WorldMap.pixelViewEndY - floor((bottom0 - WorldMap.tileViewStartY) * pptY).toInt()
        // Fully off-view sprites are skipped before drawing.
        if (right <= WorldMap.pixelViewStartX || left >= WorldMap.pixelViewEndX
            || bottom <= WorldMap.pixelViewStartY || top >= WorldMap.pixelViewEndY
        ) return
        // degenerate rects are dropped
        if (right > left && bottom > top) sprite.drawCircle(left, top, right - left, bottom - top)
    }

    /**
     * Bumped by release; decodes started under an older value drop their result.
     */
    @Volatile
    private var generation = 0
    private var spriteToolkit: AbstractToolkit? = null
    private var executor: ExecutorService? = null

    /** Turns at most one decoded raster pair into sprites. */
    private fun uploadOne(toolkit: AbstractToolkit) {
        // Takes the lowest level with a full decoded pair; one pair per frame limits upload
        // stalls.
        val level = levels.firstOrNull { it.decodedHub != null && it.decodedSky != null } ?: return
        val hub = level.decodedHub!!
        val sky = level.decodedSky!!
        // Cleared before upload so the same rasters are never uploaded twice.
        level.decodedHub = null
        level.decodedSky = null
        level.hub = toolkit.createNativeSprite(hub.argb, 0, hub.width, hub.width, hub.height, false)
        level.sky = toolkit.createNativeSprite(sky.argb, 0, sky.width, sky.width, sky.height, false)
        // Clears the cached overview sprite so it is rebuilt with the new art.
        ComponentMinimap.worldMapOverviewSprite = null
    }

    // decodes a level's rasters off the render thread
    private fun request(level: Level) {
        // failed is permanent: only a process restart retries missing art.
        if (level.failed || level.ready || !level.requested.compareAndSet(false, true)) return
        val wanted = generation
        executor().execute {
            val hub = SanctumRaster.read("hub-${level.ppt}px.png")
            val sky = SanctumRaster.read("sky-${level.ppt}px.png")
            // Failure is recorded before the generation check, so even a stale request marks
            // missing art.
            if (hub == null || sky == null) {
                // missing art is not retried
                level.failed = true
                return@execute
            }
            // a release since the request makes this result stale
            if (wanted != generation) return@execute
            level.decodedSky = sky
            // Sky is set first; uploadOne checks both, so it never sees a half-published pair.
            level.decodedHub = hub // publish last: uploadOne takes the pair or nothing
        }
    }

    /**
     * Drops all sprites and decoded rasters. Textures are disposed only while their toolkit is
     * still the active one; pending decodes from before the call are discarded.
     */
    @JvmStatic
    fun release() {
        generation++
        val live = spriteToolkit != null && spriteToolkit === Renderers.activeToolkit
        for (level in levels) {
            if (live) {
                disposeSprite(level.hub)
                disposeSprite(level.sky)
            }
            level.hub = null
            level.sky = null
            level.decodedHub = null
            level.decodedSky = null
            level.requested.set(false)
        }
        spriteToolkit = null
    }

    private fun disposeSprite(sprite: NativeSprite?) {
        // Only GL sprites own a texture here; other sprite types are left to be collected.
        if (sprite is SpriteGL) try {
            sprite.texture2d.dispose()
        } catch (throwable: Throwable) {
            // a failed dispose is only logged
            System.err.println("[SanctumMap] texture release failed: $throwable")
        }
    }

    /**
     * Created lazily on first request; one thread decodes requests in order.
     */
    private fun executor(): ExecutorService = executor ?: Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "sanctum-map-decode").apply {
            // Daemon so a pending decode never keeps the process alive.
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }.also { executor = it }
}
