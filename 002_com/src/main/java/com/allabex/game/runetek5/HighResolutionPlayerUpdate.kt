/*
 * Defines two integer codes, 1 and 2, for walk and run.
 */
package com.allabex.game.runetek5

public object HighResolutionPlayerUpdate {
    public const val WALK: Int = 1

    public const val RUN: Int = 2
}
