package com.allabex.game.runetek5.graphics.modern.debug

import com.obnoria.bot.Bot
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.client.menu.MenuInteraction
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.modern.grass.Foliage
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.movement.collision.BandRasterizer
import com.allabex.game.runetek5.movement.collision.GroundHeight
import com.allabex.game.runetek5.movement.collision.LocFootprints
import com.allabex.game.runetek5.movement.collision.ModelSampler
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.ground.Ground
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot

object MotionTest {
    private var pointerX: Int = 0
    private var pointerY: Int = 0

    /**
     * Picks a menu entry by text off the live menu, exactly as a click would,
     * then closes the menu if it is still open.
     * Aiming RMB does not open the menu (mouse-look), so require it open.
     */
    private fun pickMenu(action: String, requireOpen: Boolean = true): String {
        // Checked before reading entries, since a click on a closed menu would act on stale
        // entries.
        if (requireOpen && !MiniMenu.isOpen) return "no menu open (aimed RMB keeps mouse-look)"
        val entries = mutableListOf<MiniMenuEntry>()
        var node: Node? = MiniMenu.entryList.first
        // The walk ends at the first node that is not an entry, which covers the end of the list.
        while (node is MiniMenuEntry) {
            entries.add(node)
            node = MiniMenu.entryList.next()
        }
        val names = entries.map { stripTags(it.action) }
        val match = entries.firstOrNull { stripTags(it.action).equals(action, ignoreCase = true) }
        val result = if (match == null) {
            "no '$action' among ${names.joinToString("/")} (open=${MiniMenu.isOpen})"
        } else {
            MenuInteraction.processMenuclick(match, pointerX, pointerY)
            "picked '${stripTags(match.action)} ${stripTags(match.targetName ?: "")}'" +
                " of ${names.size} (open=${MiniMenu.isOpen})"
        }
        // Closed after the report is built, so the report shows the state right after the click.
        if (MiniMenu.isOpen) MiniMenu.close()
        return result
    }

    /**
     * Drops markup such as colour tags so that action text compares as plain words.
     */
    private fun stripTags(text: String): String = text.replace(Regex("<[^>]*>"), "").trim()

