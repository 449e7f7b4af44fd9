package com.allabex.game.runetek5.plugin.api

/**
 * Describes an extra menu entry created by an overlay.
 * [option] is the option name and [target] is the target name.
 * [action] is what to do when the menu option is clicked
 */
class OverlayMenuEntry(@JvmField val option: String, @JvmField val target: String, @JvmField val action: Task)
