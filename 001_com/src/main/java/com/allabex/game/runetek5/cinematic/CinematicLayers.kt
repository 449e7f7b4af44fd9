/*
 * Gathers the cinematic layers into one fixed, read-only list: look, player clips, then audio.
 */
package com.allabex.game.runetek5.cinematic

import com.allabex.game.runetek5.cinematic.audio.CinematicAudio
import com.allabex.game.runetek5.cinematic.look.CinematicLook
import com.allabex.game.runetek5.cinematic.player.CinematicPlayerClips

/**
 * The list of cinematic layers.
 */
object CinematicLayers {
  /**
   * Built once on first use, so anyone iterating it meets the layers in exactly this order.
   */
  val all: List<CinematicLayer> =
    listOf(
      CinematicLook,
      CinematicPlayerClips,
      CinematicAudio,
    )
}
