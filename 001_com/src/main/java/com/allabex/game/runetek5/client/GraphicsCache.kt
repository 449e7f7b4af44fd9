/*
 * Pushes a new model preference mask, derived from the light detail and texture settings, into
 * every cache that builds models, and clears world map state. resetGraphicCaches publishes the
 * mask first and then resets component, loc, object, NPC, spot animation, hint, entity, appearance
 * and item container caches before reloading the map region. resetWorldmapCaches drops the loaded
 * map element, click zones, fonts and sprites, and resizes or resets the world map type lists that
 * exist.
 */
package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.graphics.hint.HintTrail
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.SanctumWorldMapArt
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapHd
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapInteraction
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapSpeed

import kotlin.jvm.JvmStatic

object GraphicsCache {
	/**
	 * Volatile so that a mask written on one thread is visible to readers calling
	 * getModelPreferenceMask on another.
	 */
	@Volatile
	private var publishedModelPreferenceMask = 0

	@JvmStatic
	fun getModelPreferenceMask(): Int = publishedModelPreferenceMask

	/**
	 * For example, lightDetail 1 with textures 0 gives 55 or 64 = 119, while any other pair leaves
	 * those bits clear, down to 0.
	 */
	internal fun publishModelPreferenceMask(lightDetail: Int, textures: Int): Int {
		var mask = 0
		if (lightDetail == 1) mask = mask or 55
		if (textures == 0) mask = mask or 64
		publishedModelPreferenceMask = mask
		return mask
	}

	@JvmStatic
	fun resetGraphicCaches() {
		// The mask is published before any cache is reset, so the getter already returns the new
		// value while the resets run.
		val preferenceMask = publishModelPreferenceMask(
			PreferenceManager.preferences!!.lightDetail!!.value,
			PreferenceManager.preferences!!.textures!!.value
		)

		Component.resetCache(preferenceMask)
		Resource.mapRegion!!.loctypeList.resetCaches(preferenceMask)

		val loader = Resource.mapRegionLoaderTask!!
		// The lock keeps the busy check and the invalidation atomic against the loader; its own
		// region's loc list is reset only while it is idle.
		synchronized(loader.stateLock) {
			if (!loader.isBusy()) {
				loader.mapRegion.loctypeList.resetCaches(preferenceMask)
			}
			loader.invalidateSpeculation()
		}

		TypeLists.OBJ!!.resetCache(preferenceMask)
		TypeLists.NPC!!.setPreferenceFlags(preferenceMask)
		TypeLists.SPOT_ANIM!!.setPreferenceMask(preferenceMask)
		HintArrow.resetCache(preferenceMask)
		HintTrail.resetCache(preferenceMask)
		PathingEntity.resetCache(preferenceMask)
		PlayerAppearance.setPreferences(preferenceMask)
		ItemContainer.resetCache(preferenceMask)
		// The reload comes last, after every cache has taken the new mask.
		Resource.mapRegion!!.reload()
	}

	@JvmStatic
	fun resetWorldmapCaches(preserveStaticElement: Boolean) {
		WorldMapSpeed.keepLoadedMap()
		if (!preserveStaticElement) {
			WorldMapSpeed.openInPlace = false
		}

		// The element id carries over only when requested and a static element exists; otherwise
		// -1 marks none pending.
		if (preserveStaticElement && WorldMap.staticElement != null) {
			WorldMapDisplay.pendingMapElementId = WorldMap.staticElement!!.elementId
		} else {
			WorldMapDisplay.pendingMapElementId = -1
		}

		WorldMap.staticElement = null
		WorldMapInteraction.MEC_CLICKZONES = null
		ComponentMinimap.mapAssetLoadingPercentage = 0
		WorldMap.worldmapComponent = null
		WorldMap.worldMapCategories.remove_all()
		WorldMap.staticElements = null
		ComponentMinimap.worldMapOverviewSprite = null

		// HD map data is released only when no keep is held, and sanctum art only when keeps(1000)
		// is false.
		if (!WorldMapSpeed.holdsKeep()) {
			WorldMapHd.release()
		}

		if (!WorldMapSpeed.keeps(1000)) {
			SanctumWorldMapArt.release()
		}

		WorldMapDisplay.scrollTargetX = -1
		WorldMapDisplay.scrollTargetY = -1
		Resource.helvetica11Font = null
		Resource.helvetica12Font = null
		Resource.helvetica14Font = null
		Resource.helvetica17Font = null
		Resource.helvetica19Font = null
		Resource.helvetica22Font = null
		Resource.helvetica26Font = null
		Resource.helvetica30Font = null

		// Each list is reset only if it already exists; the MEC type list also gets a fresh 128,
		// 64 cache.
		if (WorldMap.MECTYPE_LIST != null) {
			WorldMap.MECTYPE_LIST!!.resetCache()
			WorldMap.MECTYPE_LIST!!.createCache(128, 64)
		}

		if (WorldMap.MAP_SPRITE_TYPE_LIST != null) {
			WorldMap.MAP_SPRITE_TYPE_LIST!!.resetCaches()
		}

		if (WorldMap.LOCTYPE_LIST != null) {
			WorldMap.LOCTYPE_LIST!!.resetLruCache(256)
		}

		TypeLists.VARPBIT!!.resetCache(64)
		WorldMapDisplay.reset()
	}
}
