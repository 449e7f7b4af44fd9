/*
 * Keeps the scene's lighting, fog, bloom and sun cube texture in step with the environment of the
 * 8 by 8 tile chunk where the player stands, or where the camera is on the login and lobby
 * screens. initialize builds a grid of per-chunk environments, every cell filled with a default,
 * and addChunkEnvironment replaces single cells. updateAtmosphere picks a cell on each call,
 * starts a transition when the environment differs, and pushes the blended values to the toolkit.
 * A transition snapshots the current values into the previous fields and blends toward the target
 * over a millisecond budget kept in LoginManager.lastDisallowResult. decodeMapDefaults must run
 * before initialize for a default cube texture to be made.
 */
package com.allabex.game.runetek5.scene.environment

import com.allabex.game.runetek5.MainLogicManager
import com.allabex.game.runetek5.SunPositionZ
import com.allabex.game.runetek5.TerrainBlockRotationY
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator as EnvironmentSampler
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * All state lives in fields of this one object, so every caller shares one current environment,
 * one chunk grid and one cube texture cache.
 */
public object EnvironmentManager {

	/**
	 * The millisecond duration of an environment change transition.
	 */
	const val ENVIRONMENT_FADE_MILLIS = 5000

	/**
	 * The Toolkit Instance.
	 */
	@OriginalMember(owner = "client!jr", name = "o", descriptor = "Lclient!ha;")
	@JvmField
	var toolkit: Toolkit? = null

	/**
	 * Set by opcode 1 in decodeMapDefaults.
	 */
	@OriginalMember(owner = "client!lb", name = "a", descriptor = "[I")
	@JvmField
	var cubeTextureIds: IntArray? = null

	/**
	 * Default cube texture.
	 */
	@OriginalMember(owner = "client!td", name = "H", descriptor = "Lclient!wh;")
	@JvmField
	var defaultCubeTexture: EnvironmentSampler? = null

	/**
	 * The environment of each chunk in the scene.
	 */
	@OriginalMember(owner = "client!uh", name = "m", descriptor = "[[Lclient!bp;")
	@JvmField
	var chunkEnvironments: Array<Array<Environment?>?>? = null

	/**
	 * The current environment, or transition end environment.
	 */
	@OriginalMember(owner = "client!pp", name = "w", descriptor = "Lclient!bp;")
	@JvmField
	var environment: Environment? = null

	/**
	 * Made fresh by initialize; used for every grid cell on reset and whenever a chunk's cell is
	 * null.
	 */
	@OriginalMember(owner = "client!va", name = "sb", descriptor = "Lclient!bp;")
	@JvmField
	var defaultEnvironment: Environment? = null

	/**
	 * A one-shot flag: the next startEnvironmentTransition clears it and uses a zero duration. It
	 * is cleared even when that call returns early because the environment is unchanged.
	 */
	@OriginalMember(owner = "client!kq", name = "P", descriptor = "Z")
	@JvmField
	var directEnvironmentTransition = false

	/*
	 * Sun Settings
	 */
	@OriginalMember(owner = "client!cb", name = "k", descriptor = "I")
	@JvmField
	var defaultSunColour = 0xffffff

	@OriginalMember(owner = "client!cb", name = "p", descriptor = "I")
	@JvmField
	var defaultFogColour = 0xc8c0a8

	@OriginalMember(owner = "client!qga", name = "c", descriptor = "I")
	@JvmField
	var fogColour: Int = 0

	/**
	 * Only applyEnvironmentSunPosition changes the sun position, and only from a non-null chunk
	 * cell; until then this start value is used.
	 */
	@OriginalMember(owner = "client!hj", name = "e", descriptor = "I")
	@JvmField
	var sunPositionX = -50

	/** The sun's y, set with the sun's x and z from the chunk environment (no start value in the tree). */
	@JvmField
	var sunPositionY = 0

	/** The cube textures made by [getCubeTexture], by the hash of their six materials; emptied by [reset]. */
	private val cubeTextures = HashMap<Long, EnvironmentSampler?>()

	/**
	 * A fog depth in the units kept by Environment.fogDepth; applyFogSettings converts it before
	 * passing it to the toolkit.
	 */
	@OriginalMember(owner = "client!id", name = "a", descriptor = "I")
	@JvmField
	var fogDepth: Int = 0

