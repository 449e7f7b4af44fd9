/*
 * A colour entry; StudioSnapshot takes the first selected one for its label.
 */
package com.obnoria.onboarding.studio

data class StudioSwatch(val slot: Int, val rgb: Int, val name: String, val selected: Boolean)
