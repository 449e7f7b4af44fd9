/*
 * Checks that the vertex buffer built for the modern renderer draws the same triangles as a loc
 * model's legacy face arrays. Each side is reduced to a sorted array of triangle keys, so the
 * comparison does not depend on face order. runOnce drives an offline pass: diffLoc builds every
 * shape and rotation of each requested loc through two paths, and report adds face-count, position
 * and colour differences to the shared Stats object and prints capped lines to stderr. verifyLive
 * runs a similar comparison on each rendered model, adds face-count, UV and per-material checks,
 * and draws its reports from one shared budget. The record and summary pairs keep small histograms
 * and print them as top-N strings.
 */
package com.allabex.game.runetek5.graphics.modern.debug

import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.modern.util.ModernModelBuilder.BuiltModel
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.ColorUtil
import com.allabex.game.runetek5.utils.MathUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Compares the legacy loc model faces against the vertex buffer the modern model builder produces,
 * as order-independent multisets of triangle position (and colour) keys.
 *
 * Enable with `-Dgeodiff=<ids>` (comma list) or `-Dgeodiff=scan` (every loc in the config). Each shape and
 * rotation is built with [ObjectType.getStationaryModel], and also with [ObjectType.getPair] using the wall mask.
 * A diff line prints for any face-count, position or colour mismatch (tagged by shape + rotation).
 */
object GeometryDiff {
    /**
     * This is evaluated once, on first access. It is null when the property is absent, and then
     * runOnce returns without doing anything; trimming lets " scan " still select scan mode.
     */
    private val setting by lazy { System.getProperty("geodiff")?.trim() }
    /**
     * This is set only after both the setting and the loc list are available, so a call made
     * before TypeLists.LOC exists leaves runOnce armed for a later call.
     */
    private var hasRun = false

    /**
     * This caps both the per-model MISMATCH lines printed by report and the number of ids listed
     * in the colour-mismatch summary.
     */
    private const val MAX_REPORTS = 60

    // Function masks: 2048 = wall layer (getPair), 133504 = retain-all (stationary model).
    private const val WALL_MASK = 2048
    private const val RETAIN_MASK = 133504

    fun runOnce(toolkit: AbstractToolkit) {
        if (hasRun) return
        val mode = setting ?: return
        val locList = TypeLists.LOC ?: return
        hasRun = true

        // Scan mode visits ids 0 until locCount. Otherwise the comma list is parsed and entries
        // that are not integers are dropped silently: "12, x,40" gives [12, 40].
        val ids = if (mode.equals("scan", ignoreCase = true)) {
            val n = locCount(locList)
            System.err.println("[GeoDiff] scanning all $n locs")
            IntArray(n) { it }
        } else {
            mode.split(",").mapNotNull { it.trim().toIntOrNull() }.toIntArray()
        }
        // The list is empty when no entry parses, or in scan mode when locCount returns 0.
        if (ids.isEmpty()) {
            System.err.println("[GeoDiff] nothing to scan (geodiff=$mode)")
            return
        }

        val start = System.nanoTime()
        System.err.println("[GeoDiff] ==== start (${ids.size} locs) ====")
        for (id in ids) {
            // A throw from one loc's lookup or diff counts as a build error and the loop moves on,
            // so one bad loc cannot end the scan. buildErrors also counts getStationaryModel
            // failures caught inside diffLoc.
            try { diffLoc(toolkit, locList.list(id), id) } catch (_: Throwable) { stat.buildErrors++ }
        }
        // Integer division by one million truncates the elapsed nanoseconds to whole milliseconds.
        val ms = (System.nanoTime() - start) / 1_000_000
        // The MISMATCH counters count models, while the loc figures in parentheses are set sizes.
        // A loc that diverges in several shapes or rotations therefore counts once in those
        // figures.
        System.err.println(
            "[GeoDiff] ==== end in ${ms}ms — models=${stat.models} meshBuilt=${stat.meshBuilt} " +
                "legacyCapture=${stat.legacyCapture} countMISMATCH=${stat.mismatches} (locs=${stat.mismatchLocs.size}) " +
                "posMISMATCH=${stat.posMismatches} (locs=${stat.posMismatchLocs.size}) " +
                "colourMISMATCH=${stat.colourMismatches} (locs=${stat.colourMismatchLocs.size}) " +
                "posSkipped=${stat.posSkipped} colourSkipped=${stat.colourSkipped} buildErrors=${stat.buildErrors} " +
                "pairModels=${stat.pairModels} pairErrors=${stat.pairErrors} ===="
        )
        if (stat.colourMismatchLocs.isNotEmpty()) {
            // The ids are sorted ascending and cut to MAX_REPORTS before printing.
            System.err.println("[GeoDiff] colour-mismatching locs: ${stat.colourMismatchLocs.sorted().take(MAX_REPORTS).joinToString(",")}")
        }
        if (stat.mismatchNames.isNotEmpty()) {
            System.err.println("[GeoDiff] diverging locs by name (${stat.mismatchNames.size}):")
            // The entries are "id:name" strings sorted lexically and printed six per line for at
            // most 40 lines, so at most 240 names appear.
            stat.mismatchNames.sorted().chunked(6).take(40).forEach { System.err.println("[GeoDiff]   ${it.joinToString(" | ")}") }
        }
    }

