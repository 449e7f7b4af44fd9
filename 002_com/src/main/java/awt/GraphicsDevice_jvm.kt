/*
 * Finds screen devices through the local graphics environment and puts a frame into full-screen
 * mode on one of them; in AWT, passing null leaves full-screen mode.
 */
package awt

import java.awt.Frame
import java.awt.GraphicsDevice

// GraphicsDevice
typealias GraphicsDevice = java.awt.GraphicsDevice

fun getDefaultScreenDevice(): GraphicsDevice =
    getLocalGraphicsEnvironment().defaultScreenDevice

fun getScreenDevices(): Array<GraphicsDevice> =
    getLocalGraphicsEnvironment().screenDevices

fun GraphicsDevice.setFullScreenWindow(frame: Frame?) {
    this.setFullScreenWindow(frame)
}
