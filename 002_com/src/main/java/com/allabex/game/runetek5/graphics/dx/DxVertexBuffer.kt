/*
 * Wraps a Direct3D vertex buffer for the toolkit. create allocates or regrows the native storage,
 * and lock/unlock or upload write vertex data through the renderer's shared geometryBuffer.
 * Capacity only grows, while size records the last requested byte count. The locked flag makes
 * lock and upload refuse while a lock is open, so unlock must follow lock or getDataStorePointer
 * before the next write.
 */
package com.allabex.game.runetek5.graphics.dx

import com.allabex.game.runetek5.toolkit.D3DToolkit
import com.allabex.game.runetek5.toolkit.companion.NativeStream
import belrebex.memory.Buffer
import belrebex.memory.Source
import jagdx.IDirect3DVertexBuffer
import jagdx.ue

public class DxVertexBuffer(private val renderer: D3DToolkit?, private val dynamic: Boolean) : NativeStream {

    /**
     * Byte count from the last create, returned by getId; it can be smaller than capacity.
     */
    private var size: Int = 0
    @JvmField
    public var vertexBuffer: IDirect3DVertexBuffer? = null
    /**
     * getStride reads this back through toInt, so a stride of 200 comes back as -56.
     */
    private var stride: Byte = 0
    override var capacity: Int = 0
        private set
    private var locked: Boolean = false

    fun getId(): Int {
        return size
    }

    override fun deallocate() {
        if (vertexBuffer != null) {
            vertexBuffer!!.a(9275)
            vertexBuffer = null
        }
        capacity = 0
        size = 0
    }

    override fun create(size: Int, stride: Int): Boolean {
        val fvf: Int = 0
        this.stride = stride.toByte()
        this.size = size
        // With capacity 4096, create(2048, 32) keeps the buffer and sets size to 2048, while
        // create(8192, 32) allocates a new 8192-byte buffer.
        if (this.size > capacity) {
            val usage: Int
            val pool: Int
            // dynamic buffers live in the default pool, static ones in the managed pool
            if (dynamic) {
                usage = 0x208
                pool = 0
            } else {
                usage = 8
                pool = 1
            }

            if (vertexBuffer != null) {
                vertexBuffer!!.a(9275)
            }
            vertexBuffer = renderer!!.iDirect3DDevice!!.a(this.size, usage, fvf, pool, vertexBuffer)
            capacity = this.size
        }
        // False when the device gave back no buffer.
        return vertexBuffer != null
    }

    fun lock(): Buffer? {
        var discard = true and dynamic
        if (vertexBuffer == null) {
            return null
        }
        if (locked) {
            return null
        }
        // The lock covers all of capacity, not just size, and stays open until unlock.
        if (ue.a(vertexBuffer!!.Lock(0, capacity, if (discard) 0x2000 else 0, renderer!!.geometryBuffer), false)) {
            locked = true
            return renderer.geometryBuffer as Buffer?
        }
        return null
    }

    override fun createFromSource(size: Int, stride: Int, source: Source): Boolean {
        val succeeded: Boolean
        if (create(size, stride)) {
            // Writes bytes 0 through size from source in one native call, without using the locked
            // flag.
            succeeded = vertexBuffer!!.a(source, 0, 0, this.size, if (dynamic) 0x2000 else 0)
        } else {
            succeeded = false
        }
        return succeeded
    }
    override fun unlock() {
        // If Unlock fails, locked stays true, so lock and upload keep refusing.
        if (locked && ue.a(vertexBuffer!!.Unlock(), false)) {
            locked = false
        }
    }

    fun getStride(): Int {
        return stride.toInt()
    }

    /** Copies size bytes from dataPointer into the buffer at offset through a lock of that range. */
    override fun upload(offset: Int, size: Int, dataPointer: Long): Boolean {
        if (vertexBuffer == null || locked) {
            return false
        }
        val geometryBuffer = renderer!!.geometryBuffer
        // This lock never sets locked, because upload unlocks again before it returns.
        if (!ue.a(vertexBuffer!!.Lock(offset, size, if (dynamic) 0x2000 else 0, geometryBuffer), false)) {
            return false
        }
        renderer.theUnsafe!!.copyMemory(dataPointer, geometryBuffer.bufferAddress, size.toLong())
        return ue.a(vertexBuffer!!.Unlock(), false)
    }

    /** Locks the whole buffer and gives the address of offset in it; unlock ends the lock. */
    override fun getDataStorePointer(offset: Int, unused: Int): Long {
        return if (lock() == null) 0L else renderer!!.geometryBuffer.bufferAddress + offset
    }
}
