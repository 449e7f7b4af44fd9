/*
 * Checked exception with an empty message that carries the ShaderLoader it concerns, so a handler
 * can inspect that loader.
 */
package com.allabex.game.runetek5.graphics.shader

class ShaderException(@JvmField val shaderLoader: ShaderLoader) : Exception("")
