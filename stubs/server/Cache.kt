// A stand-in for the game's server (js5 file server and login server) so that the client can be
// run on this machine. It is not a rebuild of the game's server: it speaks only the handshakes and
// first packets that the client's own code writes and reads.
package stubs.server

import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.CRC32
import java.util.zip.GZIPInputStream

/**
 * The archives the file server hands out. A group is served as its js5 container: compression
 * type (1 byte), length (4 bytes), for compressed types the unpacked length (4 bytes), then the
 * data; without the 2-byte version the client's disk cache adds after it.
 */
abstract class Js5Archives {
    /** The container of a group, or of archive [index]'s reference table when [index] is 255. */
    abstract fun container(index: Int, group: Int): ByteArray?

    /** How many archives the master index lists. */
    abstract val archiveCount: Int

    /**
     * The master index (archive 255, group 255) as RequestManager.initialize reads it: an
     * uncompressed container holding the archive count, then per archive the CRC and version of
     * its reference table and the table's Whirlpool digest (72 bytes), then an RSA block that the
     * client's `modPow(65537, js5 modulus)` turns into a byte 10 followed by the Whirlpool digest
     * of the count and entries.
     */
    fun masterIndex(key: RsaKey): ByteArray {
        val entries = Out().p1(archiveCount)
        for (i in 0 until archiveCount) {
            val table = container(255, i)
            if (table == null || table.isEmpty()) {
                entries.p4(0).p4(0).bytes(ByteArray(64))
                continue
            }
            val crc = CRC32().apply { update(table, 0, table.size) }.value.toInt()
            entries.p4(crc).p4(tableVersion(i, table)).bytes(Whirlpool.digest(table))
        }
        val payload = entries.toByteArray()
        val signed = key.sign(Out().p1(10).bytes(Whirlpool.digest(payload)).toByteArray())
        return Out().p1(0).p4(payload.size + signed.size).bytes(payload).bytes(signed).toByteArray()
    }

    /** The version a reference table carries (protocol 6 and up), which must match the master index. */
    private fun tableVersion(index: Int, table: ByteArray): Int {
        val data = try {
            unpack(table)
        } catch (e: Exception) {
            null
        }
        if (data == null || data.isEmpty()) {
            System.err.println("[js5] archive $index: the reference table can't be unpacked; its version is given as 0")
            return 0
        }
        val protocol = data[0].toInt() and 0xff
        return if (protocol >= 6) In(data, 1).g4() else 0
    }

    companion object {
        /** The unpacked data of a container: type 0 stored, 1 bzip2, 2 gzip; null for another type. */
        fun unpack(container: ByteArray): ByteArray? {
            val input = In(container)
            val type = input.g1()
            val length = input.g4()
            if (type == 0) return input.bytes(length)
            if (type != 1 && type != 2) return null
            val unpackedLength = input.g4()
            val out = ByteArray(unpackedLength)
            if (type == 1) {
                Bzip2.decompress(container, 9, out)
                return out
            }
            GZIPInputStream(ByteArrayInputStream(container, 9, length)).use { gz ->
                var read = 0
                while (read < unpackedLength) {
                    val n = gz.read(out, read, unpackedLength - read)
                    if (n < 0) break
                    read += n
                }
            }
            return out
        }

        /** An uncompressed container of [data]. */
        fun pack(data: ByteArray): ByteArray = Out().p1(0).p4(data.size).bytes(data).toByteArray()

        /** The length of the container at the start of [stored], the rest being the version trailer. */
        fun containerLength(stored: ByteArray): Int {
            if (stored.size < 5) return stored.size
            val input = In(stored)
            val type = input.g1()
            val length = input.g4()
            return minOf(stored.size, length + if (type == 0) 5 else 9)
        }
    }
}

/**
 * The archives of a cache folder in the layout of the client's disk cache: main_file_cache.dat2,
 * a chain of 520-byte sectors, and main_file_cache.idx0..idx255, 6 bytes per file (3-byte length,
 * 3-byte first sector); files over 65535 have 10-byte sector headers.
 */
