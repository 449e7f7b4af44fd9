/*
 * Pairs an id and tappable Box with an optional StudioAction, name and round flag.
 */
package com.obnoria.onboarding.studio

internal data class Hit(val id: String, val box: Box, val action: StudioAction?, val name: String = "", val round: Boolean = false)
