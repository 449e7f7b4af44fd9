package com.allabex.game.runetek5.config.identitykit

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.idktype.IDKTypeList
import com.allabex.game.runetek5.graphics.model.Mesh
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ic")
class IdkType {
    @JvmField
    @OriginalMember(owner = "client!ic", name = "n", descriptor = "Lclient!oha;")
    var identityTypeList: IDKTypeList? = null

    @OriginalMember(owner = "client!ic", name = "c", descriptor = "[I")
    private val headModels = intArrayOf(-1, -1, -1, -1, -1)

    @OriginalMember(owner = "client!ic", name = "k", descriptor = "[I")
    private var bodyModels: IntArray? = null

    @OriginalMember(owner = "client!ic", name = "s", descriptor = "[S")
    private var recolorDst: ShortArray? = null

    @OriginalMember(owner = "client!ic", name = "m", descriptor = "[S")
    private var recolorSrc: ShortArray? = null

    @OriginalMember(owner = "client!ic", name = "p", descriptor = "[S")
    private var retexDst: ShortArray? = null

    @OriginalMember(owner = "client!ic", name = "d", descriptor = "[S")
    private var retexSrc: ShortArray? = null

    /**
     * Retrieves the body mesh.
     *
     * @return The mesh instance, or null if no body models are defined.
     */
    @OriginalMember(owner = "client!ic", name = "a", descriptor = "(I)Lclient!bh;")
    fun getBodyMesh(): Mesh? {
        if (bodyModels == null) {
            return null
        }
        val meshes = arrayOfNulls<Mesh>(bodyModels!!.size)

        // Mesh loads hold the lock on the shared mesh resource, so concurrent readers of the same
        // resource are serialized.
        synchronized(identityTypeList!!.meshResource!!) {
            for (index in bodyModels!!.indices) {
                meshes[index] = Mesh.fromResource(identityTypeList!!.meshResource, bodyModels!![index])
            }
        }

        for (index in bodyModels!!.indices) {
            // Meshes older than version 13 are upscaled before merging, so every part shares one
            // coordinate scale.
            if (meshes[index]!!.version < 13) {
                meshes[index]!!.upscale()
            }
        }

        // A single body model is used as is rather than wrapped, so recolor and retexture act on
        // that mesh directly.
        val mesh = if (meshes.size == 1) {
            meshes[0]
        }else {
            Mesh(meshes, meshes.size)
        }

        // Reached only when the single loaded body mesh is null.
        mesh ?: return null

        // recolorSrc and recolorDst are allocated together by opcode 40, so both always have the
        // same length.
        if (recolorSrc != null) {
            for (index in recolorSrc!!.indices) {
                mesh.recolor(recolorSrc!![index], recolorDst!![index])
            }
        }
        if (retexSrc != null) {
            for (index in retexSrc!!.indices) {
                mesh.retexture(retexSrc!![index], retexDst!![index])
            }
        }

        return mesh
    }


    /**
     * Checks if the head meshes are already cached and ready for use.
     *
     * @return True if all meshes are cached, false otherwise.
     */
    @OriginalMember(owner = "client!ic", name = "a", descriptor = "(B)Z")
    fun isHeadCached(): Boolean {
        var cached = true

        synchronized(identityTypeList!!.meshResource!!) {
            // A slot of -1 means no head model and counts as cached; with no head models set this
            // returns true.
            for (i in 0..4) {
                if (headModels[i] != -1) {
                    if (!identityTypeList!!.meshResource!!.isFileReady(headModels[i], 0)) {
                        cached = false
                    }
                }
            }
        }
        return cached
    }

    @OriginalMember(owner = "client!ic", name = "b", descriptor = "(B)Lclient!bh;")
    fun getHeadMesh(): Mesh? {
        val maxHeadsPossible = 5

        val meshes = arrayOfNulls<Mesh>(maxHeadsPossible)
        var totalMeshes = 0
        synchronized(identityTypeList!!.meshResource!!) {
            for (i in 0..<maxHeadsPossible) {
                if (headModels[i] != -1) {
                    meshes[totalMeshes++] = Mesh.fromResource(identityTypeList!!.meshResource, headModels[i])
                }
            }
        }

        //upscale meshes older than version 13
        for (index in 0..<maxHeadsPossible) {
            if (meshes[index] == null) {
                continue
            }
            if (meshes[index]!!.version < 13) {
                meshes[index]!!.upscale()
            }
        }

        // Only the first totalMeshes entries are filled, so slots past that count stay null and
        // are not merged.
        val mesh = Mesh(meshes, totalMeshes)

        if (recolorSrc != null) {
            for (index in recolorSrc!!.indices) {
                mesh.recolor(recolorSrc!![index], recolorDst!![index])
            }
        }
        if (retexSrc != null) {
            for (index in retexSrc!!.indices) {
                mesh.retexture(retexSrc!![index], retexDst!![index])
            }
        }

        return mesh
    }

    @OriginalMember(owner = "client!ic", name = "a", descriptor = "(ILclient!cea;B)V")
    private fun decode(@OriginalArg(0) opcode: Int, @OriginalArg(1) packet: Packet?) {
        when(opcode) {
            // The byte is read and dropped so the stream stays aligned for the next opcode.
            1 -> packet!!.readUByte()
            2 -> {
                val count = packet!!.readUByte()
                this.bodyModels = IntArray(count)
                for(i in 0 until count) {
                    bodyModels!![i] = packet.readUShort()
                }
            }
            // Opcode 3 carries no payload and sets nothing.
            3 -> {

            }
            40 -> {
                val count = packet!!.readUByte()
                this.recolorDst = ShortArray(count)
                this.recolorSrc = ShortArray(count)
                for(i in 0 until count) {
                    // Each pair is stored as a source colour followed by its replacement, e.g. 2
                    // entries take 8 bytes after the count.
                    this.recolorSrc!![i] = packet.readUShort().toShort()
                    this.recolorDst!![i] = packet.readUShort().toShort()
                }
            }
            41 -> {
                val count = packet!!.readUByte()
                retexSrc = ShortArray(count)
                retexDst = ShortArray(count)
                for(i in 0 until count) {
                    // Texture ids are read as unsigned shorts and narrowed to Short, so values
                    // above 32767 are stored negative.
                    retexSrc!![i] = packet.readUShort().toShort()
                    retexDst!![i] = packet.readUShort().toShort()
                }
            }
            in 60..69 -> this.headModels[opcode - 60] = packet!!.readUShort()
        }
    }

    @OriginalMember(owner = "client!ic", name = "a", descriptor = "(ILclient!cea;)V")
    fun decode(@OriginalArg(1) packet: Packet?) {
        // Reads opcode records until a 0 terminator; any opcode not handled above is skipped
        // without consuming its payload.
        while(true) {
            val opcode = packet!!.readUByte()
            when(opcode) {
                0 -> break
                else -> decode(opcode, packet)
            }
        }
    }

    /**
     * Checks if the body meshes are already cached and ready for use.
     *
     * @return True if all meshes are cached, false otherwise.
     */
    @OriginalMember(owner = "client!ic", name = "c", descriptor = "(B)Z")
    fun isBodyCached(): Boolean {
        val modelIds = bodyModels

        // With no body models defined there is nothing to load, so this counts as cached.
        if (modelIds == null) {
            return true
        }

        var cached = true

        synchronized(identityTypeList!!.meshResource!!) {
            for (index in modelIds.indices) {
                if (!identityTypeList!!.meshResource!!.isFileReady(modelIds[index], 0)) {
                    cached = false
                }
            }
        }

        return cached
    }
}
