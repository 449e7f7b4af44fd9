package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.TextureTransformMode
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalMember

public object TextureState {
	/**
	 * A single shared default transform mode instance.
	 */
	@OriginalMember(owner = "client!jh", name = "A", descriptor = "Lclient!tr;")
	@JvmField
	public val INITIALIZE: TextureTransformMode = TextureTransformMode()
}
