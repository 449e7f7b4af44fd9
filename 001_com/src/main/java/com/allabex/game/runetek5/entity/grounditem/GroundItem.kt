/*
 * Renders a pile of up to three dropped items on one tile and answers mouse picking against it.
 * The base item (nodeId with nodeAmount) is always looked up, while lastId and itemId add a second
 * and third model when not -1, each with its own amount. draw updates tileHeightOffset, size3d and
 * layerPriorities, which getIconHeight, the next draw's terrain tilt and hasAlpha then read. Each
 * pile gets a random tint once at construction, applied to every model it draws.
 */
package com.allabex.game.runetek5.entity.grounditem

import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.math.Vector3Pool
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.MathUtils

class GroundItem(scene: Scene, x: Int, y: Int, z: Int, plane: Int, collisionPlane: Int) : AbstractGroundItem(scene, x, y, z, plane, collisionPlane) {
    /**
     * Stack size passed to the itemId model; lastAmount and nodeAmount pair in the same way with
     * lastId and nodeId.
     */
    @JvmField
    var amount: Int = 0
    @JvmField
    var lastAmount: Int = 0
    @JvmField
    var nodeAmount: Int = 0
    @JvmField
    var nodeId: Int = 0
    /**
     * Vertical offset set by draw from a supporting object or ground decoration; 0 means the item
     * rests on terrain and is tilted to its slope.
     */
    @JvmField
    var tileHeightOffset = 0
    /**
     * -1 means there is no second item; itemId below uses the same rule for a third.
     */
    @JvmField
    var lastId = -1
    @JvmField
    var itemId = -1
    @JvmField
    var tintHue: Int = 0
    @JvmField
    var tintSaturation: Int = 0
    @JvmField
    var tintLightness: Int = 0
    @JvmField
    var tintOpacity: Int = 0
    /**
     * Set in draw when any drawn model needs layer handling, and reported by hasAlpha.
     */
    @JvmField
    var layerPriorities: Boolean = false
    /**
     * Largest size3d of the models drawn last time; the next draw samples terrain around the item
     * with this as the half-width.
     */
    @JvmField
    var size3d: Int = 0
    /**
     * With getMinY fixed at -10 this is tileHeightOffset + 10, so an item on bare ground gives 10.
     */
    override fun getIconHeight(): Int = tileHeightOffset - this.getMinY()

    init {
        // Three bounding box slots, one per possible model; draw uses index 0 for nodeId, 1 for
        // lastId and 2 for itemId.
        setupBoundingBox(3)
        randomizeAppearance()
    }

    fun randomizeAppearance() {
        // Truncating Math.random times the spread gives tintHue 32..35, tintSaturation 3..4 and
        // tintLightness 16..18.
        tintHue = 32 + (Math.random() * 4.0f).toInt()
        tintSaturation = 3 + (Math.random() * 2.0f).toInt()
        tintLightness = 16 + (Math.random() * 3.0f).toInt()
        val preferences = PreferenceManager.preferences!!
        val textures = preferences.textures!!
        // Opacity spans 0..9 when the textures preference is 1, otherwise 0..19.
        tintOpacity = if (textures.value == 1) (Math.random() * 10.0f).toInt() else (Math.random() * 20.0f).toInt()
    }

    /**
     * Returns the largest pickSizeShift among the items present, so the pile's pick area fits its
     * biggest member.
     */
    override fun getMaxSizeShift(): Int {
            val itemType = TypeLists.OBJ!!.list(nodeId)
            var pickSizeShift = itemType.pickSizeShift
            if (lastId != -1) {
                val nextItemType = TypeLists.OBJ!!.list(lastId)
                if (nextItemType.pickSizeShift > pickSizeShift) {
                    pickSizeShift = nextItemType.pickSizeShift
                }
            }
            if (itemId != -1) {
                val nextItemType = TypeLists.OBJ!!.list(itemId)
                if (nextItemType.pickSizeShift > pickSizeShift) {
                    pickSizeShift = nextItemType.pickSizeShift
                }
            }
            return pickSizeShift
        }

