/*
 * Orders AudioScript duck keys by their t values, smallest first, when used to sort them.
 */
package com.allabex.game.runetek5.cinematic.audio

class AudioScriptCompanionParseInlinedSortedByClosure<T> : Comparator<AudioScript.DuckKey> {
 override fun compare(a: AudioScript.DuckKey, b: AudioScript.DuckKey): Int = compareValues(a.t, b.t)
}
