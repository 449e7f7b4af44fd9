/*
 * Holds one loading-tip stage: a shuffle flag plus its update entries.
 */
package com.allabex.game.runetek5.config.gametip

import kotlin.jvm.JvmField

public class GameTipStage(@JvmField val hasUpdates: Boolean, @JvmField val gameTipUpdateDetails: Array<GameTipUpdateDetails>)
