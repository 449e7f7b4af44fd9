/*
 * Two small hooks: one walks StaticMethods.INDEX36_FILE_CACHE and has VorbisStreamStop stop the
 * stream of each VorbisNode's fileId, and the other runs an interface's scripts through
 * SubInterfaceHookRunner.
 */
package unnamed

import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.config.midi.VorbisNode
import com.allabex.game.runetek5.config.rsinterface.Interface

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object VorbisStopAndInterfaceHooks {

	@JvmStatic
	@OriginalMember(owner = "client!av", name = "e", descriptor = "(I)V")
	public fun stopAllVorbisStreams() {
		var vorbisNode = StaticMethods.INDEX36_FILE_CACHE.first() as VorbisNode?
		while (null != vorbisNode) {
			VorbisStreamStop.stopVorbisStream(vorbisNode.fileId)
			vorbisNode = StaticMethods.INDEX36_FILE_CACHE.next() as VorbisNode?
		}
	}

	@JvmStatic
	@OriginalMember(owner = "client!av", name = "a", descriptor = "(BII)V")
	public fun runSubInterfaceHooks(
		@OriginalArg(1) interfaceId: Int,
		@OriginalArg(2) scriptMode: Int
	) {
		// When loading fails, no scripts run and the caller is given no signal.
		if (InterfaceManager.loadInterface(interfaceId)) {
			SubInterfaceHookRunner.runInterfaceScripts(Interface.peekComponents(interfaceId), scriptMode)
		}
	}

}
