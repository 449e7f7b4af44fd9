/*
 * Stores an array of loc ids with a shape-and-rotation byte array as a Node.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.cache.node.Node

class LocOnWorldMap(
    @JvmField val locIds: IntArray,
    @JvmField val shapeAndRotation: ByteArray,
) : Node<LocOnWorldMap>()