    /**
     * Tests the mouse against the nodeId, then lastId, then itemId model in one shared matrix,
     * returning true at the first hit and false if none hits.
     */
    override fun calculateProjection(toolkit: AbstractToolkit, mouseX: Int, mouseY: Int): Boolean {
        val renderingMatrix = toolkit.getRenderingMatrix()
        renderingMatrix.translateFromCoordspace(this.absolutePosition)
        renderingMatrix.translate(0f, -10f, 0f)
        var model = TypeLists.OBJ!!.list(nodeId).getAnimatedModel(toolkit, 131072, nodeAmount, null, null, 0, 0, 0, 0)
        if (model != null && model.calculateProjection(mouseX, mouseY, renderingMatrix, true, 0)) {
            return true
        }
        if (lastId != -1) {
            model = TypeLists.OBJ!!.list(lastId).getAnimatedModel(toolkit, 131072, lastAmount, null, null, 0, 0, 0, 0)
            if (model != null && model.calculateProjection(mouseX, mouseY, renderingMatrix, true, 0)) {
                return true
            }
        }
        if (itemId != -1) {
            model = TypeLists.OBJ!!.list(itemId).getAnimatedModel(toolkit, 131072, amount, null, null, 0, 0, 0, 0)
            return model != null && model.calculateProjection(mouseX, mouseY, renderingMatrix, true, 0)
        } else {
            return false
        }
    }

    override fun getMinY(): Int {
            return -10
        }

    override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? {
        return null
    }

    override fun hasAlpha(): Boolean {
        return layerPriorities
    }

    override fun particleCycle(toolkit: AbstractToolkit) {}

    override fun disregardTextureMovement(): Boolean {
        return false
    }

