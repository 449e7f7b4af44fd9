/*
 * Holds changeable draw state for one billboard: position, depth, sizes, scale, offset, colour and
 * rotation. Both copy methods move only scale, offset, colour and rotation. Position, z and the
 * sizes keep their defaults or current values.
 */
package com.allabex.game.runetek5.graphics.model.billboard

import kotlin.jvm.JvmField

public class BillboardSurface {
	@JvmField
	public var z: Float = 0.0f

	@JvmField
	public var x: Int = 0

	@JvmField
	public var y: Int = 0

	@JvmField
	public var size2d: Int = 0

	@JvmField
	public var size3d: Int = 0

	@JvmField
	public var scaleX: Float = 1.0f

	@JvmField
	public var scaleY: Float = 1.0f

	@JvmField
	public var offsetX: Int = 0

	@JvmField
	public var offsetY: Int = 0

	@JvmField
	public var diffuseColor: Int = 0

	@JvmField
	public var rotation: Int = 0
	/**
	 * The x and y arguments fill offsetX and offsetY, not the x and y position fields.
	 */
	public constructor(colorRgb: Int, scaleX: Float, scaleY: Float, x: Int, y: Int, rotation: Int) {
		this.diffuseColor = colorRgb
		this.scaleX = scaleX
		this.scaleY = scaleY
		this.offsetX = x
		this.offsetY = y
		this.rotation = rotation
	}

	public constructor(diffuseColorRgb: Int) {
		this.diffuseColor = diffuseColorRgb
	}

	/**
	 * Overwrites this instance in place, so a surface can be reused without making a new one.
	 */
	public fun copy(source: BillboardSurface) {
		scaleX = source.scaleX
		scaleY = source.scaleY
		offsetX = source.offsetX
		offsetY = source.offsetY
		diffuseColor = source.diffuseColor
		rotation = source.rotation
	}

	public fun copy(): BillboardSurface {
		return BillboardSurface(diffuseColor, scaleX, scaleY, offsetX, offsetY, rotation)
	}
}
