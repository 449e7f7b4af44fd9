/*
 * Handles two upkeep tasks: a per-cycle sweep that stops Vorbis streams no longer marked as
 * referenced, and a mapping from a performance score to one of four detail presets. The mapping
 * also switches the toolkit when needed and saves preferences.
 */
package unnamed

import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.config.midi.VorbisNode
import com.allabex.game.runetek5.preference.GamePreferences

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object VorbisSweepAndDetailLevel {

	@JvmStatic
	@OriginalMember(owner = "client!jw", name = "b", descriptor = "(I)V")
	public fun stopUnreferencedVorbisStreams() {
		var vorbisNode = StaticMethods.INDEX36_FILE_CACHE.first() as VorbisNode?
		while (null != vorbisNode) {
			// Mark and sweep: a referenced node has its flag cleared, so it must be marked again
			// before the next sweep or its stream is stopped then.
			if (vorbisNode.isReferencedThisCycle) {
				vorbisNode.isReferencedThisCycle = false
			} else {
				VorbisStreamStop.stopVorbisStream(vorbisNode.fileId)
			}
			vorbisNode = StaticMethods.INDEX36_FILE_CACHE.next() as VorbisNode?
		}
	}

	@JvmStatic
	@OriginalMember(owner = "client!jw", name = "a", descriptor = "(BII)I")
	public fun applyPerformanceDetailLevel(
		@OriginalArg(1) toolkitType: Int,
		@OriginalArg(2) performanceScore: Int
	): Int {
		var detailLevel = 0
		// The thresholds are exclusive: 20000 gives level 3, 20001 gives level 4, and 5000 or less
		// gives level 1.
		if (performanceScore > 20000) {
			HighDetailPreset.loadHighDetailPreferences()
			detailLevel = 4
		} else if (performanceScore > 10000) {
			detailLevel = 3
			MediumDetailPreset.loadMediumDetailPreferences()
		} else if (performanceScore > 5000) {
			detailLevel = 2
			LowDetailPreset.loadLowDetailPreferences()
		} else {
			MinDetailPreset.loadMinDetailPreferences()
			detailLevel = 1
		}
		// The toolkit is written and its assets loaded only when the chosen toolkit differs from
		// the stored one; preferences are saved in either case.
		if (GamePreferences.uid!!.toolkit!!.value != toolkitType) {
			GamePreferences.uid!!.setValue(GamePreferences.uid!!.toolkitDefault, toolkitType)
			ToolkitSwitch.loadAssets(false, toolkitType)
		}
		GamePreferences.savePreferences()
		return detailLevel
	}

}
