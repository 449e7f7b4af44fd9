/*
 * Writes render diagnostics to standard error when the render.visualdiag system property is true.
 * It compares a modern built model against the legacy ModelGL for the same mesh, and it also logs
 * individual draws. built records a BuiltModel under the mesh's identity hash, and legacy later
 * removes that record to compare face sets, so for a given mesh built must run first or legacy
 * logs nothing. Faces count as green when they are untextured and their palette colour is strongly
 * green. Those faces drive optional per-vertex geometry dumps, and counters plus dedup sets cap
 * how much output is produced.
 */
package com.allabex.game.runetek5.graphics.modern.util

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialType
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.model.billboard.BillboardType
import com.allabex.game.runetek5.graphics.model.billboard.BillboardTypeList
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.utils.ColorUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

object ModelVisualDiagnostics {
    /**
     * Each property is read once when the object initialises, so changing it later at runtime has
     * no effect.
     */
    private val enabled = java.lang.Boolean.getBoolean("render.visualdiag")
    private val greenFaces = java.lang.Boolean.getBoolean("render.visualdiag.green")
    /**
     * Takes a comma-separated list of face counts where entries that are not numbers are dropped,
     * so "12, x,40" gives {12,40}; a missing property gives an empty set.
     */
    private val faceCounts =
        (System.getProperty("render.visualdiag.faces") ?: "")
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .toSet()
    /**
     * Defaults to 300 and is clamped to 1..10000; buildLines and drawLines are each capped by it
     * separately.
     */
    private val limit =
        System.getProperty("render.visualdiag.limit")
            ?.toIntOrNull()
            ?.coerceIn(1, 10_000)
            ?: 300
    /**
     * Keyed by System.identityHashCode of the mesh, which Java does not guarantee to be unique, so
     * a later build can replace an entry from another mesh with the same code.
     */
    private val builds = ConcurrentHashMap<Int, ModernModelBuilder.BuiltModel>()
    /**
     * Build ids already logged; each id is reported at most once per process.
     */
    private val seenGeometry = ConcurrentHashMap.newKeySet<Long>()
    private val seenDraws = ConcurrentHashMap.newKeySet<String>()
    private val buildLines = AtomicInteger()
    private val drawLines = AtomicInteger()
    /**
     * Defaults to 24 and is clamped to 1..1000; it caps legacy and draw geometry lines
     * independently.
     */
    private val geometryLimit =
        System.getProperty("render.visualdiag.geometrylimit")
            ?.toIntOrNull()
            ?.coerceIn(1, 1_000)
            ?: 24
    private val legacyGeometryLines = AtomicInteger()
    private val drawGeometryLines = AtomicInteger()

    fun built(
        mesh: Mesh,
        built: ModernModelBuilder.BuiltModel,
        materials: MaterialProvider?,
    ) {
        // Cheap early exit before the green scan, which walks every face.
        if (!enabled || buildLines.get() >= limit) {
            return
        }

        val green =
            if (greenFaces) {
                green(mesh.facesColor, mesh.facesMaterial, mesh.numFaces, mesh.facesAlpha, mesh.faceRenderType)
            } else {
                emptyList()
            }
        // Only meshes with billboards, green faces or a face count listed in
        // render.visualdiag.faces are logged.
        val meaningful =
            (mesh.billboards?.isNotEmpty() == true) ||
                green.isNotEmpty() ||
                mesh.numFaces in faceCounts
        // The dedup add happens before the counter increment, so repeated ids never use up the
        // budget. The incrementAndGet recheck catches threads that all passed the earlier get
        // check at the same time.
        if (!meaningful || !seenGeometry.add(built.id) || buildLines.incrementAndGet() > limit) {
            return
        }

        // Stored only for builds that are actually logged, so legacy reports only on those.
        builds[System.identityHashCode(mesh)] = built
        val accepted = built.acceptedFaces.toHashSet()
        val anchors =
            (mesh.billboards ?: emptyArray())
                .take(24)
                .joinToString(";") { billboard ->
                    val face = billboard.appliesOnFace
                    // type is null when the billboard id is not in the cache yet, which prints
                    // typeReady=false and nulls for every type field.
                    val type = BillboardTypeList.BILLBOARD_CACHE.get(billboard.billboardId) as? BillboardType
                    // Looks up the material only when materialId is 0 or more; any exception from
                    // getMaterial becomes null instead of aborting the log line.
                    val material: MaterialType? =
                        type?.takeIf { it.materialId >= 0 }?.let { billboardType ->
                            runCatching { materials?.getMaterial(billboardType.materialId) }.getOrNull()
                        }
                    buildString {
                        append("id=").append(billboard.billboardId)
                        append(",face=").append(face)
                        append(",typeReady=").append(type != null)
                        append(",hidden=").append(type?.hasUid)
                        append(",emitted=").append(accepted.contains(face))
                        // Masked to unsigned 16 bits, so a stored short of -1 prints as 65535.
                        append(",hsl=").append(mesh.facesColor?.getOrNull(face)?.toInt()?.and(0xffff))
                        append(",faceMat=").append(mesh.facesMaterial?.getOrNull(face))
                        append(",bbMat=").append(type?.materialId)
                        append(",effect=").append(material?.effectId)
                        append(",combiner=").append(material?.effectCombiner)
                        append(",combine=").append(material?.combineMode)
                        append(",shape=").append(type?.shape)
                        append(",stationary=").append(type?.stationary)
                        append(",size=").append(type?.size2d).append('x').append(type?.size3d)
                    }
                }
        // Each batch prints as materialId:triangles, where triangles is the index count divided by
        // 3.
        System.err.println(
            "[ModelVisualBuild] mesh=${System.identityHashCode(mesh)} " +
                "key=${built.id} source=${built.sourceFaceCount} emitted=${built.faceCount} " +
                "billboards=${built.billboardsSeen} hidden=${built.skipBillboardHidden} " +
                "outOfRange=${built.billboardsOutOfRange} " +
                "materials=${built.batches.joinToString(",") { "${it.materialId}:${it.indices.size / 3}" }} " +
                "green=$green anchors=[$anchors]",
        )
    }