class DiskArchives(dir: File) : Js5Archives() {
    private val data = RandomAccessFile(File(dir, "main_file_cache.dat2"), "r")
    private val indexes = HashMap<Int, RandomAccessFile>()

    init {
        for (i in 0..255) {
            val file = File(dir, "main_file_cache.idx$i")
            if (file.isFile) indexes[i] = RandomAccessFile(file, "r")
        }
        if (!indexes.containsKey(255)) throw IllegalArgumentException("$dir has no main_file_cache.idx255")
    }

    override val archiveCount: Int = (indexes[255]!!.length() / 6).toInt()

    override fun container(index: Int, group: Int): ByteArray? {
        val stored = read(index, group) ?: return null
        return if (index == 255) stored else stored.copyOf(containerLength(stored))
    }

    @Synchronized
    private fun read(index: Int, file: Int): ByteArray? {
        val idx = indexes[index] ?: return null
        if (idx.length() < file * 6L + 6) return null
        val entry = ByteArray(6)
        idx.seek(file * 6L)
        idx.readFully(entry)
        val size = ((entry[0].toInt() and 0xff) shl 16) or ((entry[1].toInt() and 0xff) shl 8) or (entry[2].toInt() and 0xff)
        var sector = ((entry[3].toInt() and 0xff) shl 16) or ((entry[4].toInt() and 0xff) shl 8) or (entry[5].toInt() and 0xff)
        if (size <= 0 || sector <= 0) return null
        val out = ByteArray(size)
        val extended = file > 0xffff
        val headerSize = if (extended) 10 else 8
        val sectorBytes = ByteArray(SECTOR)
        var read = 0
        var chunk = 0
        while (read < size) {
            if (sector <= 0 || sector.toLong() * SECTOR >= data.length()) return null
            val payload = minOf(size - read, SECTOR - headerSize)
            data.seek(sector.toLong() * SECTOR)
            data.readFully(sectorBytes, 0, headerSize + payload)
            val h = In(sectorBytes)
            val storedFile = if (extended) h.g4() else h.g2()
            val storedChunk = h.g2()
            val next = (h.g2() shl 8) or h.g1()
            val storedIndex = h.g1()
            if (storedFile != file || storedChunk != chunk || storedIndex != index) return null
            System.arraycopy(sectorBytes, headerSize, out, read, payload)
            read += payload
            sector = next
            chunk++
        }
        return out
    }

    private companion object {
        const val SECTOR = 520
    }
}

/**
 * A cache of the stand-in's own making, for running the client without the game's files: a
 * reference table for each of the archives the loading stages create (0 to 36), and the few groups
 * that the stages wait for or look up by name, each empty or blank (a blank sprite for art).
 */
class MadeArchives(spawnX: Int, spawnY: Int) : Js5Archives() {
    private class Group(val id: Int, val name: String?, val data: ByteArray, val files: IntArray = intArrayOf(0))

    private val groups = HashMap<Int, MutableList<Group>>()
    private val containers = HashMap<Long, ByteArray>()

    override val archiveCount: Int = 37

