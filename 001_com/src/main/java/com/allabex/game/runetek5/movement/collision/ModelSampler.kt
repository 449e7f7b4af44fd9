package com.allabex.game.runetek5.movement.collision

import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.AnimatedGameObject
import com.allabex.game.runetek5.entity.gameobject.AnimatedGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.AnimatedInteractiveObject
import com.allabex.game.runetek5.entity.gameobject.AnimatedWall
import com.allabex.game.runetek5.entity.gameobject.StationaryGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.StationaryInteractiveObject
import com.allabex.game.runetek5.entity.gameobject.StationaryWall
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.model.ModelSM
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.vardomain.VarDomain
import com.allabex.game.runetek5.vardomain.VarProviders

/**
 * Raw access to a scenery model's geometry.
 *
 * The positions buffers hold the model-local vertex positions; [faces] holds the kept
 * triangle corner indices, [FACE_CORNERS] ints per triangle. [sample] returns false for
 * no model or an unsupported model type.
 */
object ModelSampler {
    private const val INITIAL_POSITIONS = 4096
    private const val NO_POSITION = -1
    private const val SHORT_MASK = 0xffff

    /** Render type of an SM face that is not drawn. */
    private const val HIDDEN_FACE = 2

    /** Added to the rotation of a ground-interact object drawn as scenery. */
    private const val DIAGONAL_ROTATION_OFFSET = 4

    /** Corner indices per triangle in [faces]. */
    const val FACE_CORNERS = 3

    /** [resolve] result when no alternative type applies. */
    const val NO_TYPE = -1

    /** [faceMaterials] value for a face with no material. */
    const val NO_MATERIAL = -1

    var positionsX: IntArray = IntArray(INITIAL_POSITIONS)
        private set
    var positionsY: IntArray = IntArray(INITIAL_POSITIONS)
        private set
    var positionsZ: IntArray = IntArray(INITIAL_POSITIONS)
        private set
    var positionCount: Int = 0
        private set

    var faces: IntArray = IntArray(INITIAL_POSITIONS * FACE_CORNERS)
        private set
    var faceCount: Int = 0
        private set
    /**
     * Per-face model material id for the kept [faces]; [NO_MATERIAL] = no material.
     */
    var faceMaterials: IntArray = IntArray(INITIAL_POSITIONS)
        private set

    /** GL only: model vertex index -> model-local position index (-1 if unmapped). */
    private var renderToPosition: IntArray = IntArray(INITIAL_POSITIONS)

    /**
     * The object's hull (model-local position indices + faces with their material ids),
     * or false for no model / an unsupported model type.
     */
    fun sample(entity: SceneGraphEntity, toolkit: AbstractToolkit): Boolean {
        // Both counters are reset before any early return, so a false result leaves no faces or
        // positions from the previous sample.
        faceCount = 0
        positionCount = 0
        val model =
            when (entity) {
                is StationaryWall -> entity.getModel(toolkit, 131072)
                is StationaryInteractiveObject -> entity.getModel(toolkit, 131072)
                is StationaryGroundDecoration -> entity.adjustToFunctionmask(toolkit, 131072)
                is AnimatedWall -> restPose(entity.gameObject, entity, toolkit)
                is AnimatedInteractiveObject -> restPose(entity.activeGameObject, entity, toolkit)
                is AnimatedGroundDecoration -> restPose(entity.gameObject, entity, toolkit)
                else -> null
            } ?: return false
        // The buffers are shared and overwritten by each call; a caller must read them before
        // sampling again.
        return when (model) {
            is ModelGL -> copy(model)
            is ModelSM -> copy(model)
            else -> false
        }
    }

    /**
     * The resolved id of an animated game object. Alternatives resolve against the
     * player var domain; [NO_TYPE] if none applies.
     */
    fun resolve(gameObject: AnimatedGameObject): Int {
        val type = gameObject.loctypelist.list(gameObject.locId)
        if (type.alternativeIds == null) {
            return type.id
        }
        // A null multi-loc means no alternative applies, reported as NO_TYPE rather than the base
        // id.
        return (type.getMultiLoc(VarProviders.PLAYER_VAR_PROVIDER as VarDomain))?.id ?: NO_TYPE
    }

