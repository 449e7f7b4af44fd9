/*
 * Wraps an OpenGL ARB vertex array buffer and records a per-vertex stride next to its storage.
 * Both creation paths, from a source or empty, store the stride first and then hand the size to
 * the parent. Locking and unlocking go through the parent's map and unmap using the toolkit's
 * shared arrayMapBuffer, so a buffer must be created before it is locked.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.toolkit.GlxToolkit
import com.allabex.game.runetek5.toolkit.companion.NativeStream
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArbBuffer

import belrebex.memory.Buffer
import belrebex.memory.Source

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!bba")
class OpenGlArbArrayBuffer(
	@OriginalArg(0) glxToolkit: GlxToolkit?,
	@OriginalArg(1) drawStream: Boolean
) : OpenGlArbBuffer(
	glxToolkit,
	// GL_ARRAY_BUFFER
	34962,
	drawStream
), NativeStream {
	@OriginalMember(owner = "client!bba", name = "H", descriptor = "B")
	private var stride: Byte = 0

	@OriginalMember(owner = "client!bba", name = "b", descriptor = "(I)V")
	override fun deallocate() {
		super.deallocate()
	}

	/**
	 * Unmaps through the same arrayMapBuffer that lock used; nativeToolkit must be non-null or
	 * this throws.
	 */
	@OriginalMember(owner = "client!bba", name = "a", descriptor = "(I)Z")
	override fun unlock(): Boolean {
		return super.unmap(nativeToolkit!!.arrayMapBuffer)
	}

	/**
	 * Widens the stored byte with its sign, so a stride of 200 returns -56.
	 */
	@OriginalMember(owner = "client!bba", name = "f", descriptor = "(I)I")
	fun getStride(): Int {
		return stride.toInt()
	}

	@OriginalMember(owner = "client!bba", name = "a", descriptor = "(ZI)Lclient!belrebex/memory/Buffer;")
	override fun lock(): Buffer? {
		return super.map(nativeToolkit!!.arrayMapBuffer)
	}

	@OriginalMember(owner = "client!bba", name = "a", descriptor = "(Z)I")
	override fun getId(): Int {
		return super.getId()
	}

	/**
	 * Stride comes before size here, while create takes size first. Always returns true, whatever
	 * the parent call did.
	 */
	@OriginalMember(owner = "client!bba", name = "a", descriptor = "(Lclient!belrebex/memory/Source;IIB)Z")
	override fun createFromSource(
		@OriginalArg(0) source: Source?,
		@OriginalArg(1) stride: Int,
		@OriginalArg(2) size: Int
	): Boolean {
		this.stride = stride.toByte()
		super.createFromSource(source, size)
		return true
	}

	/**
	 * Always returns true; the stride is set before the parent allocates.
	 */
	@OriginalMember(owner = "client!bba", name = "a", descriptor = "(IBI)Z")
	override fun create(
		@OriginalArg(0) size: Int,
		@OriginalArg(2) stride: Int
	): Boolean {
		this.stride = stride.toByte()
		super.create(size)
		return true
	}
}
