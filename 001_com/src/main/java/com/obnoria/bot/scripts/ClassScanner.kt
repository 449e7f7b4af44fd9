/*
 * Common contract for scanners that return the classes found at their source.
 */
package com.obnoria.bot.scripts

interface ClassScanner {
    fun scan(): List<Class<*>>
}