    /**
     * True iff every model id [type] draws for a [shape]-placed object (or every id in
     * [customisedModels], when given) that exists is already cached. A placement with no
     * shape-keyed model list yields true. Does not trigger downloads.
     */
    fun modelsCached(types: ObjectTypeList, type: ObjectType, shape: Int, customisedModels: IntArray?): Boolean {
        // Explicit customised models take priority over the type's shape-keyed list; the placement
        // shape is first mapped to the shape it is drawn with.
        val models = customisedModels ?: modelsOf(type, drawnShape(shape)) ?: return true
        val resource = types.meshResource
        for (model in models) {
            // A model id with no file is ignored rather than counted as uncached.
            if (MODEL_FILE < resource.getGroupCapacity(model) && !resource.isCached(model, MODEL_FILE)) {
                return false
            }
        }
        return true
    }

    private fun modelsOf(type: ObjectType, shape: Int): IntArray? {
        val shapes = type.shapes ?: return null
        val models = type.objectModelIds ?: return null
        for (entry in shapes.indices) {
            if (shapes[entry].toInt() == shape) {
                // Shapes and model lists are paired by index; a shorter model list yields null for
                // a matched shape.
                return models.getOrNull(entry)
            }
        }
        return null
    }

    /**
     * The shape a placement is drawn with: GROUND_INTERACT draws as SCENERY_INTERACT,
     * wall-decoration shapes as STRAIGHT_INSIDE_WALL_DEC.
     */
    private fun drawnShape(shape: Int): Int =
        when {
            shape == ObjectShapes.GROUND_INTERACT.shape -> ObjectShapes.SCENERY_INTERACT.shape
            ObjectShapes.isWallDecoration(shape) -> ObjectShapes.STRAIGHT_INSIDE_WALL_DEC.shape
            else -> shape
        }

    /**
     * Rebuilds the animated object's model at its rest pose on the ground of its level,
     * or null if the type, scene or ground is missing or no model results.
     */
    private fun restPose(gameObject: AnimatedGameObject, node: SceneGraphEntity, toolkit: AbstractToolkit): Model? {
        val activeId = resolve(gameObject)
        if (activeId == NO_TYPE) {
            return null
        }
        val type = gameObject.loctypelist.list(activeId)
        val scene = node.scene ?: return null
        val level = gameObject.heightLevel
        val ground = scene.surfaceHeightmap.getOrNull(level.toInt()) ?: return null
        // The level above is passed only when one exists; the top level gets null.
        val above = if (level < scene.surfaceHeightmap.size - 1) scene.surfaceHeightmap[level + 1] else null
        val position = node.absolutePosition.coords
        val x = position.x.toInt()
        val z = position.z.toInt()
        // Ground-interact objects are drawn as scenery with a diagonal rotation.
        val groundInteract = gameObject.type == ObjectShapes.GROUND_INTERACT.shape
        val shape = if (groundInteract) ObjectShapes.SCENERY_INTERACT.shape else gameObject.type
        // For ground-interact objects the rotation is offset by DIAGONAL_ROTATION_OFFSET, so a
        // rotation of 1 becomes 5.
        val rotation = if (groundInteract) DIAGONAL_ROTATION_OFFSET + gameObject.rotation else gameObject.rotation
        val result = type.getPair(
            toolkit, 131072, shape, rotation, ground, above,
            x, ground.getAverageHeight(x, z), z, false, gameObject.locCustomisation,
        ) ?: return null
        // Anything other than a Model in the main slot counts as no model.
        return result.mainObject as? Model
    }

    private fun copy(model: ModelGL): Boolean {
        val xs = model.verticesX ?: return false
        val ys = model.verticesY ?: return false
        val zs = model.verticesZ ?: return false
        val triangles = model.triangles ?: return false
        val normalIndices = model.vertexNormalIndices ?: return false
        val faceA = model.facesA ?: return false
        val faceB = model.facesB ?: return false
        val faceC = model.facesC ?: return false

        // The triangles array is read one past each position, so its last entry only closes the
        // final range; positionCount is capped at triangles.size - 1 to keep triangles[position +
        // 1] in bounds.
        val positionCount = minOf(model.maxDepth, xs.size, ys.size, zs.size, triangles.size - 1)
        copyPositions(xs, ys, zs, positionCount)

        val renderVertexCount = model.numNormals
        if (renderToPosition.size < renderVertexCount) {
            renderToPosition = IntArray(renderVertexCount)
        }
        // Only the first renderVertexCount entries are reset; the buffer may be larger from an
        // earlier model, and stale entries past that count are never read because positionOf
        // checks the bound first.
        renderToPosition.fill(NO_POSITION, 0, renderVertexCount)
        for (position in 0 until positionCount) {
            val from = triangles[position]
            val to = minOf(triangles[position + 1], normalIndices.size)
            for (slot in from until to) {
                // Stored indices are one-based, so a zero, and anything below it, ends this
                // position's run of render vertices.
                val renderVertex = normalIndices[slot] - 1
                if (renderVertex < 0) break
                if (renderVertex < renderVertexCount) {
                    renderToPosition[renderVertex] = position
                }
            }
        }

        val materials = model.facesMaterial
        val renderFaceCount = minOf(model.renderedFaceCount, faceA.size, faceB.size, faceC.size)
        ensureFaces(renderFaceCount)
        for (face in 0 until renderFaceCount) {
            addFace(
                positionOf((faceA[face].toInt() and SHORT_MASK), renderVertexCount),
                positionOf((faceB[face].toInt() and SHORT_MASK), renderVertexCount),
                positionOf((faceC[face].toInt() and SHORT_MASK), renderVertexCount),
                materialOf(materials, face),
            )
        }
        return true
    }

