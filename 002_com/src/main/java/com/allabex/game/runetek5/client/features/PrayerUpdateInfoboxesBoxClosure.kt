/*
 * An infobox labelled "Prayer" that draws no text and returns -1 as its colour.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.InfoBox

class PrayerUpdateInfoboxesBoxClosure internal constructor() : InfoBox("Prayer") {
    override fun text(): String? = null

    override fun textColour() = -1
}
