/*
 * Checked base exception for shader builder failures, carrying a message, and extended by
 * ShaderAttributeLoadingException.
 */
package com.allabex.game.runetek5.graphics.shader

open class ShaderBuilderException(message: String) : Exception(message)
