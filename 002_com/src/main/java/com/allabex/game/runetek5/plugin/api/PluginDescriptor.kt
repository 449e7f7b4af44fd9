/*
 * Carries a plugin's identity and metadata as read-only fields, prints as name, version and id,
 * and checks candidate ids.
 */
package com.allabex.game.runetek5.plugin.api

class PluginDescriptor(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val version: String,
    @JvmField val apiVersion: Int,
    @JvmField val description: String,
    @JvmField val author: String,
) {
    /**
     * E.g. name "Demo", version "1.0", id "demo" prints as Demo 1.0 (demo).
     */
    override fun toString(): String = "$name $version ($id)"

    companion object {
        /** True if [id] is a valid plugin id (`[a-z][a-z0-9-]{1,31}`). */
        @JvmStatic
        fun isValidId(id: String?): Boolean {
            if (id == null || id.length < 2 || id.length > 32) return false
            for (i in id.indices) {
                val c = id[i]
                val lower = c in 'a'..'z'
                val digit = c in '0'..'9'
                // Only the first character must be a letter: "1abc" fails here, "a" already failed
                // the length check, and "ab-1" passes.
                if (i == 0 && !lower) return false
                if (!lower && !digit && c != '-') return false
            }
            return true
        }
    }
}
