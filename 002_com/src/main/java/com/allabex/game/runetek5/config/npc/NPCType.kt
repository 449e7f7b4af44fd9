package com.allabex.game.runetek5.config.npc

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.StringNode
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.config.bas.BasType
import com.allabex.game.runetek5.config.bas.BasTypeList
import com.allabex.game.runetek5.config.npctype.NPCTypeList
import com.allabex.game.runetek5.config.sequence.PathingEntitySequence
import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.config.sequence.SeqTypeList
import com.allabex.game.runetek5.config.sequence.frameset.FrameSet
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.graphics.Matrix
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.plugin.api.NpcDefinition
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.runetek5.vardomain.VarDomain

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!bb")
class NPCType : NpcDefinition {

    @OriginalMember(owner = "client!bb", name = "d", descriptor = "[S")
    private var recolorSrc: ShortArray? = null

    @OriginalMember(owner = "client!bb", name = "f", descriptor = "B")
    private var tintLightness: Byte = 0

    @OriginalMember(owner = "client!bb", name = "r", descriptor = "[I")
    @JvmField
    var quests: IntArray? = null

    @OriginalMember(owner = "client!bb", name = "t", descriptor = "I")
    @JvmField
    var id: Int = 0

    @OriginalMember(owner = "client!bb", name = "x", descriptor = "Lclient!vda;")
    @JvmField
    var npcTypeList: NPCTypeList? = null

    @OriginalMember(owner = "client!bb", name = "B", descriptor = "[S")
    private var recolorDst: ShortArray? = null

    @OriginalMember(owner = "client!bb", name = "J", descriptor = "B")
    private var tintSaturation: Byte = 0

    @OriginalMember(owner = "client!bb", name = "T", descriptor = "Z")
    @JvmField
    var instrumentSoundEffect: Boolean = false

    @OriginalMember(owner = "client!bb", name = "X", descriptor = "[B")
    private var recolorDPalette: ByteArray? = null

    @OriginalMember(owner = "client!bb", name = "Z", descriptor = "B")
    private var tintHue: Byte = 0

    @OriginalMember(owner = "client!bb", name = "ab", descriptor = "[I")
    @JvmField
    var alternativeIds: IntArray? = null

    @OriginalMember(owner = "client!bb", name = "db", descriptor = "[I")
    private var headModels: IntArray? = null

    @OriginalMember(owner = "client!bb", name = "jb", descriptor = "Lclient!eq;")
    private var parameters: IterableHashTable? = null

    @OriginalMember(owner = "client!bb", name = "lb", descriptor = "[[I")
    private var modelOffsets: Array<IntArray?>? = null

    @OriginalMember(owner = "client!bb", name = "ob", descriptor = "[S")
    private var retextureDst: ShortArray? = null

    @OriginalMember(owner = "client!bb", name = "qb", descriptor = "[S")
    private var retextureSrc: ShortArray? = null

    @OriginalMember(owner = "client!bb", name = "zb", descriptor = "[I")
    private var modelIds: IntArray? = null

    override fun id(): Int {
        return id
    }

    override fun name(): String? {
        return name
    }

    override fun action(i: Int): String? {
        return if (i < 0 || i >= actions.size) {
            null
        } else actions[i]
    }

    override fun size(): Int {
        return size
    }

    override fun combatLevel(): Int {
        return if (combatLevel < 0) 0 else combatLevel
    }

    override fun isVisible(): Boolean {
        return visible
    }

    override fun isOnMinimap(): Boolean {
        return displayOnMinimap
    }

    override fun headIcon(): Int {
        return headIcons
    }

    fun hdModelIds(): IntArray? {
        return modelIds
    }

    @OriginalMember(owner = "client!bb", name = "i", descriptor = "I")
    @JvmField
    var shadowSize: Int = -1

    @OriginalMember(owner = "client!bb", name = "v", descriptor = "I")
    private var scaleXZ: Int = 128

    @OriginalMember(owner = "client!bb", name = "m", descriptor = "I")
    @JvmField
    var sizeShift: Int = 0

    @OriginalMember(owner = "client!bb", name = "u", descriptor = "Z")
    @JvmField
    var highPriority: Boolean = false

    @OriginalMember(owner = "client!bb", name = "e", descriptor = "I")
    @JvmField
    var turnDirection: Int = 32

    @OriginalMember(owner = "client!bb", name = "H", descriptor = "I")
    private var scaleY: Int = 128

    @OriginalMember(owner = "client!bb", name = "p", descriptor = "I")
    @JvmField
    var ambientSoundMaxDelay: Int = 256

    @OriginalMember(owner = "client!bb", name = "s", descriptor = "I")
    @JvmField
    var walkingSoundEffect: Int = -1

    @OriginalMember(owner = "client!bb", name = "C", descriptor = "B")
    @JvmField
    var shadowAlphaSrc: Byte = -96

    @OriginalMember(owner = "client!bb", name = "w", descriptor = "B")
    @JvmField
    var shadowAlphaDst: Byte = -16

    @OriginalMember(owner = "client!bb", name = "l", descriptor = "I")
    @JvmField
    var overheadSprite: Int = -1

    @OriginalMember(owner = "client!bb", name = "Cb", descriptor = "B")
    private var tintOpacity: Byte = 0

    @OriginalMember(owner = "client!bb", name = "nb", descriptor = "I")
    @JvmField
    var iconHeight: Int = -1

    @OriginalMember(owner = "client!bb", name = "F", descriptor = "I")
    @JvmField
    var ambientSoundVolume: Int = 255

    @OriginalMember(owner = "client!bb", name = "o", descriptor = "S")
    @JvmField
    var shadowColorSrc: Short = 0

    @OriginalMember(owner = "client!bb", name = "S", descriptor = "Z")
    @JvmField
    var shadowed: Boolean = true

    @OriginalMember(owner = "client!bb", name = "y", descriptor = "[Ljava/lang/String;")
    @JvmField
    val actions: Array<String?> = arrayOfNulls<String>(5)

    @OriginalMember(owner = "client!bb", name = "pb", descriptor = "I")
    @JvmField
    var ambientSoundMinHearDistance: Int = 0

