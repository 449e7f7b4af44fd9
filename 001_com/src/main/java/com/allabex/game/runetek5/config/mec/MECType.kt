/*
 * Holds one map-area definition decoded from an opcode stream and answers visibility, parameter
 * and sprite queries about it. decode reads opcodes until a zero byte and passes each to
 * decodeOpcode, which sets the matching fields. postDecode must run afterwards to derive the
 * offset bounds from offsets. shouldDraw tests up to two variable ranges against a VarDomain. The
 * sprite getters load through initialType, the owning MECTypeList, and store their results in its
 * shared sprite cache, so initialType must be set before they are called.
 */
package com.allabex.game.runetek5.config.mec

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.vardomain.VarDomain

public class MECType {
    @JvmField var mectypeId = 0
    @JvmField var defaultIconArchive = -1
    @JvmField var mouseOverIconArchive = -1
    @JvmField var areaName: String? = null
    @JvmField var defaultTextColor = 0
    @JvmField var mouseOverTextColor = -1
    @JvmField var baseTextzoom = 0
    @JvmField var displayedOnWorldmap = true
    @JvmField var displayedOnMinimap = false
    @JvmField var hasRandomisedMinimapPosition = true
    @JvmField var offsets: IntArray? = null
    @JvmField var visible = true
    @JvmField var minimenuName: String? = null
    @JvmField var lineColor = 0
    @JvmField var colors: IntArray? = null
    @JvmField var categoryId = -1
    @JvmField var colorPointers: ByteArray? = null
    @JvmField var outlineColor = 0
    @JvmField var backgroundColor = 0
    @JvmField var dashLineSpacing = -1
    @JvmField var dashLineLength = -1
    @JvmField var dashLineOffset = -1
    @JvmField var labelOffsetX = 0
    @JvmField var labelOffsetY = 0
    /**
     * These start at the opposite extremes so the first offset compared in postDecode replaces
     * them.
     */
    @JvmField var minOffsetX = Int.MAX_VALUE
    @JvmField var maxOffsetX = Int.MIN_VALUE
    @JvmField var minOffsetY = Int.MAX_VALUE
    @JvmField var maxOffsetY = Int.MIN_VALUE
    /**
     * Five slots, filled by opcodes 10 to 14 at index opcode - 10.
     */
    @JvmField val minimenuActions = arrayOfNulls<String>(5)
    @JvmField var initialType: MECTypeList? = null
    @JvmField var primaryVarpbit = -1
    @JvmField var primaryVarp = -1
    @JvmField var primaryVariableMinValue: Int = 0
    @JvmField var primaryVariableMaxValue: Int = 0
    @JvmField var spriteId = -1
    @JvmField var secondaryVarpbit = -1
    @JvmField var secondaryVarp = -1
    @JvmField var secondaryVariableMinValue: Int = 0
    @JvmField var secondaryVariableMaxValue: Int = 0
    @JvmField var parameters: IterableNodeMap<Node<*>>? = null

    fun decode(buffer: Packet) {
        while (true) {
            val opcode = buffer.readUByte()
            if (opcode == 0) {
                break
            }
            this.decodeOpcode(buffer, opcode)
        }
    }

