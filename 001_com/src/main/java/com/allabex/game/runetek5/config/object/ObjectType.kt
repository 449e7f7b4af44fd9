/*
 * Decodes one loc (scenery object) definition from an opcode stream and turns it into renderable
 * models. It also answers queries about that definition: which alternative loc applies, sounds,
 * parameters and animations. decodeType fills the fields and postDecode then derives defaults, so
 * postDecode must run after decoding. The model methods layer three caches on the owning
 * ObjectTypeList: getStationaryModel builds a recoloured, scaled and rotated copy from raw meshes.
 * getPair and getAnimatedModel wrap that copy with ground contouring, offsets, storey and eave gap
 * closing, and animation. A companion LRU map keeps posed animation frames keyed by base model,
 * mask, sequence and frame.
 */
package com.allabex.game.runetek5.config.`object`

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.menu.PickPass
import com.allabex.game.runetek5.config.TypeResult
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.graphics.model.EaveMeet
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.model.PoseCopyPair
import com.allabex.game.runetek5.graphics.model.Soffits
import com.allabex.game.runetek5.graphics.model.StoreySlit
import com.allabex.game.runetek5.plugin.api.LocDefinition
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.vardomain.VarDomain

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Holds a loc's decoded properties and builds its models. Every model method and some decode
 * opcodes dereference locTypeList, so it must be set before decoding and before any call.
 */
open class ObjectType : LocDefinition {

	@JvmField
	var id = 0
	@JvmField
	var actions: Array<String?>? = null
	/**
	 * Parallel to objectModelIds: entry i is a shape code, and objectModelIds[i] lists the model
	 * ids drawn for that shape.
	 */
	@JvmField
	var shapes: ByteArray? = null
	@JvmField
	var objectModelIds: Array<IntArray>? = null
	@JvmField
	var name = "null"
	@JvmField
	var sizeX = 1
	@JvmField
	var sizeY = 1
	/**
	 * Starts at 2. Opcode 17 sets it to 0 and opcode 27 sets it to 1; postDecode derives
	 * supportsItems from whether it is nonzero.
	 */
	@JvmField
	var blocksMovement = 2
	@JvmField
	var blocksProjectiles = true
	/**
	 * -1 means unset. postDecode replaces it with 0 or 1 unless opcode 19 gave an explicit value.
	 */
	@JvmField
	var hasActions = -1
	@JvmField
	var delayShading = false
	@JvmField
	var occlusionMode = -1
	/**
	 * Stored as the raw byte shifted left by 2, so the default 64 matches an encoded 16.
	 */
	@JvmField
	var decorDisplacement = 64
	@JvmField
	var inverted = false
	@JvmField
	var staticShadow = true
	@JvmField
	var forceDisplayDecoration = false
	@JvmField
	var ignoreClipOnAltRoute = false
	@JvmField
	var wasdBlocksMovement = 2
	/**
	 * -1 until postDecode fills it in, unless opcode 75 set it.
	 */
	@JvmField
	var supportsItems = -1
	@JvmField
	var soundId = -1
	@JvmField
	var soundRadius = 0
	@JvmField
	var soundMinInterval = 0
	@JvmField
	var soundMaxInterval = 0
	@JvmField
	var soundGroupIds: IntArray? = null
	/**
	 * Holds count+2 entries: count+1 ids read from the stream, then a final fallback id. The
	 * fallback is -1 for opcode 77 and read from the stream for opcode 92. getMultiLoc indexes the
	 * first part and falls back to the last slot.
	 */
	@JvmField
	var alternativeIds: IntArray? = null
	@JvmField
	var requiresTextures = false
	@JvmField
	var dynamicShadow = true
	@JvmField
	var replaySequence = true
	@JvmField
	var members = false
	@JvmField
	var mapIconRotates = false
	@JvmField
	var hasAnimation = false
	@JvmField
	var primaryCursorActionIndex = -1
	@JvmField
	var primaryCursor = -1
	@JvmField
	var secondaryCursorActionIndex = -1
	@JvmField
	var secondaryCursor = -1
	@JvmField
	var mapIconRotation = 0
	@JvmField
	var mapIconId = -1
	@JvmField
	var soundVolume = 255
	@JvmField
	var mapIconFlipped = false
	@JvmField
	var mapCategoryid = -1
	@JvmField
	var quests: IntArray? = null
	@JvmField
	var groundDecorationHeight = 0
	@JvmField
	var instrumentSoundEffect = false
	@JvmField
	var instrumentAmbientSound = false
	/**
	 * Default 960, replaced by opcode 170.
	 */
	@JvmField
	var cullY = 960
	@JvmField
	var cullXZ = 0
	@JvmField
	var ambientSoundMaxDelay = 0x100
	@JvmField
	var ambientSoundMinDelay = 0x100
	/**
	 * Set by opcode 177 and also forced on by postDecode for animated, hasAnimation or multi-loc
	 * types.
	 */
	@JvmField
	var transforms = false
	@JvmField
	var ambientSoundMaxHearDistance = 0x0
	@JvmField
	var dynamicTint = false
	/**
	 * Owner list that supplies the member flag during decoding, the shared caches and the mesh
	 * resource, and lookups for alternative ids.
	 */
	@JvmField
	var locTypeList: ObjectTypeList? = null

	/**
	 * 0 means no ground contouring. Opcodes 21, 81, 93, 94, 95 and 162 set 1 to 5, and type 3 also
	 * forces all three axis bits into the model masks.
	 */
	@JvmField
	var groundContourType: Byte = 0
	@JvmField
	var animations: IntArray? = null
	@JvmField
	var ambient = 0
	@JvmField
	var contrast = 0
	@JvmField
	var recolorSrc: ShortArray? = null
	@JvmField
	var recolorDst: ShortArray? = null
	@JvmField
	var retextureSrc: ShortArray? = null
	@JvmField
	var retextureDst: ShortArray? = null
	@JvmField
	var recolorDPalette: ByteArray? = null
	/**
	 * 128 is the neutral value: getStationaryModel only scales or sets mask bits when an axis
	 * differs from 128.
	 */
	@JvmField
	var resizeX = 128
	@JvmField
	var resizeY = 128
	@JvmField
	var resizeZ = 128
	/**
	 * Offsets are decoded as signed shorts shifted left by 2, so an encoded 10 becomes 40.
	 */
	@JvmField
	var offsetX = 0
	@JvmField
	var offsetY = 0
	@JvmField
	var offsetZ = 0
	@JvmField
	var varpbitId = -1
	@JvmField
	var varpId = -1
	/**
	 * Read with different widths per contour opcode: ubyte*256 for 81, ushort for 93, signed short
	 * for 95 and a full int for 162. Values of 16384 or more suppress contouring in getPair.
	 */
	@JvmField
	var goundContourModifier = -1
	/**
	 * After decoding, each entry is scaled so all entries together sum to roughly 0xffff.
	 * randomAnimation consumes these scaled odds.
	 */
	@JvmField
	var animationOdds: IntArray? = null
	@JvmField
	var tintHue: Byte = 0
	@JvmField
	var tintSaturation: Byte = 0
	@JvmField
	var tintLightness: Byte = 0
	@JvmField
	var tintOpacity: Byte = 0
	/**
	 * Despite the name, these three values are applied as an extra model translation by getPair
	 * and getAnimatedModel, and they add the matching axis bits to the mask.
	 */
	@JvmField
	var shadowOffsetX = 0
	@JvmField
	var shadowOffsetY = 0
	@JvmField
	var shadowOffsetZ = 0
	/**
	 * Opcode 249 key/value pairs, keyed by a 24-bit id. Values are IntNode or ObjectNode holding a
	 * String.
	 */
	@JvmField
	var parameters: IterableNodeMap<Node<*>>? = null

