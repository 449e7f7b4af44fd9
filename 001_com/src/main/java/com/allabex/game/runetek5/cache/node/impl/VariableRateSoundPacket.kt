package com.allabex.game.runetek5.cache.node.impl

/** A decoded PCM sound that can be played at any rate: the audio buffer under its other name. */
typealias VariableRateSoundPacket = com.allabex.game.runetek5.sound.pridalix.AudioBuffer
