/*
 * Stores one billboard effect attached to a face. Its size, material, blend and shape arguments
 * are narrowed into Short and Byte fields when the object is built.
 */
package com.allabex.game.runetek5.graphics.model.billboard

import kotlin.jvm.JvmField

class BillboardEffect(
	@JvmField
	public val appliesOnFace: Int,

	size2d: Int,
	size3d: Int,
	materialId: Int,
	blendType: Int,
	shape: Int,

	@JvmField
	public val hasUid: Boolean,

	@JvmField
	public val distance: Int,
) {
	@JvmField
	public val size2d: Short
	@JvmField
	public val size3d: Short
	@JvmField
	public val materialId: Short
	@JvmField
	public val blendType: Byte
	@JvmField
	public val shape: Byte

	/**
	 * Narrowing keeps only the low bits. For example, a materialId of 65535 is stored as -1, and a
	 * shape of 200 is stored as -56.
	 */
	init {
		this.size2d = size2d.toShort()
		this.size3d = size3d.toShort()
		this.materialId = materialId.toShort()
		this.blendType = blendType.toByte()
		this.shape = shape.toByte()
	}
}