    /**
     * Dumps, for each nearby blocking object, the collision faces inside the
     * band grouped by material with their height and reach ranges, followed by
     * a footprint profile over the sampled band tops.
     */
    private fun models(radius: Int) {
        val player = PlayerUpdate.MY_PLAYER ?: return
        val region = Resource.mapRegion ?: return
        val scene = region.scene ?: return
        val surface = scene.getSurfaceTiles().getOrNull(player.plane) ?: return
        val ground = scene.surfaceHeightmap.getOrNull(player.plane) ?: return
        val toolkit = Renderers.activeToolkit ?: return
        val types = region.getLoctypeList()
        val base = region.getBaseCoordinates()
        val ppos = player.getAbsolutePosition().coords
        // Floor, not truncation, so a negative coordinate lands on the tile below it: 1300 gives
        // tile 2 and -100 gives tile -1.
        val pcx = floor(ppos.x / 512.0).toInt()
        val pcz = floor(ppos.z / 512.0).toInt()
        // Highest fine-unit coordinate the heightmap accepts. Every height lookup is clamped to
        // 0..maxX, so corners off the map read the edge height. For example, width 4 and tileScale
        // 2 give 15.
        val maxX = (ground.width shl ground.tileScale) - 1
        val maxZ = (ground.length shl ground.tileScale) - 1
        for (x in pcx - radius..pcx + radius) {
            for (z in pcz - radius..pcz + radius) {
                val tile = surface.getOrNull(x)?.getOrNull(z) ?: continue
                for (loc in locsOn(tile)) {
                    val type = types.list(loc.getId()) ?: continue
                    val instance = loc as? SceneGraphEntity ?: continue
                    // Ground decorations block only when the flag is exactly 1. Every other shape
                    // blocks on any nonzero value.
                    val blocks = if (loc.getShape() == ObjectShapes.GROUND_DECORATION.shape) {
                        type.wasdBlocksMovement == 1
                    } else {
                        type.wasdBlocksMovement != 0
                    }
                    // A successful sample leaves this model's arrays in ModelSampler. Every read
                    // below, including topLabel, depends on that.
                    if (!blocks || !ModelSampler.sample(instance, toolkit)) continue
                    val o = instance.getAbsolutePosition().coords
                    val grid = GroundHeight { gx, gz ->
                        ground.getAverageHeight(gx.coerceIn(0, maxX), gz.coerceIn(0, maxZ))
                    }
                    val tree = LocFootprints.isTree(type, loc.getShape())
                    // Rasterize the model once for its floor, then walk the faces
                    // by hand to report each one.
                    val grid2 = BandRasterizer().apply {
                        model(
                            ModelSampler.getPositionsX(), ModelSampler.getPositionsY(),
                            ModelSampler.getPositionsZ(), ModelSampler.getPositionCount(),
                            ModelSampler.getFaces(), ModelSampler.getFaceCount(),
                            o.x, o.y, o.z, grid, o.x - 3 * 512.0, o.z - 3 * 512.0,
                            o.x + 3 * 512.0, o.z + 3 * 512.0, tree,
                        )
                    }
                    // The rasterizer's bottom is negated so it shares the sign of the per-corner
                    // "top" values below.
                    val floor = -grid2.getModelBottom()
                    var counted = 0
                    // Sorted so materials print in ascending id order.
                    val byMaterial = sortedMapOf<Int, DoubleArray>()
                    for (face in 0 until ModelSampler.getFaceCount()) {
                        var fLower = Double.POSITIVE_INFINITY
                        var fUpper = Double.NEGATIVE_INFINITY
                        var fNear = Double.POSITIVE_INFINITY
                        // hypot is never negative, so 0 is a valid starting maximum.
                        var fFar = 0.0
                        for (corner in 0..2) {
                            val vertexIndex = ModelSampler.getFaces()[face * 3 + corner]
                            val lx = ModelSampler.getPositionsX()[vertexIndex]
                            val lz = ModelSampler.getPositionsZ()[vertexIndex]
                            val worldX = (o.x + lx).toInt().coerceIn(0, maxX)
                            val worldZ = (o.z + lz).toInt().coerceIn(0, maxZ)
                            // Positive when the vertex's y is smaller than the ground height
                            // beneath that corner.
                            val top = ground.getAverageHeight(worldX, worldZ).toDouble() -
                                (o.y + ModelSampler.getPositionsY()[vertexIndex])
                            fLower = minOf(fLower, top)
                            fUpper = maxOf(fUpper, top)
                            val from = hypot(
                                ModelSampler.getPositionsX()[vertexIndex].toDouble(),
                                ModelSampler.getPositionsZ()[vertexIndex].toDouble(),
                            )
                            fNear = minOf(fNear, from)
                            fFar = maxOf(fFar, from)
                        }
                        // A face counts when any part of its top range overlaps floor..450.
                        if (fUpper < floor || fLower > 450.0) continue // outside band
                        // A null DUMP_LOC turns off the per-face dump.
                        if (DUMP_LOC != null && loc.getId() == DUMP_LOC) {
                            val corners = (0..2).joinToString(" ") {
                                cornerLabel(face, o, ground, maxX, maxZ, it)
                            }
                            System.err.println("[ModelFace] face=$face mat=${ModelSampler.getFaceMaterials()[face]} $corners")
                        }
                        counted++
                        val s = byMaterial.getOrPut(ModelSampler.getFaceMaterials()[face]) {
                            // Slots are face count, min and max top, then min and max reach.
                            doubleArrayOf(0.0, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                                Double.POSITIVE_INFINITY, 0.0,)
                        }
                        s[0]++
                        s[1] = minOf(s[1], fLower)
                        s[2] = maxOf(s[2], fUpper)
                        s[3] = minOf(s[3], fNear)
                        s[4] = maxOf(s[4], fFar)
                    }
                    System.err.println(
                        "[Models] ${type.name}(${loc.getId()}) tile=${x + base.x},${z + base.y} s${loc.getShape()} faces=${ModelSampler.getFaceCount()} tree=$tree floor=${floor.toInt()} inBand=$counted"
                    )
                    for ((m, s) in byMaterial) {
                        System.err.println(
                            "[Models]   mat=$m leaf=${Foliage.isFoliage(m)} faces=${s[0].toInt()} " +
                                "up=${s[1].toInt()}..${s[2].toInt()} " +
                                "reach=${s[3].toInt()}..${s[4].toInt()}",
                        )
                    }
                    // Footprint profile at each sampled band top.
                    val profile = PROFILE_TOPS.joinToString(" ") {
                        topLabel(o, grid, tree, it)
                    }

                    System.err.println("[Models]   band top: cells/farthest reach  $profile")
                }
            }
        }
    }

