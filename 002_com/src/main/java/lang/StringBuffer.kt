package lang

/**
 * Wraps the JVM StringBuffer, whose methods are synchronized, so one instance can be shared across
 * threads.
 */
actual class StringBuffer {
    internal val delegate: java.lang.StringBuffer = java.lang.StringBuffer()

    actual constructor()

    actual constructor(initial: String) : this() {
        delegate.append(initial)
    }

    /**
     * Only reserves space; length stays 0.
     */
    actual constructor(capacity: Int) : this() {
        delegate.ensureCapacity(capacity)
    }

    actual val length: Int
        get() = delegate.length

    actual fun get(index: Int): Char = delegate[index]

    /**
     * The range i until i2 runs over the string form, so a null value appends part of "null", e.g.
     * 0 to 2 gives "nu".
     */
    actual fun append(value: Any?, i: Int, i2: Int): StringBuffer = this.also {
        delegate.append(value?.toString() ?: "null", i, i2)
    }

    actual fun append(value: Any?): StringBuffer = this.also {
        delegate.append(value)
    }

    actual fun insert(offset: Int, value: Any?): StringBuffer = this.also {
        delegate.insert(offset, value)
    }

    /**
     * end is exclusive and is clamped to length; start past end throws.
     */
    actual fun delete(start: Int, end: Int): StringBuffer = this.also {
        delegate.delete(start, end)
    }

    actual fun deleteCharAt(index: Int): StringBuffer = this.also {
        delegate.deleteCharAt(index)
    }

    actual fun reverse(): StringBuffer = this.also {
        delegate.reverse()
    }

    actual fun setCharAt(index: Int, ch: Char) {
        delegate.setCharAt(index, ch)
    }

    actual fun charAt(index: Int): Char = delegate[index]

    actual fun setLength(newLength: Int) {
        delegate.setLength(newLength)
    }

    override fun toString(): String = delegate.toString()
}
