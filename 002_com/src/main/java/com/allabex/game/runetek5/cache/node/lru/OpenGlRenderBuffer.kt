/*
 * Wraps a GL renderbuffer made through the EXT framebuffer-object calls. Each constructor
 * generates a name through the shared one-slot handleBuffer, binds it, and allocates plain or
 * multisampled storage. It also records a byte size for the later cleanup request. attach puts the
 * renderbuffer on a framebuffer attachment point and remembers that point, so detach can attach
 * name 0 to the same place. dispose, which finalize also calls, hands the handle and size to the
 * toolkit and zeroes the handle.
 */
package com.allabex.game.runetek5.cache.node.lru

import com.allabex.game.runetek5.graphics.gl.GlToolkit
import com.allabex.game.runetek5.graphics.hd.HdTexture
import com.allabex.game.runetek5.toolkit.companion.Binding

import prinevio.OpenGL

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!kw")
public class OpenGlRenderBuffer : CacheableNode, Binding {
	@OriginalMember(owner = "client!kw", name = "H", descriptor = "I")
	@JvmField
	public val width: Int

	@OriginalMember(owner = "client!kw", name = "A", descriptor = "I")
	@JvmField
	public val height: Int

	@Suppress("JoinDeclarationAndAssignment")
	@OriginalMember(owner = "client!kw", name = "z", descriptor = "Lclient!qo;")
	private val glToolkit: GlToolkit?

	@Suppress("JoinDeclarationAndAssignment")
	@OriginalMember(owner = "client!kw", name = "C", descriptor = "I")
	private val format: Int

	/**
	 * Target and attachment point from the last attach call. They are -1 after detach, and detach
	 * reuses them to clear exactly the point attach filled.
	 */
	@OriginalMember(owner = "client!kw", name = "x", descriptor = "I")
	private var target = -1

	/**
	 * GL renderbuffer name; dispose sets it to 0, which turns later dispose calls into no-ops.
	 */
	@OriginalMember(owner = "client!kw", name = "E", descriptor = "I")
	private var handle = 0

	@OriginalMember(owner = "client!kw", name = "y", descriptor = "I")
	private var attachment = -1

	@OriginalMember(owner = "client!kw", name = "G", descriptor = "I")
	private val bufferSizeBytes: Int

	@OriginalMember(owner = "client!kw", name = "<init>", descriptor = "(Lclient!qo;III)V")
	public constructor(@OriginalArg(0) glToolkit: GlToolkit?, @OriginalArg(1) format: Int, @OriginalArg(2) width: Int, @OriginalArg(3) height: Int) : super() {
		this.width = width
		this.height = height
		this.glToolkit = glToolkit
		this.format = format
		// The generated name lands in the shared handleBuffer slot and is copied out at once,
		// before anything else can reuse it. The renderbuffer is still bound when the constructor
		// returns.
		OpenGL.glGenRenderbuffersEXT(1, OpenGlRenderBuffer.handleBuffer, 0)
		handle = OpenGlRenderBuffer.handleBuffer[0]
		OpenGL.glBindRenderbufferEXT(36161 /* GL_RENDERBUFFER_EXT */, handle)
		OpenGL.glRenderbufferStorageEXT(36161 /* GL_RENDERBUFFER_EXT */, format, width, height)

		// Size passed with the handle on dispose. For example, 256 by 128 at 4 bytes per pixel
		// gives 131072.
		bufferSizeBytes = height * width * HdTexture.getBytesPerPixel(format)
	}

	@OriginalMember(owner = "client!kw", name = "<init>", descriptor = "(Lclient!qo;IIII)V")
	public constructor(@OriginalArg(0) glToolkit: GlToolkit?, @OriginalArg(1) format: Int, @OriginalArg(2) width: Int, @OriginalArg(3) height: Int, @OriginalArg(4) samples: Int) : super() {
		this.width = width
		this.height = height
		this.glToolkit = glToolkit
		this.format = format
		OpenGL.glGenRenderbuffersEXT(1, OpenGlRenderBuffer.handleBuffer, 0)
		handle = OpenGlRenderBuffer.handleBuffer[0]
		OpenGL.glBindRenderbufferEXT(36161 /* GL_RENDERBUFFER_EXT */, handle)
		// Identical setup to the other constructor, except the storage takes a sample count for
		// multisampling.
		OpenGL.glRenderbufferStorageMultisampleEXT(36161 /* GL_RENDERBUFFER_EXT */, samples, format, width, height)

		bufferSizeBytes = height * width * HdTexture.getBytesPerPixel(format)
	}

	@OriginalMember(owner = "client!kw", name = "finalize", descriptor = "()V")
	public fun finalize() {
		this.dispose()
	}

	@OriginalMember(owner = "client!kw", name = "d", descriptor = "(I)V")
	public fun dispose() {
		// The handle > 0 test stops a second release request, for example when an explicit dispose
		// is followed by finalize.
		if (handle > 0) {
			glToolkit!!.requestRenderBufferCleanup(handle, bufferSizeBytes)
			handle = 0
		}
	}

	@OriginalMember(owner = "client!kw", name = "b", descriptor = "(III)V")
	public fun attach(@OriginalArg(1) attachment: Int, @OriginalArg(2) target: Int) {
		// Binds this handle at the given point, so it must be called while the handle is still
		// non-zero.
		OpenGL.glFramebufferRenderbufferEXT(target, attachment, 36161 /* GL_RENDERBUFFER_EXT */, handle)
		this.target = target
		this.attachment = attachment
	}

	@OriginalMember(owner = "client!kw", name = "a", descriptor = "(I)V")
	public override fun detach() {
		// Attaching name 0 at the remembered target and attachment removes this renderbuffer from
		// that point.
		OpenGL.glFramebufferRenderbufferEXT(target, attachment, 36161 /* GL_RENDERBUFFER_EXT */, 0)
		this.target = -1
		attachment = -1
	}

	public companion object {
		@OriginalMember(owner = "client!cfa", name = "I", descriptor = "[I")
		@JvmField
		public val handleBuffer: IntArray = IntArray(1)
	}
}