	@OriginalMember(owner = "client!cw", name = "i", descriptor = "I")
	@JvmField
	var currentSunColour: Int = 0

	@OriginalMember(owner = "client!pa", name = "i", descriptor = "F")
	@JvmField
	var currentSunAmbient: Float = 0f

	@OriginalMember(owner = "client!tda", name = "r", descriptor = "F")
	@JvmField
	var currentSunLight: Float = 0f

	@OriginalMember(owner = "client!fe", name = "y", descriptor = "F")
	@JvmField
	var currentSunBacklight: Float = 0f

	@OriginalMember(owner = "client!od", name = "y", descriptor = "F")
	@JvmField
	var currentWhitePoint: Float = 0f

	@OriginalMember(owner = "client!ur", name = "m", descriptor = "F")
	@JvmField
	var currentBrightpass: Float = 0f

	@OriginalMember(owner = "client!eu", name = "J", descriptor = "F")
	@JvmField
	var currentBloom: Float = 0f

	/**
	 * The previous fields are a snapshot taken by startEnvironmentTransition and are read only
	 * while a transition is blending.
	 */
	@OriginalMember(owner = "client!vg", name = "k", descriptor = "I")
	@JvmField
	var previousFogColour: Int = 0

	@OriginalMember(owner = "client!jb", name = "z", descriptor = "I")
	@JvmField
	var previousSunColour: Int = 0

	@OriginalMember(owner = "client!tt", name = "r", descriptor = "I")
	@JvmField
	var previousFogDepth: Int = 0

	@OriginalMember(owner = "client!aba", name = "D", descriptor = "F")
	@JvmField
	var previousSunAmbient: Float = 0f

	@OriginalMember(owner = "client!wha", name = "z", descriptor = "F")
	@JvmField
	var previousWhitePoint: Float = 0f

	@OriginalMember(owner = "client!ca", name = "e", descriptor = "F")
	@JvmField
	var previousSunBacklight: Float = 0f

	@OriginalMember(owner = "client!te", name = "d", descriptor = "F")
	@JvmField
	var previousBrightpass: Float = 0f

	@OriginalMember(owner = "client!in", name = "S", descriptor = "F")
	@JvmField
	var previousBloom: Float = 0f

	@OriginalMember(owner = "client!ka", name = "m", descriptor = "F")
	@JvmField
	var previousSunLight: Float = 0f

	@OriginalMember(owner = "client!ot", name = "h", descriptor = "Lclient!wh;")
	@JvmField
	var currentSunCubeTexture: EnvironmentSampler? = null

	@OriginalMember(owner = "client!dba", name = "C", descriptor = "Lclient!wh;")
	@JvmField
	var previousSunCubeTexture: EnvironmentSampler? = null

	/**
	 * The full length of the running transition, used as the divisor for the blend weight. It is
	 * positive whenever the blending branch runs.
	 */
	@OriginalMember(owner = "client!rg", name = "z", descriptor = "I")
	@JvmField
	var totalTransitionDuration: Int = 0

	/**
	 * The wall-clock time of the last transition step, so each call subtracts only the time
	 * elapsed since the previous one.
	 */
	@OriginalMember(owner = "client!raa", name = "x", descriptor = "J")
	@JvmField
	var lastEnvironmentUpdate: Long = 0

	@OriginalMember(owner = "client!wv", name = "a", descriptor = "(IIII)I")
	@JvmStatic
	fun rotatedZ(@OriginalArg(1) rotation: Int, @OriginalArg(2) z: Int, @OriginalArg(3) x: Int): Int {
		// Rotates a point in a 4096-unit square by quarter turns; only the low two bits of
		// rotation count. Example: x 100, z 200, rotation 1 gives z 3995, and rotatedX gives 200.
		val orientation = rotation and 0x3

		when (orientation) {
			0 -> return z
			1 -> return 4095 - x
			2 -> return 4095 - z
			else -> return x
		}
	}

	/** The x of tile ([localX], [localY]) of an 8 by 8 chunk placed with [rotation] quarter turns. */
	@JvmStatic
	fun rotateTerrainBlockX(localX: Int, localY: Int, rotation: Int): Int = when (rotation and 3) {
		// Turns a tile within an 8 by 8 chunk. Example: rotation 2 maps localX 3 to 4.
		0 -> localX
		1 -> localY
		2 -> 7 - localX
		else -> 7 - localY
	}

