package com.allabex.game.runetek5.sanctum

/**
 * The Sanctum's grass: the loc ids it replaces, the tints of its two textures and the
 * camera clearance allowed over it.
 */
object SanctumGrass {
    /**
     * Only these two loc ids are replaced. Every other loc keeps its stock form.
     */
    fun replaces(locId: Int): Boolean = locId == 73987 || locId == 73988

    /** Tint colour for [texture], or null when it is not one of the grass textures. */
    fun tint(texture: Int): Int? = when (texture) {
        2595 -> 6586686
        2626 -> 7248452
        else -> null
    }

    /** How much lower (world units) the camera may sit over grass inside the Sanctum. */
    private const val CAMERA_CLEARANCE: Float = 640f

    /** Camera clearance over grass this frame; 0 while [SanctumAtmosphere] is not active. */
    fun cameraClearance(): Float = if (SanctumAtmosphere.active) CAMERA_CLEARANCE else 0f
}
