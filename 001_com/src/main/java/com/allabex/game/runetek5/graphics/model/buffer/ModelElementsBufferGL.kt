/*
 * Wraps one nullable GL elements buffer reference for a model, which stays null until it is
 * assigned.
 */
package com.allabex.game.runetek5.graphics.model.buffer

import com.allabex.game.runetek5.buffer.ElementsBufferGL

import kotlin.jvm.JvmField

public class ModelElementsBufferGL {
	@JvmField
	public var openglElementsBuffer: ElementsBufferGL? = null
}