    /**
     * Checks one live model against its built mesh in four stages: face count, first-vertex UV per
     * face, per-material face counts, then the position-key multiset. Only UV, material and stale
     * reports spend liveBudget; face-count reports have their own cap of 10. This method also
     * feeds contrastHist with the model's contrast.
     */
    @JvmStatic
    fun verifyLive(model: ModelGL, built: BuiltModel) {
        // Shared report budget; once spent, live checks stop entirely.
        if (liveBudget <= 0) return
        // Face-count check on every live model.
        liveCountChecked++
        contrastHist[model.contrast.toInt()] = (contrastHist[model.contrast.toInt()] ?: 0) + 1
        // renderedFaceCount is the legacy face count, so a positive delta means the mesh has extra
        // faces.
        if (built.faceCount != model.renderedFaceCount) {
            liveCountMismatch++
            if (liveCountReported++ < 10) {
                System.err.println(
                    "[LiveDiff] FACECOUNT mesh=${built.faceCount} legacy=${model.renderedFaceCount} " +
                        "delta=${built.faceCount - model.renderedFaceCount} mask=${model.functionMask} yaw=${model.modernYaw} " +
                        "src=${built.sourceFaceCount} skips[bb=${built.skipBillboardHidden} rt=${built.skipRenderType} " +
                        "bv=${built.skipInvalidVertex} tr=${built.skipTransparent} mat=${built.skipMaterialFiltered}]"
                )
            }
        }

        // UV check: the mesh UV of each face's first vertex must match the legacy textureU/V for the same face.
        val tu = model.textureU; val tv = model.textureV; val faT = model.facesA
        if (tu != null && tv != null && faT != null) {
            // Each vertex takes a 40-byte stride and each face is three consecutive vertices, so
            // face f starts at byte f*120. Offsets 24 and 28 from there hold the first vertex's U
            // and V floats.
            val data = ByteBuffer.wrap(built.vertexData).order(ByteOrder.nativeOrder())
            var uvBad = 0
            val stride = 40
            // Only faces present in both models are checked, and mesh face f is paired with legacy
            // face f by position in the arrays. The staleness check below, by contrast, ignores
            // order.
            val faces = minOf(built.faceCount, model.renderedFaceCount)
            for (f in 0 until faces) {
                // facesA gives the first vertex slot of face f as an unsigned 16-bit value, which
                // indexes textureU/textureV directly. Slots beyond those arrays are skipped rather
                // than counted.
                val slot = faT[f].toInt() and 0xFFFF
                if (slot >= tu.size) continue
                val mu = data.getFloat(f * 3 * stride + 24)
                val mv = data.getFloat(f * 3 * stride + 28)
                // Each coordinate has a 0.01 tolerance: a mesh U of 0.504 against a legacy 0.5
                // passes, while 0.52 counts as bad.
                if (kotlin.math.abs(mu - tu[slot]) > 0.01f || kotlin.math.abs(mv - tv[slot]) > 0.01f) uvBad++
            }
            if (uvBad > 0) {
                liveUvMismatch++
                if (liveUvReported++ < 8) {
                    // Each printed UV report uses one unit of the shared budget.
                    liveBudget--
                    val s0 = faT[0].toInt() and 0xFFFF
                    System.err.println(
                        "[LiveDiff] UV mismatch on $uvBad/$faces faces  " +
                            "mesh=(%.3f,%.3f) legacy=(%.3f,%.3f) mask=${model.functionMask}".format(
                                data.getFloat(24),
                                data.getFloat(28),
                                if (s0 < tu.size) tu[s0] else -1f, if (s0 < tv.size) tv[s0] else -1f
                            )
                    )
                }
            }
        }

        // Staleness: are the built faces the same multiset as the current legacy geometry?
        val legacy = legacyFaceKeys(model, model.renderedFaceCount) ?: return
        // The yaw is masked to 14 bits (0..16383) to index the sine and cosine tables, which
        // rotates the mesh into the frame of the legacy vertices. If legacyFaceKeys returned null
        // just above, verifyLive has already returned, and the material check is skipped as well.
        val mesh = meshFaceKeys(built, model.modernYaw and 0x3FFF)
        val onlyLegacy = subtractMultiset(legacy, mesh) // missing from the mesh
        val onlyMesh = subtractMultiset(mesh, legacy)   // only in the mesh
        // This counts the models that reached the multiset comparison.
        liveChecked++
        // Material check: per-material face counts of the legacy model vs the mesh batches.
        run {
            val legacyMat = HashMap<Int, Int>()
            // Legacy faces are tallied by material over renderedFaceCount faces. If facesMaterial
            // is null the map stays empty, and every material in the mesh batches then counts as
            // divergent.
            model.facesMaterial?.let { fm -> for (f in 0 until model.renderedFaceCount) { val mid = fm[f].toInt(); legacyMat[mid] = (legacyMat[mid] ?: 0) + 1 } }
            val meshMat = HashMap<Int, Int>()
            // Each batch adds indices/3 triangles; a batch with 36 indices adds 12 faces to its
            // material id.
            for (b in built.batches) meshMat[b.materialId] = (meshMat[b.materialId] ?: 0) + b.indices.size / 3
            val keys = legacyMat.keys union meshMat.keys
            // A material id found on only one side is compared against 0, so it always diverges.
            val diverge = keys.count { (legacyMat[it] ?: 0) != (meshMat[it] ?: 0) }
            if (diverge > 0) {
                liveMaterialMismatch++
                if (liveMatReported++ < 10) {
                    liveBudget--
                    System.err.println(
                        "[LiveDiff] MATERIAL mismatch: legacy=${legacyMat.toSortedMap()} mesh=${meshMat.toSortedMap()} " +
                            "faces=${model.renderedFaceCount}"
                    )
                }
            }
        }
        // The material check has already run, so a model whose positions all match can still have
        // reported a material mismatch.
        if (onlyLegacy == 0 && onlyMesh == 0) return
        liveStale++
        if (liveReported++ >= 15) return  // flood guard
        // liveStale counts every stale model, but liveReported stops the printing after 15.
        liveBudget--
        System.err.println(
            "[LiveDiff] STALE modernBuilt: meshFaces=${built.faceCount} legacyFaces=${model.renderedFaceCount} " +
                "missingFromMesh=$onlyLegacy extraInMesh=$onlyMesh yaw=${model.modernYaw} mask=${model.functionMask}"
        )
    }

