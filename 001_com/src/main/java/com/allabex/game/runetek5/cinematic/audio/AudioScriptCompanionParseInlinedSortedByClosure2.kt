/*
 * Orders AudioScript cues by their t values, smallest first, when used to sort them.
 */
package com.allabex.game.runetek5.cinematic.audio

class AudioScriptCompanionParseInlinedSortedByClosure2<T> : Comparator<AudioScript.Cue> {
 override fun compare(a: AudioScript.Cue, b: AudioScript.Cue): Int = compareValues(a.t, b.t)
}