    init {
        val empty = byteArrayOf(0)
        // DEFAULTS (28): the files DefaultsFile names (1 to 8), each read as a list of opcodes
        // that the 0 ends at once.
        for (id in 1..8) add(28, id, null, empty)
        // HUFFMAN (10): the "huffman" group, one code length per byte value; all 8 bits long.
        add(10, 0, "huffman", ByteArray(256) { 8 })
        // GAME_TIPS (33): one group.
        add(33, 0, null, empty)
        // The fonts FontManager looks up by name: metrics (13) and art (32, 34; and SPRITES, 8).
        val fonts = listOf("p11_full", "p12_full", "b12_full")
        val fontArt = blankSprite(256)
        for ((i, font) in fonts.withIndex()) {
            add(13, i, font, BLANK_FONT_METRICS)
            add(32, i, font, fontArt)
            add(34, i, font, fontArt)
        }
        // SPRITES (8): the static media StaticMedia looks up by name, and the fonts; blank, each with
        // the frames the client indexes (the click cross 8: four yellow, four red; the map dots 6;
        // the map flag 2).
        val sprites = fonts + listOf(
            "headicons_pk", "headicons_prayer", "hint_headicons", "hint_mapmarkers", "mapflag", "cross",
            "mapdots", "name_icons", "floorshadows", "compass", "otherlevel", "hint_mapedge",
        )
        for ((i, sprite) in sprites.withIndex()) add(8, i, sprite, if (sprite in fonts) fontArt else blankSprite(when (sprite) { "cross" -> 8; "mapdots" -> 6; "mapflag" -> 2; else -> 1 }))
        // and the minimap's mask (Component.addInteractiveSprite: the map draws on each row's opaque
        // run), a square of MINIMAP_SIZE all of palette entry 1, after the named sprites.
        add(8, sprites.size, null, Out().p1(0).bytes(ByteArray(MINIMAP_SIZE * MINIMAP_SIZE) { 1 }).p3(0xffffff)
            .p2(MINIMAP_SIZE).p2(MINIMAP_SIZE).p1(1).p2(0).p2(0).p2(MINIMAP_SIZE).p2(MINIMAP_SIZE).p2(1).toByteArray())
        addInterfaces()
        // and the game window (746) that the orbit HUD joins (OrbitHud), for --top 746: its root
        // (0, a container the size of the screen), and the modal slot (8, as in GAME_TOP) holding
        // the game view (1) and its minimap (190, content type 1338: a sprite component of that
        // mask's size, 8 pixels in from the window's top right; after the game view, so drawn
        // over it).
        val root = ByteArray(128).also { it[12] = 1; it[13] = 1; it[16] = -1; it[17] = -1 }
        val minimap = Out().p1(0).p1(5).p2(1338).p2(8).p2(8).p2(MINIMAP_SIZE).p2(MINIMAP_SIZE).p1(0).p1(0).p1(2).p1(0).p2(MODAL_SLOT).p1(0)
            .p4(sprites.size).bytes(ByteArray(128)).toByteArray()
        add(3, 746, null, files(root, textComponent(GAME_WINDOW, byteArrayOf(0), MODAL_SLOT), modalSlot(), minimap), intArrayOf(0, 1, MODAL_SLOT, 190))
        addWindow()
        addWorld()
        // MATERIAL (26): the material table (MaterialTypeList.load), a count of 0.
        add(26, 0, null, ByteArray(2))
        // WORLD_MAP (23): the "details" group the world map's areas are listed in; its one file
        // an area with empty names, coordinates 0, not shown and no placements (WorldMapElement.list).
        add(23, 0, "details", ByteArray(14))
        // SOUND_EFFECT (4), MUSIC (6), SOUND_MIDI (15): the effect, the song and its patch that the
        // game connection plays after the world login (Sounds).
        add(4, Sounds.ID, null, Sounds.EFFECT)
        add(6, Sounds.ID, null, Sounds.SONG)
        add(15, Sounds.ID, null, Sounds.PATCH)
        addNativeLibraries()
        addMapSquares(spawnX, spawnY)
        // CUTSCENE (35): the one cutscene the game connection plays (Cutscene).
        add(35, Cutscene.ID, null, Cutscene.file(spawnX, spawnY))
        for (index in 0 until archiveCount) {
            val list = groups[index] ?: mutableListOf()
            for (group in list) containers[key(index, group.id)] = pack(group.data)
            containers[key(255, index)] = pack(referenceTable(list))
        }
    }

    /**
     * NATIVE_LIBRARY (30): the stand-ins for the native libraries the OpenGL toolkit loads
     * (stubs/belrebex/native, stubs/prinevio/native), each a group named after this platform's file
     * name for it, as NativeLibraryLoader looks it up. The build compiles them to the classpath
     * resources stubs/native/<file name>; a library not built is not served.
     */
    private fun addNativeLibraries() {
        for ((i, library) in listOf("belrebex", "prinevio").withIndex()) {
            val fileName = System.mapLibraryName(library)
            val data = MadeArchives::class.java.getResourceAsStream("/stubs/native/$fileName")?.use { it.readBytes() } ?: continue
            add(30, i, fileName, data)
        }
    }

