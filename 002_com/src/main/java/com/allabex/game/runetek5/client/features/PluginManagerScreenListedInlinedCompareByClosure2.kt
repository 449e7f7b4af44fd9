/*
 * Ranks each registration index by looking its plugin up in PluginRuntime.registrations and
 * checking PluginManagerScreen's enabled state, with the scores inverted so that sorting puts
 * disabled plugins first.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.PluginRuntime

/** Orders plugin registration indices with disabled plugins first. */
class PluginManagerScreenListedInlinedCompareByClosure2<T>(
) : Comparator<Any> {

    override fun compare(
        a: Any,
        b: Any
    ): Int {
        with(PluginManagerScreen) {
            // A disabled plugin scores 0 and an enabled one 1; equal states give 0, and a missing
            // registration throws at the null assertion.
            return compareValues(
                if (enabled(PluginRuntime.registrations[(a as Number).toInt()]!!)) 1 else 0,
                if (enabled(PluginRuntime.registrations[(b as Number).toInt()]!!)) 1 else 0
            )
        }
    }
}
