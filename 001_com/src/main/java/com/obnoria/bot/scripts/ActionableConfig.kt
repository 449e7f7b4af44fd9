/*
 * Marks a config item that may carry an optional action callback.
 */
package com.obnoria.bot.scripts

interface ActionableConfig<T> {
    var action: ConfigAction<T>?
}
