/*
 * A category tab; its sprite id is collected by StudioSnapshot.sprites().
 */
package com.obnoria.onboarding.studio

data class StudioTab(val category: StudioCategory, val sprite: Int)
