package com.allabex.game.runetek5.sound

import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.impl.SoundLevelPreference
import java.io.File
import java.time.LocalDateTime

/**
 * Volume defaults for New School 99. A slider still at RuneScape's default of 127 moves to
 * the local default; values the player has set are never touched.
 * Each repair runs once and leaves a marker in the preferences folder.
 */
object AudioDefaults {
    private const val MARKER_V1 = "ns99-audio-v1.txt"
    private const val MARKER_V2 = "ns99-audio-v2.txt"

    /** RuneScape's own default for every music / sound-effect level slider. */
    const val RS_DEFAULT_LEVEL = 127

    /** Local slider defaults that replace RuneScape's 127. */
    const val MUSIC = 56
    const val SOUND_EFFECTS = 54
    const val AREA_SOUNDS = 54
    const val VOICE = 54

    /** Stereo on by default. */
    const val STEREO = 1

    /** A value still at RuneScape's default takes the new default; anything else is the player's own choice. */
    @JvmStatic
    fun migrated(value: Int, newDefault: Int): Int =
        if (value == RS_DEFAULT_LEVEL) newDefault else value

    @JvmStatic
    fun repair(prefs: GamePreferences?) {
        // Setting the system property obnoria.audio.repair to "false" turns off every repair; any
        // other value or no value lets them run.
        if (prefs == null || System.getProperty("obnoria.audio.repair", "true") == "false") return
        try {
            // Without a preferences folder there is nowhere to keep the once-only markers, so
            // nothing is repaired.
            val folder = PreferenceManager.preferenceFile ?: return
            val restored = mutableListOf<String>()

            // v1: unmute music and login music left at 0.
            repairV1(prefs, File(folder, MARKER_V1), restored)
            // v2: move the slider defaults to their ns99 values.
            repairV2(prefs, File(folder, MARKER_V2), restored)

            // Saves only when a repair changed a value; a run that only writes markers leaves the
            // stored preferences alone.
            if (restored.isNotEmpty()) PreferenceManager.savePreferences()
            // Log the resulting volumes and what was repaired.
            System.err.println(
                "[Audio] volumes music=${prefs.musicVolume?.value} sfx=${prefs.soundEffectVolume?.value} " +
                    "area=${prefs.ambientSoundVolume?.value} voice=${prefs.voiceOverVolume?.value} " +
                    "login=${prefs.soundLevel?.value}" +
                    if (restored.isEmpty()) "" else " (repaired ${restored.joinToString()})",
            )
        } catch (ex: Exception) {
            // Any failure, including being unable to write a marker, is logged and startup carries
            // on with the volumes as they are.
            System.err.println("[Audio] volume repair skipped: $ex")
        }
    }

    /**
     * Runs before v2 so that music unmuted here to 127 then counts as an untouched default and
     * moves on to 56.
     */
    private fun repairV1(prefs: GamePreferences, marker: File, restored: MutableList<String>) {
        if (marker.exists()) return
        val music = prefs.musicVolume
        val login = prefs.soundLevel
        val mutedItems = mutableListOf<String>()
        if (music != null && music.value == 0) {
            music.setValue(RS_DEFAULT_LEVEL)
            mutedItems += "music"
        }
        if (login != null && login.value == 0) {
            login.setValue(RS_DEFAULT_LEVEL)
            mutedItems += "login music"
        }
        restored += mutedItems
        // The marker is written even when nothing was muted, so this check never runs again in
        // that folder.
        marker.writeText(
            "New School 99 audio repair v1 ran ${LocalDateTime.now()}: ${
                if (mutedItems.isEmpty()) "nothing was muted" else "restored ${mutedItems.joinToString()} to $RS_DEFAULT_LEVEL"
            }\n",
        )
    }

    /**
     * Login music is left alone here; only the four in-game sliders get new defaults.
     */
    private fun repairV2(prefs: GamePreferences, marker: File, restored: MutableList<String>) {
        if (marker.exists()) return
        val moved = mutableListOf<String>()
        move(moved, "music", prefs.musicVolume, MUSIC)
        move(moved, "sound effects", prefs.soundEffectVolume, SOUND_EFFECTS)
        move(moved, "area sounds", prefs.ambientSoundVolume, AREA_SOUNDS)
        move(moved, "voice", prefs.voiceOverVolume, VOICE)
        restored += moved
        marker.writeText(
            "New School 99 audio defaults v2 ran ${LocalDateTime.now()}: ${
                if (moved.isEmpty()) "every slider was already set by the player" else moved.joinToString()
            }\n",
        )
    }

    /**
     * A missing preference is skipped, and only sliders whose value actually changes are listed,
     * e.g. music 127 becomes "music -> 56".
     */
    private fun move(moved: MutableList<String>, name: String, preference: SoundLevelPreference?, newDefault: Int) {
        if (preference == null) return
        val value = migrated(preference.value, newDefault)
        if (value != preference.value) {
            preference.setValue(value)
            moved += "$name -> $value"
        }
    }
}
