/*
 * Builds an item's customised look, starting from the ItemType's own body and head model ids and
 * copies of its recolour and retexture destination arrays, then overwrites only the parts a packet
 * says are changed. decodeItemEffects reads one flag byte and then, in a fixed order (body, head,
 * colours, textures), the fields for each set flag. The read order must match the encoded order,
 * because the head, colour and texture fields have no markers of their own.
 */
package com.allabex.game.runetek5.config.item

import com.allabex.game.runetek5.buffer.Packet

public class ItemTypeCustomisation(objType: ItemType) {
	@JvmField
	public val maleBody: IntArray = IntArray(3)
	@JvmField
	public val femaleBody: IntArray = IntArray(3)
	@JvmField
	public val maleHead: IntArray = IntArray(2)
	@JvmField
	public val femaleHead: IntArray = IntArray(2)
	@JvmField
	public var recolDst: ShortArray? = null
	@JvmField
	public var retexDst: ShortArray? = null

	init {
		maleBody[0] = objType.maleEquip1
		maleBody[1] = objType.maleEquip2
		maleBody[2] = objType.maleEquip3
		femaleBody[0] = objType.femaleEquip1
		femaleBody[1] = objType.femaleEquip2
		femaleBody[2] = objType.femaleEquip3
		maleHead[0] = objType.maleHead1
		maleHead[1] = objType.maleHead2
		femaleHead[0] = objType.femaleHead1
		femaleHead[1] = objType.femaleHead2
		// The arrays are copied rather than shared, so writes made by decodeItemEffects never
		// change the ItemType's own arrays.
		if (null != objType.recolorDst) {
			recolDst = ShortArray(objType.recolorDst!!.size)
			System.arraycopy(objType.recolorDst!!, 0, recolDst!!, 0, recolDst!!.size)
		}
		if (null != objType.retexDst) {
			retexDst = ShortArray(objType.retexDst!!.size)
			System.arraycopy(objType.retexDst!!, 0, retexDst!!, 0, retexDst!!.size)
		}
	}

	public companion object {
		@JvmStatic
		public fun decodeItemEffects(objType: ItemType, stream: Packet): ItemTypeCustomisation {
			val customisation = ItemTypeCustomisation(objType)
			// Bits: 1 body, 2 head, 4 colours, 8 textures; any other bits are ignored.
			val flags = stream.readUByte()
			val modifiesBody = 0 != flags and 1
			val modifiesHead = 0 != flags and 2
			val modifiesColors = 0 != flags and 4
			val modifiesTextures = 0 != flags and 8
			if (modifiesBody) {
				customisation.maleBody[0] = stream.readBigSmart()
				customisation.femaleBody[0] = stream.readBigSmart()
				// The second model pair is read only when the base item has a second model for
				// either sex. So the packet's length depends on objType, and the same objType must
				// be used to write and to read it.
				if (objType.maleEquip2 != -1 || objType.femaleEquip2 != -1) {
					customisation.maleBody[1] = stream.readBigSmart()
					customisation.femaleBody[1] = stream.readBigSmart()
				}
				if (objType.maleEquip3 != -1 || objType.femaleEquip3 != -1) {
					customisation.maleBody[2] = stream.readBigSmart()
					customisation.femaleBody[2] = stream.readBigSmart()
				}
			}
			if (modifiesHead) {
				customisation.maleHead[0] = stream.readBigSmart()
				customisation.femaleHead[0] = stream.readBigSmart()
				if (objType.maleHead2 != -1 || objType.femaleHead2 != -1) {
					customisation.maleHead[1] = stream.readBigSmart()
					customisation.femaleHead[1] = stream.readBigSmart()
				}
			}
			if (modifiesColors) {
				// Four 4-bit slot indices: for example, 0xFF21 gives slots 1, 2, 15 and 15, so two
				// shorts are read into recolDst[1] and recolDst[2]. A nibble of 15 means no value
				// is read.
				val bitpackedSlots = stream.readUShort()
				val slots = intArrayOf(
					bitpackedSlots and 0xF,
					bitpackedSlots shr 4 and 0xF,
					bitpackedSlots shr 8 and 0xF,
					bitpackedSlots shr 12 and 0xF
				)
				for (i in 0..3) {
					if (slots[i] != 15) {
						// When this flag is set, the item must have recolour destinations and the
						// slot must fall inside them; otherwise the !! or the index throws.
						customisation.recolDst!![slots[i]] = stream.readUShort().toShort()
					}
				}
			}
			if (modifiesTextures) {
				// Two 4-bit slot indices in one byte, with the same 15 rule as for colours.
				val bitpackedSlots = stream.readUByte()
				val slots = intArrayOf(
					bitpackedSlots and 0xF,
					bitpackedSlots shr 4 and 0xF
				)
				for (i in 0..1) {
					if (slots[i] != 15) {
						customisation.retexDst!![slots[i]] = stream.readUShort().toShort()
					}
				}
			}
			return customisation
		}
	}
}
