package com.allabex.game.runetek5.cinematic

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.JvmStatic

/**
 * The `cine …` console command:
 *
 *   cine play [shot] [rate]    play the whole timeline, or one shot, at rate
 *   cine stop                  stop playback
 *   cine still <shot> [offset] park on a shot for a still
 *   cine still <seconds> [fx]  park at an absolute timeline time
 *   cine reload                reload movie data
 *   cine status                one-line state
 */
object CinematicConsole {

    @JvmStatic
    fun handles(command: String): Boolean = command.equals("cine", ignoreCase = true) ||
        command.startsWith("cine ", ignoreCase = true)

    /** Executes [command] and returns the console line. */
    @JvmStatic
    fun execute(command: String): String {
        // Extra whitespace is collapsed, so "cine   play" parses the same as "cine play".
        val parts = command.trim().split(Regex("\\s+")).drop(1) // drop "cine"
        return when (parts.getOrNull(0)?.lowercase()) {
            null, "help" ->
                "cine play [shot] [rate] | still <shot|seconds> [offset] [fx] | stop | reload | status"

            "reload" -> CinematicDirector.reload()
            "status" -> CinematicDirector.status()
            "play" -> {
                // A numeric first argument is read as the rate, not a shot name. "cine play 2"
                // plays everything at rate 2.
                val shot = parts.getOrNull(1)?.takeIf { it.toDoubleOrNull() == null }
                // The first numeric argument after "play" is the rate. The default is 1, and it is
                // clamped to 0.05..4 below.
                val rate = parts.drop(1).firstNotNullOfOrNull { it.toDoubleOrNull() } ?: 1.0
                CinematicDirector.playLocal(shot, rate.coerceIn(0.05, 4.0))
            }

            "still" -> {
                val target = parts.getOrNull(1) ?: return "cine still <shot|seconds> [offset] [fx]"
                // "fx" may appear in any position.
                val fx = parts.any { it.equals("fx", ignoreCase = true) }
                // A numeric target is an absolute timeline time. Any other target is a shot name,
                // with an optional offset.
                val seconds = target.toDoubleOrNull()
                if (seconds != null) {
                    CinematicDirector.stillLocal(null, seconds, fx)
                } else {
                    val offset = parts.getOrNull(2)?.toDoubleOrNull() ?: 0.0
                    CinematicDirector.stillLocal(target, offset, fx)
                }
            }

            "stop" -> CinematicDirector.stopLocal()
            else -> "unknown: cine ${parts[0]} (cine help)"
        }
    }

    /** 1-based `look.json` preset index for [name], or null. */
    @JvmStatic
    fun lookIndex(name: String): Int? {
        // Presets are always read from the lumbridge_intro movie.
        val look = CinematicData.text("lumbridge_intro", "look.json") ?: return null
        val keys = try {
            (Json.parseToJsonElement(look) as? JsonObject)?.get("presets") as? JsonObject
        } catch (e: Exception) {
            // Malformed JSON, or a non-object root or "presets" value, yields null.
            null
        } ?: return null
        val index = keys.keys.indexOfFirst { it.equals(name, ignoreCase = true) }
        // The index follows the key order of "presets" in the file.
        return if (index >= 0) index + 1 else null
    }
}
