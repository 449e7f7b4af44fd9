/*
 * Converts a packed music resource into a standard MIDI file held in midi, and can later list
 * which keys each patch plays. The input holds separate streams: one opcode per event, then the
 * delta times, then controller numbers stored as deltas, then one value stream per kind of data,
 * with the track count and time division in the last three bytes. The constructor first counts
 * events to size the output and find where each stream starts. It then writes the MIDI header and
 * track chunks, pulling each value from its own stream in step. buildPatchTable reads midi back
 * through MidiFileReader and fills table once, until clear() drops it.
 */
package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * All parsing runs in init, so an unknown opcode aborts construction with a RuntimeException.
 */
class MusicTrack(inputPacket: Packet) : Node<MusicTrack>() {

    /**
     * Complete MIDI file, allocated at exactly the size the counting pass computes.
     */
    @JvmField
    var midi: ByteArray? = null
    /**
     * Maps a patch id to a 128-byte array of played keys; null until buildPatchTable runs and
     * again after clear.
     */
    @JvmField
    var table: IterableNodeMap<ObjectNode>? = null

    init {
        // The trailer is one byte of track count followed by a two-byte division, which is copied
        // unchanged into the MIDI header.
        inputPacket.currentPosition = inputPacket.buffer.size - 3
        var trackCount = inputPacket.readUByte()
        val division = inputPacket.readUShort()

        // 14 bytes for the header chunk; per track, 8 for the chunk ID and length plus 2 for the
        // end-of-track data (47, 0). The 0xFF before that data is counted as a status byte below.
        var midiSize = 14 + trackCount * 10
        inputPacket.currentPosition = 0
        var tempoEvents = 0
        var controlEvents = 0
        var noteOnEvents = 0
        var noteOffEvents = 0
        var pitchBendEvents = 0
        var channelPressureEvents = 0
        var polyPressureEvents = 0
        var programChangeEvents = 0

        // First pass: count the events of each kind to size the MIDI output
        var previousCommand = -1
        for (i in 0 until trackCount) {
            previousCommand = -1
            var eventByte: Int
            while (true) {
                eventByte = inputPacket.readUByte()
                // A status byte is needed whenever the raw opcode differs from the previous
                // opcode's low nibble, the same test the second pass uses. Example: 0x00 after
                // 0x00 reuses running status, while 0x10 after 0x00 changes the channel and needs
                // a new status byte.
                if (eventByte != previousCommand) {
                    midiSize++
                }
                previousCommand = eventByte and 15
                // Opcode 7 ends the track; its status byte was counted above, and it has its own
                // delta time below.
                if (eventByte == 7) {
                    break
                }
                // 23 is tested on the full byte because it shares low nibble 7 with the end
                // opcode.
                if (eventByte == 23) {
                    tempoEvents++
                } else if (previousCommand == 0) {
                    noteOnEvents++
                } else if (previousCommand == 1) {
                    noteOffEvents++
                } else if (previousCommand == 2) {
                    controlEvents++
                } else if (previousCommand == 3) {
                    pitchBendEvents++
                } else if (previousCommand == 4) {
                    channelPressureEvents++
                } else if (previousCommand == 5) {
                    polyPressureEvents++
                } else if (previousCommand == 6) {
                    programChangeEvents++
                } else {
                    // Low nibbles 8 to 15, and 7 with any high nibble other than 0 or 1, are
                    // rejected here.
                    throw RuntimeException()
                }
            }
        }
        // Data bytes per event: 5 for tempo (81, 3 and three value bytes), 2 each for note on,
        // note off, control, pitch bend and poly pressure, 1 each for channel pressure and program
        // change.
        midiSize += tempoEvents * 5
        midiSize += 2 * (noteOnEvents + noteOffEvents + controlEvents + pitchBendEvents + polyPressureEvents)
        midiSize += channelPressureEvents + programChangeEvents

        // The time stream follows the opcodes directly and has one entry per event, including each
        // track's end opcode, which is why trackCount is added.
        val timeStart = inputPacket.currentPosition
        for (i in 0 until tempoEvents + trackCount + noteOnEvents + noteOffEvents + pitchBendEvents + channelPressureEvents + polyPressureEvents + programChangeEvents + controlEvents) {
            inputPacket.readVarInt()
        }
        // The output's delta times are budgeted as the same number of bytes the input times
        // occupy.
        midiSize += inputPacket.currentPosition - timeStart

        var controlNumberStart = inputPacket.currentPosition
        var modWheelCount = 0
        var modWheelLSBCount = 0
        var volumeCount = 0
        var volumeLSBCount = 0
        var panCount = 0
        var panLSBCount = 0
        var nrpnCount = 0
        var nrpnLSBCount = 0
        var rpnCount = 0
        var rpnLSBCount = 0
        var holdCount = 0
        var otherControlCount = 0

        var currentControl = 0
        for (i in 0 until controlEvents) {
            // Controller numbers are stored as deltas modulo 128: from 7, a byte of 3 gives 10,
            // and then 125 gives (10 + 125) & 127 = 7.
            currentControl = 127 and (currentControl + inputPacket.readUByte())
            if (currentControl == 0 || currentControl == 32) {
                // Bank select MSB and LSB read their values from the program stream, so they widen
                // that stream after midiSize is already fixed.
                programChangeEvents++
            } else if (currentControl == 1) {
                modWheelCount++
            } else if (currentControl == 33) {
                modWheelLSBCount++
            } else if (currentControl == 7) {
                volumeCount++
            } else if (currentControl == 39) {
                volumeLSBCount++
            } else if (currentControl == 10) {
                panCount++
            } else if (currentControl == 42) {
                panLSBCount++
            } else if (currentControl == 99) {
                nrpnCount++
            } else if (currentControl == 98) {
                nrpnLSBCount++
            } else if (currentControl == 101) {
                rpnCount++
            } else if (currentControl == 100) {
                rpnLSBCount++
            } else if (currentControl == 64 || currentControl == 65 || currentControl == 120 || currentControl == 121 || currentControl == 123) {
                holdCount++
            } else {
                otherControlCount++
            }
        }
        // Start offsets of the separate data streams that follow the controller numbers
        var holdStart = inputPacket.currentPosition
        // Each stream starts where the previous one ends. This order must match both the input
        // layout and the stream reads in the second pass.
        inputPacket.currentPosition = holdCount + holdStart
        var polyPressureStart = inputPacket.currentPosition
        inputPacket.currentPosition = polyPressureStart + polyPressureEvents
        var chanPressureStart = inputPacket.currentPosition
        inputPacket.currentPosition = chanPressureStart + channelPressureEvents
        var pitchBendHighStart = inputPacket.currentPosition
        inputPacket.currentPosition = pitchBendHighStart + pitchBendEvents
        var modWheelStart = inputPacket.currentPosition
        inputPacket.currentPosition = modWheelStart + modWheelCount
        var volumeStart = inputPacket.currentPosition
        inputPacket.currentPosition = volumeStart + volumeCount
        var panStart = inputPacket.currentPosition
        inputPacket.currentPosition = panStart + panCount
        var noteStart = inputPacket.currentPosition
        // One note-key stream is shared, in event order, by note on, poly pressure and note off
        // events.
        inputPacket.currentPosition = noteStart + noteOnEvents + polyPressureEvents + noteOffEvents
        var noteOnStart = inputPacket.currentPosition
        inputPacket.currentPosition = noteOnEvents + noteOnStart
        var otherControlStart = inputPacket.currentPosition
        inputPacket.currentPosition = otherControlStart + otherControlCount
        var noteOffStart = inputPacket.currentPosition
        inputPacket.currentPosition = noteOffEvents + noteOffStart
        var modWheelLSBStart = inputPacket.currentPosition
        inputPacket.currentPosition = modWheelLSBStart + modWheelLSBCount
        var volumeLSBStart = inputPacket.currentPosition
        inputPacket.currentPosition = volumeLSBStart + volumeLSBCount
        var panLSBStart = inputPacket.currentPosition
        inputPacket.currentPosition = panLSBStart + panLSBCount
        var programStart = inputPacket.currentPosition
        inputPacket.currentPosition = programStart + programChangeEvents
        var pitchBendLowStart = inputPacket.currentPosition
        inputPacket.currentPosition = pitchBendLowStart + pitchBendEvents
        var nrpnStart = inputPacket.currentPosition
        inputPacket.currentPosition = nrpnStart + nrpnCount
        var nrpnLSBStart = inputPacket.currentPosition
        inputPacket.currentPosition = nrpnLSBStart + nrpnLSBCount
        var rpnStart = inputPacket.currentPosition
        inputPacket.currentPosition = rpnStart + rpnCount
        var rpnLSBStart = inputPacket.currentPosition
        inputPacket.currentPosition = rpnLSBStart + rpnLSBCount
        var tempoStart = inputPacket.currentPosition
        // Tempo values take three bytes each; the position set here is never read again.
        inputPacket.currentPosition = tempoStart + tempoEvents * 3

        midi = ByteArray(midiSize)
        val midiOut = Packet(midi!!)
        // Standard MIDI header chunk ID, followed by its fixed data length of 6.
        midiOut.writeInt(0x4D546864)
        midiOut.writeInt(0x6)
        // Format 0 for a single track, format 1 otherwise.
        midiOut.writeShort(if (trackCount <= 1) 0 else 0x1)
        midiOut.writeShort(trackCount)
        midiOut.writeShort(division)

        // The second pass reads times from here and opcodes by index from offset 0, keeping the
        // two streams in lockstep.
        inputPacket.currentPosition = timeStart
        // None of these running values is reset between tracks, so deltas carry over from one
        // track into the next.
        var opcodeIndex = 0
        var channel = 0
        var noteKey = 0
        var noteOnVelocity = 0
        var noteOffVelocity = 0
        var bendAccumulator = 0
        var channelPressure = 0
        var polyPressure = 0
        val controllerModifiers = IntArray(128)
        var currentControlSeparate = 0

        // Second pass: write each track as a standard MIDI track chunk
        for (i in 0 until trackCount) {
            // Writes the track chunk ID and skips 4 bytes for the chunk length, which is computed
            // only after the whole track is written.
            midiOut.writeInt(0x4D54726B)
            midiOut.currentPosition += 4
            val trackStart = midiOut.currentPosition
            // Clearing running status makes the first event of each track write a status byte.
            previousCommand = -1

            while (true) {
                val time = inputPacket.readVarInt()
                // A delta time precedes every event, including the end-of-track event.
                midiOut.writeFlags(time)
                val eventByte = inputPacket.buffer[opcodeIndex++].toInt() and 0xFF
                val commandChanged = eventByte != previousCommand
                val command = eventByte and 0xF
                previousCommand = command
                if (eventByte == 7) {
                    if (commandChanged) {
                        // End of track is the meta event 0xFF 47 with zero-length data.
                        midiOut.writeByte(0xFF)
                    }
                    midiOut.writeByte(47)
                    midiOut.writeByte(0)
                    // The value passed is every byte written after the skipped length field: delta
                    // times, status bytes and data.
                    midiOut.writeIntLength(midiOut.currentPosition - trackStart)
                    break
                } else if (eventByte != 23) {
                    // The opcode's high nibble toggles the running channel: channel 2 with opcode
                    // 0x30 gives 2 xor 3 = 1.
                    channel = channel xor (eventByte shr 4)
                    if (command == 0) {
                        if (commandChanged) {
                            // 144 plus channel is a note-on status byte.
                            midiOut.writeByte(channel + 144)
                        }
                        // Keys are deltas modulo 128: from 60, a byte of 2 gives 62, and then 126
                        // gives 188 & 127 = 60.
                        noteKey += inputPacket.buffer[noteStart++].toInt() and 0xFF
                        noteOnVelocity += inputPacket.buffer[noteOnStart++].toInt() and 0xFF
                        midiOut.writeByte(noteKey and 127)
                        midiOut.writeByte(noteOnVelocity and 127)
                    } else if (command == 1) {
                        if (commandChanged) {
                            // 128 plus channel is a note-off status byte.
                            midiOut.writeByte(channel + 128)
                        }
                        noteKey += inputPacket.buffer[noteStart++].toInt() and 0xFF
                        noteOffVelocity += inputPacket.buffer[noteOffStart++].toInt() and 0xFF
                        midiOut.writeByte(noteKey and 127)
                        midiOut.writeByte(noteOffVelocity and 127)
                    } else if (command == 2) {
                        if (commandChanged) {
                            // 176 plus channel is a control-change status byte.
                            midiOut.writeByte(channel + 176)
                        }
                        currentControlSeparate = 127 and (currentControlSeparate + (inputPacket.buffer[controlNumberStart++].toInt() and 0xFF))
                        midiOut.writeByte(currentControlSeparate)
                        var c = 0.toByte()
                        // This branch order mirrors the counting pass, so each controller reads
                        // from the stream it was counted into.
                        if (currentControlSeparate == 0 || currentControlSeparate == 32) {
                            c = inputPacket.buffer[programStart++]
                        } else if (currentControlSeparate == 1) {
                            c = inputPacket.buffer[modWheelStart++]
                        } else if (currentControlSeparate == 33) {
                            c = inputPacket.buffer[modWheelLSBStart++]
                        } else if (currentControlSeparate == 7) {
                            c = inputPacket.buffer[volumeStart++]
                        } else if (currentControlSeparate == 39) {
                            c = inputPacket.buffer[volumeLSBStart++]
                        } else if (currentControlSeparate == 10) {
                            c = inputPacket.buffer[panStart++]
                        } else if (currentControlSeparate == 42) {
                            c = inputPacket.buffer[panLSBStart++]
                        } else if (currentControlSeparate == 99) {
                            c = inputPacket.buffer[nrpnStart++]
                        } else if (currentControlSeparate == 98) {
                            c = inputPacket.buffer[nrpnLSBStart++]
                        } else if (currentControlSeparate == 101) {
                            c = inputPacket.buffer[rpnStart++]
                        } else if (currentControlSeparate == 100) {
                            c = inputPacket.buffer[rpnLSBStart++]
                        } else if (currentControlSeparate != 64 && currentControlSeparate != 65 && currentControlSeparate != 120 && currentControlSeparate != 121 && currentControlSeparate != 123) {
                            c = inputPacket.buffer[otherControlStart++]
                        } else {
                            c = inputPacket.buffer[holdStart++]
                        }
                        // c is signed, so it is a delta from this controller number's last value:
                        // from 100, a byte of -4 gives 96. One running value per controller is
                        // shared across all channels and tracks.
                        val accumulated = c + controllerModifiers[currentControlSeparate]
                        controllerModifiers[currentControlSeparate] = accumulated
                        midiOut.writeByte(accumulated and 127)
                    } else if (command == 3) {
                        if (commandChanged) {
                            // 224 plus channel is a pitch-bend status byte.
                            midiOut.writeByte(channel + 224)
                        }
                        // The low part is added as a signed byte and the high part as an unsigned
                        // byte shifted left 7. The 14-bit sum is written LSB first: from 0, a low
                        // byte of 0 and a high byte of 64 give 8192, written as 0, 64.
                        bendAccumulator += inputPacket.buffer[pitchBendLowStart++].toInt()
                        bendAccumulator += (inputPacket.buffer[pitchBendHighStart++].toInt() and 0xFF) shl 7
                        midiOut.writeByte(bendAccumulator and 127)
                        midiOut.writeByte((bendAccumulator shr 7) and 127)
                    } else if (command == 4) {
                        if (commandChanged) {
                            // 208 plus channel is a channel-pressure status byte.
                            midiOut.writeByte(channel + 208)
                        }
                        channelPressure += inputPacket.buffer[chanPressureStart++].toInt() and 0xFF
                        midiOut.writeByte(channelPressure and 127)
                    } else if (command == 5) {
                        if (commandChanged) {
                            // 160 plus channel is a poly-pressure status byte; its key comes from
                            // the shared note-key delta.
                            midiOut.writeByte(channel + 160)
                        }
                        noteKey += inputPacket.buffer[noteStart++].toInt() and 0xFF
                        polyPressure += inputPacket.buffer[polyPressureStart++].toInt() and 0xFF
                        midiOut.writeByte(noteKey and 127)
                        midiOut.writeByte(polyPressure and 127)
                    } else {
                        if (command != 6) {
                            throw RuntimeException()
                        }
                        if (commandChanged) {
                            midiOut.writeByte(channel + 192)
                        }
                        // The program number is written as stored, not as a delta.
                        midiOut.writeByte(inputPacket.buffer[programStart++].toInt() and 0xFF)
                    }
                } else {
                    if (commandChanged) {
                        // Tempo is meta event 0xFF 81 with a length of 3, followed by three value
                        // bytes from the tempo stream.
                        midiOut.writeByte(255)
                    }
                    midiOut.writeByte(81)
                    midiOut.writeByte(3)
                    midiOut.writeByte(inputPacket.buffer[tempoStart++].toInt() and 0xFF)
                    midiOut.writeByte(inputPacket.buffer[tempoStart++].toInt() and 0xFF)
                    midiOut.writeByte(inputPacket.buffer[tempoStart++].toInt() and 0xFF)
                }
            }
        }
    }