    @OriginalMember(owner = "client!bb", name = "ib", descriptor = "I")
    @JvmField
    var secondaryCursorActionIndex: Int = -1

    @OriginalMember(owner = "client!bb", name = "a", descriptor = "B")
    @JvmField
    var walkingFlags: Byte = 0

    @OriginalMember(owner = "client!bb", name = "g", descriptor = "Z")
    @JvmField
    var delayMovement: Boolean = true

    @OriginalMember(owner = "client!bb", name = "eb", descriptor = "Z")
    @JvmField
    var mediumPriority: Boolean = false

    @OriginalMember(owner = "client!bb", name = "n", descriptor = "I")
    @JvmField
    var secondaryCursor: Int = -1

    @OriginalMember(owner = "client!bb", name = "L", descriptor = "Z")
    @JvmField
    var lowPriority: Boolean = false

    @OriginalMember(owner = "client!bb", name = "V", descriptor = "Ljava/lang/String;")
    @JvmField
    var name: String? = "null"

    @OriginalMember(owner = "client!bb", name = "E", descriptor = "B")
    @JvmField
    var respawnDirection: Byte = 4

    @OriginalMember(owner = "client!bb", name = "hb", descriptor = "B")
    @JvmField
    var gameType: Byte = -1

    @OriginalMember(owner = "client!bb", name = "yb", descriptor = "I")
    @JvmField
    var attackCursor: Int = -1

    @OriginalMember(owner = "client!bb", name = "P", descriptor = "I")
    @JvmField
    var npcBasId: Int = -1

    @OriginalMember(owner = "client!bb", name = "D", descriptor = "I")
    private var varp: Int = -1

    @OriginalMember(owner = "client!bb", name = "Y", descriptor = "I")
    @JvmField
    var headIcons: Int = -1

    @OriginalMember(owner = "client!bb", name = "wb", descriptor = "I")
    @JvmField
    var size: Int = 1

    @OriginalMember(owner = "client!bb", name = "tb", descriptor = "Z")
    @JvmField
    var visible: Boolean = true

    @OriginalMember(owner = "client!bb", name = "ub", descriptor = "Z")
    @JvmField
    var displayOnMinimap: Boolean = true

    @OriginalMember(owner = "client!bb", name = "c", descriptor = "I")
    @JvmField
    var runningSoundEffect: Int = -1

    @OriginalMember(owner = "client!bb", name = "U", descriptor = "I")
    @JvmField
    var primaryCursor: Int = -1

    @OriginalMember(owner = "client!bb", name = "k", descriptor = "I")
    @JvmField
    var primaryCursorActionIndex: Int = -1

    @OriginalMember(owner = "client!bb", name = "vb", descriptor = "I")
    private var ambient: Int = 0

    @OriginalMember(owner = "client!bb", name = "Db", descriptor = "I")
    private var contrast: Int = 0

    @OriginalMember(owner = "client!bb", name = "N", descriptor = "I")
    @JvmField
    var idleSoundEffect: Int = -1

    @OriginalMember(owner = "client!bb", name = "K", descriptor = "I")
    @JvmField
    var combatLevel: Int = -1

    @OriginalMember(owner = "client!bb", name = "R", descriptor = "I")
    private var varpbit: Int = -1

    @OriginalMember(owner = "client!bb", name = "gb", descriptor = "I")
    @JvmField
    var mecId: Int = -1

    @OriginalMember(owner = "client!bb", name = "M", descriptor = "I")
    @JvmField
    var ambientSoundMinDelay: Int = 256

    @OriginalMember(owner = "client!bb", name = "z", descriptor = "S")
    @JvmField
    var shadowColorDst: Short = 0

    @OriginalMember(owner = "client!bb", name = "sb", descriptor = "I")
    @JvmField
    var teleportSoundEffect: Int = -1

    @OriginalMember(owner = "client!bb", name = "W", descriptor = "I")
    @JvmField
    var healthBarSpriteGroup: Int = -1

    @OriginalMember(owner = "client!bb", name = "fb", descriptor = "I")
    @JvmField
    var secondaryBarSpriteGroup: Int = -1

    /**
     * Picks the variant selected by the varbit, or the varp when no varbit is set; varbit takes
     * priority. With neither set the var value stays -1 and the default slot decides. Returns null
     * when the chosen id is -1. Requires alternativeIds to be non-null.
     */
    @OriginalMember(owner = "client!bb", name = "a", descriptor = "(Lclient!dd;I)Lclient!bb;")
    fun getMultiNpc(@OriginalArg(0) varDomain: VarDomain?): NPCType? {
        var varValue = -1
        if (varpbit != -1) {
            varValue = varDomain!!.getVarBitValue(varpbit)
        } else if (varp != -1) {
            varValue = varDomain!!.getVarValueInt(varp)
        }
        val alternativeId: Int
        val type: NPCType?
        if (varValue >= 0 && varValue < alternativeIds!!.size - 1 && alternativeIds!![varValue] != -1) {
            val typeList = npcTypeList!!
            alternativeId = alternativeIds!![varValue]
            type = typeList.list(alternativeId)
        } else {
            // the last slot holds the fallback id
            alternativeId = alternativeIds!![alternativeIds!!.size - 1]
            type = if (alternativeId == -1) null else {
                val typeList = npcTypeList!!
                typeList.list(alternativeId)
            }
        }
        return type
    }

