/*
 * Holds a fixed billboard record. translateToFace returns a new copy bound to another face and
 * keeps the id, depth and distance.
 */
package com.allabex.game.runetek5.graphics.model.billboard

import kotlin.jvm.JvmField

class Billboard(
	@JvmField
	public val billboardId: Int,

	@JvmField
	public val appliesOnFace: Int,

	@JvmField
	public val depth: Int,

	@JvmField
	public val distance: Int,
) {
	public fun translateToFace(face: Int): Billboard {
		return Billboard(
			billboardId,
			face,
			depth,
			distance
		)
	}
}
