package belrebex.peer

/*
 * Stand-in for belrebex.peer.hb of the belrebex native library, which no registry serves: the
 * tracker the Direct3D binding (jagdx) registers its native peers with. The client only makes one
 * and hands it to the binding, which here creates no peers.
 */
class hb {
    /** Native peers registered with this tracker; the stand-in binding registers none. */
    private val peers = ArrayList<Any>()

    /** Releases every registered peer (the toolkit calls this when it shuts down). */
    fun a(unused: Int) {
        peers.clear()
    }

    /** Drops the peers whose owners have been released (called once a frame); with no peers there are none. */
    fun b(unused: Int) {
        peers.trimToSize()
    }
}