    /**
     * Formats the live counters as one line; reading them does not reset them.
     */
    @JvmStatic
    fun liveSummary(): String =
        "live[countChecked=$liveCountChecked countBad=$liveCountMismatch deepChecked=$liveChecked stale=$liveStale matBad=$liveMaterialMismatch uvBad=$liveUvMismatch]"

    // Ground-chunk census keyed by material presence, combine mode, VBO and data presence.
    private val groundHist = HashMap<String, Int>()

    /**
     * Adds one ground chunk to the histogram. For example, mat=5, combine=2, vbo=0, hasData=true
     * increments the key "mattex/comb2/vboN/dataY"; any negative mat gives "matnone" and any
     * nonzero vbo gives "vboY".
     */
    @JvmStatic
    fun recordGround(mat: Int, combine: Int, vbo: Int, hasData: Boolean) {
        val k = "mat${if (mat >= 0) "tex" else "none"}/comb$combine/vbo${if (vbo != 0) "Y" else "N"}/data${if (hasData) "Y" else "N"}"
        groundHist[k] = (groundHist[k] ?: 0) + 1
    }

    /**
     * Prints the five most frequent keys as key followed by "x" and the count, for example
     * "ground[mattex/comb2/vboN/dataYx7]". Ties come out in HashMap iteration order.
     */
    @JvmStatic
    fun groundSummary(): String = "ground" + groundHist.entries.sortedByDescending { it.value }.take(5).joinToString(",", "[", "]") { "${it.key}x${it.value}" }

    /**
     * This map is filled by both recordContrast and verifyLive, so contrastSummary mixes the two
     * sources.
     */
    private val contrastHist = HashMap<Int, Int>()

    @JvmStatic
    fun recordContrast(c: Int) { contrastHist[c] = (contrastHist[c] ?: 0) + 1 }

    /**
     * Prints the six most frequent contrast values in the same key-x-count form as groundSummary.
     */
    @JvmStatic
    fun contrastSummary(): String = "contrast" + contrastHist.entries.sortedByDescending { it.value }.take(6).joinToString(",", "[", "]") { "${it.key}x${it.value}" }
    /**
     * UV, material and stale reports each decrement this; once it reaches 0, verifyLive returns at
     * once and updates no counters.
     */
    private var liveBudget = 4000
    private var liveChecked = 0
    private var liveStale = 0
    private var liveReported = 0
    private var liveMaterialMismatch = 0
    private var liveMatReported = 0
    private var liveCountChecked = 0
    private var liveCountMismatch = 0
    private var liveCountReported = 0
    private var liveUvMismatch = 0
    private var liveUvReported = 0

