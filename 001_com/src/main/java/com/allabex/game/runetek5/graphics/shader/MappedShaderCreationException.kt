/*
 * A ShaderBuilderException subtype that forwards the given message unchanged to its parent.
 */
package com.allabex.game.runetek5.graphics.shader

class MappedShaderCreationException(message: String) : ShaderBuilderException(message)
