/*
 * Holds an integer vertex normal with its magnitude. The copy constructor duplicates all four
 * fields from another instance.
 */
package com.allabex.game.runetek5.graphics.model.normal

import kotlin.jvm.JvmField

public class VertexNormal {
	public constructor()
	public constructor(other: VertexNormal) {
		x = other.x
		y = other.y
		z = other.z
		magnitude = other.magnitude
	}

	@JvmField
	public var x: Int = 0

	@JvmField
	public var y: Int = 0

	@JvmField
	public var z: Int = 0

	@JvmField
	public var magnitude: Int = 0
}
