/*
 * Adapts OpenGlArbBuffer on GL_ARRAY_BUFFER to the NativeStream interface. Each stream call
 * forwards to the protected base logic, and the create calls also record a stride.
 */
package com.allabex.game.runetek5.toolkit.opengl.buffer

import com.allabex.game.runetek5.toolkit.OpenGLNativeToolkit
import com.allabex.game.runetek5.toolkit.companion.NativeStream
import belrebex.memory.Source
import prinevio.OpenGL
import kotlin.jvm.JvmField

class OpenGlArbArrayBuffer(nativeToolkit: OpenGLNativeToolkit, drawStream: Boolean) : OpenGlArbBuffer(nativeToolkit, OpenGL.GL_ARRAY_BUFFER, drawStream), NativeStream {


    @JvmField
    var stride: Byte = 0

    override fun createFromSource(size: Int, stride: Int, source: Source): Boolean {
        this.stride = stride.toByte()
        this.createFromSource(size, source)
        // Always reports success, whatever the base path did.
        return true
    }

    override fun create(size: Int, stride: Int): Boolean {
        this.stride = stride.toByte()
        this.create(size)
        return true
    }

    override fun unlock() = super.unlock()

    fun getStride(): Int {
        return stride.toInt()
    }

    override fun getDataStorePointer(offset: Int, unused: Int): Long {
        return super.getDataStorePointer(offset, unused)
    }

    override fun deallocate() {
        // Deletion happens only for a real buffer object; the native-heap fallback is left
        // untouched.
        super.destroy()
    }

    override fun upload(offset: Int, size: Int, dataPointer: Long): Boolean {
        return super.upload(offset, size, dataPointer)
    }
}
