/*
 * Decodes a billboard definition from a stream of opcodes. decode(buffer) reads unsigned byte
 * opcodes until it reaches 0 and passes each one to decode(buffer, opcode), which sets the
 * matching field.
 */
package com.allabex.game.runetek5.graphics.model.billboard

import com.allabex.game.runetek5.buffer.Packet

import kotlin.jvm.JvmField

public class BillboardType {
	@JvmField
	public var materialId: Int = -1

	@JvmField
	public var size2d: Int = 64

	@JvmField
	public var size3d: Int = 64

	@JvmField
	public var shape: Int = 2

	@JvmField
	public var blendType: Int = 1

	@JvmField
	public var stationary: Boolean = false

	@JvmField
	public var hasUid: Boolean = false
	public fun decode(buffer: Packet) {
		while (true) {
			val opcode = buffer.readUByte()
			if (opcode == 0) {
				break
			}
			decode(buffer, opcode)
		}
	}

	/**
	 * Opcodes other than 1 to 7 read no bytes and change nothing.
	 */
	public fun decode(buffer: Packet, opcode: Int) {
		when (opcode) {
			1 -> {
				materialId = buffer.readUShort()
				// 0xFFFF marks "no material"
				if (materialId == 65535) {
					materialId = -1
				}
			}
			2 -> {
				// Each stored size is one more than the value read, so a read of 0 gives 1 and a
				// read of 63 gives the default 64.
				size2d = buffer.readUShort() + 1
				size3d = buffer.readUShort() + 1
			}
			3 -> {
				// Reads one byte and discards it, so the following opcode is read from the right
				// place.
				buffer.readByte()
			}
			4 -> {
				shape = buffer.readUByte()
			}
			5 -> {
				blendType = buffer.readUByte()
			}
			6 -> {
				stationary = true
			}
			7 -> {
				hasUid = true
			}

		}
	}
}
