/*
 * Carries out a group of client script opcodes that answer dialogs, send player actions, start
 * component drags, open or close sub-interfaces, write typed messages and play sounds. The
 * executor calls dispatch with the decoded opcode, and dispatch routes it to one handler. Each
 * handler takes its arguments off the executor's int and string stacks by lowering intStackPtr or
 * stringStackPtr, then passes them to the packet, interface, chat, console or sound code.
 * Arguments are read in push order, so the deepest slot is the first argument and intStackPtr - 1
 * is the last. Handlers that queue a packet need Client.connectionContext to be set, or the !!
 * throws NullPointerException.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.client.ChatMessageType
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorX
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorY
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.rendering.MessageBox
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmStatic

object DialogOps {

    /**
     * Routes 26 opcodes to their handlers and throws IllegalStateException for any other opcode,
     * so a new opcode needs both a branch here and a handler. Dispatch itself never moves the
     * stack pointers; only the chosen handler does.
     */
    @JvmStatic
    fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
        when (operation) {
            ClientScriptOpCode.RESET_MYPLAYER_ANIMS -> resetMyPlayerAnims(exec)
            ClientScriptOpCode.IF_CLOSE -> ifClose()
            ClientScriptOpCode.RESUME_COUNTDIALOG -> resumeCountDialog(exec)
            ClientScriptOpCode.RESUME_NAMEDIALOG -> resumeNamedDialog(exec)
            ClientScriptOpCode.RESUME_STRINGDIALOG -> resumeStringDialog(exec)
            ClientScriptOpCode.OPPLAYER -> opplayer(exec)
            ClientScriptOpCode.IF_DRAGPICKUP -> ifDragPickup(exec)
            ClientScriptOpCode.CC_DRAGPICKUP -> ccDragPickup(exec)
            ClientScriptOpCode.RESUME_OBJDIALOG -> resumeObjdialog(exec)
            ClientScriptOpCode.IF_OPENSUBCLIENT -> ifOpenSubClient(exec)
            ClientScriptOpCode.IF_CLOSESUBCLIENT -> ifCloseSubClient(exec)
            ClientScriptOpCode.OPPLAYERT -> opplayerT(exec)
            ClientScriptOpCode.MES_TYPED -> appendTypedMessage(exec)
            ClientScriptOpCode.SETUP_MESSAGEBOX -> loadMessagebox(exec)
            ClientScriptOpCode.RESUME_HSLDIALOG -> resumeHSLDialog(exec)
            ClientScriptOpCode.RESUME_CLANFORUMQFCDIALOG -> resumeClanForumQFCDialog(exec)
            ClientScriptOpCode.SOUND_SYNTH -> playSoundSynth(exec)
            ClientScriptOpCode.SOUND_SONG -> soundSong(exec)
            ClientScriptOpCode.SOUND_JINGLE -> soundJingle(exec)
            ClientScriptOpCode.SOUND_SYNTH_VOLUME -> soundSynthVolume(exec)
            ClientScriptOpCode.SOUND_SONG_VOLUME -> soundSongVolume(exec)
            ClientScriptOpCode.SOUND_JINGLE_VOLUME -> soundJingleVolume(exec)
            ClientScriptOpCode.SOUND_VORBIS_VOLUME -> soundVorbisVolume(exec)
            ClientScriptOpCode.SOUND_SPEECH_VOLUME -> soundSpeechVolume(exec)
            ClientScriptOpCode.SOUND_SYNTH_RATE -> soundSynthRate(exec)
            ClientScriptOpCode.SOUND_VORBIS_RATE -> soundVorbisRate(exec)
            else -> {
                throw IllegalStateException("opcode $operation is not handled by DialogOps")
            }
        }
    }

    @JvmStatic
    fun soundSong(executor: CS2Executor) {
        // Pops only the song id; the other two playSong arguments are fixed at 255 and 50, the
        // slots that soundSongVolume fills from the stack instead.
        val songId = executor.intStack[--executor.intStackPtr]
        SongPlayer.playSong(songId, 255, 50)
    }

    @JvmStatic
    fun opplayerT(executor: CS2Executor) {
        // The popped name may be null when it is passed on; the int stack is left untouched.
        val target = executor.stringStack[--executor.stringStackPtr] as String?
        PacketEncoder.sendInterfaceOnPlayer(target)
    }

    @JvmStatic
    fun playSoundSynth(executor: CS2Executor) {
        // The pointer is lowered first and the three arguments are read upward from the new base,
        // e.g. pointer 7 reads slots 4, 5 and 6. The last two arguments are fixed at 255 and 256,
        // which soundSynthVolume and soundSynthRate take from the script instead.
        executor.intStackPtr -= 3
        AreaSoundPlayer.playSoundSynth(executor.intStack[executor.intStackPtr], executor.intStack[executor.intStackPtr + 1], executor.intStack[executor.intStackPtr + 2], 255, 256)
    }

    @JvmStatic
    fun resumeCountDialog(executor: CS2Executor) {
        // The cast is to non-null String, so a null entry on the string stack throws here before
        // any packet is made.
        val s = executor.stringStack[--executor.stringStackPtr] as String
        var i = 0
        // The text is parsed only when Utils.isWrongJava accepts it; otherwise the count sent is
        // 0.
        if (Utils.isWrongJava(s)) {
            i = Utils.parseInt(s)
        }
        val packet = PacketEncoder.createPacket(ClientProt.RESUME_COUNTDIALOG, Client.connectionContext!!.isaac)
        // The count goes out as a full int, with no range check on the parsed value.
        packet!!.buffer.writeInt(i)
        Client.connectionContext!!.queuePacket(packet)
    }

    @JvmStatic
    fun resumeClanForumQFCDialog(executor: CS2Executor) {
        val string = executor.stringStack[--executor.stringStackPtr] as String?
        val packet = PacketEncoder.createPacket(ClientProt.RESUME_CLANFORUMQFCDIALOG, Client.connectionContext!!.isaac)
        // The length byte is one more than the character count, e.g. "abc" gives 4. A null string
        // throws here, after the packet is created but before it is queued.
        packet!!.buffer.writeByte(string!!.length + 1)
        packet.buffer.writeString(string)
        Client.connectionContext!!.queuePacket(packet)
    }

    @JvmStatic
    fun ifOpenSubClient(executor: CS2Executor) {
        // The parent id is pushed first and the sub id second.
        val targetParent = executor.intStack[executor.intStackPtr - 2]
        val newSub = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 2
        // The sub is mounted with overlay 3, the value ifCloseSubClient checks before it will
        // close anything.
        Interface.openSub(targetParent, SubInterface(newSub, 3), null, true)
    }

    @JvmStatic
    fun soundSongVolume(executor: CS2Executor) {
        // With pointer 10, the song id comes from slot 7 and the two playSong arguments from slots
        // 8 and 9, the same slots soundSong fills with 255 and 50.
        val songId = executor.intStack[executor.intStackPtr - 3]
        executor.intStackPtr -= 3
        SongPlayer.playSong(songId, executor.intStack[executor.intStackPtr + 1], executor.intStack[executor.intStackPtr + 2])
    }

    @JvmStatic
    fun ifCloseSubClient(executor: CS2Executor) {
        val targetParent = executor.intStack[--executor.intStackPtr]
        // The open sub-interface is looked up by the popped parent id and cast to a nullable
        // SubInterface.
        val sub = Client.OPEN_INTERFACES!!.get(targetParent) as SubInterface?
        if (null != sub && sub.overlay == 3) {
            // Only a sub with overlay 3, as ifOpenSubClient mounts, is closed. If nothing is open
            // at that parent or it has another overlay, the call does nothing.
            Interface.closeChildInterface(sub, true, true)
        }
    }

    @JvmStatic
    fun opplayer(executor: CS2Executor) {
        // Ints and strings live on separate stacks, so popping the option before the name does not
        // change which values are read.
        val optionNumber = executor.intStack[--executor.intStackPtr]
        val playerName = executor.stringStack[--executor.stringStackPtr] as String?
        PacketEncoder.sendPlayerOperation(optionNumber, playerName)
    }

    @JvmStatic
    fun ifClose() {
        // Takes no stack arguments; the closing is left entirely to PacketEncoder.closeInterface.
        PacketEncoder.closeInterface()
    }

    @JvmStatic
    fun soundVorbisVolume(executor: CS2Executor) {
        // Takes four arguments: voice id, repeat count, interval and volume, with the flag false
        // and the rate fixed at 256. soundSpeechVolume reads the same four with the flag true, and
        // soundVorbisRate adds the rate as a fifth argument.
        val voiceId = executor.intStack[executor.intStackPtr - 4]
        val repeatCount = executor.intStack[executor.intStackPtr - 3]
        val interval = executor.intStack[executor.intStackPtr - 2]
        val volume = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 4
        AreaSoundPlayer.playSoundVorbis(voiceId, repeatCount, interval, volume, false, 256)
    }

    @JvmStatic
    fun soundVorbisRate(executor: CS2Executor) {
        // Uses the same layout as soundVorbisVolume plus a fifth argument, the rate, in place of
        // the fixed 256.
        val voiceId = executor.intStack[executor.intStackPtr - 5]
        val repeatCount = executor.intStack[executor.intStackPtr - 4]
        val interval = executor.intStack[executor.intStackPtr - 3]
        val volume = executor.intStack[executor.intStackPtr - 2]
        val rate = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 5
        AreaSoundPlayer.playSoundVorbis(voiceId, repeatCount, interval, volume, false, rate)
    }

    @JvmStatic
    fun loadMessagebox(executor: CS2Executor) {
        // Takes eleven ints. The first two are indexes into AnchorX.values() and AnchorY.values()
        // by declaration order, and the other nine are passed unchanged.
        val anchorXIndex = executor.intStack[executor.intStackPtr - 11]
        val anchorYIndex = executor.intStack[executor.intStackPtr - 10]
        val arg2 = executor.intStack[executor.intStackPtr - 9]
        val arg3 = executor.intStack[executor.intStackPtr - 8]
        val arg4 = executor.intStack[executor.intStackPtr - 7]
        val arg5 = executor.intStack[executor.intStackPtr - 6]
        val arg6 = executor.intStack[executor.intStackPtr - 5]
        val arg7 = executor.intStack[executor.intStackPtr - 4]
        val arg8 = executor.intStack[executor.intStackPtr - 3]
        val arg9 = executor.intStack[executor.intStackPtr - 2]
        val arg10 = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 11
        // The pointer is already lowered here, so an out-of-range anchor index throws
        // ArrayIndexOutOfBoundsException with its arguments already popped.
        val anchorXValues = AnchorX.values()
        val anchorYValues = AnchorY.values()
        MessageBox.initialize(anchorXValues[anchorXIndex], anchorYValues[anchorYIndex], arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10)
    }

    @JvmStatic
    fun appendTypedMessage(executor: CS2Executor) {
        // The type id is pushed before the effect flags, and the message string is popped from its
        // own stack afterwards.
        val type = ChatMessageType.forId(executor.intStack[executor.intStackPtr - 2])
        val messageEffectFlags = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 2
        val message = executor.stringStack[--executor.stringStackPtr] as String?
        if (type == ChatMessageType.DEV_CONSOLE) {
            Console.writeLine(message!!)
        } else if (type == ChatMessageType.DEV_CONSOLE_CLEAR) {
            Console.setConsoleText(message!!)
        } else {
            ChatBox.writeMessage(type!!, messageEffectFlags, "", "", "", message!!)
        }
    }

    @JvmStatic
    fun resumeStringDialog(executor: CS2Executor) {
        // Sent under RESUME_TEXTDIALOG in the same length-prefixed form as resumeNamedDialog and
        // resumeClanForumQFCDialog; only the ClientProt differs.
        val response = executor.stringStack[--executor.stringStackPtr] as String?
        val packet = PacketEncoder.createPacket(ClientProt.RESUME_TEXTDIALOG, Client.connectionContext!!.isaac)
        packet!!.buffer.writeByte(response!!.length + 1)
        packet.buffer.writeString(response)
        Client.connectionContext!!.queuePacket(packet)
    }

    @JvmStatic
    fun resumeNamedDialog(executor: CS2Executor) {
        // The encoding matches resumeStringDialog, under RESUME_NAMEDIALOG.
        val response = executor.stringStack[--executor.stringStackPtr] as String?
        val packet = PacketEncoder.createPacket(ClientProt.RESUME_NAMEDIALOG, Client.connectionContext!!.isaac)
        packet!!.buffer.writeByte(response!!.length + 1)
        packet.buffer.writeString(response)
        Client.connectionContext!!.queuePacket(packet)
    }

    @JvmStatic
    fun soundSynthRate(executor: CS2Executor) {
        // Takes five arguments. Unlike soundSynthVolume, the rate comes from the script instead of
        // the fixed 256.
        val soundId = executor.intStack[executor.intStackPtr - 5]
        val loopCount = executor.intStack[executor.intStackPtr - 4]
        val delay = executor.intStack[executor.intStackPtr - 3]
        val volume = executor.intStack[executor.intStackPtr - 2]
        val rate = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 5
        AreaSoundPlayer.playSoundSynth(soundId, loopCount, delay, volume, rate)
    }

    @JvmStatic
    fun soundJingle(executor: CS2Executor) {
        // pops two values, only the first is used
        val musicTrackArchive = executor.intStack[executor.intStackPtr - 2]
        executor.intStackPtr -= 2
        // The volume is fixed at 255, the value soundJingleVolume reads from the top slot instead.
        SoundEffectPlayer.playSoundJingle(musicTrackArchive, 255)
    }

    @JvmStatic
    fun soundJingleVolume(executor: CS2Executor) {
        // the middle value is popped but not used
        val musicTrackArchive = executor.intStack[executor.intStackPtr - 3]
        // The volume comes from the top slot. For example, with pointer 9 the archive is read from
        // slot 6 and the volume from slot 8.
        val musicTrackVolume = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 3
        SoundEffectPlayer.playSoundJingle(musicTrackArchive, musicTrackVolume)
    }

    @JvmStatic
    fun ccDragPickup(executor: CS2Executor) {
        val offsetX = executor.intStack[executor.intStackPtr - 2]
        val offsetY = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 2
        val component: Component
        // hasIntOperand selects the component of hookedInterface2; otherwise the component of
        // hookedInterface1 is used. Whichever is chosen must have a non-null comp, or the !!
        // throws after the offsets are popped.
        if (executor.hasIntOperand) {
            component = executor.hookedInterface2!!.comp!!
        } else {
            component = executor.hookedInterface1!!.comp!!
        }
        InterfaceRenderer.startDragging(component, offsetX, offsetY)
    }

    @JvmStatic
    fun ifDragPickup(executor: CS2Executor) {
        val offsetX = executor.intStack[executor.intStackPtr - 3]
        val offsetY = executor.intStack[executor.intStackPtr - 2]
        // The component hash is the topmost argument. A null result from fromHash throws at the !!
        // below, after the pointer is lowered.
        val componentHash = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 3
        val component = Component.fromHash(componentHash)
        InterfaceRenderer.startDragging(component!!, offsetX, offsetY)
    }

    @JvmStatic
    fun resumeObjdialog(executor: CS2Executor) {
        val objId = executor.intStack[--executor.intStackPtr]
        // The object id is sent as a short under GRAND_EXCHANGE_ITEM_SELECT.
        val packet = PacketEncoder.createPacket(ClientProt.GRAND_EXCHANGE_ITEM_SELECT, Client.connectionContext!!.isaac)
        packet!!.buffer.writeShort(objId)
        Client.connectionContext!!.queuePacket(packet)
    }

    @JvmStatic
    fun resetMyPlayerAnims(executor: CS2Executor) {
        // Both ints go to animateZero in push order. MY_PLAYER must be set, or the !! throws.
        executor.intStackPtr -= 2
        val player = PlayerUpdate.MY_PLAYER
        PlayerUpdate.animateZero(player!!, executor.intStack[executor.intStackPtr], executor.intStack[executor.intStackPtr + 1])
    }

    @JvmStatic
    fun resumeHSLDialog(executor: CS2Executor) {
        // The colour is popped and sent as a short under RESUME_HSLDIALOG.
        val colour = executor.intStack[--executor.intStackPtr]
        val packet = PacketEncoder.createPacket(ClientProt.RESUME_HSLDIALOG, Client.connectionContext!!.isaac)
        packet!!.buffer.writeShort(colour)
        Client.connectionContext!!.queuePacket(packet)
    }

    @JvmStatic
    fun soundSpeechVolume(executor: CS2Executor) {
        // Matches soundVorbisVolume except that it passes true for the flag.
        val voiceId = executor.intStack[executor.intStackPtr - 4]
        val repeatCount = executor.intStack[executor.intStackPtr - 3]
        val interval = executor.intStack[executor.intStackPtr - 2]
        val volume = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 4
        AreaSoundPlayer.playSoundVorbis(voiceId, repeatCount, interval, volume, true, 256)
    }

    @JvmStatic
    fun soundSynthVolume(executor: CS2Executor) {
        // Takes four arguments, with the rate fixed at 256; soundSynthRate reads it as a fifth
        // argument instead.
        val soundId = executor.intStack[executor.intStackPtr - 4]
        val loopCount = executor.intStack[executor.intStackPtr - 3]
        val delay = executor.intStack[executor.intStackPtr - 2]
        val volume = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 4
        AreaSoundPlayer.playSoundSynth(soundId, loopCount, delay, volume, 256)
    }
}
