package com.allabex.game.runetek5.plugin

import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

import javax.imageio.ImageIO

/**
 * Shows notification balloons through a system tray icon on the desktop client.
 */
internal object DesktopTray {
    /** Set once creating the tray icon has been attempted, so a failure is not retried. */
    private var tried: Boolean = false

    /**
     * Stays null when tray setup was skipped or failed, and tried keeps it that way for the rest
     * of the run.
     */
    private var icon: TrayIcon? = null

    /** Shows a balloon; returns false when there is no tray icon or displaying it fails. */
    fun show(title: String, text: String): Boolean {
        // With no tray icon the call reports false at once instead of throwing, so callers can
        // fall back to another way of notifying.
        val icon = icon() ?: return false
        return try {
            icon.displayMessage(title, text, TrayIcon.MessageType.NONE)
            true
        } catch (error: Exception) {
            false
        }
    }

    /** Added to the system tray on first use, and removed again on exit. */
    private fun icon(): TrayIcon? {
        // A second call returns the cached result even when the first attempt failed, so an
        // unsupported or broken tray is probed only once.
        if (tried) return icon
        tried = true
        return try {
            // The early return still leaves tried set, so a headless or tray-less system is never
            // checked again.
            if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) return null
            val tray = SystemTray.getSystemTray()
            val made = TrayIcon(image(), "Void")
            made.isImageAutoSize = true
            tray.add(made)
            // The shutdown hook takes the icon back out of the tray when the JVM exits; an error
            // while removing it is ignored so shutdown can go on.
            Runtime.getRuntime().addShutdownHook(Thread {
                try {
                    tray.remove(made)
                } catch (e: Exception) {
                }
            })
            icon = made
            made
        } catch (error: Exception) {
            null
        }
    }

    /** The bundled icon, or a blank transparent image when it can't be read. */
    private fun image(): Image {
        val resource = DesktopTray::class.java.getResource("/icons/icon-16.png")
        if (resource != null) try {
            ImageIO.read(resource)?.let { return it }
        } catch (e: Exception) {
        }
        // Falls back to a 16 by 16 transparent ARGB image so a missing or unreadable icon never
        // stops the tray icon from being created.
        return BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB)
    }

    private const val ICON_SIZE = 16
}
