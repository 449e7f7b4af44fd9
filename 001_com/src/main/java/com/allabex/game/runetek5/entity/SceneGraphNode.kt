package com.allabex.game.runetek5.entity

import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.math.Quaternion
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.movement.CoordinateSpace

/**
 * SceneGraphNode represents the base class for any node within the rendered
 * scene graph. This class represents the commonality between content elements
 * that can be found within the rendered scene graph. A scene graph node can
 * have a parent node, that parent's transform updates will affect the current
 * node's transform.
 */
open class SceneGraphNode {

    /**
     * The projection matrix derived from the absolute position of this node.
     */
    private val _projectionMatrix: Matrix43
    @JvmField var calculateAbsolutePosition: Boolean

    @JvmField var calculateNegatedPosition: Boolean

    /**
     * The bit representing a projection update request.
     */
    @JvmField var projectionUpdate: Boolean

    /**
     * The next sibling within the scene graph, useful for updating siblings transforms.
     */
    @JvmField var nextSibling: SceneGraphNode?

    /**
     * The parent node of this node within the scene graph.
     */
    @JvmField var parent: SceneGraphNode?

    /**
     * The first child associated with this node, useful for updating all the children nodes.
     */
    @JvmField var firstChild: SceneGraphNode?

    /**
     * The base position that this node represents within the scene graph.
     */
    @JvmField val basePosition: CoordinateSpace

    /**
     * The absolute position that this node represents within the scene graph.
     */
    private val _absolutePosition: CoordinateSpace

    /**
     * The negated position that this node represents within the scene graph.
     */
    private val _negatedPosition: CoordinateSpace

    /**
     * Default constructor for the scene graph node, represents just enough
     * functionality to correctly function as a scene graph node within the
     * interactive scene graph.
     */
    init {
        basePosition = CoordinateSpace()

        _negatedPosition = CoordinateSpace()
        _absolutePosition = CoordinateSpace()
        calculateAbsolutePosition = true
        calculateNegatedPosition = true

        // These matrices are built and discarded; only the 4x3 projection matrix is kept.
        Matrix44()
        Matrix44()
        _projectionMatrix = Matrix43()
        projectionUpdate = true

        parent = null
        firstChild = null
        nextSibling = null
    }

    /**
     * Gets the base position of this node within the scene graph.
     *
     * @return The base position of this node.
     */
    open fun getBasePosition(): CoordinateSpace {
        return basePosition
    }

    /**
     * Gets the absolute position of this node within the scene graph.
     *
     * @return The absolute position of this node.
     */
    open val absolutePosition: CoordinateSpace
        get() {
            // The absolute position is cached and rebuilt only after requestProjectionUpdate marks
            // it dirty; the parent's absolute position is resolved recursively, so ancestors are
            // recomputed first.
            if (calculateAbsolutePosition) {
                calculateAbsolutePosition = false
                if (parent != null) {
                    _absolutePosition.copy(basePosition)
                    _absolutePosition.offset(parent!!.absolutePosition)
                } else {
                    _absolutePosition.copy(basePosition)
                }
            }
            return _absolutePosition
        }

    /** [absolutePosition] in call form, as most callers read it. */
    @JvmName("absolutePositionNow")
    fun getAbsolutePosition(): CoordinateSpace = absolutePosition

    /**
     * Gets the offset of this sceneGraphNode, the negation of its absolute position.
     *
     * @return the offset.
     */
    open val offset: CoordinateSpace
        get() {
            // Derived from absolutePosition, so it must be marked dirty whenever the absolute
            // position is.
            if (calculateNegatedPosition) {
                calculateNegatedPosition = false
                _negatedPosition.copy(absolutePosition)
                _negatedPosition.negate()
            }
            return _negatedPosition
        }

    /**
     * Gets the projection matrix for this node within the scene graph.
     *
     * @return The projection for this node.
     */
    /** [getProjectionMatrix] as a property, as most callers read it. */
    val projectionMatrix: Matrix43
        @JvmName("projectionMatrixNow") get() = getProjectionMatrix()

    open fun getProjectionMatrix(): Matrix43 {
            // Rebuilt lazily from the absolute position, so a position change is only seen here
            // after requestProjectionUpdate.
            if (projectionUpdate) {
                projectionUpdate = false
                _projectionMatrix.fromCoordinateSpace(absolutePosition)
            }

            return _projectionMatrix
        }

