// A stand-in for the game's server (js5 file server and login server) so that the client can be
// run on this machine. It is not a rebuild of the game's server: it speaks only the handshakes and
// first packets that the client's own code writes and reads.
package stubs.server

/**
 * The one sound effect and the one song the stand-in plays after the world login
 * (GameConnection.sendSounds), in the layouts the client's decoders read; MadeArchives puts them in
 * its cache: the effect in SOUND_EFFECT (4), the song in MUSIC (6), its patch in SOUND_MIDI (15).
 */
object Sounds {
    /** The effect's and the song's group id in their archives. */
    const val ID = 0

    /**
     * A synth effect (SoundEffect): one tone of a 441 Hz sine (pitch envelope form 2, start and end
     * in hundredths of a hertz), full volume (form 1), no vibrato or tremolo, one harmonic at 100 %
     * with no offset or delay, no echo, 300 ms long from 0; the other nine tone slots empty; no loop.
     */
    val EFFECT: ByteArray = Out()
        .p1(2).p4(44100).p4(44100).p1(0)
        .p1(1).p4(32768).p4(32768).p1(0)
        .p1(0).p1(0)
        .p1(100).p1(64).p1(0).p1(0)
        .p1(0).p1(0)
        .p2(300).p2(0)
        .bytes(ByteArray(9))
        .p2(0).p2(0)
        .toByteArray()

    /**
     * A song (MusicTrack's packed form): one track of note on, note off, end of track; their delta
     * times 0 and 96; key 69 (as a delta); velocities 100 and 64; then the track count and 96 ticks a
     * quarter note: one half-second note.
     */
    val SONG: ByteArray = byteArrayOf(0, 1, 7, 0, 96, 0, 69, 0, 100, 64, 1, 0, 96)

    /**
     * Patch 0 (MusicPatch): no loop-mode, pan or patch-info runs (one info, no envelopes or curves),
     * one key run for all keys with root key 69, played on synth effect [ID] (sample 1 less one, bit
     * 0 clear: an effect) at full key volume and velocity, no decay or release.
     */
    val PATCH: ByteArray = Out()
        .p1(0).p1(0).p1(0).p1(0).p1(0)
        .p1(0).p1(0).p1(0).p1(0)
        .p1(0)
        .bytes(ByteArray(128))
        .p1(69).bytes(ByteArray(127))
        .p1((ID shl 1) + 1)
        .p1(127).p1(255)
        .p1(0).p1(0)
        .toByteArray()
}
