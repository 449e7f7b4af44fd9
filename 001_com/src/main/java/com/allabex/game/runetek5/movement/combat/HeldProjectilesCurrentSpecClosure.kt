/*
 * A player-to-shot-spec function that yields no shot for any player.
 */
package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity

internal object HeldProjectilesCurrentSpecClosure : (PlayerEntity) -> HeldProjectiles.Spec? { override fun invoke(player: PlayerEntity) = null }
