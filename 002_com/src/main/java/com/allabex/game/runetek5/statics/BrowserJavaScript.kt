package com.allabex.game.runetek5.statics

import java.applet.Applet
import netscape.javascript.JSObject

/**
 * Calls into the JavaScript of the page the applet sits in. Outside a browser (or with scripting
 * off) the calls do nothing and return null.
 */
object BrowserJavaScript {
    /** Whether the page allows the applet to run scripts; set from the applet parameters. */
    @JvmField
    var javaScriptEnabled: Boolean = false

    /** Calls the page's global function of that name with no arguments. */
    @JvmStatic
    fun callJavaScript(applet: Applet?, function: String): Any? {
        if (applet == null) return null
        return try {
            JSObject.getWindow(applet).call(function, arrayOfNulls<Any>(0))
        } catch (t: Throwable) {
            null
        }
    }

    /** Evaluates the script in the page. */
    @JvmStatic
    fun evalJavaScript(applet: Applet?, script: String): Any? {
        if (applet == null) return null
        return try {
            JSObject.getWindow(applet).eval(script)
        } catch (t: Throwable) {
            null
        }
    }
}
