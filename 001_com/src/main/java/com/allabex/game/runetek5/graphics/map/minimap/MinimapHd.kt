/*
 * Keeps an HD minimap floor sprite in step with the current map region. Each update call compares
 * the region, scene, toolkit, dimensions, plane and epoch with the snapshot it last acted on. On a
 * change it submits a decode job through work. Later calls take the decoded pixels and stage them.
 * pumpUpload turns staged pixels into the published floor, either in one upload or in bands
 * written into the previous floor's reused GL texture. Only epoch is atomic, and the other fields
 * are plain shared state, so update, invalidate and pumpUpload are expected on one caller thread,
 * with update staging before pumpUpload publishes.
 */
package com.allabex.game.runetek5.graphics.map.minimap

import com.allabex.game.runetek5.graphics.map.worldmap.SanctumMapGeometry
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapArt
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.graphics.texture.OpenGl2DImageTexture
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmField
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * HD minimap floor, decoded from world map art on a background thread and uploaded on the render thread.
 */
object MinimapHd {

    /**
     * Only the first 16 messages reach stderr; after that the counter keeps decrementing and log
     * prints nothing.
     */
    private var logBudget = 16
    private fun log(message: String) {
        if (logBudget-- > 0) System.err.println("[MinimapHd] $message")
    }

    /**
     * A missing property reads as null, which does not equal "false", so HD is on unless the
     * property is explicitly "false" in any case.
     */
    private val enabled = !System.getProperty("minimap.hd").equals("false", ignoreCase = true)

    /** Bumped by [invalidate]; jobs and results from an older epoch are never published. */
    private val epoch = AtomicLong()
    /**
     * Snapshot of what update last acted on; region, scene and toolkit are compared by identity,
     * dimensions by equality.
     */
    private var observedEpoch = -1L
    private var observedRegion: MapRegion? = null
    private var observedScene: Scene? = null
    private var observedToolkit: AbstractToolkit? = null
    private var observedDimensions: MinimapArtRaster.Region? = null
    private var observedPlane = -1
    /**
     * The job submitted for the observed state; null while the region is ineligible.
     */
    private var current: Job? = null

    /** The currently published HD floor sprite, if any. */
    private var floor: NativeSprite? = null
    /** The published floor whose art already paints locations; see [hidesLocsAt]. */
    private var paintedFloor: NativeSprite? = null

    /** Decoded pixels waiting to be uploaded by [pumpUpload]. */
    private var staged: MinimapArtRaster.Pixels? = null
    /**
     * Paired with staged so pumpUpload can check the pixels still belong to current and to the
     * live epoch.
     */
    private var stagedJob: Job? = null

    /** Reused visibility mask; the submitted job keeps a reference to it. */
    private var visibleScratch = BooleanArray(0)

    /**
     * When non-zero, a staged crop is uploaded incrementally, at most this many rows per [pumpUpload] call;
     * zero keeps the one-shot upload.
     */
    @JvmField
    var bandRows = 0
    /** The previous floor's texture, kept for reuse as the target of the next banded upload. */
    private var spareFloor: NativeSprite? = null
    /**
     * Toolkit that owns spareFloor; a spare from another toolkit is never reused for banding.
     */
    private var spareToolkit: AbstractToolkit? = null
    private var spareWidth = 0
    private var spareHeight = 0
    /**
     * Texture being filled band by band; bandJob is the job it is filled for, and bandRow is the
     * next row to write.
     */
    private var bandTarget: NativeSprite? = null
    private var bandJob: Job? = null
    private var bandRow = 0
    /**
     * A fully written band target waiting for pumpUpload to publish it.
     */
    private var bandDone: NativeSprite? = null
    /**
     * Increments once per submitted job, so jobs created in the same epoch still differ.
     */
    private var serial = 0L

    /**
     * A single daemon thread at minimum priority, so decoding never keeps the JVM alive and runs
     * one job at a time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "minimap-hd-decode").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }

    private val work = LatestMinimapWork(executor, ::decode)

    fun hasStagedUpload() = staged != null

    /** Whether the latest submission has settled, so a bake will not capture a floor that is still decoding. */
    fun bakeReady() = decodeSettled

    /**
     * False from a submission or invalidate until update takes a result for the current job, or
     * until the region turns ineligible.
     */
    private var decodeSettled = true

    /**
     * A new epoch makes observedEpoch stale, so the next update counts as changed and resubmits;
     * pixels already staged are dropped at once.
     */
    fun invalidate() {
        epoch.incrementAndGet()
        work.invalidate()
        staged = null
        stagedJob = null
        decodeSettled = false
    }

