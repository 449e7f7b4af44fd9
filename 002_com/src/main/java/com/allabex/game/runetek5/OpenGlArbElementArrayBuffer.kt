/*
 * Wraps an OpenGL ARB index buffer whose entry size comes from a fixed DataType given at
 * construction. Allocation multiplies the entry count by that type's bytesPerEntry. Lock and
 * unlock map through the toolkit's shared elementArrayMapBuffer, and release frees storage through
 * the parent's deallocate.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.graphics.GpuIndexBuffer
import com.allabex.game.runetek5.toolkit.GlxToolkit
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArbBuffer

import belrebex.memory.Buffer

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!mw")
class OpenGlArbElementArrayBuffer(
	@OriginalArg(0) glxToolkit: GlxToolkit?,
	@OriginalMember(owner = "client!mw", name = "H", descriptor = "Lclient!baa;")
	private val actionFormat: DataType?,
	@OriginalArg(2) drawStream: Boolean
) : OpenGlArbBuffer(
	glxToolkit,
	// GL_ELEMENT_ARRAY_BUFFER
	34963,
	drawStream
), GpuIndexBuffer {
	/**
	 * Byte size is bytesPerEntry times count: 300 entries at 2 bytes each allocate 600 bytes.
	 * actionFormat must be non-null.
	 */
	@OriginalMember(owner = "client!mw", name = "a", descriptor = "(II)V")
	override fun allocate(@OriginalArg(1) count: Int) {
		super.create(actionFormat!!.bytesPerEntry * count)
	}

	/**
	 * Maps through elementArrayMapBuffer; nativeToolkit must be non-null, and unlock must use the
	 * same map buffer.
	 */
	@OriginalMember(owner = "client!mw", name = "a", descriptor = "(ZZ)Lclient!belrebex/memory/Buffer;")
	override fun lock(): Buffer? {
		return super.map(nativeToolkit!!.elementArrayMapBuffer)
	}

	@OriginalMember(owner = "client!mw", name = "a", descriptor = "(Z)I")
	override fun getId(): Int {
		return super.getId()
	}

	@OriginalMember(owner = "client!mw", name = "a", descriptor = "(I)Z")
	override fun unlock(): Boolean {
		return super.unmap(nativeToolkit!!.elementArrayMapBuffer)
	}

	/**
	 * Returns the type fixed at construction, which may be null.
	 */
	@OriginalMember(owner = "client!mw", name = "a", descriptor = "(B)Lclient!baa;")
	override fun getDataType(): DataType? {
		return actionFormat
	}

	@OriginalMember(owner = "client!mw", name = "b", descriptor = "(I)V")
	override fun release() {
		super.deallocate()
	}
}