	/** The y of tile ([localX], [localY]) of a rotated chunk; see [TerrainBlockRotationY]. */
	@JvmStatic
	fun rotateTerrainBlockY(localX: Int, localY: Int, rotation: Int): Int =
		TerrainBlockRotationY.rotateTerrainBlockY(localX, localY, rotation)

	/**
	 * The x of a loc of [sizeX] by [sizeY] tiles (turned by [locRotation]) whose south-west tile is
	 * ([x], [y]) in a chunk placed with [chunkRotation] quarter turns: the footprint's new
	 * south-west corner.
	 */
	@JvmStatic
	fun localOffsetX(x: Int, y: Int, chunkRotation: Int, sizeX: Int, sizeY: Int, locRotation: Int): Int {
		// An odd loc rotation swaps the footprint's sides, so a 2 by 3 loc turned once spans 3
		// tiles in x.
		val width = if (locRotation and 1 == 1) sizeY else sizeX
		val depth = if (locRotation and 1 == 1) sizeX else sizeY
		return when (chunkRotation and 3) {
			0 -> x
			1 -> y
			// Mirroring moves the south-west corner to the far side of the footprint. Example: a
			// 2-wide loc at x 1 in a chunk turned twice gives 7 - 1 - 1 = 5, so it covers tiles 5
			// and 6, the mirror of 1 and 2.
			2 -> 7 - x - (width - 1)
			else -> 7 - y - (depth - 1)
		}
	}

	/** The y counterpart of [localOffsetX]. */
	@JvmStatic
	fun localOffsetY(x: Int, y: Int, chunkRotation: Int, sizeX: Int, sizeY: Int, locRotation: Int): Int {
		val width = if (locRotation and 1 == 1) sizeY else sizeX
		val depth = if (locRotation and 1 == 1) sizeX else sizeY
		return when (chunkRotation and 3) {
			0 -> y
			1 -> 7 - x - (width - 1)
			2 -> 7 - y - (depth - 1)
			else -> x
		}
	}

	@OriginalMember(owner = "client!ks", name = "a", descriptor = "(Z)V")
	@JvmStatic
	fun requestDirectEnvironmentTransition() {
		directEnvironmentTransition = true
	}

	@OriginalMember(owner = "client!vfa", name = "a", descriptor = "(IIIB)V")
	@JvmStatic
	fun chunkEnvironmentUpdate(@OriginalArg(0) fadeMillis: Int, @OriginalArg(1) zoneX: Int, @OriginalArg(2) zoneY: Int) {
		// Throws if initialize has not built the grid. A null cell falls back to the default
		// environment, so the transition always has a target.
		var environment = chunkEnvironments!![zoneX]!![zoneY]
		if (environment == null) {
			environment = defaultEnvironment
		}
		startEnvironmentTransition(fadeMillis, environment)
	}

