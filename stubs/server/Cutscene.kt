// A stand-in for the game's server (js5 file server and login server) so that the client can be
// run on this machine. It is not a rebuild of the game's server: it speaks only the handshakes and
// first packets that the client's own code writes and reads.
package stubs.server

/**
 * The one cutscene the stand-in plays, when the client sends the console command `cutscene`: its
 * file in the layout the client's CutscenePlayer reads (MadeArchives puts it in the cutscene
 * archive, 35), the component the game window draws its fade in, and the packets that start it
 * and follow its end.
 */
object Cutscene {
    /** The cutscene's group in its archive. */
    const val ID = 0

    /** ClientProt.CLIENT_CHEAT and CUTSCENE_FINISHED. */
    private const val CLIENT_CHEAT = 118
    private const val CLIENT_CUTSCENE_FINISHED = 12

    /** ServerProt.CUTSCENE (size -2) and CAM_RESET (size 0: the camera follows the player again). */
    private const val CUTSCENE = 147
    private const val CAM_RESET = 43

    /**
     * A container with content type 1407 (ComponentContentType.CUTSCENE_FADE) the size of its
     * parent, as MadeArchives' root containers: the fade is drawn over what was drawn before it.
     */
    val FADE_COMPONENT: ByteArray = ByteArray(128).also { it[2] = (1407 shr 8).toByte(); it[3] = 1407.toByte(); it[12] = 1; it[13] = 1; it[16] = -1; it[17] = -1 }

    /**
     * The file: viewport width and height 0 (the game's own field of view); one area, the 8 by 8
     * chunks of the map square around the spawn point (plane 0, unturned) at the scene's chunk
     * (2, 2); entity 0, npc type 0; no objects; movement 0, a walk east along row 52 from tile 48
     * to 56; camera movements 0 (the camera, 1200 above the ground from tile (44, 44) to (60, 44))
     * and 1 (what it looks at, along the walk). Then the actions, each its id, its length in cycles
     * and its fields: entity 0 placed on (48, 52) facing 0; the camera along movements 0 and 1
     * from their first keyframes over 250 cycles (263 of 65535 a cycle); entity 0 walking movement 0; the
     * screen faded to black at alpha 200 over 100 cycles and held 100; faded back over 50;
     * finished.
     */
    fun file(spawnX: Int, spawnY: Int): ByteArray {
        val out = Out().p2(0).p2(0)
        out.p1(1).p4((spawnX shr 6 shl 6 shl 14) or (spawnY shr 6 shl 6)).p1(8).p1(8).p1(0).p1(2).p1(2).p1(0)
        out.p1(1).p1(0).p2(0).str("")
        out.p1(0)
        out.p1(1).p1(9)
        for (x in 48..56) out.p1(1).p2(x).p2(52)
        out.p1(2)
        camera(out, 44, 44, 60, 44, 1200)
        camera(out, 48, 52, 56, 52, 0)
        out.p1(6)
        out.p1(10).p2(0).p2(0).p4((48 shl 16) or 52).p1(0).p1(64)
        out.p1(1).p2(0).p2(0).p2(1).p2(0).p2(0).p2(263).p2(263)
        out.p1(12).p2(0).p2(0).p2(0).p1(0)
        out.p1(40).p2(200).p2(100).p4(200 shl 24)
        out.p1(40).p2(50).p2(50).p4(0)
        out.p1(255).p2(0)
        return out.toByteArray()
    }

    /**
     * A camera movement of two keyframes, tile (x0, y0) then (x1, y1) at [height], as
     * CutsceneCameraMovement reads them (x and y in scene units plus 5120, the height, the
     * keyframe's control point, its time); each control point is the keyframe itself.
     */
    private fun camera(out: Out, x0: Int, y0: Int, x1: Int, y1: Int, height: Int) {
        out.p1(2)
        for ((x, y) in listOf(x0 to y0, x1 to y1)) {
            repeat(2) { out.p2(x * 512 + 256 + 5120).p2(y * 512 + 256 + 5120).p2(height) }
            out.p2(0)
        }
    }

    /**
     * Answers the client's packet [opcode]: the console command `cutscene` (CLIENT_CHEAT: two flag
     * bytes, then the text) starts the cutscene with CUTSCENE as PacketDecoder.decodeCutscene reads
     * it (its id, the keys of its one map square, all 0, and no appearance); its end
     * (CUTSCENE_FINISHED) is logged, the camera reset and [leave] called.
     */
    fun answer(opcode: Int, payload: ByteArray, log: (String) -> Unit, send: (Int, Int, ByteArray) -> Unit, leave: () -> Unit) {
        if (opcode == CLIENT_CHEAT && In(payload, 2).str() == "cutscene") {
            send(CUTSCENE, -2, Out().p2(ID).p2(1).bytes(ByteArray(16)).p1(0).toByteArray())
            log("sent cutscene $ID")
        } else if (opcode == CLIENT_CUTSCENE_FINISHED) {
            log("cutscene $ID finished")
            send(CAM_RESET, 0, ByteArray(0))
            leave()
        }
    }
}