    /**
     * Clicks the nearest loc within 8 tiles named [name] that offers [action],
     * through [Bot.clickObject]; falls back to [clickNpc] when there is none.
     * Returns a short report, or null without a player or scene.
     */
    private fun click(name: String, action: String): String? {
        val player = PlayerUpdate.MY_PLAYER ?: return null
        val region = Resource.mapRegion ?: return null
        val scene = region.scene ?: return null
        val surface = scene.getSurfaceTiles()?.getOrNull(player.plane) ?: return null
        val types = region.getLoctypeList()
        val ppos = player.getAbsolutePosition().coords
        val pcx = floor(ppos.x / 512.0).toInt()
        val pcz = floor(ppos.z / 512.0).toInt()
        var bestTile: Triple<GameObject, Int, Int>? = null
        var bestDistance = Int.MAX_VALUE
        for (x in pcx - 8..pcx + 8) {
            for (z in pcz - 8..pcz + 8) {
                val tile = surface.getOrNull(x)?.getOrNull(z) ?: continue
                for (loc in locsOn(tile)) {
                    val type = types.list(loc.getId()) ?: continue
                    val resolved = resolvedLoc(type)
                    if (!resolved.name.equals(name, ignoreCase = true)) continue
                    if (resolved.actions?.any { it.equals(action, ignoreCase = true) } != true) continue
                    // Chebyshev distance in tiles. The strict comparison keeps the first loc found
                    // on a tie.
                    val d = maxOf(abs(x - pcx), abs(z - pcz))
                    if (d < bestDistance) {
                        bestDistance = d
                        bestTile = Triple(loc, x, z)
                    }
                }
            }
        }
        // With no matching loc in range, the same name and action are tried on NPCs.
        val (loc, lx, lz) = bestTile ?: return clickNpc(name, action)
        // The type and its actions were non-null when this loc was chosen in the scan.
        val type = checkNotNull(types.list(loc.getId()))
        val actions = checkNotNull(resolvedLoc(type).actions)
        // Menu options are 1-based. The action matched during the scan, so this is at least 1.
        val option = actions.indexOfFirst { it.equals(action, ignoreCase = true) } + 1
        val base = region.getBaseCoordinates()
        // Tile indices are local to the region, so the base is added to get absolute coordinates.
        Bot.clickObject(loc.getId(), com.obnoria.bot.utils.Tile(base.x + lx, base.y + lz), option)
        return "${loc.getId()} at ${base.x + lx},${base.y + lz} op$option"
    }

    private val DUMP_LOC: Int? = null

    /**
     * Band tops sampled for the footprint profile.
     */
    private val PROFILE_TOPS: IntArray = intArrayOf(-200, 0, 200, 400, 600, 800, 1000, 1200, 1500, 1800)

    /**
     * Profile entry for one band top: the farthest blocked cell at that top
     * and the reach it is compared with, flagged FLARE or GAP.
     */
    private fun topLabel(o: Vector3, grid: GroundHeight, tree: Boolean, top: Int): CharSequence {
        // A fresh rasterizer per top, built with the same arguments as in models().
        val b = BandRasterizer()
        b.model(
            ModelSampler.getPositionsX(), ModelSampler.getPositionsY(),
            ModelSampler.getPositionsZ(), ModelSampler.getPositionCount(),
            ModelSampler.getFaces(), ModelSampler.getFaceCount(),
            o.x, o.y, o.z, grid, o.x - 3 * 512.0, o.z - 3 * 512.0,
            o.x + 3 * 512.0, o.z + 3 * 512.0, tree,
        )
        // -1 means no cell is set at this top.
        var max = -1
        for (px in 0 until b.getDiameter()) {
            for (pz in 0 until b.getDiameter()) if (b.isSet(px, pz, top)) max = maxOf(max, maxOf(px, pz))
        }
        // For example, top 600 with max 5 gives d = 4 + 2 + 5 = 11. FLARE would then need max >=
        // 9.
        val d = (abs(top) / 128 + 2) + max.coerceAtLeast(0)
        val flare = max >= 0 && max >= d - 2
        // Tops of 1400 and above never report GAP, so 1500 and 1800 show only counts.
        val gap = max < 0 && abs(top) < 1400
        val note = when {
            flare -> "FLARE"
            gap -> "GAP"
            else -> ""
        }
        // For example, top 200 with max 5 reads "200:5cells/8".
        return "$top:${max}cells/$d$note"
    }

    /**
     * Ground height under one face corner, with its offset from the model origin.
     */
    private fun cornerLabel(face: Int, o: Vector3, ground: Ground, maxX: Int, maxZ: Int, corner: Int): CharSequence {
        val v = ModelSampler.getFaces()[face * 3 + corner]
        // Truncated toward zero and clamped only at the lookup, matching the per-face loop in
        // models().
        val wx = (o.x + ModelSampler.getPositionsX()[v]).toInt()
        val wz = (o.z + ModelSampler.getPositionsZ()[v]).toInt()
        val at = ground.getAverageHeight(wx.coerceIn(0, maxX), wz.coerceIn(0, maxZ)).toDouble()
        // "rel" is the ground height minus the model origin's y.
        return "${at.toInt()}(${(at - o.y).toInt()} rel)"
    }
}
