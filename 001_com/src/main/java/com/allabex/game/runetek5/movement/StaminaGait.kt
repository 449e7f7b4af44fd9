/*
 * Gaits the stamina model tells apart when draining and regenerating.
 */
package com.allabex.game.runetek5.movement

enum class StaminaGait { STAND, WALK, JOG, SPRINT, ROLL }
