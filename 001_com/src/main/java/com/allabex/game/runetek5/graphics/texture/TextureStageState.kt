package com.allabex.game.runetek5.graphics.texture

/**
 * Wraps an integer code for a texture stage source; only the four shared instances below are
 * created here, so code may compare them by identity.
 */
class TextureStageState
/**
 * Constructs a new TextureStageState object.
 *
 * @param state the state
 */(@JvmField val state: Int) {

    // Codes run 0 to 3 in reverse order of declaration.
    companion object {
        /**
         * The result of the previous stage.
         */
        @JvmField
        val PREVIOUS: TextureStageState = TextureStageState(3)

        /**
         * The texture
         */
        @JvmField
        val TEXTURE: TextureStageState = TextureStageState(2)

        /**
         * The primary color.
         */
        @JvmField
        val PRIMARY_COLOR: TextureStageState = TextureStageState(1)

        /**
         * The constant color.
         */
        @JvmField
        val CONSTANT: TextureStageState = TextureStageState(0)
    }
}