    fun legacy(
        mesh: Mesh,
        model: ModelGL,
        sortedFaces: IntArray,
    ) {
        if (!enabled) {
            return
        }
        // Removing the entry means each build is compared at most once; without a matching earlier
        // built call this returns.
        val built = builds.remove(System.identityHashCode(mesh)) ?: return
        // Uses > rather than >=, so the build that brought buildLines up to exactly limit still
        // gets its legacy line.
        if (buildLines.get() > limit) {
            return
        }

        // Only the first renderedFaceCount entries of sortedFaces count as rendered by the legacy
        // path.
        val actual = sortedFaces.take(model.renderedFaceCount).toHashSet()
        val expected = built.acceptedFaces.toHashSet()
        // extraBuilt lists faces the modern build accepted but legacy did not render, and
        // missingBuilt lists the reverse; each shows at most 24 in ascending order.
        System.err.println(
            "[ModelVisualLegacy] mesh=${System.identityHashCode(mesh)} model=${System.identityHashCode(model)} " +
                "key=${built.id} legacy=${model.renderedFaceCount}/${model.numFaces} " +
                "billboards=${model.billboardCount} " +
                "extraBuilt=${(expected - actual).sorted().take(24)} " +
                "missingBuilt=${(actual - expected).sorted().take(24)}",
        )

        // Same get-then-increment pattern as the build counter, so concurrent callers cannot push
        // the line count past geometryLimit.
        if (greenFaces && legacyGeometryLines.get() < geometryLimit) {
            val details = legacyGeometry(mesh, model, sortedFaces, built)
            if (details.isNotEmpty() && legacyGeometryLines.incrementAndGet() <= geometryLimit) {
                System.err.println("[ModelVisualGeometry] key=${built.id} source=${mesh.numFaces} $details")
            }
        }
    }

