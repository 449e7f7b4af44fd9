/*
 * Defines a fixed set of shader variable types, each an instance of ShaderVariableType that
 * carries only an integer id. All instances are created once as companion-object constants when
 * the class is first initialized, and getAll collects them into a 125-element array. Array
 * position follows the numeric suffix of the TYPE_ names, with ARRAY, FLOAT, the vectors, the
 * matrices and BOOL filling the positions no suffix covers. A value's array position and its id
 * are therefore unrelated numbers. The class defines no equals, so two instances match only by
 * reference unless callers compare ids.
 */
package com.allabex.game.runetek5.graphics.shader

/**
 * A plain class rather than an enum, so it has no ordinal, no valueOf and no generated values().
 * getAll takes the place of values(), and id takes the place of any ordinal.
 */
class ShaderVariableType {
    @JvmField
    val id: Int

    /**
     * The constructor is public, so code outside the companion can create more instances with any
     * id. Such an instance is never part of getAll. It is also not equal to a constant that has
     * the same id, because equality falls back to reference identity.
     */
    constructor(id: Int) {
        this.id = id
    }

    /**
     * Kotlin initializes these constants in declaration order during static initialization, once
     * per class loader. The ids are spread over 0 to 124 in no sorted order. Code that maps an id
     * back to a constant has to search or build its own table, because getAll is not indexed by
     * id.
     */
    companion object {
        /**
         * The named constants at the top hold positions inside the TYPE_ numbering: ARRAY is at 2
         * in getAll, FLOAT, VEC2, VEC3 and VEC4 at 24 to 27, and BOOL at 70.
         */
        @JvmField
        val ARRAY = ShaderVariableType(109)
        @JvmField
        val FLOAT = ShaderVariableType(81)
        @JvmField
        val VEC2 = ShaderVariableType(10)
        @JvmField
        val VEC3 = ShaderVariableType(54)
        @JvmField
        val VEC4 = ShaderVariableType(95)
        @JvmField
        val MAT4X2 = ShaderVariableType(94)
        @JvmField
        val MAT4X4 = ShaderVariableType(16)
        @JvmField
        val BOOL = ShaderVariableType(8)

        /**
         * TYPE_00 to TYPE_23 fill positions 0 to 23 of getAll, with ARRAY at position 2. As an
         * example, TYPE_00 is at position 0 but carries id 29.
         */
        @JvmField
        val TYPE_00 = ShaderVariableType(29)
        @JvmField
        val TYPE_01 = ShaderVariableType(63)
        @JvmField
        val TYPE_03 = ShaderVariableType(89)
        @JvmField
        val TYPE_04 = ShaderVariableType(25)
        @JvmField
        val TYPE_05 = ShaderVariableType(98)
        @JvmField
        val TYPE_06 = ShaderVariableType(35)
        @JvmField
        val TYPE_07 = ShaderVariableType(84)
        @JvmField
        val TYPE_08 = ShaderVariableType(108)
        @JvmField
        val TYPE_09 = ShaderVariableType(114)
        @JvmField
        val TYPE_10 = ShaderVariableType(112)
        @JvmField
        val TYPE_11 = ShaderVariableType(77)
        @JvmField
        val TYPE_12 = ShaderVariableType(100)
        @JvmField
        val TYPE_13 = ShaderVariableType(82)
        @JvmField
        val TYPE_14 = ShaderVariableType(55)
        @JvmField
        val TYPE_15 = ShaderVariableType(67)
        @JvmField
        val TYPE_16 = ShaderVariableType(40)
        @JvmField
        val TYPE_17 = ShaderVariableType(107)
        @JvmField
        val TYPE_18 = ShaderVariableType(105)
        @JvmField
        val TYPE_19 = ShaderVariableType(46)
        @JvmField
        val TYPE_20 = ShaderVariableType(45)
        @JvmField
        val TYPE_21 = ShaderVariableType(27)
        @JvmField
        val TYPE_22 = ShaderVariableType(33)
        @JvmField
        val TYPE_23 = ShaderVariableType(111)
        /**
         * The sixteen matrix constants, MAT1X1 through MAT4X4, fill positions 28 to 43 of getAll
         * in row-then-column order. MAT4X2 and MAT4X4 are declared near the top, but getAll still
         * places them at 41 and 43. As an example, MAT2X1 is at position 32 with id 0.
         */
        @JvmField
        val MAT1X1 = ShaderVariableType(32)
        @JvmField
        val MAT1X2 = ShaderVariableType(80)
        @JvmField
        val MAT1X3 = ShaderVariableType(26)
        @JvmField
        val MAT1X4 = ShaderVariableType(56)
        @JvmField
        val MAT2X1 = ShaderVariableType(0)
        @JvmField
        val MAT2X2 = ShaderVariableType(34)
        @JvmField
        val MAT2X3 = ShaderVariableType(49)
        @JvmField
        val MAT2X4 = ShaderVariableType(17)
        @JvmField
        val MAT3X1 = ShaderVariableType(42)
        @JvmField
        val MAT3X2 = ShaderVariableType(41)
        @JvmField
        val MAT3X3 = ShaderVariableType(64)
        @JvmField
        val MAT3X4 = ShaderVariableType(75)
        @JvmField
        val MAT4X1 = ShaderVariableType(104)
        @JvmField
        val MAT4X3 = ShaderVariableType(5)
        /**
         * The numbering resumes at 44 here, right after the last matrix position, so each suffix
         * from this point equals the constant's position in getAll.
         */
        @JvmField
        val TYPE_44 = ShaderVariableType(103)
        @JvmField
        val TYPE_45 = ShaderVariableType(60)
        @JvmField
        val TYPE_46 = ShaderVariableType(3)
        @JvmField
        val TYPE_47 = ShaderVariableType(68)
        @JvmField
        val TYPE_48 = ShaderVariableType(118)
        @JvmField
        val TYPE_49 = ShaderVariableType(79)
        @JvmField
        val TYPE_50 = ShaderVariableType(43)
        @JvmField
        val TYPE_51 = ShaderVariableType(39)
        @JvmField
        val TYPE_52 = ShaderVariableType(6)
        @JvmField
        val TYPE_53 = ShaderVariableType(12)
        @JvmField
        val TYPE_54 = ShaderVariableType(48)
        @JvmField
        val TYPE_55 = ShaderVariableType(9)
        @JvmField
        val TYPE_56 = ShaderVariableType(93)
        @JvmField
        val TYPE_57 = ShaderVariableType(19)
        @JvmField
        val TYPE_58 = ShaderVariableType(124)
        @JvmField
        val TYPE_59 = ShaderVariableType(15)
        @JvmField
        val TYPE_60 = ShaderVariableType(50)
        @JvmField
        val TYPE_61 = ShaderVariableType(65)
        @JvmField
        val TYPE_62 = ShaderVariableType(47)
        @JvmField
        val TYPE_63 = ShaderVariableType(86)
        @JvmField
        val TYPE_64 = ShaderVariableType(102)
        @JvmField
        val TYPE_65 = ShaderVariableType(62)
        @JvmField
        val TYPE_66 = ShaderVariableType(90)
        @JvmField
        val TYPE_67 = ShaderVariableType(113)
        @JvmField
        val TYPE_68 = ShaderVariableType(88)
        @JvmField
        val TYPE_69 = ShaderVariableType(22)
        /**
         * No TYPE_70 exists because BOOL holds position 70 in getAll. The TYPE_ suffixes continue
         * from 71 and run up to 124, the last position.
         */
        @JvmField
        val TYPE_71 = ShaderVariableType(36)
        @JvmField
        val TYPE_72 = ShaderVariableType(61)
        @JvmField
        val TYPE_73 = ShaderVariableType(85)
        @JvmField
        val TYPE_74 = ShaderVariableType(44)
        @JvmField
        val TYPE_75 = ShaderVariableType(119)
        @JvmField
        val TYPE_76 = ShaderVariableType(52)
        @JvmField
        val TYPE_77 = ShaderVariableType(37)
        @JvmField
        val TYPE_78 = ShaderVariableType(101)
        @JvmField
        val TYPE_79 = ShaderVariableType(73)
        @JvmField
        val TYPE_80 = ShaderVariableType(87)
        @JvmField
        val TYPE_81 = ShaderVariableType(99)
        @JvmField
        val TYPE_82 = ShaderVariableType(96)
        @JvmField
        val TYPE_83 = ShaderVariableType(117)
        @JvmField
        val TYPE_84 = ShaderVariableType(74)
        @JvmField
        val TYPE_85 = ShaderVariableType(120)
        @JvmField
        val TYPE_86 = ShaderVariableType(83)
        @JvmField
        val TYPE_87 = ShaderVariableType(18)
        @JvmField
        val TYPE_88 = ShaderVariableType(57)
        @JvmField
        val TYPE_89 = ShaderVariableType(115)
        @JvmField
        val TYPE_90 = ShaderVariableType(92)
        @JvmField
        val TYPE_91 = ShaderVariableType(71)
        @JvmField
        val TYPE_92 = ShaderVariableType(76)
        @JvmField
        val TYPE_93 = ShaderVariableType(21)
        @JvmField
        val TYPE_94 = ShaderVariableType(38)
        @JvmField
        val TYPE_95 = ShaderVariableType(106)
        @JvmField
        val TYPE_96 = ShaderVariableType(20)
        @JvmField
        val TYPE_97 = ShaderVariableType(97)
        @JvmField
        val TYPE_98 = ShaderVariableType(13)
        @JvmField
        val TYPE_99 = ShaderVariableType(66)
        @JvmField
        val TYPE_100 = ShaderVariableType(11)
        @JvmField
        val TYPE_101 = ShaderVariableType(91)
        @JvmField
        val TYPE_102 = ShaderVariableType(31)
        @JvmField
        val TYPE_103 = ShaderVariableType(1)
        @JvmField
        val TYPE_104 = ShaderVariableType(123)
        @JvmField
        val TYPE_105 = ShaderVariableType(69)
        @JvmField
        val TYPE_106 = ShaderVariableType(14)
        @JvmField
        val TYPE_107 = ShaderVariableType(24)
        @JvmField
        val TYPE_108 = ShaderVariableType(122)
        @JvmField
        val TYPE_109 = ShaderVariableType(7)
        @JvmField
        val TYPE_110 = ShaderVariableType(59)
        @JvmField
        val TYPE_111 = ShaderVariableType(72)
        @JvmField
        val TYPE_112 = ShaderVariableType(30)
        @JvmField
        val TYPE_113 = ShaderVariableType(121)
        @JvmField
        val TYPE_114 = ShaderVariableType(23)
        @JvmField
        val TYPE_115 = ShaderVariableType(78)
        @JvmField
        val TYPE_116 = ShaderVariableType(51)
        @JvmField
        val TYPE_117 = ShaderVariableType(110)
        @JvmField
        val TYPE_118 = ShaderVariableType(28)
        @JvmField
        val TYPE_119 = ShaderVariableType(2)
        @JvmField
        val TYPE_120 = ShaderVariableType(53)
        @JvmField
        val TYPE_121 = ShaderVariableType(4)
        @JvmField
        val TYPE_122 = ShaderVariableType(70)
        @JvmField
        val TYPE_123 = ShaderVariableType(116)
        @JvmField
        val TYPE_124 = ShaderVariableType(58)

        /**
         * Builds a new array on every call, so callers can modify the result without affecting
         * other callers, though the elements are the shared singletons. Each constant appears
         * once, in 125 slots, and the order is by name suffix rather than id. For example,
         * getAll()[24] is FLOAT with id 81, and getAll()[70] is BOOL with id 8. A constant added
         * to the companion is not returned until it is also added to this list.
         */
        @JvmStatic
        fun getAll(): Array<ShaderVariableType> =
            arrayOf(
                TYPE_00, TYPE_01, ARRAY, TYPE_03, TYPE_04, TYPE_05, TYPE_06, TYPE_07, TYPE_08, TYPE_09,
                TYPE_10, TYPE_11, TYPE_12, TYPE_13, TYPE_14, TYPE_15, TYPE_16, TYPE_17, TYPE_18, TYPE_19,
                TYPE_20, TYPE_21, TYPE_22, TYPE_23, FLOAT, VEC2, VEC3, VEC4, MAT1X1, MAT1X2,
                MAT1X3, MAT1X4, MAT2X1, MAT2X2, MAT2X3, MAT2X4, MAT3X1, MAT3X2, MAT3X3, MAT3X4,
                MAT4X1, MAT4X2, MAT4X3, MAT4X4, TYPE_44, TYPE_45, TYPE_46, TYPE_47, TYPE_48, TYPE_49,
                TYPE_50, TYPE_51, TYPE_52, TYPE_53, TYPE_54, TYPE_55, TYPE_56, TYPE_57, TYPE_58, TYPE_59,
                TYPE_60, TYPE_61, TYPE_62, TYPE_63, TYPE_64, TYPE_65, TYPE_66, TYPE_67, TYPE_68, TYPE_69,
                BOOL, TYPE_71, TYPE_72, TYPE_73, TYPE_74, TYPE_75, TYPE_76, TYPE_77, TYPE_78, TYPE_79,
                TYPE_80, TYPE_81, TYPE_82, TYPE_83, TYPE_84, TYPE_85, TYPE_86, TYPE_87, TYPE_88, TYPE_89,
                TYPE_90, TYPE_91, TYPE_92, TYPE_93, TYPE_94, TYPE_95, TYPE_96, TYPE_97, TYPE_98, TYPE_99,
                TYPE_100, TYPE_101, TYPE_102, TYPE_103, TYPE_104, TYPE_105, TYPE_106, TYPE_107, TYPE_108, TYPE_109,
                TYPE_110, TYPE_111, TYPE_112, TYPE_113, TYPE_114, TYPE_115, TYPE_116, TYPE_117, TYPE_118, TYPE_119,
                TYPE_120, TYPE_121, TYPE_122, TYPE_123, TYPE_124,
            )
    }
}
