/*
 * Holds the shared state texture operations read while decoding and rendering, namely the resource
 * providers and a 256-entry brightness table, and decodes single operations. TextureType stores
 * the providers here before each render and calls decodeTextureOperation once per operation.
 */
package com.allabex.game.runetek5.config.material.texture

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object TextureTypeList {
    @JvmField
    @OriginalMember(owner = "client!ufa", name = "c", descriptor = "Lclient!in;")
    public var modelResource: Js5ResourceProvider? = null

    @JvmField
    @OriginalMember(owner = "client!kv", name = "n", descriptor = "D")
    public var currentBrightness: Double = -1.0

    @JvmField
    @OriginalMember(owner = "client!eh", name = "b", descriptor = "Lclient!in;")
    public var textureSpriteResource: Js5ResourceProvider? = null

    @OriginalMember(owner = "client!kda", name = "fc", descriptor = "[I")
    @JvmField
    public val BRIGHTNESS_TABLE: IntArray = IntArray(256)

    @OriginalMember(owner = "client!gn", name = "e", descriptor = "Lclient!d;")
    @JvmField
    public var textureSource: MaterialProvider? = null

    /** Sets the resource the texture operations read models from and the materials they sample. */
    @JvmStatic
    public fun initialize(modelResource: Js5ResourceProvider, materials: MaterialProvider) {
        this.modelResource = modelResource
        textureSource = materials
    }

    @JvmStatic
    @OriginalMember(owner = "client!sa", name = "a", descriptor = "(ILclient!cea;)Lclient!tf;")
    public fun decodeTextureOperation(@OriginalArg(1) packet: Packet?): TextureOperation {
        // This leading byte is read and discarded.
        packet!!.readUByte()
        val type: Int = packet.readUByte()
        // The type byte selects the implementation; a null result throws.
        val textureOp: TextureOperation = TextureOperation.implementationForType(type)!!
        textureOp.imageCacheCapacity = packet.readUByte()
        val opcodeCount: Int = packet.readUByte()
        // Each opcode is followed by data that the operation reads itself, so the operation must
        // consume exactly its own bytes to keep the packet aligned.
        for (i in 0 until opcodeCount) {
            val opcode: Int = packet.readUByte()
            textureOp.decode(packet, opcode)
        }
        // Called once, after all opcodes have been applied.
        textureOp.postDecode()
        return textureOp
    }
}
