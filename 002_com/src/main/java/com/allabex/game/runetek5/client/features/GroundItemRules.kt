package com.allabex.game.runetek5.client.features

import kotlin.math.abs

/**
 * Matching and formatting rules for ground item lists and stack sizes.
 */
object GroundItemRules {

    const val NONE = 0
    const val WILDCARD = 1
    const val EXACT = 2

    /**
     * A wildcard entry matches its name as a `*` pattern; others compare whole names ignoring
     * case. The quantity rule is strict, so "coins > 0" excludes a count of zero.
     */
    class Threshold(@JvmField val name: String, @JvmField val quantity: Int, @JvmField val lessThan: Boolean, @JvmField val wildcard: Boolean) {
        fun quantityHolds(count: Int) = if (lessThan) count < quantity else count > quantity
    }

    /** Parses "name", "name > N" or "name < N"; null for null or empty text. */
    @JvmStatic
    fun threshold(text: String?): Threshold? {
        if (text.isNullOrEmpty()) return null
        var s: String = text
        var q = 0
        var lt = false
        val wc = s.contains('*')
        // Walk back over the trailing digits and spaces to find a '<' or '>' operator.
        var gt = s.length - 1
        // Digits and spaces are skipped together, so "name > 1 000" yields text " 1 000", which
        // fails to parse and leaves quantity 0.
        while (gt >= 0 && (s[gt] in '0'..'9' || s[gt].isWhitespace())) gt--
        if (gt >= 0 && (s[gt] == '<' || s[gt] == '>') && gt + 1 < s.length) {
            // If the number fails to parse, the operator is still cut from the name and quantity
            // stays 0 with a greater-than rule.
            s.substring(gt + 1).trim().toIntOrNull()?.let { q = it; lt = s[gt] == '<' }
            s = s.substring(0, gt)
        }
        // With no operator the rule is count > 0, so a bare name matches any positive quantity.
        return Threshold(s.trim(), q, lt, wc)
    }

    @JvmStatic
    fun parseList(csv: String): ArrayList<Threshold> {
        val out = ArrayList<Threshold>()
        for (part in splitCsv(csv)) threshold(part)?.let { out.add(it) }
        return out
    }

    /** Split a comma-separated list into trimmed, non-empty entries. */
    @JvmStatic
    fun splitCsv(csv: String): ArrayList<String> {
        val out = ArrayList<String>()
        for (p in csv.split(',')) {
            val t = p.trim()
            if (t.isNotEmpty()) out.add(t)
        }
        return out
    }

    @JvmStatic
    fun joinCsv(items: List<String>): String = items.joinToString(",")

    /** Best status: exact name beats wildcard; entries whose quantity rule fails are skipped. */
    @JvmStatic
    fun matches(list: List<Threshold>, name: String, quantity: Int): Int {
        // Exact entries are scanned first so an exact hit always wins over an earlier wildcard
        // entry in the list.
        for (t in list) {
            if (!t.wildcard && t.name.equals(name, ignoreCase = true) && t.quantityHolds(quantity)) return EXACT
        }
        for (t in list) {
            if (t.wildcard && wildcardMatches(t.name, name) && t.quantityHolds(quantity)) return WILDCARD
        }
        return NONE
    }

    /** `*` = any run of chars; no `*` = exact. Case-insensitive. */
    @JvmStatic
    fun wildcardMatches(pattern: String, text: String): Boolean {
        val parts = pattern.lowercase().split('*')
        val t = text.lowercase()
        if (parts.size == 1) return t == parts[0]
        if (!t.startsWith(parts[0])) return false
        var at = parts[0].length
        for (i in 1 until parts.size - 1) {
            val idx = t.indexOf(parts[i], at)
            if (idx < 0) return false
            at = idx + parts[i].length
        }
        // The length check stops the last part from overlapping text already matched, e.g. "ab*ba"
        // against "aba" fails.
        return t.length - parts[parts.size - 1].length >= at && t.endsWith(parts[parts.size - 1])
    }