	/**
	 * Reads opcodes until a zero terminator. Opcodes that decodeOpcode does not match are skipped
	 * without reading any bytes.
	 */
	internal fun decodeType(buffer: Packet) {
		while (true) {
			val opcode = buffer.readUByte()
			if (opcode == 0) {
				break
			}
			decodeOpcode(buffer, opcode)
		}
	}

	/**
	 * Each branch consumes exactly the bytes of its opcode's payload, so the order of reads within
	 * a branch must match the stream.
	 */
	fun decodeOpcode(buffer: Packet, opcode: Int) {
		if (opcode == 1) {
			val count = buffer.readUByte()
			shapes = ByteArray(count)
			// Placeholder empty arrays, each replaced below once that shape's model count is read.
			objectModelIds = Array(count) { IntArray(0) }
			for (shape in 0 until count) {
				shapes!![shape] = buffer.readByte()
				val models = buffer.readUByte()
				objectModelIds!![shape] = IntArray(models)
				for (model in 0 until models) {
					objectModelIds!![shape][model] = buffer.readBigSmart()
				}
			}
		} else if (opcode == 2) {
			name = buffer.readString()
		} else if (opcode == 14) {
			sizeX = buffer.readUByte()
		} else if (opcode == 15) {
			sizeY = buffer.readUByte()
		} else if (opcode == 17) {
			blocksMovement = 0
			blocksProjectiles = false
		} else if (opcode == 18) {
			blocksProjectiles = false
		} else if (opcode == 19) {
			hasActions = buffer.readUByte()
		} else if (opcode == 21) {
			groundContourType = 1
		} else if (opcode == 22) {
			delayShading = true
		} else if (opcode == 23) {
			occlusionMode = 1
		} else if (opcode == 24) {
			// -1 is read as no animation, leaving animations null.
			val animation = buffer.readBigSmart()
			if (animation != -1) {
				animations = intArrayOf(animation)
			}
		} else if (opcode == 27) {
			blocksMovement = 1
		} else if (opcode == 28) {
			decorDisplacement = buffer.readUByte() shl 2
		} else if (opcode == 29) {
			ambient = buffer.readByte().toInt()
		} else if (opcode == 39) {
			// The byte is multiplied by 5: an encoded -2 gives -10, which getStationaryModel turns
			// into a contrast of 840.
			contrast = buffer.readByte() * 5
		} else if (opcode in 30..34) {
			// Opcodes 30 to 34 map to action slots 0 to 4. This writes into an existing actions
			// array and never allocates it.
			actions!![opcode - 30] = buffer.readString()
		} else if (opcode == 40) {
			val count = buffer.readUByte()
			recolorSrc = ShortArray(count)
			recolorDst = ShortArray(count)
			for (index in 0 until count) {
				recolorSrc!![index] = buffer.readUShort().toShort()
				recolorDst!![index] = buffer.readUShort().toShort()
			}
		} else if (opcode == 41) {
			val count = buffer.readUByte()
			retextureSrc = ShortArray(count)
			retextureDst = ShortArray(count)
			for (index in 0 until count) {
				retextureSrc!![index] = buffer.readUShort().toShort()
				retextureDst!![index] = buffer.readUShort().toShort()
			}
		} else if (opcode == 42) {
			val count = buffer.readUByte()
			recolorDPalette = ByteArray(count)
			for (index in 0 until count) {
				recolorDPalette!![index] = buffer.readByte()
			}
		} else if (opcode == 62) {
			inverted = true
		} else if (opcode == 64) {
			staticShadow = false
		} else if (opcode == 65) {
			resizeX = buffer.readUShort()
		} else if (opcode == 66) {
			resizeY = buffer.readUShort()
		} else if (opcode == 67) {
			resizeZ = buffer.readUShort()
		} else if (opcode == 69) {
			// Payload is read and discarded to keep the stream aligned.
			buffer.readUByte()
		} else if (opcode == 70) {
			offsetX = buffer.readShort() shl 2
		} else if (opcode == 71) {
			offsetY = buffer.readShort() shl 2
		} else if (opcode == 72) {
			offsetZ = buffer.readShort() shl 2
		} else if (opcode == 73) {
			forceDisplayDecoration = true
		} else if (opcode == 74) {
			ignoreClipOnAltRoute = true
		} else if (opcode == 75) {
			supportsItems = buffer.readUByte()
		} else if (opcode == 77 || opcode == 92) {
			varpbitId = buffer.readUShort()
			// 65535 encodes none, stored as -1 so getMultiLoc skips this source.
			if (varpbitId == 65535) {
				varpbitId = -1
			}
			varpId = buffer.readUShort()
			if (varpId == 65535) {
				varpId = -1
			}
			var lastAlt = -1
			if (opcode == 92) {
				lastAlt = buffer.readBigSmart()
			}
			val count = buffer.readUByte()
			alternativeIds = IntArray(count + 2)
			// The inclusive range reads count+1 ids, e.g. count 2 reads slots 0 to 2 of a 4-slot
			// array, and slot 3 gets lastAlt.
			for (index in 0..count) {
				alternativeIds!![index] = buffer.readBigSmart()
			}
			alternativeIds!![count + 1] = lastAlt
		} else if (opcode == 78) {
			soundId = buffer.readUShort()
			soundRadius = buffer.readUByte()
		} else if (opcode == 79) {
			soundMinInterval = buffer.readUShort()
			soundMaxInterval = buffer.readUShort()
			soundRadius = buffer.readUByte()
			val count = buffer.readUByte()
			soundGroupIds = IntArray(count)
			for (index in 0 until count) {
				soundGroupIds!![index] = buffer.readUShort()
			}
		} else if (opcode == 81) {
			groundContourType = 2
			// Stored in units of 256, so an encoded 3 becomes 768.
			goundContourModifier = buffer.readUByte() * 256
		} else if (opcode == 82) {
			requiresTextures = true
		} else if (opcode == 88) {
			dynamicShadow = false
		} else if (opcode == 89) {
			replaySequence = false
		} else if (opcode == 91) {
			members = true
		} else if (opcode == 93) {
			groundContourType = 3
			goundContourModifier = buffer.readUShort()
		} else if (opcode == 94) {
			groundContourType = 4
		} else if (opcode == 95) {
			groundContourType = 5
			goundContourModifier = buffer.readShort()
		} else if (opcode == 97) {
			mapIconRotates = true
		} else if (opcode == 98) {
			hasAnimation = true
		} else if (opcode == 99) {
			primaryCursorActionIndex = buffer.readUByte()
			primaryCursor = buffer.readUShort()
		} else if (opcode == 100) {
			secondaryCursorActionIndex = buffer.readUByte()
			secondaryCursor = buffer.readUShort()
		} else if (opcode == 101) {
			mapIconRotation = buffer.readUByte()
		} else if (opcode == 102) {
			mapIconId = buffer.readUShort()
		} else if (opcode == 103) {
			occlusionMode = 0
		} else if (opcode == 104) {
			soundVolume = buffer.readUByte()
		} else if (opcode == 105) {
			mapIconFlipped = true
		} else if (opcode == 106) {
			val numAnimations = buffer.readUByte()
			var sum = 0
			animations = IntArray(numAnimations)
			animationOdds = IntArray(numAnimations)
			for (index in 0 until numAnimations) {
				animations!![index] = buffer.readBigSmart()
				val odds = buffer.readUByte()
				animationOdds!![index] = odds
				sum += odds
			}
			// Second pass after the sum is known. Odds 1 and 3 sum to 4 and become 1*65535/4=16383
			// and 3*65535/4=49151.
			for (index in 0 until numAnimations) {
				animationOdds!![index] = animationOdds!![index] * 0xffff / sum
			}
		} else if (opcode == 107) {
			mapCategoryid = buffer.readUShort()
		} else if (opcode in 150..154) {
			// Member-only actions fill slots 0 to 4 like opcodes 30 to 34, but are cleared to null
			// again when the owner list says the player is not a member.
			actions!![opcode - 150] = buffer.readString()
			if (!locTypeList!!.playerIsMember) {
				actions!![opcode - 150] = null
			}
		} else if (opcode == 160) {
			val count = buffer.readUByte()
			quests = IntArray(count)
			for (index in 0 until count) {
				quests!![index] = buffer.readUShort()
			}
		} else if (opcode == 162) {
			groundContourType = 3
			goundContourModifier = buffer.readInt()
		} else if (opcode == 163) {
			tintHue = buffer.readByte()
			tintSaturation = buffer.readByte()
			tintLightness = buffer.readByte()
			tintOpacity = buffer.readByte()
		} else if (opcode == 164) {
			shadowOffsetX = buffer.readShort()
		} else if (opcode == 165) {
			shadowOffsetY = buffer.readShort()
		} else if (opcode == 166) {
			shadowOffsetZ = buffer.readShort()
		} else if (opcode == 167) {
			groundDecorationHeight = buffer.readUShort()
		} else if (opcode == 168) {
			instrumentSoundEffect = true
		} else if (opcode == 169) {
			instrumentAmbientSound = true
		} else if (opcode == 170) {
			cullY = buffer.readUSmart()
		} else if (opcode == 171) {
			cullXZ = buffer.readUSmart()
		} else if (opcode == 173) {
			ambientSoundMaxDelay = buffer.readUShort()
			ambientSoundMinDelay = buffer.readUShort()
		} else if (opcode == 177) {
			transforms = true
		} else if (opcode == 178) {
			ambientSoundMaxHearDistance = buffer.readUByte()
		} else if (opcode == 189) {
			dynamicTint = true
		} else if (opcode == 249) {
			val count = buffer.readUByte()
			// Later 249 blocks add into the same map; the first block's count sizes it to the next
			// power of two.
			if (parameters == null) {
				val capacity = MathUtils.nextPowerOfTwo(count)
				parameters = IterableNodeMap(capacity)
			}
			for (index in 0 until count) {
				// A flag byte of 1 means a string value; any other value means a 4-byte int.
				val isString = buffer.readUByte() == 1
				val key = buffer.readUMedium().toLong()
				val value: Node<*> = if (isString) {
					ObjectNode(buffer.readString())
				} else {
					IntNode(buffer.readInt())
				}
				parameters!!.put(value, key)
			}
		}
	}