    private fun copy(model: ModelSM): Boolean {
        val xs = model.verticesX ?: return false
        val ys = model.verticesY ?: return false
        val zs = model.verticesZ ?: return false
        val faceA = model.facesA ?: return false
        val faceB = model.facesB ?: return false
        val faceC = model.facesC ?: return false

        val positionCount = minOf(model.numVertices, xs.size, ys.size, zs.size)
        copyPositions(xs, ys, zs, positionCount)

        val renderTypes = model.faceRenderType
        val faceCount = minOf(model.numFaces, faceA.size, faceB.size, faceC.size)
        ensureFaces(faceCount)
        val materials = model.facesMaterial
        for (face in 0 until faceCount) {
            // Faces of the hidden render type are skipped, so faceCount can end below the model's
            // face count.
            if (renderTypes != null && face < renderTypes.size &&
                renderTypes[face].toInt() == HIDDEN_FACE
            ) {
                continue
            }
            addFace(
                checkedPosition(faceA[face].toInt() and SHORT_MASK, positionCount),
                checkedPosition(faceB[face].toInt() and SHORT_MASK, positionCount),
                checkedPosition(faceC[face].toInt() and SHORT_MASK, positionCount),
                materialOf(materials, face),
            )
        }
        return true
    }

    /** facesMaterial uses -1 for "no material"; normalized to [NO_MATERIAL]. */
    private fun materialOf(materials: ShortArray?, face: Int): Int {
        val raw = materials?.getOrNull(face)?.toInt() ?: return NO_MATERIAL
        // Any other value is read as unsigned 16-bit, so a stored -2 becomes 65534.
        return if (raw == -1) NO_MATERIAL else raw and SHORT_MASK
    }

    private fun copyPositions(xs: IntArray, ys: IntArray, zs: IntArray, count: Int) {
        // All three arrays grow together, so one size check covers them; old contents are not kept
        // since every call rewrites them.
        if (positionsX.size < count) {
            positionsX = IntArray(count)
            positionsY = IntArray(count)
            positionsZ = IntArray(count)
        }
        xs.copyInto(positionsX, 0, 0, count)
        ys.copyInto(positionsY, 0, 0, count)
        zs.copyInto(positionsZ, 0, 0, count)
        positionCount = count
    }

    private fun ensureFaces(count: Int) {
        // Growing discards old contents, which is fine because faceCount was reset to zero before
        // any face is added.
        if (faces.size < count * FACE_CORNERS) {
            faces = IntArray(count * FACE_CORNERS)
        }
        if (faceMaterials.size < count) {
            faceMaterials = IntArray(count)
        }
    }

    private fun addFace(a: Int, b: Int, c: Int, material: Int) {
        // One unmapped corner rejects the face, keeping faces and faceMaterials aligned index for
        // index.
        if (a == NO_POSITION || b == NO_POSITION || c == NO_POSITION) {
            return
        }
        val base = faceCount * FACE_CORNERS
        faces[base] = a
        faces[base + 1] = b
        faces[base + 2] = c
        faceMaterials[faceCount] = material
        faceCount++
    }

    private fun positionOf(renderVertex: Int, renderVertexCount: Int): Int =
        if (renderVertex < renderVertexCount) renderToPosition[renderVertex] else NO_POSITION

    private fun checkedPosition(position: Int, positionCount: Int): Int =
        if (position < positionCount) position else NO_POSITION

    private const val MODEL_FILE = 0
}
