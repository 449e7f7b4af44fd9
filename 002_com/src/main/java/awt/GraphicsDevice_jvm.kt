package awt

import java.awt.Frame
import java.awt.GraphicsDevice

// GraphicsDevice
actual typealias GraphicsDevice = java.awt.GraphicsDevice

/**
 * Fails with HeadlessException when no display is present; check isHeadless first.
 */
actual fun getDefaultScreenDevice(): GraphicsDevice =
    getLocalGraphicsEnvironment().defaultScreenDevice

actual fun getScreenDevices(): Array<GraphicsDevice> =
    getLocalGraphicsEnvironment().screenDevices

/**
 * Passing null leaves full-screen mode.
 */
actual fun GraphicsDevice.setFullScreenWindow(frame: Frame?) {
    this.setFullScreenWindow(frame)
}