	/**
	 * Derives defaults that depend on several opcodes, so it must run once after decodeType has
	 * consumed the whole definition.
	 */
	internal fun postDecode() {
		if (hasActions == -1) {
			hasActions = 0
			// Counts as interactive when the only shape is SCENERY_INTERACT, or when any of the
			// first five action slots holds text.
			if (shapes != null) {
				if (shapes!!.size == 1) {
					if (shapes!![0].toInt() == ObjectShapes.SCENERY_INTERACT.shape) {
						hasActions = 1
					}
				}
			}
			// Dereferences actions, so actions must exist by this point.
			for (index in 0..4) {
				if (actions!![index] != null) {
					hasActions = 1
					break
				}
			}
		}
		if (supportsItems == -1) {
			supportsItems = if (blocksMovement != 0) 1 else 0
		}
		// Any animation or alternative id means the loc can change appearance, so transforms is
		// forced on.
		if (isAnimated() || hasAnimation || alternativeIds != null) {
			transforms = true
		}
	}

	/**
	 * Pairs a posed model with the base model it was posed from, so a stale entry can be detected
	 * once the base is rebuilt.
	 */
	private class CachedAnimatedModel(val base: Model, val model: Model)
	/**
	 * Result of prewarmAnimatedBase: the cache key, the base model, and whether it was freshly
	 * built (true) or already cached (false).
	 */
	class PrewarmedBase(@JvmField val uid: Long, @JvmField val model: Model, @JvmField val built: Boolean)

