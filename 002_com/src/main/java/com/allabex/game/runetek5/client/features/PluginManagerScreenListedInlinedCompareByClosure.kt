/*
 * Treats each argument as a registration index, looks its plugin up in PluginRuntime.registrations
 * and ranks it through PluginManagerScreen's enabled check, so sorting puts enabled plugins before
 * disabled ones.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.PluginRuntime

/** Orders plugin registration indices with enabled plugins first. */
class PluginManagerScreenListedInlinedCompareByClosure<T>(
) : Comparator<Any> {

    override fun compare(
        a: Any,
        b: Any
    ): Int {
        with(PluginManagerScreen) {
            // An enabled plugin scores 0 and a disabled one 1; two plugins with the same state
            // compare as 0, and an index with no registration throws at the null assertion.
            return compareValues(
                if (enabled(PluginRuntime.registrations[(a as Number).toInt()]!!)) 0 else 1,
                if (enabled(PluginRuntime.registrations[(b as Number).toInt()]!!)) 0 else 1
            )
        }
    }
}
