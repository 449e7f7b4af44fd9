package awt

import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment

// GraphicsEnvironment
actual typealias GraphicsEnvironment = java.awt.GraphicsEnvironment

actual fun GraphicsEnvironment.getScreenDevices(): Array<GraphicsDevice> = getScreenDevices()

actual fun GraphicsEnvironment.getDefaultScreenDevice(): GraphicsDevice = getDefaultScreenDevice()

/**
 * Returns the same shared environment on every call.
 */
actual fun getLocalGraphicsEnvironment(): GraphicsEnvironment =
    GraphicsEnvironment.getLocalGraphicsEnvironment()

actual fun isHeadless(): Boolean = GraphicsEnvironment.isHeadless()
