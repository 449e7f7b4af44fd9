package com.allabex.game.runetek5.client

import com.obnoria.graphics.autodetect.GraphicsAutodetect
import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.JFS32
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.MapSize
import com.allabex.game.runetek5.systeminfo.ProfileCpu
import com.allabex.game.runetek5.systeminfo.SystemInfo

import java.io.File
import java.io.IOException

/**
 * Shared preference state for the client. The presets, toolkit, bloom and save methods all
 * dereference `preferences` with `!!`, so it must be assigned before any of them runs.
 */
object PreferenceManager {

	/**
	 * These are the in-memory settings. getGamePreferences only returns a new object and does not
	 * store it here, so the caller has to assign the result to this field.
	 */
	@JvmField
	var preferences: GamePreferences? = null

	/**
	 * Directory of the primary preferences file. If it is null, `File(null, name)` resolves the
	 * name against the working directory.
	 */
	@JvmField
	var preferenceFile: File? = null

	/**
	 * Base path that is joined with Loader.CACHE_DIR to locate the per-game fallback file read by
	 * loadPreferenceFile.
	 */
	@JvmField
	var preferencesParentFile: String? = null

	/**
	 * Returns the stored preferences for Client.CURRENT_GAME, or defaults if reading fails for any
	 * reason. A read failure is logged and never thrown.
	 */
	@JvmStatic
	fun getGamePreferences(): GamePreferences {
		var fileSystem: JFS32? = null
		// The defaults are built before the try block, so any failure below still returns a usable
		// object.
		var prefs = GamePreferences(Client.CURRENT_GAME!!)
		try {
			fileSystem = loadPreferenceFile("", Client.CURRENT_GAME!!.name, false)
			val fsBytes = ByteArray(fileSystem.length().toInt())
			var offset = 0
			// Reads repeatedly until the buffer is full, adding each returned count to the offset.
			// For example, a 300-byte file read as 200 and then 100 ends with an offset of 300.
			while (offset < fsBytes.size) {
				val seekOffset = fileSystem.getSeekOffset(fsBytes, offset, fsBytes.size - offset)
				// A -1 before the buffer is full means the data ended early. The thrown exception
				// reaches the catch block and the defaults are kept.
				if (seekOffset == -1) throw IOException()
				offset += seekOffset
			}
			// The defaults are replaced only after every byte has been read.
			prefs = GamePreferences(Packet(fsBytes), Client.CURRENT_GAME!!)
		} catch (exception: Exception) {
			println("[PreferenceManager] stored preferences could not be read, using defaults: $exception")
		}
		// The close has its own try block, so a close failure cannot change the returned result.
		// The value is still null if opening failed.
		try {
			fileSystem?.close()
		} catch (ignored: Exception) {
		}
		return prefs
	}

	/**
	 * Tries the files in order: the existing primary file, then the per-game cache file (skipped
	 * when singleFile is true), then the primary path again. Open errors on the first two are
	 * printed and skipped. An error on the last becomes a RuntimeException without its cause.
	 */
	@JvmStatic
	fun loadPreferenceFile(preferenceUid: String, preferencePrefix: String, singleFile: Boolean): JFS32 {
		val prefsFile = File(preferenceFile, "preferences" + preferenceUid + ".dat")
		if (prefsFile.exists()) try {
			return JFS32(prefsFile, 10000)
		} catch (ignored: IOException) {
			ignored.printStackTrace()
		}
		// Store builds 33 and 34 keep their preferences in separate files
		val storePostfix = if (SystemInfo.storeId == 33) {
			"_rc"
		} else {
			if (SystemInfo.storeId == 34) "_wip" else ""
		}
		// With an empty uid, prefix "G" and storeId 33, the name is "dk_G_preferences_rc.dat".
		val prefsParentFile = File(preferencesParentFile + File.separatorChar + Loader.CACHE_DIR, "dk_" + preferencePrefix + "_preferences" + preferenceUid + storePostfix + ".dat")
		// savePreferences passes true here, so writes always go to the primary path, while reads
		// may come from this file.
		if (!singleFile && prefsParentFile.exists()) try {
			return JFS32(prefsParentFile, 10000)
		} catch (ioe: IOException) {
			ioe.printStackTrace()
		}
		// Reached when neither earlier file was opened, including when the primary file does not
		// exist yet.
		return try {
			JFS32(prefsFile, 10000)
		} catch (ioe: IOException) {
			throw RuntimeException()
		}
	}

