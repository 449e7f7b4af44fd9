/*
 * Common abstract base extended by both the native and the OpenGL cube texture generators.
 */
package com.allabex.game.runetek5.graphics.texture

public abstract class AbstractCubeTextureGenerator
