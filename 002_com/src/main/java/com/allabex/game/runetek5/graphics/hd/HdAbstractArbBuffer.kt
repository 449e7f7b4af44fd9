package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import belrebex.memory.Buffer
import kotlin.jvm.JvmField
import org.lwjgl.opengl.ARBVertexBufferObject.GL_STATIC_DRAW_ARB
import org.lwjgl.opengl.ARBVertexBufferObject.GL_STREAM_DRAW_ARB

/**
 * An abstract class that provides functionality for managing ARB buffer objects.
 *
 * Handles common operations like initializing, updating, and destroying OpenGL buffer objects.
 */
@ObfGetter
public abstract class HdAbstractArbBuffer {

    /**
     * Whether the buffer uses the stream draw usage hint instead of the static draw one.
     */
    @Obfuscated("c")
    private val streamDraw: Boolean

    /**
     * The toolkit instance to register the buffer with.
     */
    @Obfuscated("m")
    @JvmField
    public val toolkit: HdToolkit?

    /**
     * The target type of the buffer (e.g. GL_ARRAY_BUFFER_ARB, GL_ELEMENT_ARRAY_BUFFER_ARB).
     */
    @Obfuscated("w")
    private val bufferTarget: Int

    /**
     * The current allocated size of the buffer in bytes.
     */
    @Obfuscated("a")
    private var bufferSize: Int

    /**
     * Identifier assigned by GL for the buffer.
     */
    @Obfuscated("aa")
    @ObfGetter("getId")
    public val id: Int

    /**
     * Creates and initialises an ARB buffer with initial data from a byte array.
     *
     * @param glToolkit The toolkit instance to register the buffer with.
     * @param bufferTarget The target type of the buffer (e.g. GL_ARRAY_BUFFER_ARB, GL_ELEMENT_ARRAY_BUFFER_ARB).
     * @param data The data to upload as the initial contents, or `null` to leave the buffer uninitialised.
     * @param bufferSize The size, in bytes, of the buffer.
     * @param streamDraw The usage hint for the buffer (`true` for `GL_STREAM_DRAW_ARB` or `false` for `GL_STATIC_DRAW_ARB`).
     */
    @Obfuscated("p")
    public constructor(glToolkit: HdToolkit?, bufferTarget: Int, data: ByteArray?, bufferSize: Int, streamDraw: Boolean) {
        // A new buffer object is created and filled with bufferSize bytes, and that size is added
        // to the toolkit's vboBuffersSize total.
        this.streamDraw = streamDraw
        this.toolkit = glToolkit
        this.bufferTarget = bufferTarget
        this.bufferSize = bufferSize

        // HANDLE is shared by every buffer, so the new id must be read before any other call
        // reuses it.
        HdGl.glGenBuffersARB(1, HANDLE, 0)
        id = HANDLE[0]
        // glBufferDataARB acts on the bound buffer, so binding must come before the upload.
        this.setAsActiveBuffer()

        // With null data, bufferSize bytes are allocated without initial contents.
        HdGl.glBufferDataARBub(this.bufferTarget, this.bufferSize, data, 0, if (this.streamDraw)  GL_STREAM_DRAW_ARB else GL_STATIC_DRAW_ARB)
        this.toolkit!!.vboBuffersSize += this.bufferSize
    }

    /**
     * Creates and initialises an ARB buffer with upload initial data.
     *
     * @param glToolkit The toolkit instance to register the buffer with.
     * @param bufferTarget The target type of the buffer (e.g. GL_ARRAY_BUFFER_ARB, GL_ELEMENT_ARRAY_BUFFER_ARB).
     * @param buffer The data buffer to upload initial contents from.
     * @param bufferSize The size, in bytes, of the buffer.
     * @param streamDraw The usage hint for the buffer (`true` for `GL_STREAM_DRAW_ARB` or `false` for `GL_STATIC_DRAW_ARB`).
     */
    @Obfuscated("d")
    public constructor(glToolkit: HdToolkit?, bufferTarget: Int, buffer: Buffer?, bufferSize: Int, streamDraw: Boolean) {
        this.bufferTarget = bufferTarget
        this.bufferSize = bufferSize
        this.toolkit = glToolkit
        this.streamDraw = streamDraw

        HdGl.glGenBuffersARB(1, HANDLE, 0)
        this.id = HANDLE[0]

        this.setAsActiveBuffer()
        // buffer must be non-null and hold at least bufferSize bytes from its address.
        HdGl.glBufferDataARBa(this.bufferTarget, this.bufferSize, buffer!!.bufferAddress, if (this.streamDraw) GL_STREAM_DRAW_ARB else GL_STATIC_DRAW_ARB)

        this.toolkit!!.vboBuffersSize += this.bufferSize
    }

    /**
     * Uploads new data to the buffer.
     *
     * @param data The data to upload to the buffer.
     * @param newBufferSize The new required size, in bytes, of the buffer.
     */
    @Obfuscated("y")
    public fun put(data: ByteArray?, newBufferSize: Int) {
        setAsActiveBuffer()
        // A smaller or equal size overwrites the start of the existing storage without
        // reallocating, so bufferSize never shrinks. For example, with 1024 allocated, put(512)
        // keeps 1024, while put(2048) reallocates and adds 1024 to vboBuffersSize.
        if (this.bufferSize >= newBufferSize) {
            HdGl.glBufferSubDataARBub(this.bufferTarget, 0, newBufferSize, data, 0)
        } else {
            HdGl.glBufferDataARBub(this.bufferTarget, newBufferSize, data, 0, if (this.streamDraw) GL_STREAM_DRAW_ARB else GL_STATIC_DRAW_ARB)
            this.toolkit!!.vboBuffersSize += newBufferSize - this.bufferSize
            this.bufferSize = newBufferSize
        }
    }

    /**
     * Requests that the buffer is deleted when the object is garbage collected.
     */
    @Obfuscated("finalize")
    public fun finalize() {
        // Finalizers run on a separate JVM thread, so no GL call is made here. The id and size are
        // handed to the toolkit instead.
        this.toolkit!!.requestArbBufferCleanup(this.bufferSize, this.id)
    }

    /**
     * Makes this buffer the active buffer for rendering operations.
     */
    @Obfuscated("f")
    public abstract fun setAsActiveBuffer()

    @ObfWrapper
    public companion object {
        /**
         * An integer array used to receive the buffer handle from GL.
         */
        @ObfName("HANDLE")
        @JvmField
        public val HANDLE = IntArray(1)
    }
}
