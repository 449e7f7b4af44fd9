package com.allabex.game.runetek5.client.features

/**
 * One non-walk connection of the shortest-path graph, parsed from a tab-separated line: where it is used from (src),
 * where it puts you (dst), how long it takes, what you select to use it, and what you need.
 *
 *  - type         The kind of transport.
 *  - srcX/Y/Level Where the transport is used from; a negative srcX means it can be used from anywhere.
 *  - dstX/Y/Level Where it takes you when used.
 *  - ticks        Cost of using the transport (1 when the column is not a number).
 *  - label        The text that you select to use the transport.
 *  - requirements Key=value pairs from the sixth column, separated by ';'.
 *  - widget       The widget (interface + component) from the `widget` requirement; packed interface<<16 | component,
 *                 -1 when there is none.
 */
class ShortestPathTransport(
  @JvmField val type: String,
  @JvmField val srcX: Int,
  @JvmField val srcY: Int,
  @JvmField val srcLevel: Int,
  @JvmField val dstX: Int,
  @JvmField val dstY: Int,
  @JvmField val dstLevel: Int,
  @JvmField val ticks: Int,
  @JvmField val label: String,
  @JvmField val requirements: Map<String, String>,
  /**
   * A free-text description of how to use the transport, from the seventh column. Empty when there is none.
   */
  @JvmField val hint: String = ""
) {
  // The `widget` requirement ("interface:component") packed as interface<<16 | component; -1 when absent or malformed.
  @JvmField
  val widget: Int = (requirements["widget"]?.split(':')?.let { parts ->
    val interfaceId = parts.getOrNull(0)?.toIntOrNull()
    // Example: "12:7" gives 12<<16 | 7 = 786439; "12" alone has no component and gives -1.
    val component = parts.getOrNull(1)?.toIntOrNull()
    if (interfaceId == null || component == null) -1
    else (interfaceId shl 16) or (component and 0xFFFF)
  }) ?: -1

  /**
   *  A transport with a negative SrcX is NOT tied to any particular tile, meaning the transport can be used from anywhere.
   */
  val anywhere: Boolean
    get() = srcX < 0

  companion object {
    /** Gunzips a transport table and parses it. */
    @JvmStatic
    fun decode(gzip: ByteArray): List<ShortestPathTransport> {
      // The table is decoded as UTF-8 text before being split into lines.
      val text = ShortestPathGzip.gunzip(gzip).decodeToString()
      return text.split('\n')
        .mapNotNull { line -> parseLine(line.trimEnd('\r')) }
    }

    /**
     * Same line parsing as decode, for text that is already unzipped.
     */
    @JvmStatic
    fun parse(text: String): List<ShortestPathTransport> {
      return text.split('\n')
        .mapNotNull { line -> parseLine(line.trimEnd('\r')) }
    }

    /** One TSV line = one transport, or null for a blank line, a comment or a line with too few fields. */
    private fun parseLine(line: String): ShortestPathTransport? {
      // Only a leading '#' makes a comment; a line starting with spaces then '#' is parsed as a
      // transport.
      if (line.isEmpty() || line.startsWith("#")) return null
      val fields = line.split('\t')
      // Type, src, dst, ticks and label are required; requirements and hint may be missing.
      if (fields.size < 5) return null

      val src = tile(fields[1])
      val dst = tile(fields[2])
      val requirements = HashMap<String, String>()

      // A missing sixth column becomes one empty pair, which the isEmpty check skips.
      for (pair in (if (5 < fields.size) fields[5] else "").split(';')) {
        val eq = pair.indexOf('=')
        if (pair.isEmpty()) continue
        // A term without '=' is kept with an empty value, so it still appears as a key.
        val term = if (eq < 0) pair else pair.substring(0, eq)
        val alternatives = if (eq < 0) "" else pair.substring(eq + 1)
        // A repeated term keeps the value from its last occurrence.
        requirements[term] = alternatives
      }

      return ShortestPathTransport(
        type = fields[0],
        srcX = src[0], srcY = src[1], srcLevel = src[2],
        dstX = dst[0], dstY = dst[1], dstLevel = dst[2],
        ticks = fields[3].toIntOrNull() ?: 1,
        label = fields[4],
        requirements = requirements,
        hint = if (6 < fields.size) fields[6] else ""
      )
    }

    private fun tile(field: String): IntArray {
      val parts = field.trim().split(' ').filter { it.isNotEmpty() }
      // Fewer than three numbers gives (-1, -1, -1), whose negative x marks the transport as
      // usable from anywhere.
      if (parts.size < 3) return intArrayOf(-1, -1, -1)
      // Extra numbers past the third are ignored; an unreadable one becomes -1 on its own.
      return IntArray(3) { parts[it].toIntOrNull() ?: -1 }
    }
  }
}