    /**
     * Sets the base position of this node.
     *
     * @param copyFrom
     * This nodes base position within the scene graph.
     */
    open fun setBasePosition(copyFrom: Vector3) {
        basePosition.coords.copy(copyFrom)

        // Children cache positions derived from this node, so they are marked dirty through
        // update, which also walks their siblings.
        requestProjectionUpdate()

        if (firstChild != null) {
            firstChild!!.update()
        }
    }

    /**
     * Sets the base position for this node.
     *
     * @param baseX
     * The x component.
     * @param plane
     * The y component.
     * @param baseY
     * The z component.
     */
    /** [setBasePosition] for whole scene units. */
    fun setBasePosition(baseX: Int, plane: Int, baseY: Int) = setBasePosition(baseX.toFloat(), plane.toFloat(), baseY.toFloat())

    open fun setBasePosition(baseX: Float, plane: Float, baseY: Float) {
        basePosition.coords.set(baseX, plane, baseY)

        requestProjectionUpdate()

        if (firstChild != null) {
            firstChild!!.update()
        }
    }

    /**
     * Sets the absolute position of the node. If there a parent exists.
     * This method will do a position translation from the absolute to
     * a reference with respect to the base position, then set that as the
     * base position for this entity.
     *
     * @param abs
     * The absolute position wrt the scene graph.
     */
    open fun setAbsolutePosition(abs: CoordinateSpace) {
        // Converts an absolute position into one relative to the parent by adding the parent's
        // negated absolute position, e.g. absolute 10 under a parent at 4 becomes base 6.
        if (parent != null) {
            val copy = CoordinateSpace(abs)
            copy.offset(parent!!.offset)
            setBasePosition(copy)
        } else {
            setBasePosition(abs)
        }
    }

    /**
     * Sets the base position of this node.
     *
     * @param copyFrom
     * This nodes base position within the scene graph.
     */
    open fun setBasePosition(copyFrom: CoordinateSpace) {
        basePosition.copy(copyFrom)

        requestProjectionUpdate()

        if (firstChild != null) {
            firstChild!!.update()
        }
    }

    /**
     * Requests an update to this nodes projection matrix. This is required because it
     * became dirty due to a transformation. This method marks the projection
     * matrix as requiring an update. An update will be performed on request of the projection matrix.
     */
    open fun requestProjectionUpdate() {
        calculateAbsolutePosition = true
        calculateNegatedPosition = true
        projectionUpdate = true
    }

    /**
     * Detaches this entity from the current scene graph, if needed propagating
     * the transformation state to any of its children.
     */
    open fun detach() {
        if (parent != null) {
            var sceneGraphNode: SceneGraphNode? = parent!!.firstChild

            // Children form a singly linked sibling list, so the node before this one must be
            // found to unlink it; this assumes this node is in its parent's list.
            if (sceneGraphNode !== this) {
                while (sceneGraphNode!!.nextSibling !== this) {
                    sceneGraphNode = sceneGraphNode.nextSibling
                }

                sceneGraphNode.nextSibling = nextSibling
            } else {
                parent!!.firstChild = nextSibling
            }
        }

        requestProjectionUpdate()

        // The children are marked dirty before their base positions change, since their caches
        // depend on this node.
        if (firstChild != null) {
            firstChild!!.update()

            var sceneGraphNode: SceneGraphNode? = firstChild

            while (true) {
                // Each child's base position is offset by this node's base so it keeps its place
                // when reattached to the grandparent.
                sceneGraphNode!!.basePosition.offset(basePosition)
                sceneGraphNode.parent = parent

                if (sceneGraphNode.nextSibling == null) {
                    break
                }

                sceneGraphNode = sceneGraphNode.nextSibling
            }

            // The whole child list is spliced in front of the parent's children; this dereferences
            // parent, so a root node with children cannot reach here without a parent.
            sceneGraphNode.nextSibling = parent!!.firstChild
            parent!!.firstChild = firstChild
        }

        // Cleared last because the steps above still read the old links.
        firstChild = null
        nextSibling = null
        parent = null
    }

    /**
     * Sets the rotation of this node's base position and marks its
     * transform for recalculation.
     */
    open fun rotationUpdate(quaternion: Quaternion) {
        basePosition.quaternion.copy(quaternion)

        requestProjectionUpdate()

        if (firstChild != null) {
            firstChild!!.update()
        }
    }

    /**
     * Marks this node, its children and its following siblings as requiring
     * a transform recalculation.
     */
    open fun update() {
        // Recurses through both child and sibling links, so calling it on a first child dirties
        // that whole sibling list and every descendant.
        requestProjectionUpdate()

        if (firstChild != null) {
            firstChild!!.update()
        }

        if (nextSibling != null) {
            nextSibling!!.update()
        }
    }

}
