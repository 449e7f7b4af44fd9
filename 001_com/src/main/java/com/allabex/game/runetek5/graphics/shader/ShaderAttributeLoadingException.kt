/*
 * Checked exception thrown by Shader.getAttribute when the primary builder has no attribute with
 * the requested name.
 */
package com.allabex.game.runetek5.graphics.shader

class ShaderAttributeLoadingException(message: String) : ShaderBuilderException(message)