    fun draw(
        model: ModelGL,
        matrix: Matrix43,
    ) {
        if (!enabled || drawLines.get() >= limit) {
            return
        }

        val green =
            if (greenFaces) {
                // Uses renderedFaceCount and passes no render types, so every draw-side green
                // entry prints type=0.
                green(model.facesColor, model.facesMaterial, model.renderedFaceCount, model.facesAlpha)
            } else {
                emptyList()
            }
        val meaningful =
            model.billboardCount != 0 ||
                green.isNotEmpty() ||
                model.numFaces in faceCounts
        // The origin is truncated to whole units, so repeat draws at the same truncated position
        // and face count are logged only once.
        val key = "${model.modernBuilt?.id}:${model.renderedFaceCount}:${matrix.xD.toInt()}:${matrix.yD.toInt()}:${matrix.zD.toInt()}"
        if (!meaningful || !seenDraws.add(key) || drawLines.incrementAndGet() > limit) {
            return
        }

        // Logs at most 24 billboards; a missing effect or surface array prints null fields instead
        // of failing.
        val billboards =
            (0 until min(model.billboardCount, 24)).joinToString(";") { index ->
                val effect = model.billboardEffects?.getOrNull(index)
                val surface = model.billboardSurfaces?.getOrNull(index)
                "face=${effect?.appliesOnFace},mat=${effect?.materialId}," +
                    "stationary=${effect?.stationary},argb=${surface?.diffuseColor?.toUInt()?.toString(16)}," +
                    "shape=${effect?.shape}"
            }
        System.err.println(
            "[ModelVisualDraw] model=${System.identityHashCode(model)} key=${model.modernBuilt?.id} " +
                "origin=${matrix.xD},${matrix.yD},${matrix.zD} " +
                "legacy=${model.renderedFaceCount}/${model.numFaces} " +
                "animated=${model.animatedPoseSnapshot} verticesGrouped=${model.vertexGroups != null} " +
                "mask=${model.functionMask} preference=${model.preferenceFlags} " +
                "colorRevision=${model.modernColorRevision} " +
                "materials=${model.facesMaterial
                    ?.take(model.renderedFaceCount)
                    ?.groupingBy { it }
                    ?.eachCount()} " +
                "green=$green billboards=[$billboards]",
        )

