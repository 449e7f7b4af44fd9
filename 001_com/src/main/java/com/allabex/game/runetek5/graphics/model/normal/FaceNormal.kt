/*
 * Holds an integer face normal vector. The second constructor copies x, y and z from another
 * instance.
 */
package com.allabex.game.runetek5.graphics.model.normal

import kotlin.jvm.JvmField

public class FaceNormal {
	public constructor()
	public constructor(other: FaceNormal) {
		x = other.x
		y = other.y
		z = other.z
	}

	@JvmField
	public var x: Int = 0

	@JvmField
	public var y: Int = 0

	@JvmField
	public var z: Int = 0
}
