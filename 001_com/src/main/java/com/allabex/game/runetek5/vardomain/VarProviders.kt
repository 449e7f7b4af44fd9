package com.allabex.game.runetek5.vardomain

import kotlin.jvm.JvmField

/** The var domains the client reads from. */
object VarProviders {
    /** The local player's varps. */
    @JvmField
    var PLAYER_VAR_PROVIDER: PlayerVarDomain = PlayerVarDomain()

    /**
     * The varps a cutscene shows the scene with: the player's, as they stood when the cutscene
     * started (a cutscene's own var changes go to this copy).
     */
    @JvmField
    var CUTSCENE_ACTION_VAR_PROVIDER: PlayerVarDomain = PlayerVarDomain()
}
