/*
 * Holds four integer codes, zero to three, that name ways of opening a URL.
 */
package com.allabex.game.runetek5.client.web

public object OpenUrlType {
    const val OPEN_PAGE: Int = 0

    const val CALL: Int = 1

    const val OPEN_IN_NEW_TAB: Int = 2

    const val REPLACE: Int = 3
}
