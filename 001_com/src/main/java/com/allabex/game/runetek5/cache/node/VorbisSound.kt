package com.allabex.game.runetek5.cache.node

/** A sound sample decoded from the vorbis archive: the music sample under its other name. */
typealias VorbisSound = com.allabex.game.runetek5.config.midi.instrument.MusicSample