    /**
     * Returns true when pixels are staged and ready for pumpUpload; on an ineligible region it
     * returns whether a floor existed before the call.
     */
    fun update(toolkit: AbstractToolkit, region: MapRegion, plane: Int): Boolean {
        val scene = region.scene
        val base = region.baseCoordinates
        val dimensions = MinimapArtRaster.Region(
            baseX = base.x,
            baseY = base.y,
            tilesX = region.sceneSizeX,
            tilesY = region.sceneSizeY
        )
        // The long product avoids Int overflow. A 104x104 scene (10816 tiles) qualifies, and so
        // does 256x256 (exactly 65536), but 257x256 does not.
        val eligible = enabled && plane == 0 && scene != null && !region.loadingType.constructedMap() &&
            !MapRegion.visualizeClippedTilesOnMinimap &&
            dimensions.tilesX > 0 && dimensions.tilesY > 0 &&
            dimensions.tilesX.toLong() * dimensions.tilesY <= 65536L
        val changed = observedEpoch != epoch.get() ||
            observedRegion !== region || observedScene !== scene || observedToolkit !== toolkit ||
            observedDimensions != dimensions || observedPlane != plane

        if (!eligible) {
            // Reports whether an HD floor existed before this call.
            val cleared = floor != null
            // Repeated ineligible calls with nothing changed and no job pending skip the cleanup
            // and log only once.
            if (changed || current != null) {
                discardFloor(toolkit)
                current = null
                work.invalidate()
                staged = null
                stagedJob = null
                decodeSettled = true
                observe(toolkit, region, scene, dimensions, plane)
                log("classic base=${base.x},${base.y} plane=$plane (disabled, instance, floor, or unsupported size)")
            }
            return cleared
        }

        // Steady state: the same region is still decoding, or its result is already staged.
        if (!changed && current != null) {
            val job = current ?: return false
            // Staged pixels keep this returning true until pumpUpload consumes them.
            if (staged != null) return true
            if (!toolkit.readyForRendering()) return false
            // A null result returns false with current kept, so the next unchanged call polls the
            // same job again.
            val result = work.take(job) ?: return false
            if (job.epoch != epoch.get() || observedToolkit !== toolkit ||
                observedRegion !== region || observedScene !== scene) return false
            // Marked settled even when decoding produced nothing, so bakeReady does not wait
            // forever on a region without art.
            decodeSettled = true
            val pixels = result.value
            if (pixels == null) {
                log("classic base=${base.x},${base.y} plane=0 (missing art, calibration, coverage, or decoded tiles)")
                return false
            }
            staged = pixels
            stagedJob = job
            return true
        }

        // The observed state changed: drop the old floor and submit a fresh decode.
        discardFloor(toolkit)
        work.invalidate()
        staged = null
        stagedJob = null
        decodeSettled = false
        observe(toolkit, region, scene, dimensions, plane)
        val tileCount = dimensions.tilesX * dimensions.tilesY
        // The mask is row-major. On a 104-tile-wide region, tile (3, 2) sits at index 2*104+3 =
        // 211.
        if (visibleScratch.size != tileCount) visibleScratch = BooleanArray(tileCount)
        for (tileY in 0 until dimensions.tilesY) {
            for (tileX in 0 until dimensions.tilesX) {
                visibleScratch[tileY * dimensions.tilesX + tileX] =
                    region.settingsBits.isVisible(0, 0, tileX, tileY)
            }
        }
        serial++
        val job = Job(observedEpoch, serial, dimensions, visibleScratch)
        current = job
        work.submit(job)
        // Nothing is staged yet, so the caller sees no new floor from this call.
        return false
    }