    /**
     * An opcode not matched below reads no bytes.
     */
    fun decodeOpcode(buffer: Packet, opcode: Int) {
        if (opcode == 1) {
            this.defaultIconArchive = buffer.readBigSmart()
        } else if (opcode == 2) {
            this.mouseOverIconArchive = buffer.readBigSmart()
        } else if (opcode == 3) {
            this.areaName = buffer.readString()
        } else if (opcode == 4) {
            this.defaultTextColor = buffer.readUMedium()
        } else if (opcode == 5) {
            this.mouseOverTextColor = buffer.readUMedium()
        } else if (opcode == 6) {
            this.baseTextzoom = buffer.readUByte()
        } else if (opcode == 7) {
            // Only a clear bit 0 (hide on worldmap) or a set bit 1 (show on minimap) changes
            // anything, because the fields already default to true and false.
            val flags = buffer.readUByte()
            if ((flags and 0x1) == 0) {
                this.displayedOnWorldmap = false
            }
            if ((flags and 0x2) == 2) {
                this.displayedOnMinimap = true
            }
        } else if (opcode == 8) {
            this.hasRandomisedMinimapPosition = buffer.readUByte() == 1
        } else if (opcode == 9) {
            this.primaryVarpbit = buffer.readUShort()
            // 65535 is the unsigned-short value meaning none. It is mapped to -1, which shouldDraw
            // treats as unset.
            if (this.primaryVarpbit == 65535) {
                this.primaryVarpbit = -1
            }
            this.primaryVarp = buffer.readUShort()
            if (this.primaryVarp == 65535) {
                this.primaryVarp = -1
            }
            this.primaryVariableMinValue = buffer.readInt()
            this.primaryVariableMaxValue = buffer.readInt()
        } else if (opcode in 10..14) {
            minimenuActions[opcode - 10] = buffer.readString()
        } else if (opcode == 15) {
            // count is the number of points. offsets receives 2 * count signed shorts, which
            // postDecode reads as x,y pairs. After the colour table, colorPointers receives one
            // byte per point.
            val count = buffer.readUByte()
            offsets = IntArray(count * 2)
            for (index in 0 until count * 2) {
                offsets!![index] = buffer.readShort()
            }
            lineColor = buffer.readInt()
            val numColors = buffer.readUByte()
            colors = IntArray(numColors)
            for (index in 0 until numColors) {
                colors!![index] = buffer.readInt()
            }
            colorPointers = ByteArray(count)
            for (index in 0 until count) {
                colorPointers!![index] = buffer.readByte()
            }
        } else if (opcode == 16) {
            this.visible = false
        } else if (opcode == 17) {
            minimenuName = buffer.readString()
        } else if (opcode == 18) {
            spriteId = buffer.readBigSmart()
        } else if (opcode == 19) {
            this.categoryId = buffer.readUShort()
        } else if (opcode == 20) {
            this.secondaryVarpbit = buffer.readUShort()
            if (secondaryVarpbit == 65535) {
                secondaryVarpbit = -1
            }
            this.secondaryVarp = buffer.readUShort()
            if (secondaryVarp == 65535) {
                secondaryVarp = -1
            }
            this.secondaryVariableMinValue = buffer.readInt()
            this.secondaryVariableMaxValue = buffer.readInt()
        } else if (opcode == 21) {
            outlineColor = buffer.readInt()
        } else if (opcode == 22) {
            backgroundColor = buffer.readInt()
        } else if (opcode == 23) {
            this.dashLineSpacing = buffer.readUByte()
            this.dashLineLength = buffer.readUByte()
            this.dashLineOffset = buffer.readUByte()
        } else if (opcode == 24) {
            labelOffsetX = buffer.readShort()
            labelOffsetY = buffer.readShort()
        } else if (opcode == 249) {
            val numParameters = buffer.readUByte()
            // The map is created only on the first 249 block, sized to the next power of two of
            // that block's count; later blocks add to the same map.
            if (this.parameters == null) {
                val capacity = MathUtils.nextPowerOfTwo(numParameters)
                this.parameters = IterableNodeMap(capacity)
            }
            for (index in 0 until numParameters) {
                // Each entry is a type byte (1 for a string, anything else for an int), followed
                // by a 3-byte key and then the value.
                val isString = buffer.readUByte() == 1
                val key = buffer.readUMedium()
                val value: Node<*>
                if (isString) {
                    value = ObjectNode(buffer.readString())
                } else {
                    value = IntNode(buffer.readInt())
                }
                this.parameters!!.put(value, key)
            }
        }
    }

    fun postDecode() {
        if (this.offsets != null) {
            var index = 0
            // Even entries update the X bounds and odd entries the Y bounds. offsets always has an
            // even length, so index + 1 stays in range.
            while (index < offsets!!.size) {
                if (offsets!![index] < this.minOffsetX) {
                    this.minOffsetX = offsets!![index]
                } else if (offsets!![index] > this.maxOffsetX) {
                    this.maxOffsetX = offsets!![index]
                }
                if (offsets!![index + 1] < this.minOffsetY) {
                    this.minOffsetY = offsets!![1 + index]
                } else if (offsets!![index + 1] > this.maxOffsetY) {
                    this.maxOffsetY = offsets!![index + 1]
                }
                index += 2
            }
        }
    }

