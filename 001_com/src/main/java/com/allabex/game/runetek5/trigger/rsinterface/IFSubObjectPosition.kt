/*
 * Locates a scene object from an absolute coordinate, a slot index and an expected object id.
 * getGameobject converts the position to scene-local coordinates against the map region's base and
 * queries the scene layer chosen by the slot's type; getGameobjectVerifyId keeps that result only
 * if its id matches.
 */
package com.allabex.game.runetek5.trigger.rsinterface

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.movement.CoordGrid
import kotlin.jvm.JvmField

class IFSubObjectPosition(@JvmField val position: CoordGrid, @JvmField val objectIndex: Int, @JvmField val gameobjectId: Int) {

    fun getObjectType(): Int {
        return Client.OBJECT_TYPE_SLOTS[objectIndex]
    }

    fun getGameobjectVerifyId(): GameObject? {
        val gameObject = getGameobject()

        if (gameObject == null) return null

        //Aim is to verify the gameobjects id..
        if (gameObject.id != gameobjectId) return null

        return gameObject
    }

    fun getGameobject(): GameObject? {
        val z = position.plane
        // Resource.mapRegion and its scene must be non-null here, or the !! assertions throw.
        val base = Resource.mapRegion!!.getBaseCoordinates()
        val x = position.x - base.x
        val y = position.y - base.y

        // Example: a base x of 3200 and a position x of 3199 give x = -1, so the result is null.
        if (x < 0 || y < 0) {
            return null
        }

        if (x >= Resource.mapRegion!!.sceneSizeX || y >= Resource.mapRegion!!.sceneSizeY) {
            return null
        }

        var wall: GameObject? = null

        // Types 0 to 3 pick wall, primary wall decoration, interactive object or ground
        // decoration; any other type returns null.
        when (getObjectType()) {
            0 -> {
                wall = Resource.mapRegion!!.getScene()!!.getWall(z, x, y) as GameObject?
            }

            1 -> {
                wall = Resource.mapRegion!!.getScene()!!.getPrimaryWallDecoration(z, x, y) as GameObject?

            }

            2 -> {
                wall = Resource.mapRegion!!.getScene()!!.getInteractiveObject(z, x, y, Client.INTERACTIVE_OBJECT_COMPARABLE) as GameObject?
            }

            3 -> {
                wall = Resource.mapRegion!!.getScene()!!.getGroundDecoration(z, x, y) as GameObject?
            }
        }

        return wall
    }
}
