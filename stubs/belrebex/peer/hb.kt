package belrebex.peer

/*
 * Stand-in for belrebex.peer.hb of the belrebex native library, which no registry serves: the
 * tracker the Direct3D binding (jagdx) registers its native peers with. The client only makes one
 * and hands it to the binding, which here creates no peers.
 */
class hb
