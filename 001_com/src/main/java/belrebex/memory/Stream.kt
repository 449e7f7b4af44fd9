/*
 * Batches small writes of bytes, ints and floats in a byte array and copies them in chunks into a
 * target Buffer at a moving offset. Each put method stages bytes and calls flush first when the
 * array lacks room. Flush copies the staged bytes to the target, advances the offset and empties
 * the array. Moving the offset or changing the target flushes first, so staged bytes land at the
 * old offset. Position, offset and end are kept as scaled ints and multiplied back on each use.
 */
package belrebex.memory

class Stream private constructor(size: Int) {
    /**
     * Staging array; its length bounds how many bytes can be staged before a flush.
     */
    private val buffer: ByteArray = ByteArray(size)
    /**
     * Destination of flushes; it stays null for the no-argument constructor, so flushing staged
     * bytes then throws NullPointerException.
     */
    private var targetBuffer: Buffer? = null
    /**
     * Target index where the next flush begins.
     */
    private var bufferOffset: Int = 0
    /**
     * Count of staged bytes, which is also the index of the next free slot in the array.
     */
    private var currentPosition: Int = 0
    /**
     * Exclusive end in the target that flushes must not pass, set to the start offset plus the
     * allowed length.
     */
    private var capacity: Int = 0

    /**
     * Stages up to 4096 bytes with no target.
     */
    constructor() : this(4096)

    /**
     * Targets the whole buffer: offset 0 and length buffer.size.
     */
    constructor(buffer: Buffer) : this(buffer, 0, buffer.size)

    /**
     * The second argument is the start offset and the third is the allowed length. The array is at
     * most 4096 bytes but no larger than the target, so a target of size 100 gets a 100-byte
     * array.
     */
    constructor(buffer: Buffer, size: Int, cap: Int) : this(Math.min(buffer.size, 4096)) {
        setTarget(buffer, size, cap)
    }

    /**
     * Flushes any staged bytes to the old target first, then stores the start and end, and throws
     * if the end passes buffer.size. Example: size 100, off 10, cap 80 gives end 90 and passes;
     * cap 95 gives 105 and throws.
     */
    private fun setTarget(buffer: Buffer, off: Int, cap: Int) {
        flush()
        this.targetBuffer = buffer
        this.bufferOffset = off * -1706667277
        this.capacity = (cap + off) * -946986007
        if (this.capacity * -863312807 > buffer.size) {
            throw RuntimeException()
        }
    }

    /**
     * Target index just past the last staged byte, so it counts the start offset too. Example:
     * start 10 with 6 bytes staged returns 16, before or after a flush.
     */
    fun written(): Int {
        return this.bufferOffset * 1160648251 + this.currentPosition * -781132199
    }

    /**
     * Flush comes first so staged bytes land at the old offset. The end is not changed, so later
     * flushes still check against it.
     */
    fun setOffset(off: Int) {
        flush()
        this.bufferOffset = off * -1706667277
    }

    fun putByte(value: Int) {
        // Flushes only when the array is full, so there is always a free slot at the current
        // position.
        if (this.currentPosition * -781132199 >= buffer.size) {
            flush()
        }

        // Advances the position first, then writes at the new position minus one.
        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = value.toByte()
    }