	/**
	 * Returns a static model and optional shadow for one placed loc, or null when hidden or
	 * unbuildable. The result is the list's shared locresult, which the next call on the same list
	 * overwrites, so callers must read it first.
	 */
	@Synchronized
	fun getPair(
		toolkit: AbstractToolkit,
		initialFunctionMask: Int,
		shape: Int,
		rotation: Int,
		currentLevel: Ground?,
		nextLevel: Ground?,
		sceneX: Int,
		averageHeight: Int,
		sceneY: Int,
		hasShadow: Boolean,
		locCustomisation: ObjectTypeCustomisation?,
		storeyAbove: Boolean = false,
		eaveSheets: EaveMeet.Sheets? = null,
		soffit: Boolean = false,
	): TypeResult? {
		/**
		 * Blank-wall placeholders without a customisation produce no model at all.
		 */
		if (hidesBlankWallModel(shape, locCustomisation)) {
			return null
		}

		val typeList = this.locTypeList
			?: throw IllegalStateException("ObjectType.locTypeList is null for id=$id. This ObjectType was not properly initialized via ObjectTypeList.list()")

		/**
		 * All wall-decoration shapes share the STRAIGHT_INSIDE_WALL_DEC models and cache key.
		 */
		val shapeVar = if (ObjectShapes.isWallDecoration(shape)) {
			ObjectShapes.STRAIGHT_INSIDE_WALL_DEC.shape
		} else {
			shape
		}

		/**
		 * Packs shape, rotation, id and render id into one key. For shape 10, rotation 1, id 5 and
		 * renderId 2: 80+1+5120, OR 2 shl 29, gives 1073747025. Rotation must fit in the 3 low
		 * bits.
		 */
		var uid = shapeVar.toLong() shl 3
		uid += rotation.toLong()
		uid += id.toLong() shl 10
		uid = uid or (toolkit.renderId.toLong() shl 29)
		if (locCustomisation != null) {
			// Customised locs get their own entries above bit 32, so they never share a cached
			// model with the plain type.
			uid = uid or (locCustomisation.id shl 32)
		}

		if (soffit) {
			uid = uid or SOFFIT_KEY
		}

		// models built for the picking pass are remembered per position and storey state
		val pickKey = if (initialFunctionMask == 131072 && !hasShadow && PickPass.active()) {
			ObjectTypeList.PickModelKey(uid, sceneX, averageHeight, sceneY, currentLevel, nextLevel,
				(if (storeyAbove) 1 else 0) or (if (eaveSheets != null) 2 else 0))
		} else {
			null
		}

		if (pickKey != null) {
			val memo = typeList.pickModel(pickKey)
			if (memo != null) {
				// A memoised pick model is returned with no shadow.
				typeList.locresult.mainObject = memo
				typeList.locresult.companionObject = null
				return typeList.locresult
			}
		}

		/**
		 * In this method and in getStationaryModel, bit 1 accompanies X changes, 2 accompanies Y
		 * and 4 accompanies Z.
		 */
		var adjustedFunctionMask = initialFunctionMask
		if (groundContourType == 3.toByte()) {
			adjustedFunctionMask = initialFunctionMask or 1 or 2 or 4
		} else {
			if ((groundContourType != 0.toByte()) || (shadowOffsetY != 0)) {
				adjustedFunctionMask = initialFunctionMask or 2
			}

			if (shadowOffsetX != 0) {
				adjustedFunctionMask = adjustedFunctionMask or 1
			}

			if (shadowOffsetZ != 0) {
				adjustedFunctionMask = adjustedFunctionMask or 4
			}
		}

		val hasTranslation = shadowOffsetX != 0 || shadowOffsetY != 0 || shadowOffsetZ != 0
		/**
		 * Slit closing needs both ground levels and a shape and contour setup that StoreySlit
		 * accepts. The shared hasTranslation value is computed first because it feeds that test.
		 */
		val mayCloseSlit = storeyAbove && currentLevel != null && nextLevel != null &&
			StoreySlit.appliesTo(shapeVar, groundContourType.toInt(), goundContourModifier, hasTranslation)
		if (mayCloseSlit) {
			adjustedFunctionMask = adjustedFunctionMask or 2
		}

		val mayMeetEave = eaveSheets != null && currentLevel != null && EaveMeet.enabled &&
			StoreySlit.appliesTo(shapeVar, groundContourType.toInt(), goundContourModifier, hasTranslation)
		if (mayMeetEave) {
			adjustedFunctionMask = adjustedFunctionMask or 2
		}

		if (hasShadow) {
			adjustedFunctionMask = adjustedFunctionMask or 0x40000
		}

		var pair = synchronized(typeList.typeresultCache) {
			typeList.typeresultCache.get(uid) as TypeResult?
		}

		var model: Model? = pair?.mainObject as? Model
		var shadow: Any? = null
		/**
		 * A cached model is reused only when it already supports every requested mask bit. A
		 * missing shadow is then created once and stored back into the cached pair.
		 */
		if (model != null && toolkit.mismatchingFunctionMask(model.getFunctionMask(), adjustedFunctionMask) == 0) {
			shadow = pair!!.companionObject
			if (hasShadow && shadow == null) {
				shadow = model.createShadowSprite(null)
				pair.companionObject = shadow
			}
		} else {
			if (model != null) {
				// A rebuilt model keeps the old model's bits too, so the replacement still serves
				// earlier callers' masks.
				adjustedFunctionMask = toolkit.mergeFunctionMasks(adjustedFunctionMask, model.getFunctionMask())
			}

			var rotatingFunctionMask = adjustedFunctionMask
			// SCENERY_INTERACT at rotations 4 to 7 gets an extra half-step turn: 2048 is half the
			// 4096 used per quarter rotation in getStationaryModel.
			if ((shapeVar == ObjectShapes.SCENERY_INTERACT.shape) && rotation > 3) {
				rotatingFunctionMask = adjustedFunctionMask or 1 or 4
			}

			model = getStationaryModel(toolkit, rotatingFunctionMask, shapeVar, rotation, locCustomisation, soffit) ?: return null

			if ((shapeVar == ObjectShapes.SCENERY_INTERACT.shape) && rotation > 3) {
				model.yaxisRotateWithoutNormals(2048)
			}

			if (hasShadow) {
				shadow = model.createShadowSprite(null)
			}

			model.applyShading(adjustedFunctionMask)
			pair = TypeResult(model, shadow)
			synchronized(typeList.typeresultCache) {
				typeList.typeresultCache.put(pair, uid)
			}
		}

		/**
		 * The cached model is never changed in place; each placement gets a copy. It uses the
		 * caller's plain mask when nothing position-dependent applies, and otherwise the wider
		 * mask needed to edit vertices.
		 */
		val hasGroundContour = groundContourType != 0.toByte() && (currentLevel != null || nextLevel != null)
		val contoured = groundContourType == 1.toByte() && goundContourModifier < 16384
		/**
		 * The call with false is used only for its result, deciding whether the copy needs the
		 * later call with true.
		 */
		val closesSlit = mayCloseSlit &&
			model.closeStoreySlit(contoured, currentLevel!!, nextLevel!!, sceneX, averageHeight, sceneY, false) > 0
		val meetsEave = mayMeetEave &&
			model.closeEaveGap(contoured, currentLevel!!, eaveSheets!!, sceneX, averageHeight, sceneY, false) > 0

		if (!hasGroundContour && !hasTranslation && !closesSlit && !meetsEave) {
			model = model.copy(0, initialFunctionMask, true)
		} else {
			model = model.copy(0, adjustedFunctionMask, true)
			if (closesSlit) {
				model!!.closeStoreySlit(contoured, currentLevel!!, nextLevel!!, sceneX, averageHeight, sceneY, true)
			}

			if (meetsEave) {
				model!!.closeEaveGap(contoured, currentLevel!!, eaveSheets!!, sceneX, averageHeight, sceneY, true)
			}

			if (hasGroundContour && goundContourModifier < 16384) {
				model?.contourToGround(groundContourType.toInt(), goundContourModifier, currentLevel, nextLevel, sceneX, averageHeight, sceneY)
			}

			if (hasTranslation) {
				model!!.translate(shadowOffsetX, shadowOffsetY, shadowOffsetZ)
			}

			// Shading is redone with the caller's original mask after vertices move.
			model!!.applyShading(initialFunctionMask)
		}

		/**
		 * Only models produced for a pick key are remembered; memo hits returned earlier.
		 */
		if (pickKey != null && model != null) {
			typeList.rememberPickModel(pickKey, model)
		}

		typeList.locresult.mainObject = model
		typeList.locresult.companionObject = shadow
		return typeList.locresult
	}