    @OriginalMember(owner = "client!bb", name = "a", descriptor = "(Lclient!cea;II)V")
    private fun decode(@OriginalArg(0) packet: Packet?, @OriginalArg(1) opcode: Int) {
        if (opcode == 1) {
            val modelCount = packet!!.readUByte()
            modelIds = IntArray(modelCount)
            var modelIndex = 0
            while (modelIndex < modelCount) {
                modelIds!![modelIndex] = packet.readUShort()
                // 65535 is the unsigned-short form of "no model" and is normalised to -1; the
                // other id fields below use the same rule.
                if (modelIds!![modelIndex] == 65535) {
                    modelIds!![modelIndex] = -1
                }
                ++modelIndex
            }
        } else if (opcode == 2) {
            name = packet!!.readString()
        } else if (opcode == 12) {
            size = packet!!.readUByte()
        } else if (opcode in 30..34) {
            actions[opcode - 30] = packet!!.readString()
        } else if (opcode == 40) {
            val recolorCount = packet!!.readUByte()
            recolorSrc = ShortArray(recolorCount)
            recolorDst = ShortArray(recolorCount)
            var recolorIndex = 0
            while (recolorIndex < recolorCount) {
                recolorSrc!![recolorIndex] = packet.readUShort().toShort()
                recolorDst!![recolorIndex] = packet.readUShort().toShort()
                ++recolorIndex
            }
        } else if (opcode == 41) {
            val retextureCount = packet!!.readUByte()
            retextureSrc = ShortArray(retextureCount)
            retextureDst = ShortArray(retextureCount)
            var retextureIndex = 0
            while (retextureIndex < retextureCount) {
                retextureSrc!![retextureIndex] = packet.readUShort().toShort()
                retextureDst!![retextureIndex] = packet.readUShort().toShort()
                ++retextureIndex
            }
        } else if (opcode == 42) {
            val paletteCount = packet!!.readUByte()
            recolorDPalette = ByteArray(paletteCount)
            var paletteIndex = 0
            while (paletteIndex < paletteCount) {
                recolorDPalette!![paletteIndex] = packet.readByte()
                ++paletteIndex
            }
        } else if (opcode == 60) {
            val headModelCount = packet!!.readUByte()
            headModels = IntArray(headModelCount)
            var headModelIndex = 0
            while (headModelIndex < headModelCount) {
                headModels!![headModelIndex] = packet.readUShort()
                ++headModelIndex
            }
        } else if (opcode == 93) {
            displayOnMinimap = false
        } else if (opcode == 95) {
            combatLevel = packet!!.readUShort()
        } else if (opcode == 97) {
            scaleXZ = packet!!.readUShort()
        } else if (opcode == 98) {
            scaleY = packet!!.readUShort()
        } else if (opcode == 99) {
            highPriority = true
        } else if (opcode == 100) {
            ambient = packet!!.readByte().toInt()
        } else if (opcode == 101) {
            // Contrast is stored pre-multiplied by 5, so a byte of 10 becomes 50 and is later
            // passed as 900 after the 850 base is added.
            contrast = packet!!.readByte() * 5
        } else if (opcode == 102) {
            headIcons = packet!!.readUShort()
        } else if (opcode == 103) {
            turnDirection = packet!!.readUShort()
        } else if (opcode != 106 && opcode != 118) {
            if (opcode == 107) {
                visible = false
            } else if (opcode == 109) {
                delayMovement = false
            } else if (opcode == 111) {
                shadowed = false
            } else if (opcode == 113) {
                shadowColorSrc = packet!!.readUShort().toShort()
                shadowColorDst = packet.readUShort().toShort()
            } else if (opcode == 114) {
                shadowAlphaSrc = packet!!.readByte()
                shadowAlphaDst = packet.readByte()
            } else if (opcode == 119) {
                walkingFlags = packet!!.readByte()
            } else if (opcode == 121) {
                // modelOffsets is sized from modelIds, so opcode 1 must precede opcode 121 in the
                // stream; each entry's model index byte must be below the model count.
                modelOffsets = arrayOfNulls(modelIds!!.size)
                val offsetCount = packet!!.readUByte()
                var offsetIndex = 0
                while (offsetIndex < offsetCount) {
                    val modelIndex = packet.readUByte()
                    val offsets = IntArray(3)
                    modelOffsets!![modelIndex] = offsets
                    offsets[0] = packet.readByte().toInt()
                    offsets[1] = packet.readByte().toInt()
                    offsets[2] = packet.readByte().toInt()
                    ++offsetIndex
                }
            } else if (opcode == 122) {
                healthBarSpriteGroup = packet!!.readUShort()
            } else if (opcode == 123) {
                iconHeight = packet!!.readUShort()
            } else if (opcode == 125) {
                respawnDirection = packet!!.readByte()
            } else if (opcode == 127) {
                npcBasId = packet!!.readUShort()
            } else if (opcode == 128) {
                packet!!.readUByte()
            } else if (opcode == 134) {
                walkingSoundEffect = packet!!.readUShort()
                if (walkingSoundEffect == 65535) {
                    walkingSoundEffect = -1
                }
                teleportSoundEffect = packet.readUShort()
                if (teleportSoundEffect == 65535) {
                    teleportSoundEffect = -1
                }
                idleSoundEffect = packet.readUShort()
                if (idleSoundEffect == 65535) {
                    idleSoundEffect = -1
                }
                runningSoundEffect = packet.readUShort()
                if (runningSoundEffect == 65535) {
                    runningSoundEffect = -1
                }
                ambientSoundMinHearDistance = packet.readUByte()
            } else if (opcode == 135) {
                primaryCursorActionIndex = packet!!.readUByte()
                primaryCursor = packet.readUShort()
            } else if (opcode == 136) {
                secondaryCursorActionIndex = packet!!.readUByte()
                secondaryCursor = packet.readUShort()
            } else if (opcode == 137) {
                attackCursor = packet!!.readUShort()
            } else if (opcode == 138) {
                overheadSprite = packet!!.readUShort()
            } else if (opcode == 139) {
                secondaryBarSpriteGroup = packet!!.readUShort()
            } else if (opcode == 140) {
                ambientSoundVolume = packet!!.readUByte()
            } else if (opcode == 141) {
                lowPriority = true
            } else if (opcode == 142) {
                mecId = packet!!.readUShort()
            } else if (opcode == 143) {
                mediumPriority = true
            } else if (opcode in 150..154) {
                actions[opcode - 150] = packet!!.readString()
                // Member-only actions are read unconditionally so the stream stays aligned, then
                // cleared when the list does not allow members.
                if (!npcTypeList!!.allowMembers) {
                    actions[opcode - 150] = null
                }
            } else if (opcode == 155) {
                tintHue = packet!!.readByte()
                tintSaturation = packet.readByte()
                tintLightness = packet.readByte()
                tintOpacity = packet.readByte()
            } else if (opcode == 158) {
                gameType = 1
            } else if (opcode == 159) {
                gameType = 0
            } else if (opcode == 160) {
                val questCount = packet!!.readUByte()
                quests = IntArray(questCount)
                var questIndex = 0
                while (questIndex < questCount) {
                    quests!![questIndex] = packet.readUShort()
                    ++questIndex
                }
            } else if (opcode == 162) {
                instrumentSoundEffect = true
            } else if (opcode == 163) {
                shadowSize = packet!!.readUByte()
            } else if (opcode == 164) {
                ambientSoundMaxDelay = packet!!.readUShort()
                ambientSoundMinDelay = packet.readUShort()
            } else if (opcode == 165) {
                sizeShift = packet!!.readUByte()
            } else if (opcode == 249) {
                // The table is created only once, sized to the next power of two above the first
                // batch's count; a later opcode 249 adds to the same table.
                val paramCount = packet!!.readUByte()
                if (parameters == null) {
                    val bucketCount = Utils.nextPowerOfTwo(paramCount)
                    parameters = IterableHashTable(bucketCount)
                }
                var paramIndex = 0
                while (paramIndex < paramCount) {
                    // A leading 1 marks a string value and anything else an int value; keys are
                    // 24-bit.
                    val isString = packet.readUByte() == 1
                    val key = packet.readUMedium()
                    val node: Node = if (isString) StringNode(packet.readString()) else IntNode(packet.readInt())
                    parameters!!.put(key, node)
                    ++paramIndex
                }
            }
        } else {
            varpbit = packet!!.readUShort()
            if (varpbit == 65535) {
                varpbit = -1
            }
            varp = packet.readUShort()
            if (varp == 65535) {
                varp = -1
            }
            var defaultAlternativeId = -1
            // Only opcode 118 carries a default alternative id; for opcode 106 the trailing slot
            // stays -1, so an out-of-range var value resolves to no NPC.
            if (opcode == 118) {
                defaultAlternativeId = packet.readUShort()
                if (defaultAlternativeId == 65535) {
                    defaultAlternativeId = -1
                }
            }
            val lastAlternativeIndex = packet.readUByte()
            // one extra slot at the end holds the fallback id
            alternativeIds = IntArray(lastAlternativeIndex + 2)
            var alternativeIndex = 0
            while (alternativeIndex <= lastAlternativeIndex) {
                alternativeIds!![alternativeIndex] = packet.readUShort()
                if (alternativeIds!![alternativeIndex] == 65535) {
                    alternativeIds!![alternativeIndex] = -1
                }
                ++alternativeIndex
            }
            alternativeIds!![lastAlternativeIndex + 1] = defaultAlternativeId
        }
    }

