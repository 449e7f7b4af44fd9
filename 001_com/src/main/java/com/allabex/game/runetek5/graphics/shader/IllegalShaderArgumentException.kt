/*
 * An IllegalArgumentException subtype built with a fixed message and no arguments.
 */
package com.allabex.game.runetek5.graphics.shader

class IllegalShaderArgumentException : IllegalArgumentException("")
