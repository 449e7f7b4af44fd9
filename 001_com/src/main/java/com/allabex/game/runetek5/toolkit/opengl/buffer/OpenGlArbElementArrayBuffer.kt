/*
 * Wraps an OpenGlArbBuffer built with a fixed target constant and exposes it as a
 * NativeToolkitBuffer. Every call goes straight to the superclass, and only create changes its
 * argument, scaling an entry count by the action format's entry width.
 */
package com.allabex.game.runetek5.toolkit.opengl.buffer

import com.allabex.game.runetek5.toolkit.NativeToolkitBuffer
import com.allabex.game.runetek5.toolkit.OpenGLNativeToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat

import kotlin.jvm.JvmField

public class OpenGlArbElementArrayBuffer
public constructor(
    toolkit: OpenGLNativeToolkit,
    @JvmField
    public val actionFormat: GLActionFormat,
    drawStream: Boolean,
) : OpenGlArbBuffer(toolkit, 34963, drawStream), NativeToolkitBuffer {

    public override fun unlock(): Unit = super.unlock()

    // size counts entries, not bytes. If bytesPerEntry were 2, create(300) would ask the base
    // buffer for 600 bytes.
    public override fun create(size: Int): Unit = super.create(actionFormat.bytesPerEntry * size)

    public override fun deallocate(): Unit = super.destroy()

    public override fun getDataStorePointer(offset: Int, unused: Int): Long = super.getDataStorePointer(offset, unused)

    public override fun upload(offset: Int, size: Int, dataPointer: Long): Boolean = super.upload(offset, size, dataPointer)
}
