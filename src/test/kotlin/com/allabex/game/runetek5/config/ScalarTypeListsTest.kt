package com.allabex.game.runetek5.config

import com.allabex.game.runetek5.config.enumtype.EnumTypeList
import com.allabex.game.runetek5.config.param.ParamTypeList
import com.allabex.game.runetek5.config.struct.StructTypeList
import com.allabex.game.runetek5.config.varp.VarpTypeList
import com.allabex.game.runetek5.config.varp.VarpbitTypeList
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame

/** The value types (enums, params, structs, vars) decode from archive bytes as the client's lists read them. */
class ScalarTypeListsTest {
    @Test
    fun `enums, params, structs and vars decode from the config archive`() {
        // Enum 258 is file 2 of group 1 in the enum archive: int keys to string outputs.
        val enums = EnumTypeList(memoryArchive(mapOf(1 to mapOf(
            2 to bytes(1, 'i'.code, 2, 's'.code, 3, "none", 5, 2 to 2, 7 to 4, "seven", 9 to 4, "nine", 0),
            3 to bytes(4, 42 to 4, 6, 1 to 2, 5 to 4, 11 to 4, 0),
        ))))
        // Enum ids are group * 256 + file.
        val e = enums.list(258)
        assertEquals("seven", e.getStringValue(7))
        // 8 is not a key, so the result is opcode 3's default "none".
        assertEquals("none", e.getStringValue(8))
        assertEquals("nine", e.getString(9))
        assertContentEquals(intArrayOf(9), e.getValueReferences("nine"))
        // A second lookup returns the same cached instance.
        assertSame(e, enums.list(258))
        // Enum 259 is file 3 of group 1, and its key 5 maps to 11.
        assertEquals(11, enums.list(259).getIntValue(5))
        // 6 is not a key, so the result is opcode 4's default 42.
        assertEquals(42, enums.list(259).getIntValue(6))

        // Params, structs and varps live in the config archive, in groups 11, 26 and 16.
        val config = memoryArchive(mapOf(
            SharedConfigsType.PARAMS.id to mapOf(0 to bytes(1, 's'.code, 5, "title", 4, 0), 1 to bytes(2, 77 to 4, 0)),
            SharedConfigsType.STRUCTS.id to mapOf(0 to bytes(249, 2, 0, 500 to 3, 123 to 4, 1, 501 to 3, "text", 0)),
            SharedConfigsType.VARS.id to mapOf(3 to bytes(5, 17 to 2, 0)),
        ))
        val params = ParamTypeList(config)
        assertEquals(true, params.list(0).isString)
        assertEquals("title", params.list(0).defaultString)
        // Opcode 4 marks the param as kept, so autoDisable is false.
        assertFalse(params.list(0).autoDisable)
        assertEquals(77, params.list(1).defaultInt)
        val struct = StructTypeList(config).getStruct(0)
        // Opcode 249 gives a count, then for each entry a 3-byte key and a type byte (0 int, 1
        // string) before the value.
        assertEquals(123, struct.getInteger(500, -1))
        assertEquals("text", struct.getString(501, ""))
        // Key 502 is absent, so the default is returned.
        assertEquals(-1, struct.getInteger(502, -1))
        assertEquals(17, VarpTypeList(config).list(3).clientCode)

        // Varbit 1025 is file 1 of group 1 in the varbit archive: varp 300, bits 4 to 7.
        val varbit = VarpbitTypeList(memoryArchive(mapOf(1 to mapOf(1 to bytes(1, 300 to 2, 4, 7, 0))))).list(1025)
        assertEquals(listOf(300, 4, 7), listOf(varbit.configIndex, varbit.startBit, varbit.endBit))
    }
}
