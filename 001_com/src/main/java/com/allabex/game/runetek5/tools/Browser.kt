package com.allabex.game.runetek5.tools

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.ServerEnvironment
import java.awt.Desktop
import java.net.URI
import java.net.URL
import kotlin.jvm.JvmStatic

/**
 * Opens web pages for the client: through the page hosting the applet when there is one, else in
 * the machine's browser.
 */
object Browser {

    /**
     * Asks the page hosting the applet to open [url] (in a new window unless [mode] is 0, where it
     * replaces the page). Returns false when there is no hosting page, so the caller opens it itself.
     */
    @JvmStatic
    fun openBrowser(url: String, mode: Int, method: String?): Boolean {
        // With no applet there is no page to ask, so the caller uses the desktop browser instead.
        val applet = GameShell.applet ?: return false
        return try {
            val context = applet.appletContext ?: return false
            context.showDocument(URL(url), if (mode == 0) "_self" else "_blank")
            true
        } catch (t: Throwable) {
            false
        }
    }

    @JvmStatic
    fun openBrowser(url: String, newWindow: Boolean, method: String?, appletMode: Boolean): Boolean {
        // Falls back to the machine's browser when the page cannot take the URL.
        if (appletMode && openBrowser(url, if (newWindow) 1 else 0, method)) {
            return true
        }
        return openOpenjs(url, newWindow, appletMode)
    }

    /** Opens [url] in the machine's browser; returns whether it could. */
    @JvmStatic
    fun openOpenjs(url: String, newWindow: Boolean, appletMode: Boolean): Boolean {
        if (appletMode && openBrowser(url, if (newWindow) 1 else 0, null)) {
            return true
        }
        return try {
            // A headless or limited desktop reports false instead of throwing.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                return false
            }
            Desktop.getDesktop().browse(URI(url))
            true
        } catch (t: Throwable) {
            false
        }
    }

    /** Opens the game's error page. */
    @JvmStatic
    fun openBrowserErrorscreenOpenjs() {
        // The page name is appended directly to the environment's URL.
        openOpenjs(ServerEnvironment.getUrl() + "error_game_crash.ws", true, true)
    }
}