	@OriginalMember(owner = "client!wi", name = "f", descriptor = "(I)V")
	@JvmStatic
	fun transitionSceneEnvironment() {
		// A negative remaining time means no transition is running; the code stores -1 once a
		// transition ends.
		if (LoginManager.lastDisallowResult < 0) {
			return
		}

		val now = Utils.currentTimeMillis()

		// Subtracts the time elapsed since the last step from the remaining milliseconds.
		LoginManager.lastDisallowResult = (LoginManager.lastDisallowResult + lastEnvironmentUpdate - now).toInt()

		if (LoginManager.lastDisallowResult > 0) {
			// The weight of the old values in 0..256, from the share of time left. Example: 2500
			// of 5000 ms left gives (2500 shl 8) / 5000 = 128, so the target weighs 127 and
			// currentFactor is about 0.498.
			val previousWeight = (LoginManager.lastDisallowResult shl 8) / totalTransitionDuration
			val currentWeight = 255 - previousWeight

			val previousFactor = previousWeight.toFloat() / 255.0f
			val currentFactor = 1.0f - previousFactor

			// Blend red/blue and green channels separately in 8.8 fixed point
			currentSunColour = ((currentWeight * (environment!!.sunColour and 0xFF00FF) + (previousSunColour and 0xFF00FF) * previousWeight and 0xFF00FF.inv()) + ((previousSunColour and 0xFF00) * previousWeight + (environment!!.sunColour and 0xFF00) * currentWeight and 0xFF0000)) ushr 8
			currentSunAmbient = previousSunAmbient + (environment!!.sunAmbient - previousSunAmbient) * currentFactor
			currentSunLight = previousSunLight + (environment!!.sunLight - previousSunLight) * currentFactor
			currentSunBacklight = previousSunBacklight + (environment!!.sunBacklight - previousSunBacklight) * currentFactor
			fogDepth = (previousWeight * previousFogDepth + (environment!!.fogDepth * currentWeight)) shr 8
			fogColour = (((previousFogColour and 0xFF00) * previousWeight + (environment!!.fogColour and 0xFF00) * currentWeight and 0xFF0000) + ((previousFogColour and 0xFF00FF) * previousWeight + (environment!!.fogColour and 0xFF00FF) * currentWeight and 0xFF00FF.inv())) ushr 8
			currentWhitePoint = previousWhitePoint + (environment!!.whitePoint - previousWhitePoint) * currentFactor
			currentBrightpass = previousBrightpass + (environment!!.brightpass - previousBrightpass) * currentFactor
			currentBloom = previousBloom + (environment!!.bloom - previousBloom) * currentFactor
			// The cube texture is rebuilt by the toolkit only when the two textures differ;
			// otherwise the current one is kept.
			if (previousSunCubeTexture !== environment!!.sunCubeTexture) {
				currentSunCubeTexture = toolkit!!.drawQuad(previousSunCubeTexture, environment!!.sunCubeTexture, currentFactor, currentSunCubeTexture)
			}
		} else {
			// When the time runs out, every value snaps to the target and the remaining time is
			// set to -1, which stops later calls early.
			currentSunCubeTexture = environment!!.sunCubeTexture
			currentWhitePoint = environment!!.whitePoint
			currentBloom = environment!!.bloom
			currentSunLight = environment!!.sunLight
			currentBrightpass = environment!!.brightpass
			currentSunBacklight = environment!!.sunBacklight
			fogDepth = environment!!.fogDepth
			fogColour = environment!!.fogColour
			LoginManager.lastDisallowResult = -1
			currentSunColour = environment!!.sunColour
			currentSunAmbient = environment!!.sunAmbient
		}

		// Stored on both branches, so the next call measures elapsed time from this step.
		lastEnvironmentUpdate = now
	}

	@OriginalMember(owner = "client!oh", name = "a", descriptor = "(IIII)I")
	@JvmStatic
	fun rotatedX(@OriginalArg(0) z: Int, @OriginalArg(1) x: Int, @OriginalArg(3) rotation: Int): Int {

		val orientation = rotation and 3

		when (orientation) {
			0 -> return x
			1 -> return z
			2 -> return 4095 - x
			else -> return 4095 - z
		}
	}

	/**
	 * Adds a chunk environment to the array of chunk environments.
	 *
	 * @param environment The environment to add to the array.
	 * @param chunkX      The x coordinate of the chunk to associate this environment with.
	 * @param chunkZ      The z coordinate of the chunk to associate with this environment.
	 */
	@OriginalMember(owner = "client!lj", name = "a", descriptor = "(Lclient!bp;III)V")
	@JvmStatic
	fun addChunkEnvironment(@OriginalArg(0) environment: Environment?, @OriginalArg(2) chunkX: Int, @OriginalArg(3) chunkZ: Int) {
		// Throws if the grid has not been built. A null environment is allowed, and
		// chunkEnvironmentUpdate then treats that chunk as the default.
		chunkEnvironments!![chunkX]!![chunkZ] = environment
	}

