package com.allabex.game.runetek5.statics

import java.applet.Applet

/**
 * Calls into the JavaScript of the page the applet sits in, through the browser plugin's
 * netscape.javascript.JSObject, looked up by reflection since only a browser plugin provides
 * getWindow. Outside a browser (or with scripting off) the calls do nothing and return null.
 */
object BrowserJavaScript {
    /** Whether the page allows the applet to run scripts; set from the applet parameters. */
    @JvmField
    var javaScriptEnabled: Boolean = false

    /** The page's window object, or null when no browser plugin hosts the applet. */
    private fun window(applet: Applet): Any? {
        val jsObject = Class.forName("netscape.javascript.JSObject")
        // Class.forName throws outside a browser plugin. Both callers turn that into null.
        return jsObject.getMethod("getWindow", Applet::class.java).invoke(null, applet)
    }

    /** Calls the page's global function of that name with no arguments. */
    @JvmStatic
    fun callJavaScript(applet: Applet?, function: String): Any? {
        if (applet == null) return null
        return try {
            val window = window(applet) ?: return null
            // An empty argument array, so the page function gets no arguments.
            window.javaClass.getMethod("call", String::class.java, Array<Any>::class.java).invoke(window, function, arrayOfNulls<Any>(0))
        } catch (t: Throwable) {
            null
        }
    }

    /** Evaluates the script in the page. */
    @JvmStatic
    fun evalJavaScript(applet: Applet?, script: String): Any? {
        if (applet == null) return null
        return try {
            val window = window(applet) ?: return null
            window.javaClass.getMethod("eval", String::class.java).invoke(window, script)
        } catch (t: Throwable) {
            null
        }
    }
}