    /**
     * Assumes every archive but the last holds archiveFileCapacity files. For 10 archives of
     * capacity 256 with 100 files in the last, the result is 9*256+100 = 2404. A null resource or
     * zero archives gives 0.
     */
    private fun locCount(locList: ObjectTypeList): Int {
        val cacheResource = locList.configResource ?: return 0
        val last = cacheResource.archiveCount - 1
        if (last < 0) return 0
        val capacity = SharedConfigsType.OBJECTS.archiveFileCapacity()
        return last * capacity + cacheResource.getArchiveFileCount(last)
    }

    /**
     * Builds two models for every shape and each of four rotations. A type with null shapes
     * contributes nothing and is not counted.
     */
    private fun diffLoc(toolkit: AbstractToolkit, type: ObjectType, locId: Int) {
        val shapes = type.shapes ?: return
        for (rawShape in shapes) {
            val shape = rawShape.toInt()
            for (rotation in 0..3) {
                // Stationary model built with the retain-all mask.
                val consumer = try {
                    // A throw here counts as a build error, and continue also skips the getPair
                    // path for this rotation.
                    type.getStationaryModel(toolkit, RETAIN_MASK, shape, rotation, null)
                } catch (_: Throwable) {
                    stat.buildErrors++
                    continue
                }
                // A result that is not a ModelGL is skipped without being counted, and the getPair
                // path for this rotation is skipped with it.
                val gl = consumer as? ModelGL ?: continue
                report(locId, shape, rotation, gl, type.name)

                // Diff the getPair path (wall mask) separately.
                val pairModel = try {
                    // The mainObject of the pair is taken. A null pair or a result that is not a
                    // ModelGL is ignored silently, while a throw counts as a pair error.
                    type.getPair(
                        toolkit, WALL_MASK, shape, rotation, null, null, 0, 0, 0,
                        false, null
                    )?.mainObject as? ModelGL
                } catch (_: Throwable) {
                    stat.pairErrors++
                    null
                }
                if (pairModel != null) report(locId, shape, rotation, pairModel, type.name, viaPair = true)
            }
        }
    }

    /**
     * One instance is shared by runOnce, report, legacyFaceKeys and dumpColourDetail, and it is
     * never reset.
     */
    private val stat = Stats()

    private class Stats {
        var models = 0
        var meshBuilt = 0
        var legacyCapture = 0
        var mismatches = 0          // face-COUNT mismatch
        var posMismatches = 0       // position multiset mismatch
        var posSkipped = 0
        var colourMismatches = 0    // per-face colour multiset mismatch
        var colourSkipped = 0
        var buildErrors = 0
        // This counts the MISMATCH lines attempted and is compared against MAX_REPORTS.
        var reported = 0
        val mismatchLocs = HashSet<Int>()
        val posMismatchLocs = HashSet<Int>()
        val colourMismatchLocs = HashSet<Int>()
        // This limits dumpColourDetail to three dumps.
        var colourDumps = 0
        // This keeps each missing-array message to a single print, keyed by the array name.
        val nullReasons = HashSet<String>()
        val mismatchNames = HashSet<String>() // "id:name" of any loc with a count, position or colour mismatch
        var pairModels = 0
        var pairErrors = 0
    }

