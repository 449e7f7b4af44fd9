/*
 * Holds changeable draw state for a billboard on the GL path, with integer scales that default to
 * 128. copyFrom overwrites an existing instance and copy builds a new one. Both carry over all six
 * fields.
 */
package com.allabex.game.runetek5.graphics.model.billboard

import kotlin.jvm.JvmField

public class BillboardSurfaceGL {
	@JvmField
	public var scaleX: Int = 128

	@JvmField
	public var scaleY: Int = 128

	@JvmField
	public var diffuseColor: Int = 0

	@JvmField
	public var offsetX: Int = 0

	@JvmField
	public var offsetY: Int = 0

	@JvmField
	public var rotation: Int = 0
	public constructor(diffuseColor: Int) {
		this.diffuseColor = diffuseColor
	}

	/**
	 * Calls the one-argument constructor first and then sets every field again, diffuseColor
	 * included.
	 */
	public constructor(diffuseColor: Int, scaleX: Int, scaleY: Int, offsetX: Int, offsetY: Int, rotation: Int) : this(diffuseColor) {
		this.diffuseColor = diffuseColor
		this.scaleX = scaleX
		this.scaleY = scaleY
		this.offsetX = offsetX
		this.offsetY = offsetY
		this.rotation = rotation
	}

	public fun copyFrom(source: BillboardSurfaceGL) {
		scaleX = source.scaleX
		scaleY = source.scaleY
		offsetX = source.offsetX
		offsetY = source.offsetY
		this.diffuseColor = source.diffuseColor
		this.rotation = source.rotation
	}

	public fun copy(): BillboardSurfaceGL {
		return BillboardSurfaceGL(diffuseColor, scaleX, scaleY, offsetX, offsetY, rotation)
	}
}