	/**
	 * Writes the encoded bytes from offset 0 up to currentPosition, always to the primary path.
	 * Errors are only logged, so the caller cannot tell whether the save succeeded.
	 */
	@JvmStatic
	fun savePreferences() {
		var preferenceFile: JFS32? = null
		try {
			// Encoding happens before the file is opened. If `preferences` is null, the exception
			// is caught before any file is touched.
			val preferenceBuffer = preferences!!.encode()
			preferenceFile = loadPreferenceFile("", Client.CURRENT_GAME!!.name, true)
			preferenceFile.write(preferenceBuffer.buffer, 0, preferenceBuffer.currentPosition)
		} catch (exception: Exception) {
			println("[PreferenceManager] preferences could not be saved: $exception")
		}
		try {
			preferenceFile?.close()
		} catch (ignored: Exception) {
		}
	}

	/**
	 * Higher scores choose richer presets, and the thresholds are strict. For example, 12000 is
	 * above 10021 but not above 20077, so it gives the mid preset and returns 3, while exactly
	 * 10021 gives 2.
	 */
	@JvmStatic
	fun setHardwarePerformance(renderMode: Int, profilingPerformance: Int): Int {
		val mode: Int
		when {
			profilingPerformance > 20077 -> {
				loadHighDetailPreferences()
				mode = 4
			}
			profilingPerformance > 10021 -> {
				loadMidDetailPreferences()
				mode = 3
			}
			profilingPerformance > 5002 -> {
				loadLowDetailPreferences()
				mode = 2
			}
			else -> {
				loadMinDetailPreferences()
				mode = 1
			}
		}
		// If the stored toolkit differs from renderMode, it records the new default and reloads
		// assets. Otherwise it re-verifies settings against the current toolkit. Both paths then
		// save the preset together with the toolkit change.
		if (preferences!!.activeToolkit!!.value != renderMode) {
			preferences!!.setValue(preferences!!.toolkitDefault!!, renderMode)
			Client.Companion.loadAssets(renderMode, false)
		} else {
			preferences!!.verifySettings(preferences!!.activeToolkit!!, true)
		}
		savePreferences()
		return mode
	}

	/**
	 * Here the benchmark time is lower-is-better, with inclusive bounds. For example, 300 is not
	 * ≤104 but is ≤504, so it gives the mid preset and returns 3. With maxMemory below 96 the
	 * benchmark is skipped and the result is 1.
	 */
	@JvmStatic
	fun calculateDisplayMode(): Int {
		val graphicsSettings: Int
		if (GameShell.maxMemory >= 96) {
			val benchmarkExecutionTime = ProfileCpu.getProfile()
			when {
				benchmarkExecutionTime <= 104 -> {
					loadHighDetailPreferences()
					graphicsSettings = 4
				}
				benchmarkExecutionTime <= 504 -> {
					loadMidDetailPreferences()
					graphicsSettings = 3
				}
				benchmarkExecutionTime <= 1002 -> {
					loadLowDetailPreferences()
					graphicsSettings = 2
				}
				else -> {
					loadMinDetailPreferences()
					graphicsSettings = 1
				}
			}
		} else {
			loadMinDetailPreferences()
			graphicsSettings = 1
		}
		// This is the same toolkit step as in setHardwarePerformance, but the target toolkit is
		// fixed at 0.
		if (preferences!!.activeToolkit!!.value!=0) {
			preferences!!.setValue(preferences!!.toolkitDefault!!, 0)
			Client.Companion.loadAssets(0, false)
		} else {
			preferences!!.verifySettings(preferences!!.activeToolkit!!, true)
		}
		savePreferences()
		return graphicsSettings
	}