	@OriginalMember(owner = "client!lk", name = "e", descriptor = "(B)V")
	@JvmStatic
	fun updateAtmosphere() {
		// Outside the login and lobby steps, the local player's first movement base tile is
		// shifted by 3 to give its chunk.
		if (!MainLogicManager.isLoginScreenStep(ClientState.mainLogicStep) && !MainLogicManager.inLobby(ClientState.mainLogicStep)) {
			val localPlayer = PlayerUpdate.MY_PLAYER
			val zoneX = localPlayer!!.movementBaseX[0] shr 3
			val localPlayer_2 = PlayerUpdate.MY_PLAYER
			val zoneZ = localPlayer_2!!.movementBaseY[0] shr 3
			val region = Resource.mapRegion!!
			// A player outside the scene falls back to the middle chunk with no fade. Example:
			// sceneSizeX 104 holds 13 chunks, and 104 shr 4 gives chunk 6.
			if (zoneX < 0 || region.sceneSizeX shr 3 <= zoneX || zoneZ < 0 || zoneZ >= region.sceneSizeY shr 3) {
				chunkEnvironmentUpdate(0, region.sceneSizeX shr 4, region.sceneSizeY shr 4)
			} else {
				chunkEnvironmentUpdate(ENVIRONMENT_FADE_MILLIS, zoneX, zoneZ)
			}
		} else {
			// On the login and lobby steps, the camera's absolute position shifted by 12 gives the
			// chunk, which is 8 tiles of 512 units.
			chunkEnvironmentUpdate(ENVIRONMENT_FADE_MILLIS, Camera.cameraPositionAbsoluteX shr 12, Camera.cameraPositionAbsoluteY shr 12)
		}

		// The blend must run before the three apply calls so that they push this step's values.
		transitionSceneEnvironment()
		applySunSettings()
		applyBloomParams()
		applyFogSettings()
		// The same values for the toolkits that draw the scene's sky and atmosphere themselves. The
		// camera's tile at y 6400 and beyond is underground.
		val region = Resource.mapRegion ?: return
		// Sun positions are scaled by 4, as in applySunSettings. Unlike the branch above, this
		// step is skipped when no map region is loaded.
		toolkit!!.setSceneAtmosphere(fogColour, fogDepth, currentSunColour, (sunPositionX shl 2).toFloat(), (sunPositionY shl 2).toFloat(), (SunPositionZ.sunPositionZ shl 2).toFloat(),
			region.sceneSizeX, region.sceneSizeY, environment?.skybox != null, region.baseCoordinates.y + (Camera.cameraPositionAbsoluteY shr 9) >= 6400)
	}

	@OriginalMember(owner = "client!sj", name = "a", descriptor = "(IIIIIII)Lclient!wh;")
	@JvmStatic
	fun getCubeTexture(@OriginalArg(0) materialPositiveZ: Int, @OriginalArg(1) materialNegativeY: Int, @OriginalArg(2) materialPositiveX: Int, @OriginalArg(3) materialNegativeZ: Int, @OriginalArg(4) materialNegativeX: Int, @OriginalArg(6) materialPositiveY: Int): EnvironmentSampler? {
		// The six material ids are combined into one cache key, each multiplied by its own
		// constant and the results xored together.
		val cubeHash = (materialPositiveZ.toLong() * 32147369L) xor (materialNegativeY.toLong() * 986053L) xor (materialPositiveX.toLong() * 67481L) xor (materialNegativeZ.toLong() * 76724863L) xor (materialNegativeX.toLong() * 97549L) xor (materialPositiveY.toLong() * 475427L)
		// A stored null reads as a miss, so a null result from the toolkit is asked for again on
		// the next call.
		var cubeTexture = cubeTextures[cubeHash]

		if (cubeTexture == null) {
			// The toolkit takes the faces in +X, -X, +Y, -Y, +Z, -Z order, which differs from this
			// method's parameter order.
			cubeTexture = toolkit!!.createCubeTexture(materialPositiveX, materialNegativeX, materialPositiveY, materialNegativeY, materialPositiveZ, materialNegativeZ)
			cubeTextures[cubeHash] = cubeTexture
		}
		return cubeTexture
	}