	/**
	 * Builds the untranslated model for one shape and rotation from the loc's meshes, through the
	 * list's modelsByShapeCache. Returns null for hidden placeholders, a shape the loc lacks, no
	 * model ids, or a mesh not yet loadable. The returned model is always a fresh copy.
	 */
	fun getStationaryModel(
		toolkit: AbstractToolkit,
		functionMask: Int,
		type: Int,
		rotation: Int,
		locCustomisation: ObjectTypeCustomisation?,
		soffit: Boolean = false,
	): Model? {
		if (hidesBlankWallModel(type, locCustomisation)) {
			return null
		}

		var functionMask = functionMask
		// Decoded ambient and contrast are offsets: ambient 0 gives 64 and contrast 0 gives 850.
		val adjustedAmbient = 64 + ambient
		val adjustedContrast = 850 + contrast
		val initialFunctionMask = functionMask
		// Mirroring applies to inverted locs and to WALL_WHOLE_CORNER at rotations 4 to 7, and it
		// needs the 0x10 bit in the mask.
		val invert = this.inverted || ((type == ObjectShapes.WALL_WHOLE_CORNER.shape) && rotation > 3)

		if (invert) {
			functionMask = functionMask or 0x10
		}

		// Unrotated models only need X or Z bits when they are scaled or offset on that axis. Any
		// rotation adds 0xd, which includes both the X and Z bits.
		if (rotation == 0) {
			if (this.resizeX != 128 || this.offsetX != 0) {
				functionMask = functionMask or 1
			}

			if (this.resizeZ != 128 || this.offsetZ != 0) {
				functionMask = functionMask or 4
			}
		} else {
			functionMask = functionMask or 0xd
		}

		if (this.resizeY != 128 || this.offsetY != 0) {
			functionMask = functionMask or 2
		}

		if (this.recolorSrc != null) {
			functionMask = functionMask or 0x4000
		}

		if (this.retextureSrc != null) {
			functionMask = functionMask or 0x8000
		}

		if (this.tintOpacity != 0.toByte()) {
			functionMask = functionMask or 0x80000
		}

		var unprocessedModel: Model? = null
		if (this.shapes != null) {
			var matchingShape = -1
			for (shapeIndex in this.shapes!!.indices) {
				if (type == this.shapes!![shapeIndex].toInt()) {
					matchingShape = shapeIndex
					break
				}
			}

			if (matchingShape == -1) {
				return null
			}

			// A customisation's model list replaces the type's list for the matched shape.
			val modelsByShape = if ((locCustomisation != null) && (locCustomisation.objectModelIds != null)) {
				locCustomisation.objectModelIds!!
			} else {
				this.objectModelIds!![matchingShape]
			}

			val shapeModelCount = modelsByShape.size
			if (shapeModelCount > 0) {
				// The cache key hashes the render id and each model id. For renderId 1 and models
				// [5, 7]: 67783*1+5=67788, then 67783*67788+7=4594874011.
				var uid = toolkit.renderId.toLong()
				for (modelIndex in 0 until shapeModelCount) {
					uid = ((67783 * uid) + modelsByShape[modelIndex])
				}

				if (soffit) {
					uid = uid or SOFFIT_KEY
				}

				val locTypeList = this.locTypeList!!

				synchronized(locTypeList.modelsByShapeCache) {
					unprocessedModel = locTypeList.modelsByShapeCache.get(uid) as Model?
				}

				// Cached raw models built with other lighting need the ambient or contrast bits so
				// the copy can be relit below.
				if (unprocessedModel != null) {
					if (adjustedAmbient != unprocessedModel!!.getAmbient()) {
						functionMask = functionMask or 0x1000
					}

					if (adjustedContrast != unprocessedModel!!.getContrast()) {
						functionMask = functionMask or 0x2000
					}
				}

				if (unprocessedModel == null || (toolkit.mismatchingFunctionMask(unprocessedModel!!.getFunctionMask(), functionMask) != 0)) {
					// New raw models are built with 0x1f01f on top of the request, and merged with
					// any old model's mask, so later requests with other bits can still reuse
					// them.
					var adjustedFunctionMask = functionMask or 0x1f01f
					if (unprocessedModel != null) {
						adjustedFunctionMask = toolkit.mergeFunctionMasks(adjustedFunctionMask, unprocessedModel!!.getFunctionMask())
					}

					var mesh: Mesh? = null
					// meshCombineCache is one array shared by the whole list, so the lock covers
					// both filling it and combining it.
					synchronized(locTypeList.meshCombineCache) {
						for (shapeIndex in 0 until shapeModelCount) {
							synchronized(locTypeList.meshResource) {
								mesh = Mesh.fromResource(locTypeList.meshResource, modelsByShape[shapeIndex])
							}

							// A missing mesh aborts the whole build, so a multi-model loc never
							// appears partly.
							if (mesh == null) {
								return null
							}

							// Older mesh versions (below 13) are upscaled before use.
							if (mesh!!.version < 13) {
								mesh!!.upscale()
							}

							if (soffit) {
								Soffits.addUndersides(mesh!!)
							}

							// With a single model the mesh is used directly; with several, each is
							// staged by index and then merged into one.
							if (shapeModelCount > 1) {
								locTypeList.meshCombineCache[shapeIndex] = mesh
							}
						}

						if (shapeModelCount > 1) {
							mesh = Mesh(locTypeList.meshCombineCache, shapeModelCount)
						}
					}
					unprocessedModel = toolkit.createModel(mesh!!, adjustedFunctionMask, locTypeList.preferenceMask, adjustedAmbient, adjustedContrast)
					// Diagnostic logging only for ids listed in the render.locdiag property.
					if (id in LOC_DIAG) {
						System.err.println(
							"[LocDiag] loc=$id shape=$type rot=$rotation models=${modelsByShape.joinToString()} " +
							"mesh=${mesh!!.numVertices}v/${mesh!!.numFaces}f model=${unprocessedModel!!.javaClass.simpleName} " +
							"x[${unprocessedModel!!.getMinX()},${unprocessedModel!!.getMaxX()}] " +
							"y[${unprocessedModel!!.getMinY()},${unprocessedModel!!.getMaxY()}] " +
							"z[${unprocessedModel!!.getMinZ()},${unprocessedModel!!.getMaxZ()}] " +
							"mask=${Integer.toHexString(adjustedFunctionMask)} " +
							"prefs=${Integer.toHexString(locTypeList.preferenceMask)} ambient=$adjustedAmbient contrast=$adjustedContrast"
						)
					}
					synchronized(locTypeList.modelsByShapeCache) {
						locTypeList.modelsByShapeCache.put(unprocessedModel, uid)
					}
				}
			}
		}

		if (unprocessedModel == null) {
			return null
		}

		// The cached raw model stays untouched; every edit below applies to this copy.
		val model = unprocessedModel!!.copy(0, functionMask, true)!!

		if (adjustedAmbient != unprocessedModel!!.getAmbient()) {
			model.setAmbient(adjustedAmbient)
		}

		if (adjustedContrast != unprocessedModel!!.getContrast()) {
			model.setContrast(adjustedContrast)
		}

		if (invert) {
			model.mirror()
		}

		// Wall decorations at rotations 4 to 7 turn by half a quarter step and shift by (180, 0,
		// -180) before the quarter rotation below.
		if ((ObjectShapes.STRAIGHT_INSIDE_WALL_DEC.shape == type) && (rotation > 3)) {
			model.rotateWithNormals(2048)
			model.translate(180, 0, -180)
		}

		// Rotation steps of 4096 each: rotation 2 (or 6) applies 8192.
		when (rotation and 0x3) {
			1 -> model.rotateWithNormals(4096)
			2 -> model.rotateWithNormals(8192)
			3 -> model.rotateWithNormals(0x3000)
		}

		if (this.recolorSrc != null) {
			val destinationColor = if ((locCustomisation != null) && (locCustomisation.recolorDst != null)) {
				locCustomisation.recolorDst!!
			} else {
				this.recolorDst!!
			}

			for (recolorIndex in 0 until this.recolorSrc!!.size) {
				// Where the palette covers an index, its unsigned byte picks a colour from
				// locRecolorPalette. For example byte -1 selects entry 255. Other indices use the
				// customisation's or the type's destination colour.
				if ((this.recolorDPalette != null) && (recolorIndex < this.recolorDPalette!!.size)) {
					val s = this.recolorSrc!![recolorIndex]
					model.recolor(s, locRecolorPalette[this.recolorDPalette!![recolorIndex].toInt() and 0xff])
				} else {
					model.recolor(this.recolorSrc!![recolorIndex], destinationColor[recolorIndex])
				}
			}
		}

		if (this.retextureSrc != null) {
			val retextureDestination = if ((locCustomisation != null) && (locCustomisation.retexDst != null)) {
				locCustomisation.retexDst!!
			} else {
				this.retextureDst!!
			}

			for (retextureIndex in 0 until this.retextureSrc!!.size) {
				model.rematerial(this.retextureSrc!![retextureIndex], retextureDestination[retextureIndex])
			}
		}

		if (this.tintOpacity != 0.toByte()) {
			// Opacity is passed unsigned, so a stored -1 becomes 255. A zero opacity skips tinting
			// entirely.
			model.tint(this.tintHue.toInt(), this.tintSaturation.toInt(), this.tintLightness.toInt(), this.tintOpacity.toInt() and 0xff)
		}

		if ((this.resizeX != 128) || (this.resizeY != 128) || (this.resizeZ != 128)) {
			model.scale(this.resizeX, this.resizeY, this.resizeZ)
		}

		if ((this.offsetX != 0) || (this.offsetY != 0) || (this.offsetZ != 0)) {
			model.translate(this.offsetX, this.offsetY, this.offsetZ)
		}

		// Shading uses the caller's mask, not the widened one used for editing.
		model.applyShading(initialFunctionMask)

		return model
	}