    private fun add(index: Int, id: Int, name: String?, data: ByteArray, files: IntArray = intArrayOf(0)) {
        groups.getOrPut(index) { mutableListOf() }.add(Group(id, name, data, files))
    }

    /**
     * Several files in one group as Js5ResourceProvider.unpack splits them: the files, then one
     * chunk's table (each file's size less the one before it), then the chunk count, 1.
     */
    private fun files(vararg files: ByteArray): ByteArray {
        val out = Out()
        files.forEach { out.bytes(it) }
        var last = 0
        for (file in files) { out.p4(file.size - last); last = file.size }
        return out.p1(1).toByteArray()
    }

    /**
     * The world's NPC, location and ground item (GameConnection sends the NPC and the item; the
     * location stands in its map square, addMapSquares): MODEL (7) groups 0 to 2, a box each in
     * Mesh.fromResource's layout; NPC (18) type [NPC_TYPE] with its name, two options, box 0 and combat level 2;
     * LOC (16) type [LOC_TYPE] (shape 10, a centrepiece, of box 1) with its name and one option;
     * OBJ (19) item [ITEM_TYPE] with its name and box 2 (its ground options the client's
     * defaults), the one item, so the item count (ItemTypeList.totalItemCount) counts one group.
     * Each type is its opcode list (ending with 0) as the type's decodeOpcode reads it.
     */
    private fun addWorld() {
        add(7, 0, null, box(100, 360, 43 shl 10 or (5 shl 7) or 70))
        add(7, 1, null, box(220, 300, 7 shl 10 or (4 shl 7) or 45))
        add(7, 2, null, box(70, 100, 10 shl 10 or (6 shl 7) or 80))
        add(18, NPC_TYPE, null, Out().p1(1).p1(1).p2(0).p1(2).str("Guard").p1(30).str("Talk-to").p1(31).str("Attack").p1(95).p2(2).p1(0).toByteArray())
        add(16, LOC_TYPE, null, Out().p1(1).p1(1).p1(10).p1(1).p2(1).p1(2).str("Crate").p1(30).str("Search").p1(0).toByteArray())
        add(19, ITEM_TYPE, null, Out().p1(1).p2(2).p1(2).str("Parcel").p1(0).toByteArray())
    }

    /**
     * A box [half] units from its centre to each side and [height] high (up is negative y), all
     * faces of one HSL [colour]: 8 vertices (bit 0 east, bit 1 north, bit 2 the top) and 12
     * triangles, each wound the same way seen from outside; no textures.
     */
    private fun box(half: Int, height: Int, colour: Int): ByteArray {
        val out = Out().p1(13).p2(8).p2(12).p1(0)
        for (i in 0 until 8) out.p2(if (i and 1 != 0) half else -half)
        for (i in 0 until 8) out.p2(if (i and 4 != 0) -height else 0)
        for (i in 0 until 8) out.p2(if (i and 2 != 0) half else -half)
        out.bytes(ByteArray(2 * 8))
        val faces = intArrayOf(4, 7, 6, 4, 5, 7, 0, 2, 3, 0, 3, 1, 0, 1, 5, 0, 5, 4, 2, 7, 3, 2, 6, 7, 0, 4, 6, 0, 6, 2, 1, 3, 7, 1, 7, 5)
        for (corner in 0 until 3) for (face in 0 until 12) out.p2(faces[face * 3 + corner])
        out.bytes(ByteArray(3 * 12))
        repeat(12) { out.p2(colour) }
        repeat(12) { out.p1(-1) }
        repeat(12) { out.p2(-1) }
        return out.toByteArray()
    }

