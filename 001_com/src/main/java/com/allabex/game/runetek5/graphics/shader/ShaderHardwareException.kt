/*
 * Unchecked exception with an empty message, thrown when activating with no loaded mapping.
 */
package com.allabex.game.runetek5.graphics.shader

class ShaderHardwareException : RuntimeException("")