	/**
	 * Builds or finds the same base model that getAnimatedModel would use, with an identical uid
	 * and mask logic, and stores it in uidToModelCache. It does not pose anything and does not
	 * touch the animated-frame cache.
	 */
	@Synchronized fun prewarmAnimatedBase(
		toolkit: AbstractToolkit,
		functionMask: Int,
		type: Int,
		rotation: Int,
		sequence: Sequence?,
		locCustomisation: ObjectTypeCustomisation?,
	): PrewarmedBase? {
		if (hidesBlankWallModel(type, locCustomisation)) return null
		val locTypeList = this.locTypeList ?: return null

		val shape = if (ObjectShapes.isWallDecoration(type)) ObjectShapes.STRAIGHT_INSIDE_WALL_DEC.shape else type

		var uid = shape.toLong() shl 3
		uid += rotation.toLong()
		uid += id.toLong() shl 10
		uid = uid or (toolkit.renderId.toLong() shl 29)
		if (locCustomisation != null) {
			uid = uid or (locCustomisation.id shl 32)
		}

		var functionMask = functionMask
		if (sequence != null) {
			functionMask = functionMask or sequence.functionMask
		}

		if (groundContourType == 3.toByte()) {
			functionMask = functionMask or 1 or 2 or 4
		} else {
			if ((groundContourType != 0.toByte()) || (shadowOffsetY != 0)) {
				functionMask = functionMask or 2
			}

			if (shadowOffsetX != 0) {
				functionMask = functionMask or 1
			}

			if (shadowOffsetZ != 0) {
				functionMask = functionMask or 4
			}
		}

		if ((shape == ObjectShapes.SCENERY_INTERACT.shape) && rotation > 3) {
			functionMask = functionMask or 1 or 4
		}

		val cached = synchronized(locTypeList.uidToModelCache) {
			locTypeList.uidToModelCache.get(uid) as Model?
		}

		// A hit that already covers the mask is returned with built=false.
		if (cached != null && toolkit.mismatchingFunctionMask(cached.getFunctionMask(), functionMask) == 0) {
			return PrewarmedBase(uid, cached, false)
		}

		var needed = functionMask
		if (cached != null) {
			needed = toolkit.mergeFunctionMasks(needed, cached.getFunctionMask())
		}

		val built = getStationaryModel(toolkit, needed, shape, rotation, locCustomisation) ?: return null

		synchronized(locTypeList.uidToModelCache) {
			locTypeList.uidToModelCache.put(built, uid)
		}

		// The model is stored before returning, so a later getAnimatedModel with the same uid and
		// a compatible mask reuses it.
		return PrewarmedBase(uid, built, true)
	}

