package com.allabex.game.runetek5.scene.environment

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.graphics.light.Skybox
import com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator as EnvironmentSampler

import kotlin.jvm.JvmField

/**
 * The sun, fog, bloom and skybox of a map chunk, read from the map's effect records (opcode 0 sun
 * and fog, 2 bloom, 128 skybox) and blended towards by [EnvironmentManager].
 *
 * Without data every value is the scene's default lighting: the default sun and fog colours of
 * [EnvironmentManager], the default cube texture, and no bloom.
 */
class Environment() {

	@JvmField
	var sunColour = EnvironmentManager.defaultSunColour

	@JvmField
	var sunAmbient = 1.1523438f

	@JvmField
	var sunLight = 0.69921875f

	@JvmField
	var sunBacklight = 1.2f

	/** The sun direction, a quarter of the light position the toolkit is given. */
	@JvmField
	var sunPositionX = -50

	@JvmField
	var sunPositionY = -60

	@JvmField
	var sunPositionZ = -50

	@JvmField
	var fogColour = EnvironmentManager.defaultFogColour

	/** Added to 256 and multiplied by 4 for the toolkit, so 0 keeps the plain fog distance. */
	@JvmField
	var fogDepth = 0

	@JvmField
	var whitePoint = 1.0f

	@JvmField
	var brightpass = 1.0f

	@JvmField
	var bloom = 0.0f

	@JvmField
	var sunCubeTexture: EnvironmentSampler? = EnvironmentManager.defaultCubeTexture

	@JvmField
	var skybox: Skybox? = null

	/** The skybox's turn, in eighths of the camera's angle units. */
	@JvmField
	var skyboxAngle = 0

	/**
	 * Only the sun and fog record is read here. Bloom and skybox keep their defaults until their
	 * own records are decoded.
	 */
	constructor(packet: Packet, environmentManager: EnvironmentManager) : this() {
		decode(packet, environmentManager)
	}

	/**
	 * Reads the sun and fog: sun colour (3 bytes), sun ambient, light and backlight (unsigned shorts
	 * in 1/256 steps), the sun position (three signed shorts), fog colour (3 bytes), fog depth
	 * (signed short), and the six cube texture materials in the order of the map defaults.
	 */
	fun decode(packet: Packet, environmentManager: EnvironmentManager) {
		// A fixed-point value in 1/256 steps follows: 295 reads as 1.1523438 and 179 as
		// 0.69921875, the field defaults above.
		sunColour = packet.readUMedium()
		sunAmbient = packet.readUShort() / 256.0f
		sunLight = packet.readUShort() / 256.0f
		sunBacklight = packet.readUShort() / 256.0f
		sunPositionX = packet.readShort()
		sunPositionY = packet.readShort()
		sunPositionZ = packet.readShort()
		fogColour = packet.readUMedium()
		fogDepth = packet.readShort()
		// All six materials are read first so the record is consumed in its stored order. The cube
		// texture then takes them reordered as 4, 3, 0, 5, 1, 2.
		val materials = IntArray(6) { packet.readUShort() }
		sunCubeTexture = environmentManager.getCubeTexture(materials[4], materials[3], materials[0], materials[5], materials[1], materials[2])
	}

	/** Reads the bloom: white point, brightpass and bloom, unsigned shorts in 1/256 steps. */
	fun decodeHdr(packet: Packet) {
		whitePoint = packet.readUShort() / 256.0f
		brightpass = packet.readUShort() / 256.0f
		bloom = packet.readUShort() / 256.0f
	}

	/**
	 * Reads the 10-byte skybox record: skybox type (unsigned short), its position (three signed
	 * shorts) and its angle (unsigned short).
	 */
	fun decodeSkybox(packet: Packet, environmentManager: EnvironmentManager) {
		val skyboxId = packet.readUShort()
		val x = packet.readShort()
		val y = packet.readShort()
		val z = packet.readShort()
		skyboxAngle = packet.readUShort()
		// Throws when the skybox or sun type list is not set.
		skybox = TypeLists.SKYBOX!!.generateSkybox(skyboxId, x, y, z, TypeLists.SUN!!)
	}

	/** Whether [other] lights the scene the same way, so no transition to it is needed. */
	fun isEqual(other: Environment?): Boolean {
		// Floats are compared exactly, so values decoded from the same shorts match and any other
		// difference counts.
		return other != null && sunColour == other.sunColour && sunAmbient == other.sunAmbient &&
			sunLight == other.sunLight && sunBacklight == other.sunBacklight &&
			sunPositionX == other.sunPositionX && sunPositionY == other.sunPositionY &&
			sunPositionZ == other.sunPositionZ && fogColour == other.fogColour &&
			fogDepth == other.fogDepth && whitePoint == other.whitePoint &&
			brightpass == other.brightpass && bloom == other.bloom &&
			sunCubeTexture === other.sunCubeTexture && skybox === other.skybox && skyboxAngle == other.skyboxAngle
	}
}
