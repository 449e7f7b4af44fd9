package com.allabex.game.runetek5.graphics.dx

import com.allabex.game.runetek5.toolkit.D3DToolkit
import com.allabex.game.runetek5.toolkit.NativeToolkitBuffer
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import belrebex.memory.Buffer
import jagdx.IDirect3DIndexBuffer
import jagdx.ue

/**
 * Wraps a Direct3D index buffer whose storage only grows; a smaller allocate keeps the existing
 * buffer and capacity.
 */
public class DxIndexBuffer(private val d3DToolkit: D3DToolkit?, val dataType: GLActionFormat?, private val dynamic: Boolean) : NativeToolkitBuffer {

    private var size: Int = 0
    @JvmField
    public var indexBuffer: IDirect3DIndexBuffer? = null
    override var capacity: Int = 0
        private set
    private var locked: Boolean = false

    override fun unlock() {
        // Unlock is attempted only while locked, so a second unlock does not touch the native
        // buffer.
        if (locked && ue.a(indexBuffer!!.Unlock(), false)) {
            locked = false
        }
    }

    override fun create(count: Int) {
        size = dataType!!.bytesPerEntry * count
        // The needed byte size is entry width times count, e.g. 2-byte SHORT entries times 300
        // gives 600; any capacity at least that large is reused.
        if (capacity >= size) {
            return
        }
        val format: Int
        val pool: Int
        val usage: Int
        // dynamic buffers live in the default pool, static ones in the managed pool;
        // the format selects 16-bit or 32-bit indices
        if (dynamic) {
            usage = 0x208
            pool = 0
            format = if (dataType === GLActionFormat.SHORT) 0x65 else 0x66
        } else {
            usage = 8
            pool = 1
            format = if (dataType === GLActionFormat.SHORT) 0x65 else 0x66
        }
        // The old buffer is released before a larger one is created, so only one native buffer is
        // ever held.
        if (indexBuffer != null) {
            indexBuffer!!.a(9275)
        }
        indexBuffer = d3DToolkit!!.iDirect3DDevice!!.a(size, usage, format, pool, indexBuffer)
        capacity = size
    }

    fun lock(): Buffer? {
        // Only dynamic buffers are locked with the discard flag, letting their previous contents
        // be dropped on each lock.
        var discard = true and dynamic
        if (indexBuffer == null) {
            return null
        } else if (locked) {
            return null
        } else if (ue.a(indexBuffer!!.Lock(0, capacity, if (discard) 0x2000 else 0, d3DToolkit!!.geometryBuffer), false)) {
            locked = true
            return d3DToolkit.geometryBuffer as Buffer?
        } else {
            return null
        }
    }

    fun getId(): Int {
        return size
    }

    override fun deallocate() {
        if (indexBuffer != null) {
            indexBuffer!!.a(9275)
            indexBuffer = null
        }
        capacity = 0
        size = 0
    }

    /** Copies size bytes from dataPointer into the buffer at offset through a lock of that range. */
    override fun upload(offset: Int, size: Int, dataPointer: Long): Boolean {
        if (indexBuffer == null || locked) {
            return false
        }
        val geometryBuffer = d3DToolkit!!.geometryBuffer
        if (!ue.a(indexBuffer!!.Lock(offset, size, if (dynamic) 0x2000 else 0, geometryBuffer), false)) {
            return false
        }
        d3DToolkit.theUnsafe!!.copyMemory(dataPointer, geometryBuffer.bufferAddress, size.toLong())
        return ue.a(indexBuffer!!.Unlock(), false)
    }

    /** Locks the whole buffer and gives the address of offset in it; unlock ends the lock. */
    override fun getDataStorePointer(offset: Int, unused: Int): Long {
        return if (lock() == null) 0L else d3DToolkit!!.geometryBuffer.bufferAddress + offset
    }
}