	/**
	 * The four preset methods write the same fields and differ only in values. The level written
	 * to `graphics` equals the number that the callers return.
	 */
	@JvmStatic
	fun loadMinDetailPreferences() {
		preferences!!.setValue(preferences!!.removeRoofs!!, 1)
		preferences!!.setValue(preferences!!.removeRoofsOptionOverride!!, 1)
		preferences!!.setValue(preferences!!.groundDecoration!!, 0)
		preferences!!.setValue(preferences!!.fog!!, 0)
		preferences!!.setValue(preferences!!.goundBlending!!, 0)
		preferences!!.setValue(preferences!!.idleAnimations!!, 0)
		preferences!!.setValue(preferences!!.flickeringEffects!!, 0)
		preferences!!.setValue(preferences!!.characterShadows!!, 0)
		preferences!!.setValue(preferences!!.sceneryShadows!!, 0)
		preferences!!.setValue(preferences!!.textures!!, 0)
		preferences!!.setValue(preferences!!.lightDetail!!, 0)
		preferences!!.setValue(preferences!!.water!!, 0)
		preferences!!.setValue(preferences!!.antiAliasing!!, 0)
		preferences!!.setValue(preferences!!.antiAliasingPreview!!, 0)
		preferences!!.setValue(preferences!!.particles!!, 0)
		// Map size is the same in every preset.
		preferences!!.setValue(preferences!!.mapSize!!, MapSize.MAPSIZE_104_DEFAULT.id)
		preferences!!.setValue(preferences!!.bloom!!, 0)
		preferences!!.setValue(preferences!!.skyboxes!!, 0)
		setCpuPreference()
		// The cap argument is 2 in the min and low presets and 1 in mid; the high preset writes 0
		// directly instead of calling screenCap.
		preferences!!.setValue(preferences!!.maxScreenSize!!, GraphicsAutodetect.screenCap(2))
		preferences!!.setValue(preferences!!.graphics!!, 1)
		// Every preset sets all values first and only then resets caches, requests the environment
		// transition and flags a resize. These steps therefore see the new settings.
		GraphicsCache.resetGraphicCaches()
		Resource.mapRegion!!.environmentManager.requestDirectEnvironmentTransition()
		Client.needsResize = true
	}

	@JvmStatic
	fun loadLowDetailPreferences() {
		preferences!!.setValue(preferences!!.removeRoofs!!, 1)
		preferences!!.setValue(preferences!!.removeRoofsOptionOverride!!, 1)
		preferences!!.setValue(preferences!!.groundDecoration!!, 1)
		preferences!!.setValue(preferences!!.goundBlending!!, 1)
		preferences!!.setValue(preferences!!.idleAnimations!!, 0)
		preferences!!.setValue(preferences!!.flickeringEffects!!, 0)
		preferences!!.setValue(preferences!!.characterShadows!!, 0)
		preferences!!.setValue(preferences!!.sceneryShadows!!, 0)
		preferences!!.setValue(preferences!!.textures!!, 0)
		preferences!!.setValue(preferences!!.lightDetail!!, 0)
		preferences!!.setValue(preferences!!.water!!, 0)
		preferences!!.setValue(preferences!!.fog!!, 0)
		preferences!!.setValue(preferences!!.antiAliasing!!, 0)
		preferences!!.setValue(preferences!!.antiAliasingPreview!!, 0)
		preferences!!.setValue(preferences!!.particles!!, 0)
		preferences!!.setValue(preferences!!.mapSize!!, MapSize.MAPSIZE_104_DEFAULT.id)
		preferences!!.setValue(preferences!!.bloom!!, 0)
		preferences!!.setValue(preferences!!.skyboxes!!, 0)
		setCpuPreference()
		preferences!!.setValue(preferences!!.maxScreenSize!!, GraphicsAutodetect.screenCap(2))
		preferences!!.setValue(preferences!!.graphics!!, 2)
		GraphicsCache.resetGraphicCaches()
		Resource.mapRegion!!.environmentManager.requestDirectEnvironmentTransition()
		Client.needsResize = true
	}

