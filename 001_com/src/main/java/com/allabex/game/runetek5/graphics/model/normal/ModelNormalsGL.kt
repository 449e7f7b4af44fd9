/*
 * Groups normal components as separate nullable short arrays, plus a byte array of magnitudes, all
 * unset at first.
 */
package com.allabex.game.runetek5.graphics.model.normal

import kotlin.jvm.JvmField

public class ModelNormalsGL {
	@JvmField
	public var normalsX: ShortArray? = null

	@JvmField
	public var normalsY: ShortArray? = null

	@JvmField
	public var magnitude: ByteArray? = null

	@JvmField
	public var normalsZ: ShortArray? = null
}
