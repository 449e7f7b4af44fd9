package unnamed

import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.config.midi.VorbisNode
import com.allabex.game.runetek5.config.rsinterface.Interface

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object Static683 {

	@JvmStatic
	@OriginalMember(owner = "client!av", name = "e", descriptor = "(I)V")
	public fun stopAllVorbisStreams() {
		// Stops a stream for every cached node. Whether stopping changes the cache during the walk
		// depends on stopVorbisStream.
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
		// The hooks run only once the interface is loaded, so Interface.interfaces[interfaceId] is
		// never read for an unloaded id.
		if (InterfaceManager.loadInterface(interfaceId)) {
			SubInterfaceHookRunner.runInterfaceScripts(Interface.peekComponents(interfaceId), scriptMode)
		}
	}


	/**
	 * Runs the onLoad hook of each component of [interfaceId] that has one, in component order, once
	 * the interface is loaded.
	 */
	@JvmStatic
	public fun runInterfaceOnLoadScripts(interfaceId: Int) {
		if (!InterfaceManager.loadInterface(interfaceId)) {
			return
		}
		val components = Interface.peekComponents(interfaceId) ?: return
		for (component in components) {
			if (component == null || component.onLoadScript == null) {
				continue
			}
			val hookRequest = HookRequest()
			hookRequest.source = component
			hookRequest.params = component.onLoadScript
			CS2Executor.executeHookInner(hookRequest)
		}
	}
}
