/*
 * Lists the three window kinds: applet, borderless, bordered.
 */
package com.allabex.game.runetek5.client.window

enum class ApplicationType {
    APPLET,
    BORDERLESS,
    BORDERED
}