    @JvmStatic
    fun quantityToStackSize(quantity: Int): String = quantityToStackSize(quantity.toLong())

    @JvmStatic
    fun quantityToStackSize(quantity: Long): String {
        // MIN_VALUE has no positive counterpart, so MAX_VALUE stands in for its magnitude.
        if (quantity < 0L) return "-" + quantityToStackSize(if (quantity == Long.MIN_VALUE) Long.MAX_VALUE else -quantity)
        if (quantity < 10000L) return withCommas(quantity)
        val suffixes = arrayOf("", "K", "M", "B")
        var si = 0
        var divisor = 1L
        // Stops at B, so very large values keep growing the number before the "B" rather than
        // gaining another suffix.
        while (si < suffixes.size - 1 && quantity / (divisor * 1000L) >= 1L) {
            divisor *= 1000L
            si++
        }
        var strValue = formatDecimal(quantity, divisor)
        // Truncation to four characters, e.g. 12345 gives "12.345" then "12.3K"; a trailing dot is
        // then dropped, as for 123456 giving "123.456", "123." and "123K". The whole number is
        // kept, so 1234.5B stays "1,234B".
        if (strValue.length > 4) strValue = strValue.substring(0, maxOf(4, strValue.substringBefore('.').length))
        if (strValue.endsWith(".")) strValue = strValue.substring(0, strValue.length - 1)
        return strValue + suffixes[si]
    }

    /**
     * Abbreviates quantities longer than four characters with a K/M/B suffix and one decimal place,
     * or three decimal places from millions up when [precise] is set. Shorter values are returned as-is.
     */
    @JvmStatic
    fun quantityToRSDecimalStack(quantity: Int, precise: Boolean): String {
        val literal = quantity.toString()
        if (literal.length <= 4) return literal
        val digits = literal.trimStart('-').length
        // One less than the digit count, so 10000 (5 digits) gives precision 4, divisor 1000 and
        // "10K"; 1234567 gives "1.2M", or "1.235M" when precise.
        val precision = digits - 1
        val suffixes = arrayOf("", "K", "M", "B")
        var divisor = 1L
        for (i in 0 until precision / 3) divisor *= 1000L
        val body = formatDecimal(abs(quantity.toLong()), divisor, if (precise && precision >= 6) 3 else 1)
        return (if (quantity < 0) "-$body" else body) + suffixes[precision / 3]
    }

    /** Renders value/divisor with a grouped integer part and a rounded `decimals`-digit decimal part without trailing zeros. */
    private fun formatDecimal(value: Long, divisor: Long, decimals: Int = 3): String {
        val q = value / divisor
        val r = value % divisor
        var scale = 1L
        for (i in 1..decimals) scale *= 10
        var decimalPart = 0L
        var intPart = q
        if (divisor > 1L) {
            // Round to `decimals` places, carrying into the integer part when the fraction rounds up to one.
            decimalPart = Math.rint(r.toDouble() * scale / divisor).toLong()
            if (decimalPart >= scale) {
                decimalPart -= scale
                intPart++
            }
        }
        var out = withCommas(intPart)
        if (decimalPart > 0L) out += "." + decimalPart.toString().padStart(decimals, '0').trimEnd('0')
        return out
    }

    @JvmStatic
    fun withCommas(v: Int): String = withCommas(v.toLong())

    /** Grouped-thousands digit string. */
    @JvmStatic
    fun withCommas(v: Long): String {
        val s = v.toString()
        val sb = StringBuilder()
        for (i in s.indices) {
            // A comma goes before each position with a multiple of three digits left; a leading
            // '-' counts as a character, so negative inputs can misplace it.
            if (i > 0 && (s.length - i) % 3 == 0) sb.append(',')
            sb.append(s[i])
        }
        return sb.toString()
    }
}
