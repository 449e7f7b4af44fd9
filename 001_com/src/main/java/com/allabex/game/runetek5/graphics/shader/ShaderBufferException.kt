/*
 * Unchecked exception thrown by ShaderBuffer.readString when a string's length prefix is above 256
 * bytes.
 */
package com.allabex.game.runetek5.graphics.shader

class ShaderBufferException : RuntimeException()