    /**
     * A model with no modernBuilt counts as legacyCapture and is not compared. Otherwise position
     * keys are compared, and colour keys are compared only when the legacy position keys were
     * available.
     */
    private fun report(locId: Int, shape: Int, rotation: Int, model: ModelGL, locName: String, viaPair: Boolean = false) {
        stat.models++
        if (viaPair) stat.pairModels++
        val built = model.modernBuilt
        val legacyDrawn = model.renderedFaceCount
        val tag = "loc=$locId shape=$shape rot=$rotation"
        if (built == null) {
            stat.legacyCapture++
            return
        }
        stat.meshBuilt++
        val delta = built.faceCount - legacyDrawn

        // Position check: compare the mesh faces and the legacy faces as order-independent multisets of keys.
        var posNote = ""
        val legacyKeys = legacyFaceKeys(model, legacyDrawn)
        val meshKeys = meshFaceKeys(built, model.modernYaw and 0x3FFF)
        // A null here skips the colour check too, and in that case colourSkipped is not
        // incremented.
        if (legacyKeys == null) {
            stat.posSkipped++
        } else {
            val missingFromMesh = subtractMultiset(legacyKeys, meshKeys)
            val extraInMesh = subtractMultiset(meshKeys, legacyKeys)
            if (missingFromMesh > 0 || extraInMesh > 0) {
                stat.posMismatches++
                stat.posMismatchLocs.add(locId)
                posNote = " POS missingFromMesh=$missingFromMesh extraInMesh=$extraInMesh"
            }
            // Colour check: does the mesh recolour any face vs the legacy pipeline?
            val legacyCol = legacyColourKeys(model, legacyDrawn)
            val meshCol = meshColourKeys(built, model.modernYaw and 0x3FFF)
            if (legacyCol == null) {
                stat.colourSkipped++
            } else {
                val cMiss = subtractMultiset(legacyCol, meshCol)
                val cExtra = subtractMultiset(meshCol, legacyCol)
                if (cMiss > 0 || cExtra > 0) {
                    stat.colourMismatches++
                    stat.colourMismatchLocs.add(locId)
                    // posNote also carries the colour note, so a colour-only mismatch still prints
                    // a MISMATCH line; only the missing-side count is shown.
                    posNote += " COLOUR differing=$cMiss"
                    dumpColourDetail(locId, shape, rotation, model, built, legacyDrawn)
                }
            }
        }

        // A model with only a position or colour mismatch still records its name, but it does not
        // raise mismatches or mismatchLocs, which track face-count deltas alone.
        if (delta == 0 && posNote.isEmpty()) return  // counts, positions and colours all match
        if (delta != 0) { stat.mismatches++; stat.mismatchLocs.add(locId) }
        stat.mismatchNames.add("$locId:$locName")
        // The post-increment lets the first MAX_REPORTS mismatching models print. Later ones still
        // update every counter.
        if (stat.reported++ >= MAX_REPORTS) return
        System.err.println(
            "[GeoDiff] $tag '$locName' MISMATCH meshFaces=${built.faceCount} legacyFaces=$legacyDrawn " +
                "delta=$delta$posNote srcFaces=${built.sourceFaceCount} skips[billboard=${built.skipBillboardHidden} " +
                "renderType=${built.skipRenderType} badVertex=${built.skipInvalidVertex} transparent=${built.skipTransparent} " +
                "matFilter=${built.skipMaterialFiltered}] bb[seen=${built.billboardsSeen} uid=${built.billboardsWithUid} " +
                "oor=${built.billboardsOutOfRange}] yaw=${model.modernYaw}"
        )
    }