    /**
     * CONFIG (2) group 1, the underlays (FluTypeList): two types, 0 a plain green and 1 a sand
     * (opcode 1, the rgb colour, then the 0 that ends it). MAPS (5): for the 3x3 squares around the
     * spawn point, flat terrain whose plane-0 tiles have underlay 1 (the green) but for a path of
     * underlay 2 (the sand) along each 8-tile chunk's west and south edges, and no locations. The
     * terrain file is MapLoader.decodeTerrain's layout: per plane, x and y (y innermost) a tile's
     * opcode list that a 0 ends, here 4 (underlay) and its id on plane 0 and nothing on the planes
     * above. The square of the world's location ([LOC_AT] from the spawn point) lists it in the
     * locations file that SceneGraph.decodeLocMapClient reads: the type id less the last one (from
     * -1), then per placement the packed plane, x and y in the square less the last one, plus 1,
     * and the shape and rotation byte; a 0 ends the placements, another the file.
     */
    private fun addMapSquares(spawnX: Int, spawnY: Int) {
        val locX = spawnX + LOC_AT[0]
        val locY = spawnY + LOC_AT[1]
        val locs = Out().p1(LOC_TYPE + 1).p2(32768 + ((locX and 63) shl 6 or (locY and 63)) + 1).p1(10 shl 2).p1(0).p1(0).toByteArray()
        add(2, 1, null, files(Out().p1(1).p3(0x4a7a2e).p1(0).toByteArray(), Out().p1(1).p3(0xb09c6c).p1(0).toByteArray()), intArrayOf(0, 1))
        val terrain = Out()
        for (x in 0 until 64) for (y in 0 until 64) terrain.p1(4).p1(if (x and 7 == 0 || y and 7 == 0) 2 else 1).p1(0)
        val map = terrain.bytes(ByteArray(3 * 64 * 64)).toByteArray()
        var mapGroup = 0
        for (rx in (spawnX shr 6) - 1..(spawnX shr 6) + 1) {
            for (ry in (spawnY shr 6) - 1..(spawnY shr 6) + 1) {
                add(5, mapGroup++, "m${rx}_$ry", map)
                add(5, mapGroup++, "l${rx}_$ry", if (rx == locX shr 6 && ry == locY shr 6) locs else byteArrayOf(0))
            }
        }
    }

    /**
     * INTERFACE (3): the login and lobby interfaces the client looks up by name, and the game's
     * top-level interface (group [GAME_TOP]) that GameConnection opens with IF_OPENTOP. Each is one
     * text component filling the window whose onLoad hook runs client script [ONLOAD_SCRIPT] with
     * the interface's name; CLIENTSCRIPTS (12) holds that script. The game draws its scene only
     * inside a GAME_WINDOW component of the open interfaces, so the game top's component is one,
     * in the game top's modal slot; its last component draws the stand-in's cutscene fade over them
     * (Cutscene.FADE_COMPONENT).
     */
    private fun addInterfaces() {
        for ((id, name) in listOf(0 to "loginscreen", 1 to "lobbyscreen", GAME_TOP to "gamescreen")) {
            val onLoad = Out().p1(2).p1(0).p4(ONLOAD_SCRIPT).p1(1).str(name).toByteArray()
            if (id != GAME_TOP) add(3, id, name, textComponent(0, onLoad))
            else add(3, id, null, files(textComponent(GAME_WINDOW, onLoad, MODAL_SLOT), modalSlot(), Cutscene.FADE_COMPONENT), intArrayOf(0, MODAL_SLOT, MODAL_SLOT + 1))
        }
        add(12, ONLOAD_SCRIPT, null, onLoadScript())
    }

    /**
     * The options window 742 that the client's own screens (PluginManagerScreen, XpTrackerScreen,
     * LootTrackerScreen over ClientPage) open as a modal and fill: the root (0, 501 wide, centred;
     * the screens set its height), a filled background (1), the body (2, below the 29-pixel title
     * bar, which the screens fill with their rows), the close button (14, a filled square at the
     * top right, to which the screens give the option), the title (15, text), and the dropdown
     * popup (16, hidden, a root placed by ClientPage.Popup) with its rows (21, inside its 1-pixel
     * border) and its scroll layer (22, hidden).
     */
    private fun addWindow() {
        val window = listOf(
            0 to component(0, 0, 0, 501, 334, 0x00000101),
            1 to component(3, 0, 0, 0, 0, 0x01010000, 0, data = Out().p4(0x3e3529).p1(1).p1(0).toByteArray()),
            2 to component(0, 0, 29, 501, 305, 0, 0),
            14 to component(3, 477, 6, 16, 16, 0, 0, data = Out().p4(0x5f5b52).p1(1).p1(0).toByteArray()),
            15 to component(4, 0, 0, 501, 29, 0, 0, data = PLAIN_TEXT),
            16 to component(0, 0, 0, 0, 0, 0, hidden = true),
            21 to component(0, 1, 1, 2, 2, 0x01010000, 16),
            22 to component(0, 0, 0, 0, 0, 0, 16, hidden = true),
        )
        add(3, 742, null, files(*window.map { it.second }.toTypedArray()), window.map { it.first }.toIntArray())
    }

