package com.allabex.game.runetek5.config.midi

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.config.midi.instrument.MusicSample
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.sound.pridalix.AudioBuffer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer

public class SoundBankCache(public val soundEffectProvider: Js5ResourceProvider, public val musicSampleProvider: Js5ResourceProvider) {
    @JvmField
    public val musicSampleCache: IterableNodeMap<MusicSample> = IterableNodeMap(256)
    @JvmField
    public val audioBufferCache: IterableNodeMap<AudioBuffer> = IterableNodeMap(256)
    @JvmField
    public val mixedAudioCache: IterableNodeMap<MixedAudioBuffer> = IterableNodeMap(256)

    /**
     * Retrieves a sound effect from the cache or the sound effect provider
     */
    public fun getSoundEffect(archiveId: Int, fileId: Int, sampleRates: IntArray?): MixedAudioBuffer? {
        // calculate key for caching
        val key = ((fileId xor (archiveId shl 4 and 0xFFFF or (archiveId ushr 12))) or (archiveId shl 16)).toLong()

        // check the cache first
        var sound = mixedAudioCache.get(key)
        if (sound != null) return sound

        // check memory limits
        if (sampleRates != null && sampleRates[0] <= 0) {
            return null
        }

        // load the sound from the provider
        val decodedSound = SoundEffectPlayer.getSoundEffect(soundEffectProvider, archiveId, fileId) ?: return null
        sound = decodedSound.mixedAudio
        mixedAudioCache.put(sound, key)

        // update memory usage
        sampleRates?.set(0, sampleRates[0] - sound.samples.size)

        return sound
    }

    /**
     * Retrieves a music sample from the cache or the music sample provider
     */
    public fun getMusicSample(archiveId: Int, fileId: Int, sampleRates: IntArray?): AudioBuffer? {
        // Bit 32 is set so these keys stay apart from sound-effect keys built from the same ids.
        val key = ((fileId xor (archiveId shl 4 and 0xFFFF or (archiveId ushr 12))) or (archiveId shl 16)).toLong() xor 0x100000000L

        // check audio buffer cache
        var buffer = audioBufferCache
        var result = buffer[key]
        if (result != null) return result

        // check memory limits
        if (sampleRates != null && sampleRates[0] <= 0) {
            return null
        }

        // check music sample cache
        var sample = musicSampleCache[key]
        if (sample == null) {
            sample = MusicSample.list(musicSampleProvider, archiveId, fileId) ?: return null
            musicSampleCache.put(sample!!, key)
        }

        val decodedBuffer = sample.getAudioBuffer() ?: return null
        result = decodedBuffer
        // Once the decoded buffer is cached, the raw sample is removed from musicSampleCache so it
        // is not held twice.
        sample.unlink()

        // update buffer cache
        audioBufferCache.put(result!!, key)

        return result
    }

    // the id is either a file in archive 0 or a single-file archive
    public fun listMusic(archiveOrFileId: Int, sampleRates: IntArray?): AudioBuffer? {
        // With a single archive, ids are files in archive 0. Otherwise each id must be an archive
        // holding exactly one file, and anything else throws.
        if (musicSampleProvider.getArchiveCount() == 1) {
            return getMusicSample(0, archiveOrFileId, sampleRates)
        }

        if (musicSampleProvider.getArchiveFileCount(archiveOrFileId) != 1) {
            throw RuntimeException()
        }

        return getMusicSample(archiveOrFileId, 0, sampleRates)
    }

    // the id is either a file in archive 0 or a single-file archive
    public fun listEffect(archiveOrFileId: Int, sampleRates: IntArray?): MixedAudioBuffer? {
        // This follows the same id rule as listMusic, applied to the sound-effect provider.
        if (soundEffectProvider.getArchiveCount() == 1) {
            return getSoundEffect(0, archiveOrFileId, sampleRates)
        }

        if (soundEffectProvider.getArchiveFileCount(archiveOrFileId) != 1) {
            throw RuntimeException()
        }

        return getSoundEffect(archiveOrFileId, 0, sampleRates)
    }
}