    fun shouldDraw(varProvider: VarDomain): Boolean {
        var status: Int

        // A varp takes precedence over a varpbit. If neither is set, the type is drawn without
        // checking the secondary pair.
        if (this.primaryVarp != -1) {
            status = varProvider.getVarValue(this.primaryVarp)
        } else {
            if (primaryVarpbit == -1) {
                return true
            }
            status = varProvider.getVarBitValue(this.primaryVarpbit)
        }

        // Both bounds are inclusive: with min 1 and max 3, a value of 3 passes and 4 fails.
        if (status > this.primaryVariableMaxValue || this.primaryVariableMinValue > status) {
            return false
        }

        // The secondary pair is checked only after the primary passes; if it names no variable,
        // the result is true.
        if (this.secondaryVarp != -1) {
            status = varProvider.getVarValue(this.secondaryVarp)
        } else {
            if (secondaryVarpbit == -1) {
                return true
            }
            status = varProvider.getVarBitValue(secondaryVarpbit)
        }

        if (status > this.secondaryVariableMaxValue || this.secondaryVariableMinValue > status) {
            return false
        }
        return true
    }

    fun getStringParameter(key: Int, defaultValue: String?): String? {
        if (this.parameters == null) {
            return defaultValue
        }
        val node = this.parameters!!.get(key)
        // An absent key and an int entry both fall back to defaultValue.
        if (node !is ObjectNode) {
            return defaultValue
        }
        return node.value as String?
    }

    fun getIntParameter(key: Int, defaultValue: Int): Int {
        if (this.parameters == null) {
            return defaultValue
        }
        val node = this.parameters!![key]
        // In the same way, a string entry under this key yields defaultValue.
        if (node !is IntNode) {
            return defaultValue
        }
        return node.value
    }

    fun getSprite(toolkit: AbstractToolkit): NativeSprite? {
        // The key combines spriteId, the 131072 bit and renderId shifted left by 29. getIcon
        // builds its keys without that bit, so for ids below 131072 the two never share an entry,
        // and each renderer gets its own entry.
        val spriteKey: Long = spriteId.toLong() or 131072L or (toolkit.renderId.toLong() shl 29)

        var sprite = this.initialType!!.spriteCache[spriteKey] as NativeSprite?
        if (sprite == null) {
            // The return value is ignored and the load is tried regardless, unlike in getIcon.
            this.initialType!!.spriteResource.isFileCached(spriteId)
            val spriteType = SpriteType.listSingle(this.initialType!!.spriteResource, spriteId, 0)
            // When listSingle yields nothing, null is returned and nothing is cached, so the next
            // call tries again.
            if (spriteType != null) {
                sprite = toolkit.generateSprite(spriteType, true)

                this.initialType!!.spriteCache.put(sprite, spriteKey)
            }
        }

        return sprite
    }

    fun getIcon(toolkit: AbstractToolkit, isMouseOver: Boolean) : NativeSprite? {
        val archiveId: Int

        archiveId = if (isMouseOver) {
            mouseOverIconArchive
        } else {
            defaultIconArchive
        }

        val gpuSprite = (archiveId or (toolkit.renderId shl 29)).toLong()

        var sprite: NativeSprite? = this.initialType!!.spriteCache[gpuSprite] as NativeSprite?
        if (sprite != null) {
            return sprite
        }

        // An archive that is not cached yet returns null without touching the sprite cache, so a
        // later call tries again.
        if (!this.initialType!!.spriteResource.isFileCached(archiveId)) {
            return null
        }

        val spriteType = SpriteType.listSingle(this.initialType!!.spriteResource, archiveId, 0)
        if (spriteType != null) {
            sprite = toolkit.generateSprite(spriteType, true)
            this.initialType!!.spriteCache.put(sprite, gpuSprite)
        }
        return sprite
    }
}
