package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Only componentCount is stored. aClass375_44 and aClass375_49 both have 1, so tell instances
 * apart by reference.
 */
@OriginalClass("client!wq")
class PixelFormat(
	@OriginalMember(owner = "client!wq", name = "d", descriptor = "I")
	@OriginalArg(0)
	@JvmField val componentCount: Int
) {
	override fun toString(): String {
		// Always throws, so never log an instance or put it in a string.
		throw IllegalStateException()
	}

	companion object {
		@OriginalMember(owner = "client!qk", name = "p", descriptor = "Lclient!wq;")
		@JvmField
		val aClass375_39 = PixelFormat(2)

		@OriginalMember(owner = "client!sl", name = "cb", descriptor = "Lclient!wq;")
		@JvmField
		val aClass375_44 = PixelFormat(1)

		@OriginalMember(owner = "client!cm", name = "h", descriptor = "Lclient!wq;")
		@JvmField
		val aClass375_49 = PixelFormat(1)

		@OriginalMember(owner = "client!bu", name = "p", descriptor = "Lclient!wq;")
		@JvmField
		val aClass375_38 = PixelFormat(3)
	}
}