	/**
	 * Initialise the EnvironmentManager.
	 *
	 * @param zoneCountX The width in zones.
	 * @param zoneCountZ The height in zones.
	 * @param toolkit    the graphics toolkit.
	 */
	@OriginalMember(owner = "client!mc", name = "a", descriptor = "(IILclient!ha;I)V")
	@JvmStatic
	fun initialize(@OriginalArg(0) zoneCountX: Int, @OriginalArg(2) toolkit: Toolkit?, @OriginalArg(3) zoneCountZ: Int) {
		// Must be set first, because getCubeTexture below calls through this toolkit.
		this.toolkit = toolkit

		// The grid is indexed [x][z] with zoneCountX columns of zoneCountZ cells, which starts all
		// null until resetChunkEnvironments fills it.
		chunkEnvironments = arrayOfNulls(zoneCountX)
		for (i in 0 until zoneCountX) {
			chunkEnvironments!![i] = arrayOfNulls(zoneCountZ)
		}

		if (cubeTextureIds != null) {
			val cubeTextureIds = cubeTextureIds!!

			// The argument order maps cubeTextureIds as +X, -X, +Y, -Y, +Z, -Z for indices 0 to 5.
			// This step is skipped when decodeMapDefaults has not set the ids.
			defaultCubeTexture = getCubeTexture(cubeTextureIds[4], cubeTextureIds[3], cubeTextureIds[0], cubeTextureIds[5], cubeTextureIds[1], cubeTextureIds[2])
		}
		// Made before the reset below so that every cell points at this new default and none at an
		// older one.
		defaultEnvironment = Environment()
		resetChunkEnvironments()
	}

	@OriginalMember(owner = "client!wga", name = "L", descriptor = "(I)V")
	@JvmStatic
	fun resetChunkEnvironments() {
		// Nothing happens before initialize has built the grid, or after reset has dropped it.
		if (chunkEnvironments == null) {
			return
		}

		for (i in chunkEnvironments!!.indices) {
			for (z in chunkEnvironments!![i]!!.indices) {
				chunkEnvironments!![i]!![z] = defaultEnvironment
			}
		}
	}

	@OriginalMember(owner = "client!uha", name = "a", descriptor = "([BB)V")
	@JvmStatic
	fun decodeMapDefaults(@OriginalArg(0) src: ByteArray?) {
		// Reads opcode records until an opcode of 0. Any other opcode reads nothing more, so its
		// next byte is taken as the next opcode.
		val packet = Packet(src!!)

		while (true) {
			val opcode = packet.readUByte()
			if (opcode == 0) {
				break
			}

			when (opcode) {
				1 -> {
					// Six unsigned shorts, in the face order that initialize expects.
					cubeTextureIds = IntArray(6)
					val cubeTextureIds = cubeTextureIds!!
					cubeTextureIds[0] = packet.readUShort()
					cubeTextureIds[1] = packet.readUShort()
					cubeTextureIds[2] = packet.readUShort()
					cubeTextureIds[3] = packet.readUShort()
					cubeTextureIds[4] = packet.readUShort()
					cubeTextureIds[5] = packet.readUShort()
				}

				4 -> {
					// A count byte followed by that many unsigned shorts, where 65535 is stored as
					// -1.
					PlayerEntity.defaultTitleEnumIds = IntArray(packet.readUByte())

					for (i in PlayerEntity.defaultTitleEnumIds!!.indices) {
						PlayerEntity.defaultTitleEnumIds!![i] = packet.readUShort()
						if (PlayerEntity.defaultTitleEnumIds!![i] == 65535) {
							PlayerEntity.defaultTitleEnumIds!![i] = -1
						}
					}
				}

				5 -> {
					// Same layout as opcode 4.
					PlayerEntity.femaleTitleEnumIds = IntArray(packet.readUByte())

					for (i in PlayerEntity.femaleTitleEnumIds!!.indices) {
						PlayerEntity.femaleTitleEnumIds!![i] = packet.readUShort()
						if (PlayerEntity.femaleTitleEnumIds!![i] == 65535) {
							PlayerEntity.femaleTitleEnumIds!![i] = -1
						}
					}
				}
			}
		}
	}

	/**
	 * Reset the EnvironmentManager to return to its default state.
	 */
	@OriginalMember(owner = "client!pp", name = "a", descriptor = "(B)V")
	@JvmStatic
	fun reset() {
		// Clears the cube texture cache, the grid, the toolkit and the cube textures. The
		// environment, the default environment and the blended values keep their values.
		cubeTextures.clear()
		chunkEnvironments = null
		toolkit = null
		previousSunCubeTexture = null
		currentSunCubeTexture = null
		defaultCubeTexture = null
	}

