/*
 * One style choice; its index is what StudioSnapshot.style is matched against.
 */
package com.obnoria.onboarding.studio

data class StudioStyle(val index: Int, val name: String, val sprite: Int, val component: Int)