        // Geometry is dumped only for draws that actually contain green faces.
        if (greenFaces && green.isNotEmpty() && drawGeometryLines.get() < geometryLimit) {
            val details = drawGeometry(model)
            if (details.isNotEmpty() && drawGeometryLines.incrementAndGet() <= geometryLimit) {
                System.err.println(
                    "[ModelVisualGeometryDraw] model=${System.identityHashCode(model)} " +
                        "key=${model.modernBuilt?.id} origin=${matrix.xD},${matrix.yD},${matrix.zD} $details",
                )
            }
        }
    }

    /**
     * Maps each normal slot to its vertex. triangles holds run offsets, so the slots for vertex v
     * are entries runs[v] until runs[v+1] of vertexNormalIndices, stored 1-based. For example,
     * runs [0,2,3] and slots [1,3,2] give [0,1,0]. Slots that no run reaches stay -1.
     */
    private fun slotVertices(model: ModelGL): IntArray {
        val result = IntArray(model.numNormals) { -1 }
        val runs = model.triangles ?: return result
        val slots = model.vertexNormalIndices ?: return result
        for (vertex in 0 until min(model.maxDepth, runs.size - 1)) {
            val end = min(runs[vertex + 1], slots.size)
            for (slotIndex in runs[vertex] until end) {
                // A stored 0 becomes -1 and ends that vertex's run early.
                val slot = (slots[slotIndex].toInt() and 0xFFFF) - 1
                if (slot < 0) {
                    break
                }
                if (slot in result.indices) {
                    result[slot] = vertex
                }
            }
        }
        return result
    }

    /**
     * When several faces share a slot, the highest face index wins because later faces overwrite
     * earlier ones.
     */
    private fun slotOwners(model: ModelGL): IntArray {
        val result = IntArray(model.numNormals) { -1 }
        for (face in 0 until model.numFaces) {
            for (slot in faceSlots(model, face)) {
                if (slot in result.indices) {
                    result[slot] = face
                }
            }
        }
        return result
    }

    /**
     * Indices are read as unsigned 16-bit values; a missing array or an out-of-range face gives -1
     * for that corner.
     */
    private fun faceSlots(
        model: ModelGL,
        face: Int,
    ): IntArray =
        intArrayOf(
            model.facesA?.getOrNull(face)?.toInt()?.and(0xFFFF) ?: -1,
            model.facesB?.getOrNull(face)?.toInt()?.and(0xFFFF) ?: -1,
            model.facesC?.getOrNull(face)?.toInt()?.and(0xFFFF) ?: -1,
        )

    /**
     * Returns null when any coordinate array is missing or the vertex is out of range, which
     * includes -1 from failed lookups.
     */
    private fun point(
        xs: IntArray?,
        ys: IntArray?,
        zs: IntArray?,
        vertex: Int,
    ): DoubleArray? {
        val x = xs?.getOrNull(vertex) ?: return null
        val y = ys?.getOrNull(vertex) ?: return null
        val z = zs?.getOrNull(vertex) ?: return null
        return doubleArrayOf(x.toDouble(), y.toDouble(), z.toDouble())
    }

    /**
     * Missing points print as "?".
     */
    private fun pointsText(points: List<DoubleArray?>): String = points.joinToString("/") { it?.joinToString(",") ?: "?" }

    /**
     * Returns the squared length of the cross product of the two edges, which is four times the
     * squared triangle area. For (0,0,0),(1,0,0),(0,1,0) the cross is (0,0,1) and the result is
     * "1.0". A value of 0 means the triangle is degenerate.
     */
    private fun areaSquared(points: List<DoubleArray?>): String {
        val a = points.getOrNull(0) ?: return "?"
        val b = points.getOrNull(1) ?: return "?"
        val c = points.getOrNull(2) ?: return "?"
        val ux = b[0] - a[0]
        val uy = b[1] - a[1]
        val uz = b[2] - a[2]
        val vx = c[0] - a[0]
        val vy = c[1] - a[1]
        val vz = c[2] - a[2]
        val cx = uy * vz - uz * vy
        val cy = uz * vx - ux * vz
        val cz = ux * vy - uy * vx
        return (cx * cx + cy * cy + cz * cz).toString()
    }

    /**
     * For each slot, prints the face that owns it and that face's colour from hslToRgb. A slot of
     * -1 yields face -1 and "?" because every getOrNull misses.
     */
    private fun ownerColours(
        model: ModelGL,
        slots: IntArray,
        owners: IntArray,
    ): String =
        slots.joinToString(",") { slot ->
            val face = owners.getOrNull(slot) ?: -1
            val hsl = model.facesColor?.getOrNull(face)
            val alpha: Byte = model.facesAlpha?.getOrNull(face) ?: 0
            val material: Short = model.facesMaterial?.getOrNull(face) ?: -1
            val rgba =
                if (hsl == null) {
                    "?"
                } else {
                    model.hslToRgb(hsl, material, model.ambient, alpha).toUInt().toString(16)
                }
            "$face:$rgba"
        }

    /**
     * Traces up to four green source faces through three paths: the original mesh positions, the
     * legacy model's slot-to-vertex positions and the built vertex buffer.
     */
    private fun legacyGeometry(
        mesh: Mesh,
        model: ModelGL,
        sortedFaces: IntArray,
        built: ModernModelBuilder.BuiltModel,
    ): String {
        val greenFaceIds =
            green(
                mesh.facesColor,
                mesh.facesMaterial,
                mesh.numFaces,
                mesh.facesAlpha,
                mesh.faceRenderType,
            )
                .mapNotNull { it.substringBefore(':').toIntOrNull() }
                .take(4)
        if (greenFaceIds.isEmpty()) {
            return ""
        }
        // Inverts sortedFaces so a source face maps to its legacy position. Faces that legacy
        // dropped stay -1, and faceSlots then returns all -1.
        val sourceToModel = IntArray(mesh.numFaces) { -1 }
        for (i in 0 until min(model.numFaces, sortedFaces.size)) {
            val source = sortedFaces[i]
            if (source in sourceToModel.indices) {
                sourceToModel[source] = i
            }
        }
        val vertices = slotVertices(model)
        val owners = slotOwners(model)
        // Floats are read in native byte order, so vertexData must have been written that way too.
        val bytes = ByteBuffer.wrap(built.vertexData).order(ByteOrder.nativeOrder())
        return greenFaceIds.joinToString(";") { source ->
            val face = sourceToModel[source]
            val sourceVertices =
                intArrayOf(
                    mesh.facesA?.getOrNull(source)?.toInt()?.and(0xFFFF) ?: -1,
                    mesh.facesB?.getOrNull(source)?.toInt()?.and(0xFFFF) ?: -1,
                    mesh.facesC?.getOrNull(source)?.toInt()?.and(0xFFFF) ?: -1,
                )
            val sourcePoints =
                sourceVertices.map { vertex ->
                    point(mesh.verticesX, mesh.verticesY, mesh.verticesZ, vertex)
                }
            val slots = faceSlots(model, face)
            val legacyVertices = slots.map { slot -> vertices.getOrNull(slot) ?: -1 }
            val legacyPoints =
                legacyVertices.map { vertex ->
                    point(model.verticesX, model.verticesY, model.verticesZ, vertex)
                }
            // The built buffer stores three consecutive vertices per accepted face, in
            // acceptedFaces order; -1 means the face was not emitted.
            val builtFace = built.acceptedFaces.indexOf(source)
            val builtPoints =
                List(3) { vertex ->
                    // Built vertices are 40 bytes apart; the position floats come first.
                    val offset = (builtFace * 3 + vertex) * 40
                    // Needs 12 bytes for the three position floats; anything outside the buffer
                    // prints as "?".
                    if (builtFace < 0 || offset < 0 || offset + 12 > bytes.limit()) {
                        null
                    } else {
                        doubleArrayOf(
                            bytes.getFloat(offset).toDouble(),
                            bytes.getFloat(offset + 4).toDouble(),
                            bytes.getFloat(offset + 8).toDouble(),
                        )
                    }
                }
            val type: Byte = mesh.faceRenderType?.getOrNull(source) ?: 0
            // Alpha is shown unsigned, so a byte of -1 prints as 255.
            val alpha = mesh.facesAlpha?.getOrNull(source)?.toInt()?.and(0xFF) ?: 0
            "src=$source->model=$face type=$type alpha=$alpha " +
                "srcV=${sourceVertices.joinToString(",")} " +
                "srcPos=${pointsText(sourcePoints)} srcArea=${areaSquared(sourcePoints)} " +
                "slots=${slots.joinToString(",")} legacyV=${legacyVertices.joinToString(",")} " +
                "legacyPos=${pointsText(legacyPoints)} legacyArea=${areaSquared(legacyPoints)} " +
                "builtPos=${pointsText(builtPoints)} builtArea=${areaSquared(builtPoints)} " +
                "slotOwnersRGBA=${ownerColours(model, slots, owners)}"
        }
    }

    /**
     * Unlike legacyGeometry, the face ids here are already model faces, so no source mapping is
     * needed.
     */
    private fun drawGeometry(model: ModelGL): String {
        val greenFaceIds =
            green(model.facesColor, model.facesMaterial, model.renderedFaceCount, model.facesAlpha)
                .mapNotNull { it.substringBefore(':').toIntOrNull() }
                .take(4)
        val vertices = slotVertices(model)
        val owners = slotOwners(model)
        return greenFaceIds.joinToString(";") { face ->
            val slots = faceSlots(model, face)
            val actualVertices = slots.map { slot -> vertices.getOrNull(slot) ?: -1 }
            val points =
                actualVertices.map { vertex ->
                    point(model.verticesX, model.verticesY, model.verticesZ, vertex)
                }
            "face=$face meshFace=${model.meshFaceIndices?.getOrNull(face)} " +
                "slots=${slots.joinToString(",")} vertices=${actualVertices.joinToString(",")} " +
                "pos=${pointsText(points)} area=${areaSquared(points)} " +
                "slotOwnersRGBA=${ownerColours(model, slots, owners)}"
        }
    }

    /**
     * Lists up to 12 faces as face:hsl:rgbHex:alpha=..:type=.. where rgbHex has no leading zeros.
     * Textured faces are skipped. A face counts as green when its palette green channel is at
     * least 100 and more than twice both red and blue: 0x20C040 gives r=32, g=192, b=64 and
     * qualifies. The result is empty when the palette table is null.
     */
    private fun green(
        colours: ShortArray?,
        materials: ShortArray?,
        count: Int,
        alphas: ByteArray? = null,
        types: ByteArray? = null,
    ): List<String> {
        val table = ColorUtil.hslToRgb ?: return emptyList()
        val faces = mutableListOf<String>()
        // When colours is null the loop never runs, so colours is non-null wherever it is indexed
        // below.
        for (face in 0 until min(count, colours?.size ?: 0)) {
            // Only a material of -1 counts as untextured; when the materials array is null, no
            // face is skipped.
            if (materials?.getOrNull(face)?.let { it.toInt() != -1 } == true) {
                continue
            }
            val hsl = colours!![face].toInt() and 0xFFFF
            val rgb = table[hsl]
            val red = rgb ushr 16 and 0xFF
            val green = rgb ushr 8 and 0xFF
            val blue = rgb and 0xFF
            if (green < 100 || green <= red * 2 || green <= blue * 2) {
                continue
            }

            faces +=
                "$face:$hsl:${rgb.toUInt().toString(16)}" +
                    ":alpha=${alphas?.getOrNull(face)?.toInt()?.and(0xFF) ?: 0}" +
                    ":type=${types?.getOrNull(face) ?: 0}"
            // Stops at 12 entries, which also bounds the later geometry dumps that take the first
            // four.
            if (faces.size == 12) {
                break
            }
        }
        return faces
    }
}