	@JvmStatic
	fun loadMidDetailPreferences() {
		preferences!!.setValue(preferences!!.removeRoofs!!, 2)
		preferences!!.setValue(preferences!!.removeRoofsOptionOverride!!, 2)
		preferences!!.setValue(preferences!!.groundDecoration!!, 1)
		preferences!!.setValue(preferences!!.goundBlending!!, 1)
		preferences!!.setValue(preferences!!.idleAnimations!!, 1)
		preferences!!.setValue(preferences!!.flickeringEffects!!, 1)
		preferences!!.setValue(preferences!!.characterShadows!!, 1)
		preferences!!.setValue(preferences!!.textures!!, 1)
		preferences!!.setValue(preferences!!.sceneryShadows!!, 1)
		preferences!!.setValue(preferences!!.lightDetail!!, 1)
		preferences!!.setValue(preferences!!.water!!, 0)
		preferences!!.setValue(preferences!!.fog!!, 1)
		preferences!!.setValue(preferences!!.antiAliasing!!, 0)
		preferences!!.setValue(preferences!!.antiAliasingPreview!!, 0)
		preferences!!.setValue(preferences!!.particles!!, 1)
		preferences!!.setValue(preferences!!.mapSize!!, MapSize.MAPSIZE_104_DEFAULT.id)
		preferences!!.setValue(preferences!!.bloom!!, 0)
		preferences!!.setValue(preferences!!.skyboxes!!, 1)
		setCpuPreference()
		preferences!!.setValue(preferences!!.maxScreenSize!!, GraphicsAutodetect.screenCap(1))
		preferences!!.setValue(preferences!!.graphics!!, 3)
		GraphicsCache.resetGraphicCaches()
		Resource.mapRegion!!.environmentManager.requestDirectEnvironmentTransition()
		Client.needsResize = true
	}

	@JvmStatic
	fun loadHighDetailPreferences() {
		preferences!!.setValue(preferences!!.removeRoofs!!, 2)
		preferences!!.setValue(preferences!!.removeRoofsOptionOverride!!, 2)
		preferences!!.setValue(preferences!!.groundDecoration!!, 1)
		preferences!!.setValue(preferences!!.goundBlending!!, 1)
		preferences!!.setValue(preferences!!.idleAnimations!!, 1)
		preferences!!.setValue(preferences!!.flickeringEffects!!, 1)
		preferences!!.setValue(preferences!!.characterShadows!!, 1)
		preferences!!.setValue(preferences!!.textures!!, 1)
		preferences!!.setValue(preferences!!.sceneryShadows!!, 2)
		preferences!!.setValue(preferences!!.lightDetail!!, 1)
		preferences!!.setValue(preferences!!.water!!, 2)
		preferences!!.setValue(preferences!!.fog!!, 1)
		preferences!!.setValue(preferences!!.antiAliasing!!, 0)
		preferences!!.setValue(preferences!!.antiAliasingPreview!!, 0)
		preferences!!.setValue(preferences!!.particles!!, 2)
		preferences!!.setValue(preferences!!.mapSize!!, MapSize.MAPSIZE_104_DEFAULT.id)
		preferences!!.setValue(preferences!!.bloom!!, 0)
		preferences!!.setValue(preferences!!.skyboxes!!, 1)
		setCpuPreference()
		preferences!!.setValue(preferences!!.maxScreenSize!!, 0)
		preferences!!.setValue(preferences!!.graphics!!, 4)
		GraphicsCache.resetGraphicCaches()
		Resource.mapRegion!!.environmentManager.requestDirectEnvironmentTransition()
		Client.needsResize = true
	}

	/**
	 * Processor counts of 1 or less give 2, and any larger count gives 4. Every preset calls this
	 * method, so the stored value always follows the current machine.
	 */
	@JvmStatic
	fun setCpuPreference() {
		if (GameShell.availableProcessors > 1) {
			preferences!!.setValue(preferences!!.cpu!!, 4)
		} else {
			preferences!!.setValue(preferences!!.cpu!!, 2)
		}
	}

	/**
	 * Returns true when the state already matches or the preference changed. It returns false only
	 * when enabling is requested but the toolkit does not support bloom. Disabling resets bloom on
	 * the toolkit, but enabling only records the preference.
	 */
	@JvmStatic
	fun setBloom(bloomEnabled: Boolean): Boolean {
		var enabled = bloomEnabled
		val isBloomEnabled = Renderers.activeToolkit!!.bloomEnabled()
		if (enabled != isBloomEnabled) {
			if (enabled) {
				if (Renderers.activeToolkit!!.bloomSupported() == false) {
					enabled = false
				}
			} else {
				Renderers.activeToolkit!!.resetBloom()
			}
			// This re-check catches the unsupported case, where enabled was forced back to false.
			// In that case nothing is saved.
			if (enabled != isBloomEnabled) {
				preferences!!.setValue(preferences!!.bloom!!, if (enabled) 1 else 0)
				savePreferences()
				return true
			}
			return false
		}
		return true
	}
}