    /** Uploads staged pixels. Returns true once a new floor has been published. */
    fun pumpUpload(toolkit: AbstractToolkit): Boolean {
        val pixels = staged ?: return false
        val job = stagedJob ?: return false
        if (!toolkit.readyForRendering()) return false
        // Pixels from an older epoch, an older job or another toolkit are discarded rather than
        // uploaded.
        if (job.epoch != epoch.get() || current !== job || observedToolkit !== toolkit) {
            staged = null
            stagedJob = null
            return false
        }

        if (bandRows > 0) {
            // false means more rows remain, true means the texture is complete, and null means
            // banding is not possible, so the code falls back to a one-shot upload.
            val done = try {
                pumpBand(toolkit, pixels, job)
            } catch (exception: Exception) {
                // Drop any partial band and retry as one ordinary upload.
                log("banded upload failed (${exception.javaClass.simpleName}); uploading in one go")
                // The partial target is disposed only when the spare it came from belongs to this
                // toolkit.
                if (spareToolkit === toolkit) dispose(bandTarget)
                bandTarget = null
                bandJob = null
                null
            }
            when (done) {
                false -> return false
                true -> {
                    staged = null
                    stagedJob = null
                    // A finished band always sets bandDone first; the null check guards the
                    // publish step.
                    val sprite = bandDone ?: return false
                    bandDone = null
                    floor = sprite
                    paintedFloor = if (pixels.paintsLocs) sprite else null
                    log(
                        "ready base=${job.region.baseX},${job.region.baseY} plane=0 crop=${pixels.width}x${pixels.height} " +
                            "mapped=${pixels.coveredTiles}/${job.region.tilesX * job.region.tilesY} (banded)"
                    )
                    return true
                }
                null -> Unit // could not band; fall through to a single upload
            }
        }

        // Cleared before the upload, so a failed upload is not retried on the next call.
        staged = null
        stagedJob = null
        val sprite = try {
            toolkit.createNativeSprite(pixels.argb, pixels.width, pixels.width, pixels.height)
        } catch (exception: Exception) {
            log("classic base=${job.region.baseX},${job.region.baseY} plane=0 (upload ${exception.javaClass.simpleName})")
            return false
        }
        // The region could have been reset while the texture was being created.
        if (job.epoch != epoch.get() || current !== job) {
            dispose(sprite)
            return false
        }
        dispose(floor)
        floor = sprite
        paintedFloor = if (pixels.paintsLocs) sprite else null
        log(
            "ready base=${job.region.baseX},${job.region.baseY} plane=0 crop=${pixels.width}x${pixels.height} " +
                "mapped=${pixels.coveredTiles}/${job.region.tilesX * job.region.tilesY}"
        )
        return true
    }

    /**
     * Returns the floor only while it still matches the exact toolkit, region, scene and epoch it
     * was built for, and only for plane 0.
     */
    fun floorForBake(toolkit: AbstractToolkit, region: MapRegion, plane: Int): NativeSprite? =
        floor?.takeIf { enabled && plane == 0 && observedToolkit === toolkit &&
            observedRegion === region && observedScene === region.scene && observedEpoch == epoch.get() }

    /**
     * True only when the bake uses the floor whose art already paints locations and the point lies
     * in the hub area given by SanctumMapGeometry.
     */
    fun hidesLocsAt(bakeFloor: NativeSprite?, x: Int, y: Int): Boolean =
        bakeFloor != null && bakeFloor === paintedFloor && SanctumMapGeometry.inHub(x, y)

    private fun observe(
        toolkit: AbstractToolkit,
        region: MapRegion,
        scene: Scene?,
        dimensions: MinimapArtRaster.Region,
        plane: Int,
    ) {
        observedEpoch = epoch.get()
        observedRegion = region
        observedScene = scene
        observedToolkit = toolkit
        observedDimensions = dimensions
        observedPlane = plane
    }

    /** Detaches the floor. With banding on GL its texture is kept as a spare for the next crop instead of
     * being deleted. */
    private fun discardFloor(toolkit: AbstractToolkit) {
        // A floor from another toolkit is forgotten without disposal, because its texture is not
        // this toolkit's to delete.
        if (observedToolkit === toolkit) {
            val old = floor
            // A floor is kept as a spare only when banding is on, the floor is a GL sprite, and no
            // band is in progress; otherwise its texture is deleted.
            if (bandRows > 0 && old is SpriteGL && bandTarget == null) {
                val previous = spareFloor
                // The displaced spare is deleted unless it is the same sprite or belongs to
                // another toolkit.
                if (previous != null && previous !== old && spareToolkit === toolkit) {
                    dispose(previous)
                }
                spareFloor = old
                spareToolkit = toolkit
                spareWidth = old.spriteWidth
                spareHeight = old.spriteHeight
            } else {
                dispose(old)
            }
        }
        floor = null
        paintedFloor = null
    }

