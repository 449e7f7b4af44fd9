/*
 * Base for generators that expose their cube map as a nullable OpenGlArbCubeMapTexture property.
 */
package com.allabex.game.runetek5.graphics.texture

public abstract class AbstractOpenGlCubeTextureGenerator : AbstractCubeTextureGenerator() {

    abstract val cubeTexture: OpenGlArbCubeMapTexture?

}
