/*
 * Holds a changeable integer face normal vector for the GL path, with every component starting at
 * zero.
 */
package com.allabex.game.runetek5.graphics.model.normal

import kotlin.jvm.JvmField

public class FaceNormalGL {
	@JvmField
	public var y: Int = 0

	@JvmField
	public var x: Int = 0

	@JvmField
	public var z: Int = 0
}