	/**
	 * Returns a model for an animated or transformed loc. The base comes from uidToModelCache,
	 * rebuilt with merged masks when lacking bits. A copy is then posed, turned, contoured and
	 * translated. A private pool disables the shared frame cache and, for GL models, poses on a
	 * copy from that pool.
	 */
	@Synchronized
	fun getAnimatedModel(
		toolkit: AbstractToolkit,
		functionMask: Int,
		type: Int,
		rotation: Int,
		currentLvl: Ground?,
		nextLvl: Ground?,
		sceneX: Int,
		averageHeight: Int,
		sceneY: Int,
		sequence: Sequence?,
		locCustomisation: ObjectTypeCustomisation?,
		privatePool: PoseCopyPair? = null,
	): Model? {
		if (hidesBlankWallModel(type, locCustomisation)) {
			return null
		}

		val locTypeList = this.locTypeList ?: return null

		val shape = if (ObjectShapes.isWallDecoration(type)) {
			ObjectShapes.STRAIGHT_INSIDE_WALL_DEC.shape
		} else {
			type
		}

		var uid = shape.toLong() shl 3
		uid += rotation.toLong()
		uid += id.toLong() shl 10
		uid = uid or (toolkit.renderId.toLong() shl 29)
		if (locCustomisation != null) {
			uid = uid or (locCustomisation.id shl 32)
		}

		var functionMask = functionMask
		if (sequence != null) {
			functionMask = functionMask or sequence.functionMask
		}

		if (groundContourType == 3.toByte()) {
			functionMask = functionMask or 1 or 2 or 4
		} else {
			if ((groundContourType != 0.toByte()) || (shadowOffsetY != 0)) {
				functionMask = functionMask or 2
			}

			if (shadowOffsetX != 0) {
				functionMask = functionMask or 1
			}

			if (shadowOffsetZ != 0) {
				functionMask = functionMask or 4
			}
		}

		if ((shape == ObjectShapes.SCENERY_INTERACT.shape) && rotation > 3) {
			functionMask = functionMask or 1 or 4
		}

		var unprocessedModel: Model? = synchronized(locTypeList.uidToModelCache) {
			locTypeList.uidToModelCache.get(uid) as Model?
		}

		if (unprocessedModel == null || (toolkit.mismatchingFunctionMask(unprocessedModel!!.getFunctionMask(), functionMask) != 0)) {
			if (unprocessedModel != null) {
				functionMask = toolkit.mergeFunctionMasks(functionMask, unprocessedModel!!.getFunctionMask())
			}

			unprocessedModel = getStationaryModel(toolkit, functionMask, shape, rotation, locCustomisation)
			if (unprocessedModel == null) {
				return null
			}

			synchronized(locTypeList.uidToModelCache) {
				locTypeList.uidToModelCache.put(unprocessedModel, uid)
			}
		}

		val baseModel = unprocessedModel!!
		// Frame caching applies only with a sequence and without a private pool;
		// createAnimatedModelCacheKey may still decline.
		val animatedCacheKey = if (sequence != null && privatePool == null) {
			createAnimatedModelCacheKey(uid, functionMask, sequence)
		} else {
			null
		}

		if (animatedCacheKey != null) {
			// The lookup also checks that the entry was posed from this exact base instance.
			val cachedModel = lookupCachedAnimatedModel(animatedCacheKey, unprocessedModel!!)
			if (cachedModel != null) {
				return cachedModel
			}
		}

		var applyShading = false
		if (sequence != null) {
			// GL models can be posed on a copy from the caller's private pool
			val usePrivatePose = privatePool != null && baseModel is ModelGL
			unprocessedModel = if (usePrivatePose) {
				privatePool!!.copy(baseModel as ModelGL, functionMask) as Model
			} else {
				// The first copy argument is 0 when the result will go into the shared frame cache
				// and 1 otherwise.
				unprocessedModel!!.copy(if (animatedCacheKey != null) 0 else 1, functionMask, true)
			}!!
			if (usePrivatePose && unprocessedModel is ModelGL && baseModel is ModelGL) {
				// the posed copy gets its own normals instead of sharing the base model's
				(unprocessedModel as ModelGL).detachSharedNormals(baseModel)
			}
			applyShading = true
			// Only the low two rotation bits are passed to the sequence.
			sequence.animateRotatedModel(unprocessedModel!!, rotation and 3)
		}

		// applyShading also marks that a private copy exists. Each later step copies the base
		// first only when no copy was made yet, so the cached base is not edited in place.
		if ((shape == ObjectShapes.SCENERY_INTERACT.shape) && rotation > 3) {
			if (!applyShading) {
				unprocessedModel = unprocessedModel!!.copy(3, functionMask, true)
				applyShading = true
			}
			unprocessedModel!!.yaxisRotateWithoutNormals(2048)
		}

		if (this.groundContourType != 0.toByte()) {
			if (!applyShading) {
				unprocessedModel = unprocessedModel!!.copy(3, functionMask, true)
				applyShading = true
			}
			unprocessedModel!!.contourToGround(this.groundContourType.toInt(), this.goundContourModifier, currentLvl, nextLvl, sceneX, averageHeight, sceneY)
		}

		if (this.shadowOffsetX != 0 || this.shadowOffsetY != 0 || this.shadowOffsetZ != 0) {
			if (!applyShading) {
				unprocessedModel = unprocessedModel!!.copy(3, functionMask, true)
				applyShading = true
			}
			unprocessedModel!!.translate(this.shadowOffsetX, this.shadowOffsetY, this.shadowOffsetZ)
		}

		if (applyShading) {
			unprocessedModel!!.applyShading(functionMask)
		}

		// The posed result is remembered together with the base it came from.
		if (animatedCacheKey != null) {
			storeCachedAnimatedModel(animatedCacheKey, baseModel, unprocessedModel!!)
		}

		return unprocessedModel
	}

	/**
	 * Returns null, meaning do not cache, for contoured locs, sequences without frames or with
	 * tweening, tweened sequences with interface frames, and sequences whose mask is not yet
	 * calculated.
	 */
	private fun createAnimatedModelCacheKey(uid: Long, functionMask: Int, sequence: Sequence): AnimatedModelCacheKey? {
		// ground-contoured models are never cached
		if (groundContourType != 0.toByte()) {
			return null
		}

		val seqType = sequence.type ?: return null
		if (seqType.frames == null || seqType.tweened) {
			return null
		}

		if (sequence.tweening && seqType.interfaceFrames != null) {
			return null
		}

		if (!sequence.isMaskCalculated()) {
			return null
		}

		return AnimatedModelCacheKey(uid, functionMask, seqType.id, sequence.currentFrameId)
	}

	/**
	 * Data class, so equal field values give equal keys. The frame id keeps each animation frame
	 * separate.
	 */
	private data class AnimatedModelCacheKey(
		val uid: Long,
		val functionMask: Int,
		val sequenceId: Int,
		val frameId: Int,
	)

	/**
	 * Picks the alternative loc for the current var value. With alternativeIds [10, -1, 12, 40]:
	 * value 0 gives 10. Value 1 (entry -1), value 5 (out of range) and no var at all all fall back
	 * to 40. A fallback of -1 returns null. Requires alternativeIds to be non-null.
	 */
	fun getMultiLoc(vars: VarDomain): ObjectType? {
		var index = -1
		if (this.varpbitId != -1) {
			index = vars.getVarBitValue(this.varpbitId)
		} else if (this.varpId != -1) {
			index = vars.getVarValue(this.varpId)
		}

		val id: Int
		/**
		 * Valid indices are 0 up to size-2; the last slot is reserved for the fallback.
		 */
		if (index >= 0 && index < this.alternativeIds!!.size - 1) {
			if (this.alternativeIds!![index] != -1) {
				return locTypeList!!.list(this.alternativeIds!![index])
			}
		}

		id = this.alternativeIds!![this.alternativeIds!!.size - 1]
		return if (id != -1) locTypeList!!.list(id) else null
	}

	/**
	 * True only when every model id of every shape is in the mesh resource. All ids are checked
	 * even after one is missing.
	 */
	fun fullyCached(): Boolean {
		if (this.objectModelIds == null) {
			return true
		}

		var cached = true

		val locTypeList = this.locTypeList!!

		synchronized(locTypeList.meshResource) {
			for (shape in this.objectModelIds!!.indices) {
				for (model in this.objectModelIds!![shape].indices) {
					cached = cached and locTypeList.meshResource.isCached(this.objectModelIds!![shape][model], 0)
				}
			}
		}

		return cached
	}

	/**
	 * Like fullyCached but limited to models of shapes equal to the given code. A shape the loc
	 * lacks gives true.
	 */
	fun isTypeCached(shape: Int): Boolean {
		if (this.objectModelIds == null) {
			return true
		}

		var cached = true

		val locTypeList = this.locTypeList!!

		synchronized(locTypeList.meshResource) {
			for (shapeIndex in this.shapes!!.indices) {
				if (this.shapes!![shapeIndex].toInt() == shape) {
					for (model in this.objectModelIds!![shapeIndex].indices) {
						if (!locTypeList.meshResource.isCached(this.objectModelIds!![shapeIndex][model], 0)) {
							cached = false
						}
					}
				}
			}
		}

		return cached
	}

	/**
	 * For multi-locs only the alternatives' sounds count, including the fallback slot; the type's
	 * own sound fields are ignored.
	 */
	fun hasSound(): Boolean {
		if (this.alternativeIds == null) {
			return this.soundId != -1 || this.soundGroupIds != null
		} else {
			for (alternativeIndex in this.alternativeIds!!.indices) {
				if (this.alternativeIds!![alternativeIndex] != -1) {
					val loctype = this.locTypeList!!.list(this.alternativeIds!![alternativeIndex])
					if (loctype.soundId != -1 || loctype.soundGroupIds != null) {
						return true
					}
				}
			}
		}

		return false
	}

