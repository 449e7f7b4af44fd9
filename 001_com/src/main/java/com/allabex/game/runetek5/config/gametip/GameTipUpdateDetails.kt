/*
 * Holds one tip update entry: a tip file id with its display duration and the interval between
 * updates.
 */
package com.allabex.game.runetek5.config.gametip

import kotlin.jvm.JvmField

public class GameTipUpdateDetails(
    @JvmField public val tipFileId: Int,
    @JvmField public val displayDurationMs: Int,
    @JvmField public val timeBetweenUpdatesMs: Int
)
