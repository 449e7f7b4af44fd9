/*
 * Stores one billboard effect for the GL path. It ties a face to three other face indices and
 * narrows its size, material and shape values into Short and Byte fields.
 */
package com.allabex.game.runetek5.graphics.model.billboard

import kotlin.jvm.JvmField

class BillboardEffectGL(
	@JvmField
	public val appliesOnFace: Int,

	@JvmField
	public val faceA: Int,

	@JvmField
	public val faceB: Int,

	@JvmField
	public val faceC: Int,

	sizeX: Int,
	sizeY: Int,
	materialId: Int,
	shape: Int,

	@JvmField
	public val stationary: Boolean,

	@JvmField
	public val distance: Int,
) {
	@JvmField
	public val sizeX: Short
	@JvmField
	public val sizeY: Short
	@JvmField
	public val materialId: Short
	@JvmField
	public val shape: Byte

	/**
	 * toShort and toByte drop the high bits, so a sizeX of 40000 is stored as -25536 and reads
	 * back negative.
	 */
	init {
		this.sizeX = sizeX.toShort()
		this.sizeY = sizeY.toShort()
		this.materialId = materialId.toShort()
		this.shape = shape.toByte()
	}
}