    /**
     * A text component filling its [parent] (see [component]): the [contentType] (the game top's
     * is GAME_WINDOW, the component the client draws the game's scene in), the text block (font 0,
     * no text, centred, white, up to 0 lines) and the [onLoad] hook.
     */
    private fun textComponent(contentType: Int, onLoad: ByteArray, parent: Int = 65535): ByteArray =
        component(4, 0, 0, 0, 0, 0x01010000, parent, data = PLAIN_TEXT, contentType = contentType, onLoad = onLoad)

    /**
     * The modal slot the client's own screens open their window in (ClientPage's users: 8 of any
     * base window but 548), a root container the size of the screen. The game view is in it: the
     * client redraws a top-level component's area each frame only when it holds the game view.
     */
    private fun modalSlot(): ByteArray = component(0, 0, 0, 0, 0, 0x01010000)

    /**
     * A component as Component.decode reads it (format 1): [type] (0 container, 3 figure, 4 text),
     * the [contentType], position and size, their four [modes] a byte each (width, height, x, y;
     * 0 absolute, 1 the parent's less the size or centred), the [parent] (65535 none), the hidden
     * flag, the [data] its type reads (a container's scroll size, 0), no events, key triggers,
     * options or params, the [onLoad] hook (its argument count, then per argument a type byte, 0
     * int, 1 string, and the value), and the other 20 hooks and 5 trigger lists empty.
     */
    private fun component(type: Int, x: Int, y: Int, width: Int, height: Int, modes: Int, parent: Int = 65535, hidden: Boolean = false,
                          data: ByteArray = ByteArray(4), contentType: Int = 0, onLoad: ByteArray = byteArrayOf(0)): ByteArray =
        Out().p1(1).p1(type).p2(contentType).p2(x).p2(y).p2(width).p2(height).p4(modes).p2(parent).p1(if (hidden) 1 else 0)
            .bytes(data).p3(0).p1(0).str("").p1(0).str("").p1(0).p1(0).p1(0).str("").p2(65535).p1(0).p1(0)
            .bytes(onLoad).bytes(ByteArray(25)).toByteArray()

    /**
     * The onLoad script in the layout CS2Script.decode reads (six local and argument counts, the
     * instruction count, each opcode with its operand, no switch tables): it sets the component's
     * text to its interface's name (string argument 0) and laid-out size, then writes the text it
     * reads back to the console (WRITECONSOLE prints it on the client's standard output).
     */
    private fun onLoadScript(): ByteArray {
        val code = listOf(
            20 to 0, // PUSH_STRING_LOCAL 0: the name
            3 to " ", 193 to 0, 578 to 0, 3 to "x", 194 to 0, 578 to 0, // " ", CC_GETWIDTH, TOSTRING, "x", CC_GETHEIGHT, TOSTRING
            22 to 5, 102 to 0, // JOIN_STRING 5, CC_SETTEXT
            201 to 0, 729 to 0, 13 to 0, // CC_GETTEXT, WRITECONSOLE, RETURN
        )
        val out = Out().p2(0).p2(1).p2(0).p2(0).p2(1).p2(0).p4(code.size)
        for ((op, operand) in code) if (operand is String) out.p2(op).str(operand) else out.p2(op).p4(operand as Int)
        return out.p1(0).toByteArray()
    }

    private fun add(index: Int, id: Int, name: String?, data: ByteArray) {
        groups.getOrPut(index) { mutableListOf() }.add(Group(id, name, data))
    }

