/*
 * Reaches the process-wide graphics environment and its screen devices. isHeadless reports whether
 * AWT runs without a display, keyboard or mouse, and in that case AWT refuses to create windows.
 */
package awt

import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment

// GraphicsEnvironment
typealias GraphicsEnvironment = java.awt.GraphicsEnvironment

fun GraphicsEnvironment.getScreenDevices(): Array<GraphicsDevice> = getScreenDevices()

fun GraphicsEnvironment.getDefaultScreenDevice(): GraphicsDevice = getDefaultScreenDevice()

fun getLocalGraphicsEnvironment(): GraphicsEnvironment =
    GraphicsEnvironment.getLocalGraphicsEnvironment()

fun isHeadless(): Boolean = GraphicsEnvironment.isHeadless()
