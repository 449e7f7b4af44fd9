/*
 * Queues pending changes to scene objects in two static node lists, one for removals and one for
 * customisations, with each entry keyed by plane, x, y and object type. destroyObject and
 * customizeObject find or create the entry for a slot and overwrite its destination fields. For
 * removals, fetchGameobject also records what currently occupies the slot as the source.
 * transformObjects replays both lists through MapRegion.applyGameobjectAction, and onRegionChanged
 * requeues the entries that are kept. destroyObject and onRegionChanged dereference
 * Resource.mapRegion without a null check, so a region must exist first.
 */
package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.`object`.ObjectTypeCustomisation
import com.allabex.game.runetek5.entity.gameobject.GameObject

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class LocAction : Node<LocAction>() {

    @JvmField
    var x: Int = 0
    @JvmField
    var y: Int = 0
    @JvmField
    var plane: Int = 0
    @JvmField
    var srcId: Int = 0
    /**
     * Selects the scene layer in fetchGameobject: 0 is wall, 1 primary wall decoration, 2
     * interactive object and 3 ground decoration; any other value records srcId -1.
     */
    @JvmField
    var gameObjectType: Int = 0
    @JvmField
    var srcRotation: Int = 0
    @JvmField
    var dstCustomization: ObjectTypeCustomisation? = null
    @JvmField
    var dstId: Int = 0
    @JvmField
    var srcShape: Int = 0
    @JvmField
    var dstShape: Int = 0
    @JvmField
    var dstRotation: Int = 0
    /**
     * Set true again by every update and by onRegionChanged for each entry it keeps.
     */
    @JvmField
    var queued: Boolean = true
    /**
     * onRegionChanged unlinks entries with this set instead of requeuing them, and each update
     * resets it to false.
     */
    @JvmField
    var inUpdateZone: Boolean = false

    companion object {
        @JvmField
        var pendingRemovals = NodeCollection()
        @JvmField
        var pendingCustomizations = NodeCollection()

        @JvmStatic
        fun transformObjects() {
            // Removals are applied before customisations. Since entries are added with addFirst,
            // each list runs newest entry first.
            var locAction = pendingRemovals.first as LocAction?
            while (locAction != null) {
                // The flag passed is false for removal entries and true for customisation entries.
                MapRegion.applyGameobjectAction(locAction, false)
                locAction = pendingRemovals.next() as LocAction?
            }

            locAction = pendingCustomizations.first as LocAction?
            while (locAction != null) {
                MapRegion.applyGameobjectAction(locAction, true)
                locAction = pendingCustomizations.next() as LocAction?
            }
        }

        @JvmStatic
        fun onRegionChanged() {
            var locAction = pendingRemovals.first as LocAction?
            while (locAction != null) {
                if (!locAction.inUpdateZone) {
                    locAction.queued = true
                    // Only entries whose tile lies inside the new scene bounds get their source
                    // refreshed; others keep their previous source values.
                    if (locAction.x >= 0 && locAction.y >= 0 &&
                            locAction.x < Resource.mapRegion!!.sceneSizeX &&
                            locAction.y < Resource.mapRegion!!.sceneSizeY) {
                        fetchGameobject(locAction)
                    }
                } else {
                    locAction.unlink()
                }
                locAction = pendingRemovals.next() as LocAction?
            }

            locAction = pendingCustomizations.first as LocAction?
            while (locAction != null) {
                if (!locAction.inUpdateZone) {
                    locAction.queued = true
                } else {
                    locAction.unlink()
                }
                locAction = pendingCustomizations.next() as LocAction?
            }
        }

        @JvmStatic
        fun destroyObject(plane: Int, x: Int, y: Int, type: Int, id: Int, shape: Int, rotation: Int) {
            var locAction: LocAction? = null

            // The match uses plane, x, y and type only, so a second destroy at the same slot
            // overwrites the destination of the first rather than adding an entry.
            var cachedLoc = pendingRemovals.first as LocAction?
            while (cachedLoc != null) {
                if (plane == cachedLoc.plane && cachedLoc.x == x && y == cachedLoc.y && type == cachedLoc.gameObjectType) {
                    locAction = cachedLoc
                    break
                }
                cachedLoc = pendingRemovals.next() as LocAction?
            }

            if (locAction == null) {
                locAction = LocAction()
                locAction.plane = plane
                locAction.gameObjectType = type
                locAction.x = x
                locAction.y = y
                // The source is captured only when the entry is created and only for a tile inside
                // the scene. For example, with x = -1, srcId keeps its default of 0 rather than
                // the -1 that fetchGameobject writes for an empty tile.
                if (x >= 0 && y >= 0 && x < Resource.mapRegion!!.sceneSizeX && y < Resource.mapRegion!!.sceneSizeY) {
                    fetchGameobject(locAction)
                }
                pendingRemovals.addFirst(locAction)
            }

            locAction.dstId = id
            locAction.dstShape = shape
            locAction.dstRotation = rotation
            locAction.queued = true
            locAction.inUpdateZone = false
        }

        @JvmStatic
        fun customizeObject(plane: Int, x: Int, y: Int, type: Int, locId: Int, locShape: Int, locCustomization: ObjectTypeCustomisation?) {
            var locAction: LocAction? = null

            var customization = pendingCustomizations.first as LocAction?
            while (customization != null) {
                if (plane == customization.plane && customization.x == x && y == customization.y && type == customization.gameObjectType) {
                    locAction = customization
                    break
                }
                customization = pendingCustomizations.next() as LocAction?
            }

            if (locAction == null) {
                locAction = LocAction()
                locAction.plane = plane
                locAction.gameObjectType = type
                locAction.x = x
                locAction.y = y
                // Customisation entries never call fetchGameobject, so their source fields stay at
                // their defaults.
                pendingCustomizations.addFirst(locAction)
            }

            locAction.dstId = locId
            locAction.dstShape = locShape
            locAction.dstCustomization = locCustomization
            locAction.queued = true
            locAction.inUpdateZone = false
        }

        @JvmStatic
        fun fetchGameobject(action: LocAction) {
            // Without a region or scene, the source fields are left unchanged.
            val mapRegion = Resource.mapRegion ?: return
            val scene = mapRegion.scene ?: return
            var gameObject: GameObject? = null

            if (action.gameObjectType == 0) {
                gameObject = scene.getWall(action.plane, action.x, action.y) as GameObject?
            }
            if (action.gameObjectType == 1) {
                gameObject = scene.getPrimaryWallDecoration(action.plane, action.x, action.y) as GameObject?
            }
            if (action.gameObjectType == 2) {
                gameObject = scene.getInteractiveObject(action.plane, action.x, action.y, Client.INTERACTIVE_OBJECT_COMPARABLE) as GameObject?
            }
            if (action.gameObjectType == 3) {
                gameObject = scene.getGroundDecoration(action.plane, action.x, action.y) as GameObject?
            }

            // An empty slot is recorded as srcId -1 with shape and rotation 0.
            if (gameObject != null) {
                action.srcId = gameObject.id
                action.srcShape = gameObject.shape
                action.srcRotation = gameObject.getRotation()
            } else {
                action.srcId = -1
                action.srcShape = 0
                action.srcRotation = 0
            }
        }
    }
}
