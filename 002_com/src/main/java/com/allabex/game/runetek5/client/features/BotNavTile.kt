package com.allabex.game.runetek5.client.features

/**
 * A tile packed into one `Int`: x and y are 14-bit and the level 2-bit, packed `x | y << 14 | level << 28`.
 */
internal object BotNavTile {

    @JvmStatic
    fun pack(x: Int, y: Int, level: Int): Int = x or (y shl 14) or (level shl 28)

    @JvmStatic
    fun x(tile: Int): Int = tile and 0x3FFF

    @JvmStatic
    fun y(tile: Int): Int = (tile shr 14) and 0x3FFF

    @JvmStatic
    fun level(tile: Int): Int = (tile shr 28) and 3

    /** The `(x, y, level)` form the commands print. */
    @JvmStatic
    fun format(tile: Int): String = "(${x(tile)}, ${y(tile)}, ${level(tile)})"

    /** The tile as a toml table, `level` only off the ground plane. */
    @JvmStatic
    fun table(tile: Int): TomlTable = TomlTable(
        LinkedHashMap<String, TomlValue>().apply {
            put("x", TomlInt(x(tile).toLong()))
            put("y", TomlInt(y(tile).toLong()))
            // Level 0 is left out because of() reads a missing level as 0.
            if (level(tile) != 0) put("level", TomlInt(level(tile).toLong()))
        },
    )

    /** The tile a table holds, or null when it is missing `x` or `y` or a coordinate is out of range. */
    @JvmStatic
    fun of(table: TomlTable?): Int? {
        if (table == null) return null
        val x = table.int("x") ?: return null
        val y = table.int("y") ?: return null
        val plane = table.int("level") ?: 0
        // The range check runs on the parsed Long values before toInt, so a large value is
        // rejected rather than wrapping into range.
        if (x !in 0..0x3FFF || y !in 0..0x3FFF || plane !in 0..3) return null
        return pack(x.toInt(), y.toInt(), plane.toInt())
    }
}