    private fun key(index: Int, group: Int): Long = (index.toLong() shl 32) or (group.toLong() and 0xffffffffL)

    override fun container(index: Int, group: Int): ByteArray? = containers[key(index, group)]

    /**
     * A reference table as Js5MasterIndex reads it, protocol 6: the version, flags (1 when names
     * are given), group count and id deltas, name hashes, CRCs, versions, file counts, file id
     * deltas, file name hashes. Each file is named "" (hash 0).
     */
    private fun referenceTable(list: List<Group>): ByteArray {
        val sorted = list.sortedBy { it.id }
        val named = sorted.any { it.name != null }
        val out = Out().p1(6).p4(VERSION).p1(if (named) 1 else 0).p2(sorted.size)
        var last = 0
        for (g in sorted) { out.p2(g.id - last); last = g.id }
        if (named) for (g in sorted) out.p4(nameHash(g.name ?: ""))
        for (g in sorted) out.p4(CRC32().apply { update(pack(g.data)) }.value.toInt())
        for (g in sorted) out.p4(VERSION)
        for (g in sorted) out.p2(g.files.size)
        for (g in sorted) { var lastFile = 0; for (f in g.files) { out.p2(f - lastFile); lastFile = f } }
        if (named) for (g in sorted) repeat(g.files.size) { out.p4(0) }
        return out.toByteArray()
    }

    companion object {
        const val VERSION = 1

        /** The game's top-level interface and the interfaces' onLoad script (see addInterfaces). */
        const val GAME_TOP = 2
        const val ONLOAD_SCRIPT = 0

        /** The world's NPC, location and item types (addWorld), and the tiles of the NPC, location and item from the spawn point. */
        const val NPC_TYPE = 0
        const val LOC_TYPE = 0
        const val ITEM_TYPE = 0
        val NPC_AT = intArrayOf(0, 2)
        val LOC_AT = intArrayOf(2, 3)
        val ITEM_AT = intArrayOf(-2, 2)

        /** The modal slot of the game windows (see modalSlot). */
        const val MODAL_SLOT = 8

        /** A text component's block: font 0, no text, centred, white, up to 0 lines. */
        private val PLAIN_TEXT = Out().p2(0).str("").p1(0).p1(1).p1(1).p1(0).p4(0xffffff).p1(0).p1(0).toByteArray()

        /** The side of the game window 746's minimap (component 190) and of its mask sprite. */
        const val MINIMAP_SIZE = 152

        /** ComponentContentType.GAME_WINDOW. */
        const val GAME_WINDOW = 1337

        /** The name hash the reference tables store (Js5MasterIndex.nameHash). */
        fun nameHash(name: String): Int {
            var hash = 0
            for (c in name.lowercase()) hash = (hash shl 5) - hash + c.code
            return hash
        }

        /**
         * A blank sprite in the client's indexed sprite format (SpriteDataProvider.load): [frames]
         * frames of 1x1, palette index 0 (transparent). The pixel data from the start: per frame a
         * flags byte and its palette indexes; at the end the largest width and height (2 bytes
         * each), the palette size less one (1 byte), the x and y offsets, widths and heights
         * (2 bytes each per frame), and the frame count (2 bytes).
         */
        fun blankSprite(frames: Int): ByteArray {
            val out = Out()
            repeat(frames) { out.p1(0).p1(0) }
            out.p2(1).p2(1).p1(0)
            repeat(frames) { out.p2(0) }
            repeat(frames) { out.p2(0) }
            repeat(frames) { out.p2(1) }
            repeat(frames) { out.p2(1) }
            return out.p2(frames).toByteArray()
        }

        /**
         * Blank font metrics in the layout FontMetrics reads: version 0, no kerning, an advance of
         * 1 for each of the 256 glyphs, the line height, then the space above and below the
         * baseline.
         */
        val BLANK_FONT_METRICS: ByteArray = Out().p1(0).p1(0).bytes(ByteArray(256) { 1 }).p1(12).p1(10).p1(2).toByteArray()
    }
}
