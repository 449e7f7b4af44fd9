package com.allabex.game.runetek5.config.varc

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.JFS32
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.core.util.TimeUtils
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.sign.SignLinkEnvironment
import com.allabex.game.runetek5.utils.Utils
import java.io.IOException
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!uea")
class VarcTypeList @OriginalMember(owner = "client!uea", name = "<init>", descriptor = "(Lclient!sj;ILclient!in;)V") constructor(
    @OriginalArg(0) modeGame: Game?,
    @OriginalArg(1) languageId: Int,
    @OriginalArg(2) private val configClient: Js5ResourceProvider?
) {
    @OriginalMember(owner = "client!uea", name = "e", descriptor = "Lclient!jr;")
    private val recentUse: LRUCache = LRUCache(64)

    @OriginalMember(owner = "client!uea", name = "g", descriptor = "I")
    @JvmField
    val num: Int = configClient!!.getGroupCapacity(19)

    @OriginalMember(owner = "client!uea", name = "a", descriptor = "(II)Lclient!pa;")
    fun list(@OriginalArg(0) id: Int): VarcType? {
        val cached = synchronized(this.recentUse) {
            this.recentUse.get(id.toLong())
        } as VarcType?

        if (cached != null) {
            return cached
        }

        val data = synchronized(this.configClient!!) {
            this.configClient.getFile(19, id)
        }

        val type = VarcType()
        if (data != null) {
            type.decode(Packet(data))
        }

        synchronized(this.recentUse) {
            this.recentUse.put(type, id.toLong())
        }

        return type
    }

    companion object {
        @OriginalMember(owner = "client!tia", name = "m", descriptor = "[Z")
        @JvmField
        var VARC_PERSISTENT: BooleanArray? = null

        @OriginalMember(owner = "client!q", name = "t", descriptor = "[Ljava/lang/String;")
        @JvmField
        var VARC_STRING: Array<String>? = null

        @OriginalMember(owner = "client!ku", name = "o", descriptor = "[I")
        @JvmField
        var VARC_INT: IntArray? = null

        @OriginalMember(owner = "client!qea", name = "b", descriptor = "Z")
        @JvmField
        var clientIsActive: Boolean = false

        @OriginalMember(owner = "client!vj", name = "K", descriptor = "I")
        @JvmField
        var varcStrUpdateCycle: Int = 0

        @OriginalMember(owner = "client!vu", name = "s", descriptor = "[I")
        @JvmField
        val recentVarcStrUpdates = IntArray(32)

        @OriginalMember(owner = "client!ic", name = "u", descriptor = "J")
        @JvmField
        var exitTime = -1L

        @OriginalMember(owner = "client!ce", name = "I", descriptor = "I")
        @JvmField
        var varcUpdateCycle = 0

        @OriginalMember(owner = "client!ds", name = "c", descriptor = "I")
        @JvmField
        var persistentVarcCount = 0

        @JvmStatic
        @OriginalMember(owner = "client!fha", name = "a", descriptor = "(I)V")
        fun savePersistentVarcs() {
            var fileOnDisk: JFS32? = null

            try {
                fileOnDisk = SignLinkEnvironment.openGamePreferencesFile("2")

                // Record layout is a 1-byte version and a 2-byte count, then 6 bytes per entry
                // (2-byte id, 4-byte value); for example, 10 persistent varcs take 10 * 6 + 3 = 63
                // bytes.
                val packet = Packet(persistentVarcCount * 6 + 3)
                packet.writeByte(1)
                // The count written here must equal the number of flagged entries in the loop
                // below, or the loader reads entries past the data.
                packet.writeShort(persistentVarcCount)

                for (i in VARC_INT!!.indices) {
                    if (VARC_PERSISTENT!![i]) {
                        packet.writeShort(i)
                        packet.writeInt(VARC_INT!![i])
                    }
                }

                fileOnDisk!!.write(0, packet.currentPosition, packet.buffer)
            } catch (e: Exception) {
            }

            try {
                fileOnDisk?.close()
            } catch (e: Exception) {
            }

            // Records when the client exited and marks it inactive, even if saving failed.
            exitTime = Utils.currentTimeMillis()
            clientIsActive = false
        }

        @JvmStatic
        @OriginalMember(owner = "client!pi", name = "a", descriptor = "(Lclient!cea;B)V")
        fun decodePersistentVarcs(@OriginalArg(0) packet: Packet?) {
            if (packet!!.buffer!!.size - packet.currentPosition < 1) {
                return
            }

            val version = packet.readUByte()
            // Only versions 0 and 1 are accepted; any other version leaves every varc at its
            // current value.
            if (version < 0 || version > 1) {
                return
            }

            if (packet.buffer!!.size - packet.currentPosition < 2) {
                return
            }

            val count = packet.readUShort()
            // Every entry is rejected unless all count entries of 6 bytes each fit in the
            // remaining buffer, so a truncated file sets no values at all.
            if (count * 6 > packet.buffer!!.size - packet.currentPosition) {
                return
            }

            for (i in 0 until count) {
                val varcId = packet.readUShort()
                val value = packet.readInt()

                // Ids outside the current varc table, or no longer marked persistent, are skipped
                // so that stale saved data cannot write into other slots.
                if (varcId < VARC_INT!!.size && VARC_PERSISTENT!![varcId]) {
                    val type = TypeLists.aClass338_1!!.list(varcId)!!
                    // Varcs whose typeChar is '1' only accept -1, 0 or 1; other types take any
                    // int.
                    if (type.typeChar != '1' || value >= -1 && value <= 1) {
                        VARC_INT!![varcId] = value
                    }
                }
            }
        }

        @JvmStatic
        @OriginalMember(owner = "client!nb", name = "a", descriptor = "(I)V")
        fun loadPersistentVarcs() {
            var fileOnDisk: JFS32? = null

            try {
                val signedResource = GameShell.signLink!!.openCacheFile("2")

                // Busy-waits in 1 ms steps until the sign link request leaves status 0; status 1
                // means the file opened.
                while (signedResource.status == 0) {
                    TimeUtils.sleep(1)
                }

                if (signedResource.status == 1) {
                    fileOnDisk = signedResource.result as JFS32

                    val data = ByteArray(fileOnDisk.length().toInt())

                    var bytesRead = 0
                    var i = 0
                    // A single read may return fewer bytes than asked, so reading loops until the
                    // whole file is in memory; hitting EOF early aborts the load.
                    while (i < data.size) {
                        bytesRead = fileOnDisk.read(data, i, data.size - i)
                        if (bytesRead == -1) {
                            throw IOException("EOF")
                        }

                        i += bytesRead
                    }

                    decodePersistentVarcs(Packet(data))
                }
            } catch (e: Exception) {
            }

            try {
                fileOnDisk?.close()
            } catch (e: Exception) {
            }
        }
    }
}
