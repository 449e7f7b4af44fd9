/*
 * Loads, decodes and caches item definitions from the items resource, and makes inventory sprites
 * for them. list() returns the LRU-cached ItemType, or decodes one. After decoding it derives
 * note, lend and bind variants from template items by recursive list() calls, and strips
 * members-only data when isMember is false. getSprite first asks the sprite draw queue for a
 * sprite matching a render key. On a miss it renders the item, picking a stack variant by amount,
 * and queues the result. The caches are guarded by synchronising on each cache object.
 * setMembersOnly, resetCache and processCycle clear or age them.
 */
package com.allabex.game.runetek5.config.item

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.config.param.ParamTypeList
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.sprite.IItemRenderer
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteDrawQueue
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.rendering.SoftwareItemRender
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.tools.LocalizedText

public class ItemTypeList(
	@JvmField public val game: Game,
	@JvmField public val language: Language,
	@JvmField public val paramTypeList: ParamTypeList,
	@JvmField public val objResource: Js5ResourceProvider,
	@JvmField public val meshResource: Js5ResourceProvider
) {
	@JvmField
	public val spriteDrawQueue: SpriteDrawQueue = SpriteDrawQueue()
	@JvmField
	public val totalItemCount: Int
	@JvmField
	public var isMember: Boolean = true
	@JvmField
	public var preferenceFlags: Int = 0
	@JvmField
	public val typeCache: LRUCache = LRUCache(64)
	@JvmField
	public val modelCache: LRUCache = LRUCache(50)
	@JvmField
	public val softwareItemRenderer: SoftwareItemRender = SoftwareItemRender()
	@JvmField
	public val defaultGroundActions: Array<String?>
	@JvmField
	public val defaultInventoryActions: Array<String?>

	init {
		// Items fill every archive except the last to capacity. So the count is the index of the
		// last archive times the capacity, plus the files in the last archive; with 3 archives
		// that is 2 * capacity + the files in archive 2.
		totalItemCount = if (null != objResource) {
			val lastArchiveId = objResource.getArchiveCount() - 1
			lastArchiveId * SharedConfigsType.ITEMS.archiveFileCapacity() +
				objResource.getArchiveFileCount(lastArchiveId)
		} else {
			0
		}
		// Ground actions have six slots and inventory actions five; only RUNESCAPE gets an Examine
		// ground action.
		defaultGroundActions = if (game == Game.RUNESCAPE) {
			arrayOf(
				null, null, LocalizedText.TAKE.translate(this.language), null, null,
				LocalizedText.EXAMINE.translate(this.language)
			)
		} else {
			arrayOf(
				null, null, LocalizedText.TAKE.translate(this.language), null, null,
				null
			)
		}
		defaultInventoryActions =
			arrayOf(null, null, null, null, LocalizedText.DROP.translate(this.language))
	}

	public fun list(itemId: Int): ItemType {
		// A cached type is returned as is, so changes made to it by callers persist until it is
		// evicted or reset.
		val cached = synchronized(typeCache) { typeCache.get(itemId.toLong()) as ItemType? }
		if (null != cached) {
			return cached
		}
		val data = synchronized(objResource) {
			objResource.getFile(
				SharedConfigsType.ITEMS.archiveId(itemId),
				SharedConfigsType.ITEMS.archiveFileId(itemId)
			)
		}
		val objType = ItemType()
		objType.typeList = this
		objType.id = itemId
		// The defaults are cloned so that decoding can write this item's actions without changing
		// the shared arrays.
		objType.groundActions = defaultGroundActions.clone()
		objType.inventoryActions = defaultInventoryActions.clone()
		if (null != data) {
			// With no data the item keeps its default fields and still goes through postDecode.
			objType.decodeType(Packet(data!!))
		}
		objType.postDecode()
		// Each template and source item is resolved through list() itself, so they are decoded and
		// cached first.
		if (objType.certTemplateId != -1) {
			objType.generateNote(list(objType.certTemplateId), list(objType.certId))
		}
		if (objType.lendTemplateId != -1) {
			objType.generateLend(list(objType.lendTemplateId), list(objType.lendId))
		}
		if (objType.bindTemplateId != -1) {
			objType.generateBind(list(objType.bindTemplateId), list(objType.bindId))
		}
		// Non-members get a stripped version: no team, default actions, not tradeable and no
		// quests.
		if (!isMember && objType.membersOnly) {
			objType.teamId = 0
			objType.groundActions = defaultGroundActions
			objType.inventoryActions = defaultInventoryActions
			objType.tradeable = false
			objType.quests = null
			if (null != objType.parameters) {
				var validCs2 = false
				// Walks the parameter list, unlinking each whose param type is autoDisable. If
				// none survive, the whole table is dropped instead of being left empty.
				var cs2Node = objType.parameters!!.first()
				while (cs2Node != null) {
					val param = paramTypeList.list(cs2Node.pointer.toInt())
					if (param.autoDisable) {
						cs2Node.unlink()
					} else {
						validCs2 = true
					}
					cs2Node = objType.parameters!!.next()
				}
				if (!validCs2) {
					objType.parameters = null
				}
			}
		}
		// The item is cached only after every derived field is set, so a cached entry is always
		// complete.
		synchronized(typeCache) {
			typeCache.put(objType, itemId.toLong())
		}
		return objType
	}

	public fun getSprite(
		mainToolkit: AbstractToolkit,
		itemToolkit: AbstractToolkit,
		itemId: Int,
		itemStacksize: Int,
		outlineSize: Int,
		shadowColor: Int,
		zoomedIn: Boolean,
		useMainToolkit: Boolean,
		renderStack: Component.StackMode,
		fontRenderer: AbstractFontRenderer,
		playerAppearance: PlayerAppearance?
	): NativeSprite? {
		// Only the item toolkit path consults the draw queue; useMainToolkit always renders
		// afresh.
		if (!useMainToolkit) {
			val sprite = createNativeSprite(
				itemToolkit, itemId, itemStacksize, outlineSize, shadowColor, renderStack, playerAppearance
			)
			if (null != sprite) {
				return sprite
			}
		}
		var objType = list(itemId)
		if (itemStacksize > 1 && objType.stackIds != null) {
			var stackId = -1
			// Picks the last of the ten slots whose trigger is nonzero and not above the amount.
			// For example, triggers 10 and 100 with an amount of 150 pick the second slot's id. A
			// zero trigger is skipped.
			for (index in 0..9) {
				if (itemStacksize >= objType.stackTriggerAmount!![index]
					&& objType.stackTriggerAmount!![index] != 0) {
					stackId = objType.stackIds!![index]
				}
			}
			if (stackId != -1) {
				objType = list(stackId)
			}
		}
		val sprites = objType.getSpritePixels(
			mainToolkit, itemToolkit, itemStacksize, outlineSize, shadowColor,
			zoomedIn, renderStack, fontRenderer, playerAppearance
		) ?: return null
		val nativeSprite =
			if (useMainToolkit) mainToolkit.createNativeSprite(sprites, 36, 36, 32) else itemToolkit.createNativeSprite(
				sprites, 36, 36, 32
			)
		if (!useMainToolkit) {
			// A new key is built here because the shared softwareItemRenderer is overwritten by
			// every createNativeSprite lookup.
			val itemRenderer = SoftwareItemRender()
			itemRenderer.rendererId = itemToolkit.renderId
			itemRenderer.itemId = itemId
			itemRenderer.itemAmount = itemStacksize
			itemRenderer.outlineSize = outlineSize
			itemRenderer.shadowColor = shadowColor
			itemRenderer.renderStack = renderStack
			itemRenderer.hasPlayerAppearance = null != playerAppearance
			spriteDrawQueue.insert(nativeSprite, itemRenderer as IItemRenderer)
		}
		return nativeSprite
	}

	public fun setMembersOnly(isMember: Boolean) {
		// Caches are cleared only on a real change, since cached types were stripped or not
		// according to the old value.
		if (this.isMember != isMember) {
			this.isMember = isMember
			resetCaches()
		}
	}

	public fun resetCaches() {
		synchronized(typeCache) { typeCache.reset() }
		synchronized(modelCache) { modelCache.reset() }
		synchronized(spriteDrawQueue) { spriteDrawQueue.reset() }
	}

	public fun resetRecolorCache() {
		synchronized(spriteDrawQueue) { spriteDrawQueue.reset() }
	}

	public fun resetModelCache() {
		synchronized(modelCache) { modelCache.reset() }
	}

	/**
	 * Stores the new flags and drops cached models so that they are rebuilt. Types and sprites are
	 * kept.
	 */
	public fun resetCache(preferenceFlags: Int) {
		this.preferenceFlags = preferenceFlags
		synchronized(modelCache) { modelCache.reset() }
	}

	public fun processCycle() {
		// Ages the caches each cycle with the argument 5.
		synchronized(typeCache) { typeCache.clean(5) }
		synchronized(modelCache) { modelCache.clean(5) }
		synchronized(spriteDrawQueue) { spriteDrawQueue.processCycle() }
	}

	public  fun createNativeSprite(
		toolkit: AbstractToolkit,
		itemId: Int,
		itemAmount: Int,
		outlineSize: Int,
		shadowColor: Int,
		renderStack: Component.StackMode,
		playerAppearance: PlayerAppearance?
	): NativeSprite? {
		// Fills the one shared key object instead of allocating a new one, then looks up a queued
		// sprite with these exact settings. It returns null on a miss.
		softwareItemRenderer.rendererId = toolkit.renderId
		softwareItemRenderer.itemId = itemId
		softwareItemRenderer.itemAmount = itemAmount
		softwareItemRenderer.outlineSize = outlineSize
		softwareItemRenderer.shadowColor = shadowColor
		softwareItemRenderer.renderStack = renderStack
		softwareItemRenderer.hasPlayerAppearance = null != playerAppearance
		return spriteDrawQueue.getNativeSprite(softwareItemRenderer as IItemRenderer)
	}

	public fun clearCacheQueues() {
		synchronized(typeCache) { typeCache.resize() }
		synchronized(modelCache) { modelCache.resize() }
		synchronized(spriteDrawQueue) { spriteDrawQueue.remove() }
	}
}