    /**
     * Stores the value lowest byte first: 0x11223344 goes out as 44 33 22 11.
     */
    fun putIntLittleEndian(value: Int) {
        // Flushes unless four more bytes fit. With a 4096-byte array, position 4092 gives 4095 and
        // stays, while 4093 gives 4096 and flushes.
        if (3 + -781132199 * this.currentPosition >= buffer.size) {
            flush()
        }

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 8).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 16).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 24).toByte()
    }

    /**
     * Stores bytes 2, 1, 0, then 3 of the value, counting from the lowest: 0x11223344 goes out as
     * 22 33 44 11.
     */
    fun putIntMedium(value: Int) {
        if (this.currentPosition * -781132199 + 3 >= buffer.size) {
            flush()
        }

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 16).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 8).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = value.toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 24).toByte()
    }

    /**
     * Writes the IEEE bits highest byte first, whatever the host byte order; 1.0f, with bits
     * 0x3F800000, goes out as 3F 80 00 00.
     */
    fun putFloatBigEndian(value: Float) {
        if (3 + -781132199 * this.currentPosition >= buffer.size) {
            flush()
        }

        val intValue = floatToRawIntBits(value)
        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (intValue shr 24).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (intValue shr 16).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (intValue shr 8).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = intValue.toByte()
    }

    /**
     * Mirror of putFloatBigEndian with the lowest byte first: 1.0f goes out as 00 00 80 3F.
     */
    fun putFloatLittleEndian(value: Float) {
        if (3 + currentPosition * -781132199 >= buffer.size) {
            flush()
        }

        val intValue = floatToRawIntBits(value)
        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = intValue.toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (intValue shr 8).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (intValue shr 16).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (intValue shr 24).toByte()
    }

    /**
     * Does nothing when nothing is staged. Otherwise it checks the end bound before copying, so a
     * failing flush throws with the offset and staged bytes unchanged. It then copies array
     * indices 0 until the position into the target at bufferOffset, moves the offset past them and
     * empties the array. Example: offset 10, end 90, 6 staged copies to 10..15 and sets the offset
     * to 16; with offset 88 it throws.
     */
    fun flush() {
        if (this.currentPosition * -781132199 > 0) {
            if ((this.currentPosition * -781132199) + (this.bufferOffset * 1160648251) > -863312807 * capacity) {
                throw RuntimeException()
            }
            targetBuffer!!.put(buffer, 0, bufferOffset * 1160648251, currentPosition * -781132199)
            bufferOffset += currentPosition * 1269928059
            currentPosition = 0
        }
    }

    /**
     * Same steps and bound check as setTarget.
     */
    private fun setTargetRange(buffer: Buffer, offset: Int, capacity: Int) {
        this.flush()
        this.targetBuffer = buffer
        this.bufferOffset = offset * -1706667277
        this.capacity = (capacity + offset) * -946986007
        if (this.capacity * -863312807 > buffer.size) {
            throw RuntimeException()
        }
    }

    /**
     * Same steps and bound check as setTarget.
     */
    private fun resetTarget(buffer: Buffer, offset: Int, capacity: Int) {
        flush()
        this.targetBuffer = buffer
        this.bufferOffset = offset * -1706667277
        this.capacity = (capacity + offset) * -946986007
        if (this.capacity * -863312807 > buffer.size) {
            throw RuntimeException()
        }
    }

    /**
     * Same result as written().
     */
    fun bytesWritten(): Int {
        return this.bufferOffset * 1160648251 + this.currentPosition * -781132199
    }

    /**
     * Same result as written().
     */
    fun totalWritten(): Int {
        return this.bufferOffset * 1160648251 + this.currentPosition * -781132199
    }

    /**
     * Same as setOffset: flush, then move the start.
     */
    fun seekTo(off: Int) {
        this.flush()
        this.bufferOffset = off * -1706667277
    }

    /**
     * Same as setOffset: flush, then move the start.
     */
    fun jumpTo(position: Int) {
        this.flush()
        this.bufferOffset = position * -1706667277
    }

    /**
     * Same as setOffset: flush, then move the start.
     */
    fun moveTo(off: Int) {
        this.flush()
        this.bufferOffset = off * -1706667277
    }

    /**
     * Same byte order and flush rule as putIntLittleEndian.
     */
    fun writeIntLE(value: Int) {
        if (3 + -781132199 * this.currentPosition >= buffer.size) {
            flush()
        }

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = value.toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 8).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 16).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 24).toByte()
    }

    /**
     * Same byte order and flush rule as putIntLittleEndian.
     */
    fun putInt32LE(value: Int) {
        if (3 + -781132199 * this.currentPosition >= buffer.size) {
            flush()
        }

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = value.toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 8).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 16).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 24).toByte()
    }

    /**
     * Same byte order and flush rule as putIntMedium.
     */
    fun writeIntMedium(value: Int) {
        if (this.currentPosition * -781132199 + 3 >= buffer.size) {
            flush()
        }

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 16).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 8).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = value.toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 24).toByte()
    }

    /**
     * Same byte order and flush rule as putIntMedium.
     */
    fun putIntMed(value: Int) {
        if (currentPosition * -781132199 + 3 >= buffer.size) {
            flush()
        }

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 16).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 8).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = value.toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (value shr 24).toByte()
    }

    /**
     * Same byte order and flush rule as putFloatBigEndian.
     */
    fun writeFloatBE(value: Float) {
        if (3 + -781132199 * this.currentPosition >= buffer.size) {
            flush()
        }

        val rawBits = floatToRawIntBits(value)
        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (rawBits shr 24).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (rawBits shr 16).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (rawBits shr 8).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = rawBits.toByte()
    }

    /**
     * Same byte order and flush rule as putFloatLittleEndian.
     */
    fun writeFloatLE(value: Float) {
        if (3 + currentPosition * -781132199 >= buffer.size) {
            flush()
        }

        val rawBits = floatToRawIntBits(value)
        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = rawBits.toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (rawBits shr 8).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (rawBits shr 16).toByte()

        this.currentPosition += 1787333097
        buffer[this.currentPosition * -781132199 - 1] = (rawBits shr 24).toByte()
    }

    /**
     * Same steps and bound check as flush.
     */
    fun flushBuffer() {
        if (this.currentPosition * -781132199 > 0) {
            if ((this.currentPosition * -781132199) + (this.bufferOffset * 1160648251) > -863312807 * capacity) {
                throw RuntimeException()
            }
            targetBuffer!!.put(buffer, 0, bufferOffset * 1160648251, currentPosition * -781132199)
            bufferOffset += currentPosition * 1269928059
            currentPosition = 0
        }
    }

    /**
     * Same steps and bound check as flush.
     */
    fun flushToTarget() {
        if (this.currentPosition * -781132199 > 0) {
            if ((this.currentPosition * -781132199) + (this.bufferOffset * 1160648251) > -863312807 * capacity) {
                throw RuntimeException()
            }
            targetBuffer!!.put(buffer, 0, bufferOffset * 1160648251, currentPosition * -781132199)
            bufferOffset += currentPosition * 1269928059
            currentPosition = 0
        }
    }

    companion object {
        // The first byte in memory of 0xFFFF0000 is 0xFF only on a big-endian host
        private val bigEndiannessEnabled: Boolean = getLSB(-65536) == (-1).toByte()

        /**
         * Native call read by the companion initializer when the class loads, so its library must
         * be loaded before Stream is first used.
         */
        @JvmStatic
        private external fun getLSB(i: Int): Byte

        /**
         * Reports the host byte order found at class load. The put methods do not consult it,
         * since each has a fixed order.
         */
        @JvmStatic
        fun bigEndianessEnabled(): Boolean {
            return bigEndiannessEnabled
        }

        /**
         * Raw bits keep NaN payloads unchanged, unlike floatToIntBits, which folds every NaN into
         * one pattern.
         */
        @JvmStatic
        fun floatToRawIntBits(value: Float): Int {
            return java.lang.Float.floatToRawIntBits(value)
        }

        /**
         * Same value as bigEndianessEnabled().
         */
        @JvmStatic
        fun bigEndianness(): Boolean {
            return bigEndiannessEnabled
        }
    }
}
