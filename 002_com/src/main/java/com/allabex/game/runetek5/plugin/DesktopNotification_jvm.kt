package com.allabex.game.runetek5.plugin

/**
 * JVM-desktop implementation: a desktop notification through notify-send on Linux, else a
 * balloon of the system tray icon; false when neither could show it.
 */
internal fun showDesktopNotification(title: String, text: String): Boolean =
    LinuxNotify.show(title, text) || DesktopTray.show(title, text)
