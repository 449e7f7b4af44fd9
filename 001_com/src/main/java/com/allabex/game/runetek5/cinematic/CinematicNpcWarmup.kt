package com.allabex.game.runetek5.cinematic

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.vardomain.VarProviders

import kotlin.collections.ArrayDeque

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Builds the models of a movie's NPC cast ahead of playback, one actor per step.
 */
class CinematicNpcWarmup(
  actors: List<Actor>,
  /** Builds one actor's model. Returns false when it could not be built yet,
   * and the actor is retried later.
   */
  private val build: (Actor) -> Boolean = Companion::buildModel,
) {
  data class Actor(val npc: Int, val bas: Int = -1)

  /**
   * Duplicate actors are built only once.
   */
  private val pending = ArrayDeque(actors.distinct())

  /** True once every actor has been built. */
  val complete: Boolean
    get() = pending.isEmpty()

  /** One step of warm work: builds the next actor, requeueing it on failure. */
  fun advance() {
    if (pending.isEmpty()) return
    val npc = pending.removeFirst()
    // A failed actor goes to the back of the queue, so others are still tried. An actor that never
    // builds keeps complete false forever.
    if (!build(npc)) pending.addLast(npc)
  }

  companion object {
    /** The model mask requested for every warmed NPC. */
    const val MODEL_MASK = 528295

    /** Reads the movie's actor manifest; null when the movie ships none. */
    fun load(movie: String): CinematicNpcWarmup? {
      val text = CinematicData.text(movie, "actors.json") ?: return null
      // A manifest without an "actors" key, or an entry without "npc", throws rather than
      // returning null.
      val root = Json.parseToJsonElement(text).jsonObject["actors"]!!
      val actors =
        root.jsonArray.map {
          val obj = it.jsonObject
          Actor(
            obj["npc"]!!.jsonPrimitive.int,
            obj["bas"]?.jsonPrimitive?.int ?: -1,
          )
        }
      return CinematicNpcWarmup(actors)
    }

    /** Builds one actor's animated body model; false when anything it needs is missing. */
    private fun buildModel(actor: Actor): Boolean {
      val toolkit = Renderers.activeToolkit ?: return false
      val npcs = TypeLists.NPC ?: return false
      val bas = TypeLists.BAS ?: return false
      return npcs.list(actor.npc).getAnimatedBodymodel(
        toolkit,
        MODEL_MASK,
        bas,
        VarProviders.PLAYER_VAR_PROVIDER,
        null,
        null,
        null,
        null,
        0,
        null,
        actor.bas,
        false,
      ) != null
    }
  }
}