    /**
     * Returns at once if table already exists. Otherwise it walks every MIDI message, tracks each
     * channel's bank and program, and for each note-on with nonzero velocity marks the key in that
     * patch id's array.
     */
    fun buildPatchTable() {
        if (table == null) {
            table = IterableNodeMap(16)
            val activePatches = IntArray(16)
            val channelBank = IntArray(16)
            // Channel 9 starts with bank and patch 128, so its patch ids begin at 128 unless a
            // bank select replaces bit 7.
            channelBank[9] = 128
            activePatches[9] = 128

            val file = midi
            val midiReader = MidiFileReader(file!!)
            val trackCount = midiReader.getTrackCount()
            // Before merging, each track gets the same getGotoTrack, getTrackLength and
            // markTracePosition sequence that the loop repeats after each message.
            for (i in 0 until trackCount) {
                midiReader.getGotoTrack(i)
                midiReader.getTrackLength(i)
                midiReader.markTracePosition(i)
            }
            while (true) {
                val track = midiReader.getPrioritizedTrack()
                val trackTimestamp = midiReader.trackLengths!![track]
                // Handle every message of this track that falls on the same tick
                while (trackTimestamp == midiReader.trackLengths!![track]) {
                    midiReader.getGotoTrack(track)
                    val message = midiReader.readMessage(track)
                    // A result of 1 ends this track; the method returns only once isDone reports
                    // that all tracks have finished.
                    if (message == 1) {
                        midiReader.setTrackDone()
                        midiReader.markTracePosition(track)
                        if (midiReader.isDone()) {
                            return
                        }
                        break
                    }
                    // Messages pack the status byte in bits 0–7, the first data byte in bits 8–15
                    // and the second in bits 16–23.
                    val msgType = message and 0xF0
                    var channel = 0
                    var mod = 0
                    var size = 0
                    if (msgType == 176) {
                        channel = message and 0xF
                        mod = 127 and (message shr 8)
                        size = 127 and (message shr 16)
                        // Controller 0 replaces bits 14–20 of the channel's bank and controller 32
                        // replaces bits 7–13: values 1 and 2 give 16384 + 256 = 16640.
                        if (mod == 0) {
                            channelBank[channel] = (size shl 14) + (channelBank[channel] and 0x1fc000.inv())
                        }
                        if (mod == 32) {
                            channelBank[channel] = (channelBank[channel] and 0x3f80.inv()) + (size shl 7)
                        }
                    }
                    if (msgType == 192) {
                        channel = message and 0xF
                        mod = 127 and (message shr 8)
                        // Patch id is the program plus the bank: bank 16640 with program 5 gives
                        // 16645.
                        activePatches[channel] = mod + channelBank[channel]
                    }
                    if (msgType == 144) {
                        channel = message and 0xF
                        mod = 127 and (message shr 8)
                        size = 127 and (message shr 16)
                        // A note-on with velocity 0 acts as a note off and marks nothing.
                        if (size > 0) {
                            val id = activePatches[channel]
                            var m = table!!.get(id.toLong())
                            if (m == null) {
                                m = ObjectNode(ByteArray(128))
                                table!!.put(m, id.toLong())
                            }
                            (m.value as ByteArray)[mod] = 1
                        }
                    }
                    midiReader.getTrackLength(track)
                    midiReader.markTracePosition(track)
                }
            }
        }
    }

    /**
     * Drops only the patch table; midi is kept, so buildPatchTable can rebuild it.
     */
    fun clear() {
        table = null
    }

    companion object {
        @JvmStatic
        fun loadMusictrack(resource: Js5ResourceProvider, archiveId: Int, fileId: Int): MusicTrack? {
            val data = resource.getFile(archiveId, fileId)
            return if (data == null) null else MusicTrack(Packet(data))
        }
    }
}
