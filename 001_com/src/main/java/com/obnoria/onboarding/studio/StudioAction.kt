package com.obnoria.onboarding.studio

/** What a tap on the studio does, in the terms the scripted interface cares about. */
sealed interface StudioAction {
    /** Switch to [category]. */
    data class Category(val category: StudioCategory) : StudioAction

    /**
     * Press a component. [slot] is the slot pressed; -1 presses the component itself.
     */
    data class Press(val component: Int, val slot: Int = -1) : StudioAction

    /** Press the confirm button. */
    data object Confirm : StudioAction
}
