package com.allabex.game.runetek5.plugin.api.events

import com.allabex.game.runetek5.plugin.api.GameState

/** * Indicates a change of the client game state.  */
public class GameStateChanged(
   @JvmField
   public val previous: GameState,
   @JvmField
   public val state: com.allabex.game.runetek5.plugin.api.GameState,
)
