/*
 * Wraps a java.lang.StringBuffer and forwards each edit to it. Most mutators return this so that
 * calls can be chained, and toString reads out the current text.
 */
package lang

class StringBuffer {
    internal val delegate: java.lang.StringBuffer = java.lang.StringBuffer()

    constructor()

    constructor(initial: String) : this() {
        delegate.append(initial)
    }

    /**
     * ensureCapacity only reserves space, so length stays 0.
     */
    constructor(capacity: Int) : this() {
        delegate.ensureCapacity(capacity)
    }

    val length: Int
        get() = delegate.length

    fun get(index: Int): Char = delegate[index]

    /**
     * A null value is appended as the text "null". Characters i up to but not including i2 of that
     * text are then taken, so append("hello", 1, 3) adds "el".
     */
    fun append(value: Any?, i: Int, i2: Int): StringBuffer = this.also {
        delegate.append(value?.toString() ?: "null", i, i2)
    }

    fun append(value: Any?): StringBuffer = this.also {
        delegate.append(value)
    }

    fun insert(offset: Int, value: Any?): StringBuffer = this.also {
        delegate.insert(offset, value)
    }

    fun delete(start: Int, end: Int): StringBuffer = this.also {
        delegate.delete(start, end)
    }

    fun deleteCharAt(index: Int): StringBuffer = this.also {
        delegate.deleteCharAt(index)
    }

    fun reverse(): StringBuffer = this.also {
        delegate.reverse()
    }

    fun setCharAt(index: Int, ch: Char) {
        delegate.setCharAt(index, ch)
    }

    fun charAt(index: Int): Char = delegate[index]

    fun setLength(newLength: Int) {
        delegate.setLength(newLength)
    }

    override fun toString(): String = delegate.toString()
}