	/**
	 * Starts a transition to a new Environment.
	 *
	 * @param transitionTime The millisecond length of the transition.
	 * @param environment    The final environment for the transition.
	 */
	@OriginalMember(owner = "client!pc", name = "a", descriptor = "(ZILclient!bp;)V")
	@JvmStatic
	fun startEnvironmentTransition(@OriginalArg(1) transitionTime: Int, @OriginalArg(2) environment: Environment?) {
		var transitionTime = transitionTime

		// The direct flag overrides any requested duration.
		if (directEnvironmentTransition) {
			directEnvironmentTransition = false
			transitionTime = 0
		}

		// An equal target changes nothing, so a running transition continues untouched.
		if (this.environment != null && this.environment!!.isEqual(environment)) {
			return
		}

		this.environment = environment
		lastEnvironmentUpdate = Utils.currentTimeMillis()
		// The remaining time and the total start equal; transitionSceneEnvironment counts the
		// remaining time down.
		LoginManager.lastDisallowResult = transitionTime
		totalTransitionDuration = transitionTime

		if (totalTransitionDuration == 0) {
			// With zero duration the step snaps at once: the remaining time is 0, the elapsed time
			// is at most 0, and the else branch applies the target.
			transitionSceneEnvironment()
		} else {
			// Snapshots the current blended values, so a transition that interrupts another starts
			// from the mid-way state rather than from the old target.
			previousSunAmbient = currentSunAmbient
			previousFogColour = fogColour
			previousSunCubeTexture = currentSunCubeTexture
			previousSunLight = currentSunLight
			previousBrightpass = currentBrightpass
			previousBloom = currentBloom
			previousWhitePoint = currentWhitePoint
			previousSunBacklight = currentSunBacklight
			previousSunColour = currentSunColour
			previousFogDepth = fogDepth
		}
	}

	/**
	 * Apply the fog settings to the toolkit.
	 */
	/** The fog of the current environment, applied to the toolkit (the scene callers' name). */
	@JvmStatic
	fun calculateFog() {
		applyFogSettings()
	}

	/** The sun and ambient lights of the current environment, applied to the toolkit before a draw. */
	@JvmStatic
	fun prepareLights() {
		applySunSettings()
	}

	@OriginalMember(owner = "client!aq", name = "b", descriptor = "(I)V")
	@JvmStatic
	fun applyFogSettings() {
		// When the fog preference is 1 the depth is passed as (fogDepth + 256) shl 2, so fogDepth
		// 0 gives 1024; otherwise -1 is passed.
		toolkit!!.L(fogColour, if (GamePreferences.uid!!.fog!!.value == 1) (fogDepth + 256) shl 2 else -1, 0)
	}

	/**
	 * Apply the bloom settings to the toolkit.
	 */
	@OriginalMember(owner = "client!vj", name = "b", descriptor = "(B)V")
	@JvmStatic
	fun applyBloomParams() {
		toolkit!!.setBloomParams(currentWhitePoint, currentBloom, currentBrightpass)
	}

	/**
	 * Apply the lighting settings to the toolkit.
	 */
	@OriginalMember(owner = "client!ts", name = "a", descriptor = "(Z)V")
	@JvmStatic
	fun applySunSettings() {
		// Ambient light is scaled by the brightness preference: value 3 gives 1.0 and value 1
		// gives 0.8.
		toolkit!!.xa((GamePreferences.uid!!.brightness!!.value.toFloat() * 0.1f + 0.7f) * currentSunAmbient)
		// Sun positions are scaled by 4 before they are passed, matching setSceneAtmosphere.
		toolkit!!.ZA(currentSunColour, currentSunLight, currentSunBacklight, (sunPositionX shl 2).toFloat(), (sunPositionY shl 2).toFloat(), (SunPositionZ.sunPositionZ shl 2).toFloat())
		toolkit!!.setSunCubeTexture(currentSunCubeTexture)
	}

	/**
	 * Apply the environment sun position to the lighting settings.
	 */
	@OriginalMember(owner = "client!mo", name = "a", descriptor = "(IIZ)V")
	@JvmStatic
	fun applyEnvironmentSunPosition(@OriginalArg(0) chunkX: Int, @OriginalArg(1) chunkZ: Int) {
		// Only the sun position is read from the chunk and the environment itself is not switched.
		// A null cell keeps the old position, and the settings are still reapplied.
		val environment = chunkEnvironments!![chunkX]!![chunkZ]
		if (environment != null) {
			SunPositionZ.sunPositionZ = environment.sunPositionZ
			sunPositionX = environment.sunPositionX
			sunPositionY = environment.sunPositionY
		}
		applySunSettings()
	}

}
