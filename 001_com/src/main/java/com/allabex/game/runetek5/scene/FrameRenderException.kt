/*
 * Exception subclass built with no message or cause, adding no fields.
 */
package com.allabex.game.runetek5.scene

class FrameRenderException : Exception()
