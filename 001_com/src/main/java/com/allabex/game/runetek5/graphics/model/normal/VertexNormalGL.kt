/*
 * Holds a changeable integer vertex normal and its magnitude for the GL path, all zero at first.
 */
package com.allabex.game.runetek5.graphics.model.normal

import kotlin.jvm.JvmField

public class VertexNormalGL {
	@JvmField
	public var magnitude: Int = 0

	@JvmField
	public var y: Int = 0

	@JvmField
	public var z: Int = 0

	@JvmField
	public var x: Int = 0
}