    /**
     * Gives one key per legacy face and returns them sorted, so subtractMultiset can walk the
     * array. The key sums the three vertex hashes, so faces ABC and BCA get the same key. Faces
     * whose vertices resolve out of range are dropped, so the array can be shorter than faceCount.
     */
    private fun legacyFaceKeys(model: ModelGL, faceCount: Int, includeColour: Boolean = false): LongArray? {
        // Null-guard the arrays the loop indexes so a partially-built loc reports instead of NPE-ing.
        val missing: String? = when {
            model.facesA == null -> "facesA"; model.facesB == null -> "facesB"; model.facesC == null -> "facesC"
            model.verticesX == null -> "verticesX"; model.verticesY == null -> "verticesY"; model.verticesZ == null -> "verticesZ"
            else -> null
        }
        if (missing != null) {
            if (stat.nullReasons.add(missing)) System.err.println("[GeoDiff] legacy arrays unavailable: $missing is null (numFaces=${model.numFaces} renderedFaceCount=${model.renderedFaceCount} maxDepth=${model.maxDepth} numNormals=${model.numNormals})")
            return null
        }
        val fa = model.facesA!!; val fb = model.facesB!!; val fc = model.facesC!!
        val vx = model.verticesX!!; val vy = model.verticesY!!; val vz = model.verticesZ!!
        val triangles = model.triangles
        val vertexNormalIndices = model.vertexNormalIndices
        val maxDepth = model.maxDepth
        val numNormals = model.numNormals
        // When both arrays are present, face indices are slots and this builds a reverse map. The
        // entries triangles[v] until triangles[v+1] hold slot+1 values for vertex v, and a stored
        // 0 becomes -1, which is excluded. A slot listed under several vertices keeps the last
        // one. Unlisted slots stay -1, so faces that use them are dropped. triangles must hold
        // maxDepth+1 entries.
        val slotToVertex: IntArray? = if (triangles != null && vertexNormalIndices != null) IntArray(numNormals) { -1 }.also { m ->
            for (v in 0 until maxDepth) {
                val start = triangles[v]; val end = triangles[v + 1]
                for (k in start until end) { val s = (vertexNormalIndices[k].toInt() and 0xFFFF) - 1; if (s in 0 until numNormals) m[s] = v }
            }
        } else null
        // Without the map, face indices are used directly as vertex indices.
        val direct = slotToVertex == null
        // The colour arrays are only required in colour mode.
        if (includeColour) {
            val m: String? = when {
                model.facesColor == null -> "facesColor"
                model.facesMaterial == null -> "facesMaterial"
                model.facesAlpha == null -> "facesAlpha"
                else -> null
            }
            // Any missing colour array makes the whole result null, so colour is counted as
            // skipped rather than compared against defaults.
            if (m != null) { if (stat.nullReasons.add(m)) System.err.println("[GeoDiff] colour arrays unavailable: $m is null"); return null }
        }
        val facesColor = model.facesColor
        val facesMaterial = model.facesMaterial
        val facesAlpha = model.facesAlpha
        val ambient = model.ambient
        val keys = ArrayList<Long>(faceCount)
        for (f in 0 until faceCount) {
            val va = legacyVertexOf(direct, numNormals, slotToVertex, fa[f].toInt() and 0xFFFF)
            val vb = legacyVertexOf(direct, numNormals, slotToVertex, fb[f].toInt() and 0xFFFF)
            val vc = legacyVertexOf(direct, numNormals, slotToVertex, fc[f].toInt() and 0xFFFF)
            if (va < 0 || vb < 0 || vc < 0 || va >= maxDepth || vb >= maxDepth || vc >= maxDepth) continue
            // The sum is commutative, and Long overflow wraps, which changes nothing for equality.
            var key = hashVertex(vx[va], vy[va], vz[va]) +
                hashVertex(vx[vb], vy[vb], vz[vb]) +
                hashVertex(vx[vc], vy[vc], vz[vc])
            if (includeColour) {
                val hsl = if (facesColor != null) facesColor[f].toInt() and 0xFFFF else 0
                val material: Short = facesMaterial?.get(f) ?: -1
                val rsAlpha: Byte = facesAlpha?.get(f) ?: 0
                // Legacy vertex colour: the HSL conversion with its low byte replaced by 0xFF - rsAlpha.
                val vertexColourWord = model.hslToRgb(hsl.toShort(), material, ambient, rsAlpha)
                // For example, rsAlpha 0x40 gives r = 0xBF, which replaces the colour word's low
                // byte.
                val r = 0xFF - (rsAlpha.toInt() and 0xFF)
                val legacyVertexRgba = (vertexColourWord and 0xFF.inv()) or r
                // Colour is folded in as key*31 + rgba, the same rule the mesh side uses, so equal
                // position and colour produce equal keys.
                key = key * 31 + legacyVertexRgba
            }
            keys.add(key)
        }
        return keys.toLongArray().also { it.sort() }
    }

    /**
     * Positions are read as floats at offsets 0, 4 and 8 of each 40-byte vertex and truncated
     * toward zero to Int. They are rotated about the vertical axis by yaw in 14-bit fixed point,
     * then hashed the same way as the legacy side. vertexData must hold at least faceCount*120
     * bytes.
     */
    private fun meshFaceKeys(built: BuiltModel, yaw: Int, includeColour: Boolean = false): LongArray {
        val stride = 40
        val data = ByteBuffer.wrap(built.vertexData).order(ByteOrder.nativeOrder())
        val sin = if (yaw == 0) 0 else MathUtils.SINE[yaw]
        // 16384 is 1.0 in the 14-bit fixed point undone by shr 14, so yaw 0 gives the identity
        // rotation without a table lookup.
        val cos = if (yaw == 0) 16384 else MathUtils.COSINE[yaw]
        val faceCount = built.faceCount
        val keys = LongArray(faceCount)
        for (f in 0 until faceCount) {
            var ax = 0; var ay = 0; var az = 0
            var bx = 0; var by = 0; var bz = 0
            var cx = 0; var cy = 0; var cz = 0
            for (v in 0 until 3) {
                val off = f * 3 * stride + v * stride
                // Rotate the mesh position by the model's yaw before hashing.
                val lx = data.getFloat(off).toInt()
                val ly = data.getFloat(off + 4).toInt()
                val lz = data.getFloat(off + 8).toInt()
                val rx: Int; val ry: Int; val rz: Int
                // y is left unchanged. Arithmetic shr floors: with cos=16384 and sin=0, lx=-5
                // gives (16384*-5) shr 14 = -5, but a product of -3 would give -1, not 0.
                if (yaw == 0) { rx = lx; ry = ly; rz = lz } else { rx = (cos * lx + sin * lz) shr 14; ry = ly; rz = (cos * lz - sin * lx) shr 14 }
                when (v) { 0 -> { ax = rx; ay = ry; az = rz }; 1 -> { bx = rx; by = ry; bz = rz }; else -> { cx = rx; cy = ry; cz = rz } }
            }
            var key = hashVertex(ax, ay, az) + hashVertex(bx, by, bz) + hashVertex(cx, cy, cz)
            if (includeColour) {
                // The four colour bytes of the first vertex packed as (b0<<24)|(b1<<16)|(b2<<8)|b3.
                val co = f * 3 * stride + 32
                val rgba = ((built.vertexData[co].toInt() and 0xFF) shl 24) or
                    ((built.vertexData[co + 1].toInt() and 0xFF) shl 16) or
                    ((built.vertexData[co + 2].toInt() and 0xFF) shl 8) or
                    (built.vertexData[co + 3].toInt() and 0xFF)
                // This folds the colour in the same way as the legacy side.
                key = key * 31 + rgba
            }
            keys[f] = key
        }
        return keys.also { it.sort() }
    }

