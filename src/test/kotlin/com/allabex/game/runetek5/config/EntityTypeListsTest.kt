/*
 * Builds each entity type list over in-memory archives made with memoryArchive and bytes, then
 * reads types by id through list and checks the decoded fields. Objects pass through ItemTypeList,
 * where a ParamTypeList decides which params survive free worlds. NPCs and locations choose their
 * alternate forms through the vars stub below, and sequences are addressed by group and file.
 */
package com.allabex.game.runetek5.config

import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.config.item.ItemTypeList
import com.allabex.game.runetek5.config.npc.NpcTypeList
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.config.param.ParamTypeList
import com.allabex.game.runetek5.config.sequence.SeqTypeList
import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.vardomain.VarDomain
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Objects, NPCs, locations and sequences decode from their archives as the client's lists read them. */
class EntityTypeListsTest {
    /**
     * A single group holding one file of just a 0 byte, passed wherever a list needs an archive
     * that the test doesn't use.
     */
    private val empty = memoryArchive(mapOf(0 to mapOf(0 to bytes(0))))
    /**
     * Varp 5 reads 1, every other varp reads 0 and every varbit reads 0; these values select the
     * alternate forms below.
     */
    private val vars = object : VarDomain {
        override fun getVarValue(varId: Int) = if (varId == 5) 1 else 0
        override fun getVarBitValue(varbitId: Int) = 0
    }

    @Test
    fun `objects decode, notes copy their real item, and members objects lose their extras on free worlds`() {
        val objs = memoryArchive(mapOf(0 to mapOf(
            0 to bytes(1, 1234 to 2, 2, "Sword", 12, 500 to 4, 16, 35, "Wield", 249, 2, 0, 9 to 3, 3 to 4, 0, 10 to 3, 4 to 4, 0),
            1 to bytes(1, 77 to 2, 0),
            2 to bytes(97, 0 to 2, 98, 1 to 2, 0), // the noted sword: real item 0 drawn as template 1
        )))
        val items = ItemTypeList(Game.RUNESCAPE, Language.ENGLISH, ParamTypeList(empty), objs, empty)
        val sword = items.list(0)
        assertEquals("Sword", sword.name)
        assertEquals(listOf(1234, 500), listOf(sword.modelId, sword.value))
        assertEquals("Wield", sword.inventoryActions!![0])
        // Only slot 0 is written in the bytes, so the decoder itself supplies "Drop" in slot 4.
        assertEquals("Drop", sword.inventoryActions!![4])
        // The opcode 249 block holds two entries, each a 0 byte, a 3-byte key and a 4-byte value,
        // so key 9 maps to 3 and key 10 maps to 4.
        assertEquals(3, sword.getCs2Integer(9, -1))
        val note = items.list(2)
        // The name and value come from real item 0 and the model 77 from template 1, while
        // stackable reads 1 for the note.
        assertEquals(listOf<Any?>("Sword", 77, 1, 500), listOf(note.name, note.modelId, note.stackable, note.value))

        // Param 10 is marked to stay on free worlds (opcode 4); param 9 is dropped there.
        val params = ParamTypeList(memoryArchive(mapOf(SharedConfigsType.PARAMS.id to mapOf(10 to bytes(4, 0)))))
        // A new list is built so the flag is already set before object 0 is first read from it.
        val free = ItemTypeList(Game.RUNESCAPE, Language.ENGLISH, params, objs, empty).apply { isMember = false }.list(0)
        assertNull(free.inventoryActions!![0])
        assertEquals(listOf(-1, 4), listOf(free.getCs2Integer(9, -1), free.getCs2Integer(10, -1)))
    }

    @Test
    fun `npcs and locations decode and follow their var to another form`() {
        // NPC 3 (group 0, file 3) turns into NPC 4 when varp 5 is 1.
        val npcs = NpcTypeList(Game.RUNESCAPE, Language.ENGLISH, memoryArchive(mapOf(0 to mapOf(
            3 to bytes(1, 1, 900 to 2, 2, "Guard", 12, 2, 30, "Talk-to", 95, 21 to 2, 106, 65535 to 2, 5 to 2, 1, 65535 to 2, 4 to 2, 0),
            4 to bytes(2, "Captain", 0),
            // NPC 5 has no form for varp 6's value 0, so it takes its fallback form, NPC 4 (opcode 118).
            5 to bytes(118, 65535 to 2, 6 to 2, 4 to 2, 0, 65535 to 2, 0),
        ))), empty)
        val guard = npcs.list(3)
        assertEquals(listOf<Any?>("Guard", 2, 21, "Talk-to"), listOf(guard.name, guard.size, guard.combatLevel, guard.actions!![0]))
        assertContentEquals(intArrayOf(900), guard.modelIds)
        // Opcode 106 reads no varbit (65535), varp 5 and the forms [65535, 4]; varp 5 reads 1, so
        // index 1 selects NPC 4.
        assertEquals("Captain", guard.getMultiNpc(vars)!!.name)
        assertEquals("Captain", npcs.list(5).getMultiNpc(vars)!!.name)

        val locs = ObjectTypeList(Game.RUNESCAPE, Language.ENGLISH, memoryArchive(mapOf(0 to mapOf(
            7 to bytes(1, 1, 10, 1, 55 to 2, 2, "Door", 14, 1, 15, 2, 30, "Open", 77, 65535 to 2, 5 to 2, 1, 32767 to 2, 8 to 2, 0),
            8 to bytes(2, "Open door", 17, 0),
        ))), empty)
        val door = locs.list(7)
        assertEquals(listOf<Any?>("Door", 1, 2, "Open", 1), listOf(door.name, door.sizeX, door.sizeY, door.actions!![0], door.hasActions))
        // No opcode in the door's bytes sets this, so the 2 comes from the decoder, while loc 8's
        // opcode 17 brings it to 0.
        assertEquals(2, door.blocksMovement)
        // Opcode 77 reads varp 5 and the forms [32767, 8], so varp 5 = 1 picks loc 8.
        assertEquals("Open door", door.getMultiLoc(vars)!!.name)
        assertEquals(0, locs.list(8).blocksMovement)
    }

    @Test
    fun `sequences decode their frames and durations`() {
        val seqs = SeqTypeList(memoryArchive(mapOf(1 to mapOf(2 to bytes(
            1, 2 to 2, 4 to 2, 6 to 2, 10 to 2, 11 to 2, 3 to 2, 3 to 2, 3, 1, 7, 5, 8, 0,
        )))), empty, empty)
        // Id 130 reaches group 1 file 2, so this list packs 128 ids per group (128 + 2).
        val seq = seqs.list(130) // group 1, file 2
        assertContentEquals(intArrayOf(4, 6), seq.durations)
        // Each frame joins a high short to a low short from the opcode 1 block: (3 shl 16) or 10 =
        // 0x3000a.
        assertContentEquals(intArrayOf(0x3000a, 0x3000b), seq.frames)
        // Priority 8 is opcode 5's byte; no opcode here writes the two 2s.
        assertEquals(listOf(8, 2, 2), listOf(seq.priority, seq.interruptType, seq.moveType))
    }
}
