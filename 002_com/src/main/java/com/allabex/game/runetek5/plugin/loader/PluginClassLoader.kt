package com.allabex.game.runetek5.plugin.loader

import java.io.File
import java.net.URLClassLoader

/** Loads one plugin's classes from its jar. */
public class PluginClassLoader internal constructor(
    @JvmField public val jar: File,
    parent: ClassLoader?,
) : URLClassLoader(arrayOf(jar.toURI().toURL()), parent) {

    /** A printable name for diagnostics. */
    override fun toString(): String = "PluginClassLoader(${jar.name})"
}