    /** Same multiset compare as [legacyFaceKeys] but including the per-face colour in the key — a delta here is a
     *  recolour the mesh introduces. */
    private fun legacyColourKeys(model: ModelGL, faceCount: Int): LongArray? = legacyFaceKeys(model, faceCount, includeColour = true)
    /**
     * Mesh counterpart of legacyColourKeys, built by meshFaceKeys with colour folded into each
     * key.
     */
    private fun meshColourKeys(built: BuiltModel, yaw: Int): LongArray = meshFaceKeys(built, yaw, includeColour = true)

    /**
     * When a loc's per-face colour multiset diverges, dump up to 4 sample faces whose mesh colour differs from the
     * legacy one: the legacy RGBA, HSL, material and alpha, the luminance index into the current `hslToRgb` table
     * and the table entry there, and the mesh RGB with its index in that table (-1 if absent). Capped at 3 locs.
     */
    private fun dumpColourDetail(locId: Int, shape: Int, rotation: Int, model: ModelGL, built: BuiltModel, legacyDrawn: Int) {
        // The check runs before the increment, so the first three calls dump.
        if (stat.colourDumps++ >= 3) return
        val fa = model.facesA ?: return; val fb = model.facesB ?: return; val fc = model.facesC ?: return
        val vx = model.verticesX ?: return; val vy = model.verticesY ?: return; val vz = model.verticesZ ?: return
        val triangles = model.triangles
        val vertexNormalIndices = model.vertexNormalIndices
        val maxDepth = model.maxDepth
        val numNormals = model.numNormals
        val slotToVertex: IntArray? = if (triangles != null && vertexNormalIndices != null) IntArray(numNormals) { -1 }.also { m ->
            for (v in 0 until maxDepth) {
                val start = triangles[v]; val end = triangles[v + 1]
                for (k in start until end) { val s = (vertexNormalIndices[k].toInt() and 0xFFFF) - 1; if (s in 0 until numNormals) m[s] = v }
            }
        } else null
        val direct = slotToVertex == null
        // Position-keyed legacy colours.
        val legacy = HashMap<Long, IntArray>() // key -> [packedRgba, hsl, rsMaterial, alpha]
        for (f in 0 until legacyDrawn) {
            val va = dumpVertexOf(direct, numNormals, slotToVertex, fa[f].toInt() and 0xFFFF)
            val vb = dumpVertexOf(direct, numNormals, slotToVertex, fb[f].toInt() and 0xFFFF)
            val vc = dumpVertexOf(direct, numNormals, slotToVertex, fc[f].toInt() and 0xFFFF)
            if (va < 0 || vb < 0 || vc < 0 || va >= maxDepth || vb >= maxDepth || vc >= maxDepth) continue
            val hsl = model.facesColor?.let { it[f].toInt() and 0xFFFF } ?: 0
            val mat: Short = model.facesMaterial?.get(f) ?: -1
            val alpha: Byte = model.facesAlpha?.get(f) ?: 0
            val packed = model.hslToRgb(hsl.toShort(), mat, model.ambient, alpha)
            val key = hashVertex(vx[va], vy[va], vz[va]) + hashVertex(vx[vb], vy[vb], vz[vb]) + hashVertex(vx[vc], vy[vc], vz[vc])
            // When several legacy faces share a position key, each overwrites the last, so only
            // the final face's colour is kept for comparison.
            legacy[key] = intArrayOf(packed, hsl, mat.toInt(), alpha.toInt() and 0xFF)
        }
        val yaw = model.modernYaw and 0x3FFF
        val sin = if (yaw == 0) 0 else MathUtils.SINE[yaw]
        val cos = if (yaw == 0) 16384 else MathUtils.COSINE[yaw]
        val stride = 40
        val data = ByteBuffer.wrap(built.vertexData).order(ByteOrder.nativeOrder())
        var shown = 0
        val faceCount = built.faceCount
        for (f in 0 until faceCount) {
            // Stops after four printed samples.
            if (shown >= 4) break
            var ax = 0; var ay = 0; var az = 0
            var bx = 0; var by = 0; var bz = 0
            var cx = 0; var cy = 0; var cz = 0
            for (v in 0 until 3) {
                val off = f * 3 * stride + v * stride
                val lx = data.getFloat(off).toInt(); val ly = data.getFloat(off + 4).toInt(); val lz = data.getFloat(off + 8).toInt()
                val rx: Int; val ry: Int; val rz: Int
                if (yaw == 0) { rx = lx; ry = ly; rz = lz } else { rx = (cos * lx + sin * lz) shr 14; ry = ly; rz = (cos * lz - sin * lx) shr 14 }
                when (v) { 0 -> { ax = rx; ay = ry; az = rz }; 1 -> { bx = rx; by = ry; bz = rz }; else -> { cx = rx; cy = ry; cz = rz } }
            }
            val key = hashVertex(ax, ay, az) + hashVertex(bx, by, bz) + hashVertex(cx, cy, cz)
            // Mesh faces whose position key has no legacy face are skipped.
            val l = legacy[key] ?: continue
            val co = f * 3 * stride + 32
            val meshRgba = ((built.vertexData[co].toInt() and 0xFF) shl 24) or
                ((built.vertexData[co + 1].toInt() and 0xFF) shl 16) or
                ((built.vertexData[co + 2].toInt() and 0xFF) shl 8) or (built.vertexData[co + 3].toInt() and 0xFF)
            // The comparison is against the raw hslToRgb word, without the low-byte alpha
            // replacement that legacyFaceKeys applies, so a difference in that byte alone can
            // print a sample.
            if (meshRgba == l[0]) continue  // matched — not the divergent sample, skip
            val ramp = ColorUtil.getHslToRgb()
            // adjustLuminance of the face's HSL and the model's ambient gives the table index used
            // on the legacy side. Its entry prints as -1 when it is out of range or the table is
            // absent.
            val legacyLumIdx = ModelGL.adjustLuminance(l[1], model.ambient)
            val legacyInRampAt = ramp?.getOrNull(legacyLumIdx) ?: -1
            // Dropping the low byte leaves the top three colour bytes as a 24-bit RGB to search
            // for in the table; indexOf gives -1 when it is absent.
            val meshRgb = meshRgba ushr 8
            val meshIdx = ramp?.indexOf(meshRgb) ?: -1
            System.err.println(
                "[GeoDiff-COLOUR] loc=%d shape=%d rot=%d face=%d legacy=0x%08X mesh=0x%08X | hsl=%d material=%d rsAlpha=%d ambient=%d legacyIdx=%d table[legacyIdx]=0x%06X meshRgb=0x%06X meshIdxInTable=%d"
                    .format(locId, shape, rotation, f, l[0], meshRgba, l[1], l[2], l[3], model.ambient.toInt(), legacyLumIdx, legacyInRampAt, meshRgb, meshIdx)
            )
            shown++
        }
    }

