/*
 * Pairs one hole rectangle with a list of band rectangles, both fixed at construction.
 */
package com.allabex.game.runetek5.sanctum

class SpotlightLayout(
    val hole: SpotlightRect,
    val bands: List<SpotlightRect>,
)