    /** Upload at most [bandRows] rows. Returns null when no spare GL texture of the right size is available. */
    private fun pumpBand(
        toolkit: AbstractToolkit,
        pixels: MinimapArtRaster.Pixels,
        job: Job,
    ): Boolean? {
        // Band state left over from another toolkit is dropped without disposal.
        if (spareToolkit !== toolkit) {
            spareFloor = null
            spareToolkit = null
            bandTarget = null
        }
        var target = bandTarget
        // A band target left over from another job is only reused when its size matches this crop.
        if (target != null && bandJob !== job &&
            ((target as SpriteGL).spriteWidth != pixels.width || target.spriteHeight != pixels.height)) {
            dispose(target)
            bandTarget = null
            target = null
        }
        // Starting a new job resets bandRow to 0, whether it reuses the old target or claims the
        // spare.
        if (target == null || bandJob !== job) {
            if (target == null) {
                val spare = spareFloor as? SpriteGL
                // A missing or wrong-size spare is deleted, and null makes the caller upload in
                // one go. The first banded crop after startup therefore always takes the one-shot
                // path.
                if (spare == null || spareWidth != pixels.width || spareHeight != pixels.height) {
                    spareFloor?.let(::dispose)
                    spareFloor = null
                    return null
                }
                spareFloor = null
                target = spare
            }
            bandTarget = target
            bandJob = job
            bandRow = 0
        }
        // With bandRows = 32 and a crop 100 rows high, the calls write 32, 32, 32 and 4 rows, so
        // the fourth call returns true.
        val rows = minOf(bandRows, pixels.height - bandRow)
        // Copies exactly rows*width pixels, starting at the first pixel of bandRow.
        val band = pixels.argb.copyOfRange(bandRow * pixels.width, (bandRow + rows) * pixels.width)
        val texture = (target as SpriteGL).texture2d
        target.updateTextureRegion(
            0,
            OpenGl2DImageTexture.paddedRow(bandRow, texture.singleLength, texture.length),
            pixels.width,
            rows,
            band,
            pixels.width
        )
        bandRow += rows
        // False means more rows remain; pumpUpload returns false and resumes at bandRow on its
        // next call.
        if (bandRow < pixels.height) return false
        bandDone = target
        bandTarget = null
        bandJob = null
        return true
    }

    /**
     * Only GL sprites own a texture to free; other sprite kinds are left alone.
     */
    private fun dispose(sprite: NativeSprite?) {
        (sprite as? SpriteGL)?.texture2d?.dispose()
    }

    /**
     * Runs on the decode thread. Sanctum art wins wherever it covers the region, and any exception
     * becomes null, which update logs as missing art.
     */
    private fun decode(job: Job): MinimapArtRaster.Pixels? = try {
        if (SanctumMinimapArt.covers(job.region)) SanctumMinimapArt.render(job.region) else decodeSurface(job)
    } catch (_: Exception) {
        null
    }

    private fun decodeSurface(job: Job): MinimapArtRaster.Pixels? = try {
        // The pack, coverage and placements must all be present before any pixels are produced.
        val pack = WorldMapArt.pack(400)
        val coverage = WorldMapArt.coverage()
        val mapping = placements
        // Only decode when pack and coverage describe the same grid at scale 400 with 4 pixels per tile.
        if (pack == null || coverage == null || mapping == null || pack.scale != 400 ||
            pack.originX != coverage.originX || pack.originY != coverage.originY ||
            pack.tilesX != coverage.tilesX || pack.tilesY != coverage.tilesY ||
            pack.width != pack.tilesX * 4 ||
            pack.height != pack.tilesY * 4) {
            null
        } else {
            MinimapArtRaster.render(job.region, job.visible, mapping, MinimapHdDecodeSurfaceClosure(pack, coverage))
        }
    } catch (_: Exception) {
        null
    }

    // Loaded once from the bundled resource; null when it is missing or malformed.
    private val placements: List<MinimapArtRaster.Placement>? by lazy {
        try {
            MinimapHd::class.java.getResourceAsStream("/worldmap/hd/placements.json")
                ?.bufferedReader(Charsets.UTF_8)?.use { reader -> parsePlacements(reader.readText()) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Any require failure throws IllegalArgumentException, and a missing key makes getValue throw;
     * placements then catches it and stays null. A valid file has 1 to 64 sections, each with nine
     * integer fields.
     */
    internal fun parsePlacements(text: String): List<MinimapArtRaster.Placement> {
        val root = Json.parseToJsonElement(text).jsonObject
        require(root["schema"]?.jsonPrimitive?.content == "worldmap-placement-fixture-v1")
        require(root["filenamePrefix"]?.jsonPrimitive?.content == "main")
        val sections = root.getValue("sections").jsonArray.map { section ->
            val fields = section.jsonObject
            fun value(name: String) = fields.getValue(name).jsonPrimitive.int
            MinimapArtRaster.Placement(
                value("plane"), value("gameMinX"), value("gameMinY"), value("gameMaxX"), value("gameMaxY"),
                value("mapMinX"), value("mapMinY"), value("mapMaxX"), value("mapMaxY")
            )
        }
        require(sections.isNotEmpty() && sections.size <= 64)
        return sections
    }

    /**
     * epoch is taken from the snapshot at submission, so results are compared against the live
     * epoch. visible is the shared scratch array, not a copy.
     */
    private data class Job(
        val epoch: Long,
        val serial: Long,
        val region: MinimapArtRaster.Region,
        val visible: BooleanArray,
    )
}
