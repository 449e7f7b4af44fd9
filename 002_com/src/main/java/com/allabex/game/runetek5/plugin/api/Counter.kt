package com.allabex.game.runetek5.plugin.api

/** A bare number info box. Hold a reference to update [count]. */
open class Counter(name: String, @JvmField var count: Int) : InfoBox(name) {
    /**
     * Text is rebuilt from count on every call, so setting count is enough to update the box.
     */
    override fun text(): String? = count.toString()

    override fun textColour(): Int = WHITE

    companion object {
        /**
         * Full alpha in the top byte; toInt() is needed because 0xFFffffff does not fit in a
         * signed Int.
         */
        const val WHITE: Int = 0xFFffffff.toInt()
    }
}