    override fun draw(toolkit: AbstractToolkit): RenderedEntity {
        val vector3 = Vector3Pool.vector3From(this.absolutePosition.coords)
        // Shifting world x and z right by 9 divides by 512 to get tile indices, e.g. x 1300 gives
        // tile 2.
        val interactiveEntityContainer = this.scene!!.getInteractiveObjects(plane.toInt(), vector3.x.toInt() shr 9, vector3.z.toInt() shr 9)
        val groundDecoration = this.scene!!.getGroundDecoration(plane.toInt(), vector3.x.toInt() shr 9, vector3.z.toInt() shr 9)
        var minY = 0
        // An interactive object that supports items sets the offset to its own min Y.
        if (interactiveEntityContainer != null) {
            if (interactiveEntityContainer.interactiveObject!!.supportsItems) {
                minY = interactiveEntityContainer.interactiveObject!!.getMinY()
            }
        }
        // A ground decoration wins only when its floor offset exceeds the current offset; e.g.
        // object min Y -20 and offset 30 give minY -30.
        if (groundDecoration != null && groundDecoration.floorOffsetY > -minY) {
            minY = -groundDecoration.floorOffsetY
        }
        // Moves the base position by the change only, so a repeated draw with an unchanged offset
        // leaves the position as is.
        if (minY != tileHeightOffset) {
            vector3.y += (minY - tileHeightOffset).toFloat()
            setBasePosition(vector3)
            tileHeightOffset = minY
        }
        val renderingMatrix = toolkit.getRenderingMatrix()
        renderingMatrix.reset()
        if (tileHeightOffset == 0) {
            // Tilt and lift the item so it follows the terrain slope beneath it
            val ground = this.scene!!.localHeightmap!![collisionPlane.toInt()]!!
            // Uses size3d from the previous draw, since this draw resets it below; on the first
            // draw it is 0, so no tilt is applied.
            val sampleSize = 0 + (size3d shl 1)
            val nwOffsetX = -sampleSize / 2
            val nwOffsetZ = -sampleSize / 2
            val nwHeight = ground.getAverageHeight(nwOffsetX + vector3.x.toInt(), nwOffsetZ + vector3.z.toInt())
            val neOffsetX = sampleSize / 2
            val neOffsetZ = -sampleSize / 2
            val neHeight = ground.getAverageHeight(neOffsetX + vector3.x.toInt(), neOffsetZ + vector3.z.toInt())
            val swOffsetX = -sampleSize / 2
            val swOffsetZ = sampleSize / 2
            val swHeight = ground.getAverageHeight(swOffsetX + vector3.x.toInt(), swOffsetZ + vector3.z.toInt())
            val seOffsetX = sampleSize / 2
            val seOffsetZ = sampleSize / 2
            val seHeight = ground.getAverageHeight(seOffsetX + vector3.x.toInt(), seOffsetZ + vector3.z.toInt())
            // Taking the lower corner on each side means a single raised corner does not tip the
            // item when its neighbour on that side is lower.
            val minNorthHeight = Math.min(nwHeight, neHeight)
            val minSouthHeight = Math.min(swHeight, seHeight)
            val minEastHeight = Math.min(neHeight, seHeight)
            val minWestHeight = Math.min(nwHeight, swHeight)
            var contourAngle = 0
            if (sampleSize != 0) {
                // Pitch from the north-south drop over sampleSize, scaled and masked to 0..16383
                // before conversion with getTheta; an angle of zero skips the rotate.
                contourAngle = (Math.atan2((minNorthHeight - minSouthHeight).toDouble(), sampleSize.toDouble()) * 2607.59458761761329).toInt() and 0x3FFF
                if (contourAngle != 0) {
                    renderingMatrix.rotate(1.0f, 0.0f, 0.0f, MathUtils.getTheta(contourAngle))
                }
            }
            if (sampleSize != 0) {
                // Roll is found the same way from the west-east drop, negated for rotation about
                // z.
                contourAngle = (Math.atan2((minWestHeight - minEastHeight).toDouble(), sampleSize.toDouble()) * 2607.59458761761329).toInt() and 0x3FFF
                if (contourAngle != 0) {
                    renderingMatrix.rotate(0.0f, 0.0f, 1.0f, MathUtils.getTheta(-contourAngle))
                }
            }
            // Moves the item to half the lower diagonal sum minus its y; e.g. nw 100, se 120, ne
            // 90, sw 140 give sums 220 and 230, so 110 minus y.
            var lowestDiagonal = nwHeight + seHeight
            if (neHeight + swHeight < lowestDiagonal) {
                lowestDiagonal = neHeight + swHeight
            }
            contourAngle = (lowestDiagonal shr 1) - vector3.y.toInt()
            if (contourAngle != 0) {
                renderingMatrix.translate(0.0f, contourAngle.toFloat(), 0.0f)
            }
        }
        vector3.pushVectorStack()
        val coords = this.absolutePosition.coords
        renderingMatrix.translate(coords.x, coords.y - 10.0f, coords.z)
        val generate = RenderedEntityCache.generate(true)
        // Reset here and rebuilt from each model drawn below, so both reflect only this frame.
        layerPriorities = false
        size3d = 0
        var model: Model? = null
        if (itemId != -1) {
            // Models are drawn in the order itemId, lastId, nodeId, the reverse of the picking
            // order, all with the pile's tint.
            model = TypeLists.OBJ!!.list(itemId).getAnimatedModel(toolkit, 526336, amount, null, null, tintHue, tintSaturation, tintLightness, tintOpacity)
            if (model != null) {
                model.drawMatrixThreaded(renderingMatrix, boundingBoxPolygons!![2], 0)
                layerPriorities = layerPriorities or model.accountForLayers()
                size3d = model.size3d
            }
        }
        if (lastId != -1) {
            model = TypeLists.OBJ!!.list(lastId).getAnimatedModel(toolkit, 526336, lastAmount, null, null, tintHue, tintSaturation, tintLightness, tintOpacity)
            if (model != null) {
                model.drawMatrixThreaded(renderingMatrix, boundingBoxPolygons!![1], 0)
                layerPriorities = layerPriorities or model.accountForLayers()
                if (model.size3d > size3d) {
                    size3d = model.size3d
                }
            }
        }
        // nodeId has no -1 check, so the base item is always looked up and drawn whenever its
        // model loads.
        model = TypeLists.OBJ!!.list(nodeId).getAnimatedModel(toolkit, 526336, nodeAmount, null, null, tintHue, tintSaturation, tintLightness, tintOpacity)
        if (model != null) {
            model.drawMatrixThreaded(renderingMatrix, boundingBoxPolygons!![0], 0)
            layerPriorities = layerPriorities or model.accountForLayers()
            if (model.size3d > size3d) {
                size3d = model.size3d
            }
        }
        return generate
    }
}