    /** Count of elements in sorted [a] not matched in sorted [b] (multiset difference). */
    private fun subtractMultiset(a: LongArray, b: LongArray): Int {
        // Two-pointer merge over ascending arrays. For a=[1,2,2,5] and b=[2,3,5]: 1 is missing, 2
        // matches, the second 2 is missing against 3, j moves on, and 5 matches, giving 2.
        // Unsorted input gives meaningless counts.
        var i = 0; var j = 0; var missing = 0
        while (i < a.size) {
            when {
                j >= b.size -> { missing++; i++ }
                a[i] == b[j] -> { i++; j++ }
                a[i] < b[j] -> { missing++; i++ }
                else -> j++
            }
        }
        return missing
    }

    /**
     * Returns -1 for slots at or past numNormals, and the map yields -1 for unmapped slots.
     * Callers drop faces with any negative vertex.
     */
    private fun legacyVertexOf(direct: Boolean, numNormals: Int, slotToVertex: IntArray?, slot: Int): Int =
        if (direct) slot else if (slot < numNormals) slotToVertex!![slot] else -1

    /**
     * Base-31 polynomial hash of x, y and z from a fixed seed; the Long multiplication wraps on
     * overflow, and keys only need to be equal for equal inputs.
     */
    private fun hashVertex(x: Int, y: Int, z: Int): Long {
        var h = 1125899906842597L
        h = h * 31 + x
        h = h * 31 + y
        h = h * 31 + z
        return h
    }

    /**
     * Same slot rule as legacyVertexOf, used only by dumpColourDetail.
     */
    private fun dumpVertexOf(direct: Boolean, numNormals: Int, slotToVertex: IntArray?, slot: Int): Int =
        if (direct) slot else if (slot < numNormals) slotToVertex!![slot] else -1
}
