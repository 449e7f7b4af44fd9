package com.allabex.game.runetek5.graphics.texture

/**
 * Wraps an integer type code; values 0 to 5 each have one shared instance, so identity comparison
 * is possible.
 */
class TextureState
/**
 * Constructs a new TextureState object.
 *
 * @param type the type
 */(@JvmField val type: Int) {

    // Codes 4 and 5 are declared out of order, so no code should rely on declaration order
    // matching the value.
    companion object {
        /**
         * Initialize state.
         */
        @JvmField
        val INITIALIZE: TextureState = TextureState(0)

        /**
         * Partial copy of the last state.
         */
        @JvmField
        val PARTIAL_COPY_LAST: TextureState = TextureState(1)

        /**
         * Unused state.
         */
        @JvmField
        val UNUSED_T2: TextureState = TextureState(2)

        /**
         * Unused state.
         */
        @JvmField
        val UNUSED_T3: TextureState = TextureState(3)

        /**
         * Unused state.
         */
        @JvmField
        val UNUSED_T5: TextureState = TextureState(5)

        /**
         * Unused state.
         */
        @JvmField
        val UNUSED_T4: TextureState = TextureState(4)
    }
}
