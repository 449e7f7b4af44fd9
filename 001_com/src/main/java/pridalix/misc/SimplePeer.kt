/*
 * Holds a native handle in peer that subclasses set and release through abstract hooks. resetPeer
 * and finalize call clear only while peer is nonzero, and loading the class runs native init.
 */
package pridalix.misc

abstract class SimplePeer protected constructor() {
	@JvmField
	var peer: Long = 0L
	
	fun peerPresent(): Boolean {
		return peer == 0L
	}
	
	protected abstract fun clear()
	
	fun setPeer(peer: Long) {
		this.peer = peer
	}
	
	fun resetPeer() {
		if (!peerPresent()) {
			clear()
		}
	}
	
	protected abstract fun disposeNative()
	protected abstract fun freeNative()
	
	protected fun finalize() {
		if (!peerPresent()) {
			resetPeer()
		}
	}
	
	protected abstract fun releasePeerResources()
	
	companion object {
		
		init {
			init()
		}

		@JvmStatic
		private external fun init()
	}
	
}
