/*
 * Priority levels for an info box; InfoBox defaults to NONE.
 */
package com.allabex.game.runetek5.plugin.api

enum class InfoBoxPriority { HIGH, MED, NONE, LOW }