    @OriginalMember(owner = "client!bb", name = "a", descriptor = "(I)Z")
    fun hasSounds(): Boolean {
        if (alternativeIds == null) {
            return walkingSoundEffect != -1 || idleSoundEffect != -1 || runningSoundEffect != -1
        } else {
            for (index in alternativeIds!!.indices) {
                if (alternativeIds!![index] != -1) {
                    val typeList = npcTypeList!!
                    val alternativeId = alternativeIds!![index]
                    val type = typeList.list(alternativeId)
                    if (type.walkingSoundEffect != -1 || type.idleSoundEffect != -1 || type.runningSoundEffect != -1) {
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * Mirrors the selection rule of getMultiNpc without loading the type: true when the var value
     * hits a non -1 entry or the trailing default is not -1. A type with no alternatives always
     * resolves to itself.
     */
    @OriginalMember(owner = "client!bb", name = "b", descriptor = "(Lclient!dd;I)Z")
    fun resolvesToNpc(@OriginalArg(0) varDomain: VarDomain?): Boolean {
        if (alternativeIds == null) {
            return true
        } else {
            var varValue = -1
            if (varpbit != -1) {
                varValue = varDomain!!.getVarBitValue(varpbit)
            } else if (varp != -1) {
                varValue = varDomain!!.getVarValueInt(varp)
            }
            return if (varValue >= 0 && varValue < alternativeIds!!.size - 1 && alternativeIds!![varValue] != -1) {
                true
            } else {
                val defaultId = alternativeIds!![alternativeIds!!.size - 1]
                defaultId != -1
            }
        }
    }

    @OriginalMember(owner = "client!bb", name = "a", descriptor = "(ILclient!cea;)V")
    fun decode(@OriginalArg(1) packet: Packet?) {
        while (true) {
            val opcode = packet!!.readUByte()
            if (opcode == 0) {
                return
            }
            decode(packet, opcode)
        }
    }

    @OriginalMember(owner = "client!bb", name = "b", descriptor = "(I)V")
    fun postDecode() {
        if (modelIds == null) {
            modelIds = IntArray(0)
        }
        if (gameType == (-1).toByte()) {
            if (Game.RUNESCAPE == npcTypeList!!.game) {
                gameType = 1
            } else {
                gameType = 0
            }
        }
    }

    @OriginalMember(owner = "client!bb", name = "a", descriptor = "(I[Lclient!qca;Lclient!lfa;ZLclient!hg;ILclient!uga;ILclient!hg;Lclient!dd;Lclient!ha;I[IIIII)Lclient!ka;")
    fun getBodyModel(
        @OriginalArg(0) rotation: Int,
        @OriginalArg(1) sequences: Array<PathingEntitySequence?>?,
        @OriginalArg(2) seqTypeList: SeqTypeList?,
        @OriginalArg(4) seqType: SeqType?,
        @OriginalArg(5) moveFrameDuration: Int,
        @OriginalArg(6) basTypeList: BasTypeList?,
        @OriginalArg(7) animFrameIndex: Int,
        @OriginalArg(8) seqType2: SeqType?,
        @OriginalArg(9) varDomain: VarDomain?,
        @OriginalArg(10) toolkit: Toolkit?,
        @OriginalArg(11) moveNextFrameIndex: Int,
        @OriginalArg(12) wornRotations: IntArray?,
        @OriginalArg(13) animNextFrameIndex: Int,
        @OriginalArg(14) moveFrameIndex: Int,
        @OriginalArg(15) initialFunctionMask: Int,
        @OriginalArg(16) animFrameDuration: Int
    ): Model? {
        if (alternativeIds != null) {
            val npcType = getMultiNpc(varDomain)
            return npcType?.getBodyModel(rotation, sequences, seqTypeList, seqType, moveFrameDuration, basTypeList,
                animFrameIndex, seqType2, varDomain, toolkit, moveNextFrameIndex, wornRotations, animNextFrameIndex,
                moveFrameIndex, initialFunctionMask, animFrameDuration)
        } else {
            var functionMask = initialFunctionMask
            // Non-default scale on either axis needs extra model capabilities; 128 means unscaled.
            if (scaleY != 128) {
                functionMask = initialFunctionMask or 2
            }
            if (scaleXZ != 128) {
                functionMask = functionMask or 5
            }
            var animated = seqType2 != null || seqType != null
            var modifiesAlpha = false
            var modifiesColor = false
            var lights = false
            var modifiesBillboard = false
            val sequenceCount = sequences?.size ?: 0
            // The shared companion scratch arrays hold per-slot animation state for this call, so
            // this method is not re-entrant and more than 14 sequences would overflow them.
            for (i in 0 until sequenceCount) {
                animFrameSets[i] = null
                val sequence = sequences!![i]
                if (sequence != null) {
                    val sequenceType = seqTypeList!!.list(sequence.sequenceId)
                    if (sequenceType.frames != null) {
                        animated = true
                        animSeqTypes[i] = sequenceType
                        val currentFrameIndex = sequence.currentFrameId
                        val nextFrameIndex = sequence.nextFrameId
                        val frame = sequenceType.frames!![currentFrameIndex]
                        // A frame value packs the frame-set id in its high 16 bits and the frame
                        // id within that set in the low 16 bits.
                        animFrameSets[i] = seqTypeList.listFrameSet(frame ushr 16)
                        val frameId = frame and 0xffff
                        ANIM_FRAME_IDS[i] = frameId
                        val frameSet = animFrameSets[i]
                        if (frameSet != null) {
                            modifiesColor = modifiesColor or frameSet.modifiesColors(frameId)
                            modifiesAlpha = modifiesAlpha or frameSet.modifiesAlpha(frameId)
                            modifiesBillboard = modifiesBillboard or frameSet.modifiesBillboards(frameId)
                            lights = lights or sequenceType.lights
                        }
                        // Interpolation data is only kept when the sequence is smoothed and the
                        // next frame index is valid; otherwise the slot's next-frame state is
                        // reset so stale values from an earlier call are not used.
                        if (sequenceType.smoothed() && nextFrameIndex != -1 && nextFrameIndex < sequenceType.frames!!.size) {
                            ANIM_FRAME_LENGTHS[i] = sequenceType.durations!![currentFrameIndex]
                            ANIM_FRAME_ELAPSED[i] = sequence.currentFrameDuration
                            val nextFrame = sequenceType.frames!![nextFrameIndex]
                            animNextFrameSets[i] = seqTypeList.listFrameSet(nextFrame ushr 16)
                            val nextFrameId = nextFrame and 0xffff
                            ANIM_NEXT_FRAME_IDS[i] = nextFrameId
                            val nextFrameSet = animNextFrameSets[i]
                            if (nextFrameSet != null) {
                                modifiesColor = modifiesColor or nextFrameSet.modifiesColors(nextFrameId)
                                modifiesAlpha = modifiesAlpha or nextFrameSet.modifiesAlpha(nextFrameId)
                                modifiesBillboard = modifiesBillboard or nextFrameSet.modifiesBillboards(nextFrameId)
                            }
                        } else {
                            ANIM_FRAME_LENGTHS[i] = 0
                            ANIM_FRAME_ELAPSED[i] = 0
                            animNextFrameSets[i] = null
                            ANIM_NEXT_FRAME_IDS[i] = -1
                        }
                    }
                }
            }
            var animFrame = -1
            var animNextFrame = -1
            var animFrameLength = 0
            var animFrameset: FrameSet? = null
            var animFrameset2: FrameSet? = null
            var moveFrame = -1
            var moveNextFrame = -1
            var moveFrameLength = 0
            var animFrameset3: FrameSet? = null
            var animFrameset4: FrameSet? = null
            if (animated) {
                functionMask = functionMask or 0x20
                if (seqType2 != null) {
                    animFrame = seqType2.frames!![animFrameIndex]
                    val frameSetId = animFrame ushr 16
                    animFrame = animFrame and 0xffff
                    animFrameset = seqTypeList!!.listFrameSet(frameSetId)
                    if (animFrameset != null) {
                        modifiesColor = modifiesColor or animFrameset.modifiesColors(animFrame)
                        modifiesAlpha = modifiesAlpha or animFrameset.modifiesAlpha(animFrame)
                        modifiesBillboard = modifiesBillboard or animFrameset.modifiesBillboards(animFrame)
                        lights = lights or seqType2.lights
                    }
                    if (seqType2.smoothed() && animNextFrameIndex != -1 && seqType2.frames!!.size > animNextFrameIndex) {
                        animNextFrame = seqType2.frames!![animNextFrameIndex]
                        animFrameLength = seqType2.durations!![animFrameIndex]
                        val nextFrameSetId = animNextFrame ushr 16
                        // Reuses the already fetched frame set when both frames share it, avoiding
                        // a second lookup.
                        animFrameset2 = if (frameSetId == nextFrameSetId) {
                            animFrameset
                        } else {
                            seqTypeList.listFrameSet(nextFrameSetId)
                        }
                        animNextFrame = animNextFrame and 0xffff
                        if (animFrameset2 != null) {
                            modifiesColor = modifiesColor or animFrameset2.modifiesColors(animNextFrame)
                            modifiesAlpha = modifiesAlpha or animFrameset2.modifiesAlpha(animNextFrame)
                            modifiesBillboard = modifiesBillboard or animFrameset2.modifiesBillboards(animNextFrame)
                        }
                    }
                }
                if (seqType != null) {
                    moveFrame = seqType.frames!![moveFrameIndex]
                    val frameSetId = moveFrame ushr 16
                    animFrameset3 = seqTypeList!!.listFrameSet(frameSetId)
                    moveFrame = moveFrame and 0xffff
                    if (animFrameset3 != null) {
                        modifiesColor = modifiesColor or animFrameset3.modifiesColors(moveFrame)
                        modifiesAlpha = modifiesAlpha or animFrameset3.modifiesAlpha(moveFrame)
                        modifiesBillboard = modifiesBillboard or animFrameset3.modifiesBillboards(moveFrame)
                        lights = lights or seqType.lights
                    }
                    if (seqType.smoothed() && moveNextFrameIndex != -1 && seqType.frames!!.size > moveNextFrameIndex) {
                        moveFrameLength = seqType.durations!![moveFrameIndex]
                        moveNextFrame = seqType.frames!![moveNextFrameIndex]
                        val nextFrameSetId = moveNextFrame ushr 16
                        animFrameset4 = if (nextFrameSetId == frameSetId) {
                            animFrameset3
                        } else {
                            seqTypeList.listFrameSet(nextFrameSetId)
                        }
                        moveNextFrame = moveNextFrame and 0xffff
                        if (animFrameset4 != null) {
                            modifiesColor = modifiesColor or animFrameset4.modifiesColors(moveNextFrame)
                            modifiesAlpha = modifiesAlpha or animFrameset4.modifiesAlpha(moveNextFrame)
                            modifiesBillboard = modifiesBillboard or animFrameset4.modifiesBillboards(moveNextFrame)
                        }
                    }
                }
                if (modifiesColor) {
                    functionMask = functionMask or 0x80
                }
                if (modifiesAlpha) {
                    functionMask = functionMask or 0x100
                }
                if (lights) {
                    functionMask = functionMask or 0x200
                }
                if (modifiesBillboard) {
                    functionMask = functionMask or 0x400
                }
            }
            // The cache key combines toolkit index in the upper bits with the NPC id, so each
            // toolkit keeps its own cached model.
            val cacheKey = (toolkit!!.index shl 16 or id).toLong()
            var model: Model? = synchronized(npcTypeList!!.modelCache) {
                npcTypeList!!.modelCache.get(cacheKey) as Model?
            }
            var basType: BasType? = null
            if (npcBasId != -1) {
                basType = basTypeList!!.list(npcBasId)
            }
            // A cached model is reused only if it already supports every requested capability;
            // when rebuilding, its existing capabilities are merged in so other callers' needs are
            // kept.
            if (model == null || (functionMask and model.ua()) != functionMask) {
                if (model != null) {
                    functionMask = functionMask or model.ua()
                }
                var modelFunctionMask = functionMask
                var meshesNotReady = false
                synchronized(npcTypeList!!.meshes!!) {
                    for (modelIndex in modelIds!!.indices) {
                        if (modelIds!![modelIndex] != -1 && !npcTypeList!!.meshes!!.isFileReady(modelIds!![modelIndex], 0)) {
                            meshesNotReady = true
                        }
                    }
                }
                // When any mesh file is not yet loaded nothing is built and null is returned,
                // letting the caller retry later.
                if (meshesNotReady) {
                    return null
                } else {
                    val meshes = arrayOfNulls<Mesh>(modelIds!!.size)
                    for (modelIndex in modelIds!!.indices) {
                        if (modelIds!![modelIndex] != -1) {
                            synchronized(npcTypeList!!.meshes!!) {
                                meshes[modelIndex] = Mesh.fromResource(npcTypeList!!.meshes, modelIds!![modelIndex])
                            }
                            if (meshes[modelIndex] != null) {
                                // Meshes older than version 13 are upscaled before offsets and
                                // transforms so all parts share one scale.
                                if (meshes[modelIndex]!!.version < 13) {
                                    meshes[modelIndex]!!.upscale()
                                }
                                if (modelOffsets != null && modelOffsets!![modelIndex] != null) {
                                    meshes[modelIndex]!!.translate(
                                        modelOffsets!![modelIndex]!![2],
                                        modelOffsets!![modelIndex]!![0],
                                        modelOffsets!![modelIndex]!![1]
                                    )
                                }
                            }
                        }
                    }
                    if (basType != null && basType.equipmentTransforms != null) {
                        for (index in basType.equipmentTransforms!!.indices) {
                            if (index < meshes.size && meshes[index] != null) {
                                var translateX = 0
                                var translateY = 0
                                var translateZ = 0
                                var rotateX = 0
                                var rotateY = 0
                                var rotateZ = 0
                                if (basType.equipmentTransforms!![index] != null) {
                                    // Rotation values from the transform are shifted left by 3, so
                                    // a stored 8 becomes 64.
                                    rotateY = basType.equipmentTransforms!![index]!![4] shl 3
                                    rotateZ = basType.equipmentTransforms!![index]!![5] shl 3
                                    translateY = basType.equipmentTransforms!![index]!![1]
                                    translateZ = basType.equipmentTransforms!![index]!![2]
                                    rotateX = basType.equipmentTransforms!![index]!![3] shl 3
                                    translateX = basType.equipmentTransforms!![index]!![0]
                                }
                                if (rotateX != 0 || rotateY != 0 || rotateZ != 0) {
                                    meshes[index]!!.rotateWithoutNormals(rotateY, rotateZ, rotateX)
                                }
                                if (translateX != 0 || translateY != 0 || translateZ != 0) {
                                    meshes[index]!!.translate(translateZ, translateX, translateY)
                                }
                            }
                        }
                    }
                    // A single mesh is used as is; several are merged into one.
                    val mesh: Mesh? = if (meshes.size == 1) {
                        meshes[0]
                    } else {
                        Mesh(meshes, meshes.size)
                    }
                    if (recolorSrc != null) {
                        // This starts from functionMask, not modelFunctionMask, so the two masks
                        // diverge only by the recolor, retexture and tint bits.
                        modelFunctionMask = functionMask or 0x4000
                    }
                    if (retextureSrc != null) {
                        modelFunctionMask = modelFunctionMask or 0x8000
                    }
                    if (tintOpacity.toInt() != 0) {
                        modelFunctionMask = modelFunctionMask or 0x80000
                    }
                    val newModel = toolkit.createModel(mesh, modelFunctionMask, npcTypeList!!.featureMask, ambient + 64, contrast + 850)!!
                    model = newModel
                    if (recolorSrc != null) {
                        for (index in recolorSrc!!.indices) {
                            // A palette entry, when present for this index, overrides the explicit
                            // recolor target via the shared 256-entry palette.
                            if (recolorDPalette == null || index >= recolorDPalette!!.size) {
                                newModel.ia(recolorSrc!![index], recolorDst!![index])
                            } else {
                                newModel.ia(recolorSrc!![index], npcRecolorPalette[recolorDPalette!![index].toInt() and 0xff])
                            }
                        }
                    }
                    if (retextureSrc != null) {
                        for (index in retextureSrc!!.indices) {
                            newModel.aa(retextureSrc!![index], retextureDst!![index])
                        }
                    }
                    if (tintOpacity.toInt() != 0) {
                        newModel.adjustColours(tintHue, tintSaturation, tintLightness, tintOpacity.toInt() and 0xff)
                    }
                    // The cached model is tagged with functionMask, not the wider
                    // modelFunctionMask used to create it.
                    newModel.s(functionMask)
                    synchronized(npcTypeList!!.modelCache) {
                        npcTypeList!!.modelCache.put(newModel, (id or (toolkit.index shl 16)).toLong())
                    }
                }
            }
            // Rendering always works on a copy so animation and transforms never alter the cached
            // model.
            val bodyModel = model!!.copy(4.toByte(), functionMask, true)!!
            var hasWornRotation = false
            if (wornRotations != null) {
                for (slot in 0..11) {
                    if (wornRotations[slot] != -1) {
                        hasWornRotation = true
                    }
                }
            }
            if (!animated && !hasWornRotation) {
                return bodyModel
            } else {
                var matrices: Array<Matrix?>? = null
                if (basType != null) {
                    matrices = basType.getSubmeshMatrices(toolkit)
                }
                // Submesh matrices are applied before animation and again afterwards with the
                // other flag, wrapping the per-slot frames and worn rotations.
                if (hasWornRotation && matrices != null) {
                    for (slot in 0..11) {
                        if (matrices[slot] != null) {
                            bodyModel.transform(matrices[slot], 1 shl slot, true)
                        }
                    }
                }
                var submeshMask = 1
                var slot = 0
                while (slot < sequenceCount) {
                    if (animFrameSets[slot] != null) {
                        bodyModel.animateUnrotatedSubmesh(
                            ANIM_FRAME_ELAPSED[slot] - 1, null, submeshMask, ANIM_FRAME_IDS[slot],
                            ANIM_NEXT_FRAME_IDS[slot], animNextFrameSets[slot], animFrameSets[slot],
                            animSeqTypes[slot]!!.lights, ANIM_FRAME_LENGTHS[slot]
                        )
                    }
                    ++slot
                    submeshMask = submeshMask shl 1
                }
                if (hasWornRotation) {
                    for (index in 0..11) {
                        if (wornRotations!![index] != -1) {
                            var angle = wornRotations[index] - rotation
                            // The angle is wrapped into 0..16383, so a worn rotation of 100 with
                            // rotation 200 gives 16284.
                            angle = angle and 0x3fff
                            val matrix = toolkit.createMatrix()!!
                            matrix.rotate(angle)
                            bodyModel.transform(matrix, 1 shl index, false)
                        }
                    }
                }
                if (hasWornRotation && matrices != null) {
                    for (index in 0..11) {
                        if (matrices[index] != null) {
                            bodyModel.transform(matrices[index], 1 shl index, false)
                        }
                    }
                }
                // When both an action and a movement frame set are present they are blended
                // together; otherwise whichever one exists is applied alone.
                if (animFrameset != null && animFrameset3 != null) {
                    val animLights = seqType2!!.lights
                    bodyModel.doubleAnimation(
                        animFrameset2, animFrameLength, moveFrameLength, animFrameset3, animFrame, moveFrame,
                        animFrameDuration - 1, animFrameset, animLights or seqType!!.lights, animNextFrame,
                        animFrameset4, moveFrameDuration - 1, seqType2.interLeaveOrder, moveNextFrame
                    )
                } else if (animFrameset != null) {
                    bodyModel.animateModelFrame(animFrame, animFrameLength, animFrameset2, 0, animFrameset,
                        seqType2!!.lights, animNextFrame, animFrameDuration - 1)
                } else if (animFrameset3 != null) {
                    bodyModel.animateModelFrame(moveFrame, moveFrameLength, animFrameset4, 0, animFrameset3,
                        seqType!!.lights, moveNextFrame, moveFrameDuration - 1)
                }
                // Clears the shared scratch slots so frame-set and sequence references are not
                // kept alive between calls.
                for (index in 0 until sequenceCount) {
                    animFrameSets[index] = null
                    animNextFrameSets[index] = null
                    animSeqTypes[index] = null
                }
                if (scaleXZ != 128 || scaleY != 128) {
                    bodyModel.O(scaleXZ, scaleY, scaleXZ)
                }
                // The returned model is reset to the caller's original mask rather than the
                // extended one used while building.
                bodyModel.s(initialFunctionMask)
                return bodyModel
            }
        }
    }

    @OriginalMember(owner = "client!bb", name = "a", descriptor = "(Lclient!dd;Lclient!ha;IILclient!hg;Lclient!lfa;III)Lclient!ka;")
    fun getAnimatedHeadModel(
        @OriginalArg(0) varDomain: VarDomain?,
        @OriginalArg(1) toolkit: Toolkit?,
        @OriginalArg(2) currentFrameDuration: Int,
        @OriginalArg(3) nextFrameId: Int,
        @OriginalArg(4) seqType: SeqType?,
        @OriginalArg(5) seqTypeList: SeqTypeList?,
        @OriginalArg(6) currentFrameId: Int
    ): Model? {
        if (alternativeIds != null) {
            val npcType = getMultiNpc(varDomain)
            return npcType?.getAnimatedHeadModel(varDomain, toolkit, currentFrameDuration, nextFrameId, seqType,
                seqTypeList, currentFrameId)
        } else if (headModels == null) {
            return null
        } else {
            var functionMask = 2048
            if (seqType != null && currentFrameId != -1) {
                // Head models always carry the 0x800 bit on top of any sequence-driven mask.
                functionMask = seqType.getFunctionMask(nextFrameId, currentFrameId, true) or 0x800
            }
            var model: Model? = synchronized(npcTypeList!!.headModels) {
                npcTypeList!!.headModels.get((toolkit!!.index shl 16 or id).toLong()) as Model?
            }
            if (model == null || (model.ua() and functionMask) != functionMask) {
                if (model != null) {
                    functionMask = functionMask or model.ua()
                }
                var modelFunctionMask = functionMask
                var missingModels = false
                synchronized(npcTypeList!!.meshes!!) {
                    for (index in headModels!!.indices) {
                        // Unlike body models, head model ids are not checked for -1, so every id
                        // must name a real file.
                        if (!npcTypeList!!.meshes!!.isFileReady(headModels!![index], 0)) {
                            missingModels = true
                        }
                    }
                }
                if (missingModels) {
                    return null
                } else {
                    val meshes = arrayOfNulls<Mesh>(headModels!!.size)
                    synchronized(npcTypeList!!.meshes!!) {
                        var index = 0
                        while (index < headModels!!.size) {
                            meshes[index] = Mesh.fromResource(npcTypeList!!.meshes, headModels!![index])
                            ++index
                        }
                    }
                    for (index in headModels!!.indices) {
                        if (meshes[index] != null && meshes[index]!!.version < 13) {
                            meshes[index]!!.upscale()
                        }
                    }
                    val mesh: Mesh? = if (meshes.size == 1) {
                        meshes[0]
                    } else {
                        Mesh(meshes, meshes.size)
                    }
                    if (recolorSrc != null) {
                        modelFunctionMask = functionMask or 0x4000
                    }
                    if (retextureSrc != null) {
                        modelFunctionMask = modelFunctionMask or 0x8000
                    }
                    if (tintOpacity.toInt() != 0) {
                        modelFunctionMask = modelFunctionMask or 0x80000
                    }
                    // Head models use fixed lighting values instead of this type's ambient and
                    // contrast.
                    val newModel = toolkit!!.createModel(mesh, modelFunctionMask, npcTypeList!!.featureMask, 64, 768)!!
                    model = newModel
                    if (recolorSrc != null) {
                        for (index in recolorSrc!!.indices) {
                            if (recolorDPalette == null || index >= recolorDPalette!!.size) {
                                newModel.ia(recolorSrc!![index], recolorDst!![index])
                            } else {
                                newModel.ia(recolorSrc!![index], npcRecolorPalette[recolorDPalette!![index].toInt() and 0xff])
                            }
                        }
                    }
                    if (retextureSrc != null) {
                        for (index in retextureSrc!!.indices) {
                            newModel.aa(retextureSrc!![index], retextureDst!![index])
                        }
                    }
                    if (tintOpacity.toInt() != 0) {
                        newModel.adjustColours(tintHue, tintSaturation, tintLightness, tintOpacity.toInt() and 0xff)
                    }
                    newModel.s(functionMask)
                    synchronized(npcTypeList!!.headModels) {
                        npcTypeList!!.headModels.put(newModel, (toolkit.index shl 16 or id).toLong())
                    }
                }
            }
            if (seqType != null && currentFrameId != -1) {
                model = seqType.animateModel(model, nextFrameId, currentFrameDuration, functionMask, currentFrameId)
            }
            model!!.s(2048)
            return model
        }
    }

    @OriginalMember(owner = "client!bb", name = "a", descriptor = "(III)I")
    fun getParam(@OriginalArg(0) defaultInt: Int, @OriginalArg(1) paramKey: Int): Int {
        return if (parameters == null) {
            defaultInt
        } else {
            val intNode = parameters!!.get(paramKey) as IntNode?
            intNode?.value ?: defaultInt
        }
    }

    @OriginalMember(owner = "client!bb", name = "a", descriptor = "(BILjava/lang/String;)Ljava/lang/String;")
    fun getStringParam(@OriginalArg(1) paramKey: Int, @OriginalArg(2) string: String?): String? {
        return if (parameters == null) {
            string
        } else {
            val stringNode = parameters!!.get(paramKey) as StringNode?
            if (stringNode == null) string else stringNode.value
        }
    }

    companion object {

        @OriginalMember(owner = "client!lk", name = "A", descriptor = "[S")
        @JvmField
        var npcRecolorPalette: ShortArray = ShortArray(256)

        @OriginalMember(owner = "client!dm", name = "Y", descriptor = "[Lclient!gw;")
        @JvmField
        val animFrameSets: Array<FrameSet?> = arrayOfNulls(14)

        @OriginalMember(owner = "client!gw", name = "z", descriptor = "[Lclient!gw;")
        @JvmField
        val animNextFrameSets: Array<FrameSet?> = arrayOfNulls(14)

        @OriginalMember(owner = "client!kd", name = "g", descriptor = "[I")
        @JvmField
        val ANIM_FRAME_ELAPSED: IntArray = IntArray(14)

        @OriginalMember(owner = "client!pe", name = "k", descriptor = "[Lclient!hg;")
        @JvmField
        val animSeqTypes: Array<SeqType?> = arrayOfNulls(14)

        @OriginalMember(owner = "client!qe", name = "j", descriptor = "[I")
        @JvmField
        val ANIM_NEXT_FRAME_IDS: IntArray = IntArray(14)

        @OriginalMember(owner = "client!bc", name = "g", descriptor = "[I")
        @JvmField
        val ANIM_FRAME_IDS: IntArray = IntArray(14)

        @OriginalMember(owner = "client!ts", name = "z", descriptor = "[I")
        @JvmField
        val ANIM_FRAME_LENGTHS: IntArray = IntArray(14)
    }
}
