package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.plugin.api.SettingsSchema

import kotlin.jvm.JvmField

/**
 * [SettingsSchema] capture: records each declared control in order. Declaring the same key twice keeps the first - a registered entry is never overwritten. The kinds are TOGGLE, NUMBER, CHOICE, TEXT, COLOUR and KEYBIND.
 */
public class PluginSchemaImpl : SettingsSchema {

    /**
     * One declared control. [options] is null for everything but a CHOICE; a choice with no options is never recorded.
     */
    public class Entry(
        @JvmField public val kind: Int,
        @JvmField public val key: String,
        @JvmField public val label: String,
        /** The default as text: a choice's default option, a colour as formatted by [PluginConfigImpl]. */
        @JvmField public val defaultText: String,
        @JvmField public val defaultInt: Int,
        @JvmField public val min: Int,
        @JvmField public val max: Int,
        @JvmField public val step: Int,
        /** The options of a CHOICE, null otherwise. Guaranteed non-empty. */
        @JvmField public val options: Array<String>?,
    )

    @JvmField
    public val entries: ArrayList<Entry> = ArrayList()

    public companion object {
        public const val TOGGLE: Int = 0
        public const val NUMBER: Int = 1
        public const val CHOICE: Int = 2
        public const val TEXT: Int = 3
        public const val COLOUR: Int = 4
        public const val KEYBIND: Int = 5

        /** Full alpha, ORed into a colour declared without alpha. */
        private const val OPAQUE: Int = -0x1000000
    }

    /**
     * Linear scan: schemas are short, and this keeps the declaration order held in entries.
     */
    private fun has(key: String): Boolean {
        for (i in entries.indices) {
            if (entries[i].key == key) {
                return true
            }
        }
        return false
    }

    override fun toggle(key: String, label: String, default: Boolean) {
        if (has(key)) {
            return
        }
        // A toggle is stored as a 0..1 number with step 1, with the default both as text and as 0
        // or 1.
        entries.add(Entry(TOGGLE, key, label, default.toString(), if (default) 1 else 0, 0, 1, 1, null))
    }

    override fun number(key: String, label: String, default: Int, min: Int, max: Int, step: Int) {
        if (has(key)) {
            return
        }
        // A step below 1 is raised to 1, so a stepper never stalls on 0 or runs backwards.
        entries.add(Entry(
            NUMBER, key, label,
            default.toString(),
            default, min, max, if (step < 1) 1 else step,
            null,
        ))
    }

    override fun choice(key: String, label: String, default: String, options: Array<String>) {
        // A choice with nothing to choose between is not recorded.
        if (has(key) || options.isEmpty()) {
            return
        }
        // min and max hold the index range of the options. For three options that is 0..2. The
        // default text is not checked against them.
        entries.add(Entry(CHOICE, key, label, default, 0, 0, options.size - 1, 1, options))
    }

    override fun text(key: String, label: String, default: String, maxLength: Int) {
        if (has(key)) {
            return
        }
        // max holds the length limit, at least 1; the other numeric fields are unused.
        entries.add(Entry(TEXT, key, label, default, 0, 0, if (maxLength < 1) 1 else maxLength, 1, null))
    }

    override fun colour(key: String, label: String, default: Int, alpha: Boolean) {
        if (has(key)) {
            return
        }
        // Without alpha, the top byte is forced to 0xFF, so 0x00FF00 becomes 0xFF00FF00. The max
        // field records whether alpha is allowed.
        val normalised = if (alpha) default else default or OPAQUE
        entries.add(Entry(
            COLOUR, key, label,
            PluginConfigImpl.formatColour(normalised), normalised, 0, if (alpha) 1 else 0, 1, null,
        ))
    }

    override fun keybind(key: String, label: String, default: Int) {
        if (has(key)) {
            return
        }
        entries.add(Entry(KEYBIND, key, label, default.toString(), default, 0, 0, 1, null))
    }
}