	/**
	 * A missing key or a string value gives the default.
	 */
	fun getParamsInt(key: Int, defaultValue: Int): Int {
		if (this.parameters == null) {
			return defaultValue
		}

		val intnode = this.parameters!!.get(key.toLong()) as? IntNode

		return intnode?.value ?: defaultValue
	}

	fun getParamsString(paramsKey: Int, defaultString: String): String {
		if (this.parameters == null) {
			return defaultString
		}

		val objectNode = this.parameters!!.get(paramsKey.toLong()) as ObjectNode?

		val o = objectNode?.value

		return when (o) {
			is String -> o
			else -> defaultString
		}
	}

	// The plugins' read-only view of this type.
	override fun id(): Int = id
	override fun name(): String? = name
	/**
	 * Out-of-range indices and a null actions array both give null.
	 */
	override fun action(index: Int): String? = actions?.getOrNull(index)
	override fun sizeX(): Int = sizeX
	override fun sizeY(): Int = sizeY
	override fun isMembers(): Boolean = members
	override fun mapIconId(): Int = mapIconId

	/**
	 * Draws a value in [0, 65535) and walks the scaled odds. With odds 16383 and 49151, a draw of
	 * 20000 passes the first, leaves 3617, and selects the second. A single animation is returned
	 * directly. -1 is returned when there are no animations.
	 */
	val randomAnimation: Int
		get() {
			if (this.animations != null) {
				if (this.animations!!.size <= 1) {
					return this.animations!![0]
				}

				var randomCacheVar = (Math.random() * 65535.0).toInt()
				for (animationIndex in this.animations!!.indices) {
					if (randomCacheVar <= this.animationOdds!![animationIndex]) {
						return this.animations!![animationIndex]
					}

					randomCacheVar -= this.animationOdds!![animationIndex]
				}
			}

			return -1
		}

	/**
	 * -1 is never reported as present.
	 */
	fun hasSequence(animationToFind: Int): Boolean {
		if (this.animations != null && animationToFind != -1) {
			for (animationIndex in this.animations!!.indices) {
				if (this.animations!![animationIndex] == animationToFind) {
					return true
				}
			}
		}

		return false
	}

	fun hasAdditionalAnimations(): Boolean {
		if (this.animations != null) {
			if (this.animations!!.size > 1) {
				return true
			}
		}

		return false
	}

	fun isAnimated(): Boolean {
		return this.animations != null
	}

	fun getAnimations(): IntArray? {
		return this.animations
	}

	/**
	 * Lazy, so it is computed once on first read. It must not be read before decoding and
	 * postDecode finish, since hasActions and the other inputs are frozen at that point.
	 */
	val isMarkerPlaceholder: Boolean by lazy {
		val nameless = name == "null" || name.isEmpty()
		val groundMarker = shapes != null &&
			shapes!!.size == 1 &&
			shapes!![0].toInt() == ObjectShapes.GROUND_DECORATION.shape &&
			objectModelIds?.singleOrNull()?.singleOrNull() == MARKER_MODEL
		// Matches types 84 and 85 only when they still have exactly the listed shapes, one listed
		// model per shape in order, no actions, no animation or transform, and no contour.
		val blankWall = ((id == 84) || (id == 85)) &&
			BLANK_WALL_SHAPES.contentEquals(shapes) &&
			objectModelIds?.size == BLANK_WALL_MODELS.size &&
			BLANK_WALL_MODELS.indices.all { objectModelIds!![it].singleOrNull() == BLANK_WALL_MODELS[it] } &&
			actions?.take(5)?.none { it != null } ?: true &&
			!isAnimated() &&
			!hasAnimation &&
			!transforms &&
			groundContourType == 0.toByte()
		// Either variant also needs no alternatives, no actions and no real name ("null" or
		// empty).
		alternativeIds == null && hasActions == 0 && nameless && (groundMarker || blankWall)
	}

	/**
	 * Hides a model only for the uncustomised placeholder and only for shapes it actually has.
	 */
	private fun hidesBlankWallModel(type: Int, locCustomisation: ObjectTypeCustomisation?): Boolean {
		return (locCustomisation == null) &&
			((id == 84) || (id == 85)) &&
			(shapes?.contentEquals(BLANK_WALL_SHAPES) == true) &&
			shapes?.any { it.toInt() == type } == true &&
			isMarkerPlaceholder
	}

	companion object {
		private const val MARKER_MODEL = 1105
		private val BLANK_WALL_SHAPES = byteArrayOf(0, 2, 3, 9)
		private val BLANK_WALL_MODELS = intArrayOf(2214, 4873, 71602, 2215)
		/**
		 * 256 colours indexed by the unsigned recolorDPalette byte; shared by all types.
		 */
		@JvmField var locRecolorPalette = ShortArray(256)

		// diag: -Drender.locdiag=id,id,... logs each model getStationaryModel builds for those loc ids:
		// shape, rotation, each model's mesh counts, and the built model's bounds / fmask.
		private val LOC_DIAG: Set<Int> = System.getProperty("render.locdiag")
			?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toSet() ?: emptySet()

		/**
		 * ORed into cache keys so soffit variants never share an entry with the plain model.
		 */
		const val SOFFIT_KEY = 1L shl 61

		/**
		 * Normalises the shape before checking: 11 is treated as 10, and 5 to 8 as 4.
		 */
		@JvmStatic
		fun isTypeCached(loctypelist: ObjectTypeList, id: Int, type: Int): Boolean {
			var type = type
			val loctype = loctypelist.list(id)

			if (type == 11) {
				type = 10
			}

			if ((type >= 5) && (type < 9)) {
				type = 4
			}

			return loctype.isTypeCached(type)
		}

		private const val ANIMATED_MODEL_CACHE_CAPACITY = 2048
		/**
		 * Access-ordered LinkedHashMap, so reads refresh an entry. Inserting beyond 2048 entries
		 * evicts the least recently used one.
		 */
		private val animatedModelCache = object : LinkedHashMap<AnimatedModelCacheKey, CachedAnimatedModel>(64, 0.75f, true) {
			override fun removeEldestEntry(eldest: MutableMap.MutableEntry<AnimatedModelCacheKey, CachedAnimatedModel>?): Boolean {
				return size > ANIMATED_MODEL_CACHE_CAPACITY
			}
		}

		/**
		 * Locks the map because it is shared by every type. An entry posed from a different base
		 * instance is removed and reported as a miss.
		 */
		private fun lookupCachedAnimatedModel(key: AnimatedModelCacheKey, base: Model): Model? {
			synchronized(animatedModelCache) {
				val model = animatedModelCache[key]
				if (model != null) {
					if (model.base !== base) {
						animatedModelCache.remove(key)
					} else {
						return model.model
					}
				}

				return null
			}
		}

		/**
		 * Overwrites any existing entry for the key.
		 */
		private fun storeCachedAnimatedModel(key: AnimatedModelCacheKey, base: Model, model: Model) {
			synchronized(animatedModelCache) {
				animatedModelCache[key] = CachedAnimatedModel(base, model)
			}
		}
	}
}
