/*
 * Implemented by each decoded tip component; reports which render kind it is.
 */
package com.allabex.game.runetek5.config.gametip

public interface ITipDetails {
    val renderDetails: TipRenderDetails
}
