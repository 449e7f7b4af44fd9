package com.allabex.game.runetek5.graphics.dx

import com.allabex.game.runetek5.DataType
import com.allabex.game.runetek5.graphics.GpuIndexBuffer
import com.allabex.game.runetek5.toolkit.D3DToolkit
import belrebex.memory.Buffer
import jagdx.IDirect3DIndexBuffer
import jagdx.ue

/**
 * Wraps a Direct3D index buffer whose storage only grows; a smaller allocate keeps the existing
 * buffer and capacity.
 */
public class DxIndexBuffer(private val d3DToolkit: D3DToolkit?, override val dataType: DataType?, private val dynamic: Boolean) : GpuIndexBuffer {

    private var size: Int = 0
    @JvmField
    public var indexBuffer: IDirect3DIndexBuffer? = null
    private var capacity: Int = 0
    private var locked: Boolean = false

    override fun unlock(): Boolean {
        // Unlock is attempted only while locked, so a second unlock returns false without touching
        // the native buffer.
        if (locked && ue.a(indexBuffer!!.Unlock(), false)) {
            locked = false
            return true
        }
        return false
    }

    override fun allocate(count: Int) {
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
            format = if (dataType === DataType.SHORT) 0x65 else 0x66
        } else {
            usage = 8
            pool = 1
            format = if (dataType === DataType.SHORT) 0x65 else 0x66
        }
        // The old buffer is released before a larger one is created, so only one native buffer is
        // ever held.
        if (indexBuffer != null) {
            indexBuffer!!.a(9275)
        }
        indexBuffer = d3DToolkit!!.iDirect3DDevice!!.a(size, usage, format, pool, indexBuffer)
        capacity = size
    }

    override fun lock(): Buffer? {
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

    override fun getId(): Int {
        return size
    }

    override fun release() {
        if (indexBuffer != null) {
            indexBuffer!!.a(9275)
            indexBuffer = null
        }
        capacity = 0
        size = 0
    }

}
