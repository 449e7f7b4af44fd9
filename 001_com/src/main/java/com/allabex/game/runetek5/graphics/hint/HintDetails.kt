package com.allabex.game.runetek5.graphics.hint

import kotlin.jvm.JvmField

class HintDetails {

    /**
     * ticksVisible holds the total duration; ticksLeft counts down from it.
     */
    @JvmField
    var ticksVisible = 0

    @JvmField
    var colorType = 0

    @JvmField
    var text: String? = null

    @JvmField
    var drawType = 0

    @JvmField
    var ticksLeft = 0

    /**
     * These accessors return the public fields unchanged.
     */
    fun getText(): String? {
        return text
    }

    fun getColorType(): Int {
        return colorType
    }

    fun getDrawType(): Int {
        return drawType
    }

    fun getTotalTicksVisible(): Int {
        return ticksVisible
    }

    fun getTicksLeft(): Int {
        return ticksLeft
    }
}
