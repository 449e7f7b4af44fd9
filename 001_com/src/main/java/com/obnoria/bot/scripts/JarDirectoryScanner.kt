package com.obnoria.bot.scripts

import io.github.classgraph.ClassGraph
import java.io.File
import java.net.URLClassLoader

/** Finds [Script] subclasses in the `.jar` files directly inside a directory. */
class JarDirectoryScanner(private val directoryPath: String)
    : AbstractClassScanner.PathClassScanner(directoryPath) {
    override fun scan(): List<Class<*>> {
        // Like ClassFileScanner, a failure yields an empty list instead of propagating.
        return try {
            scanJars()
        } catch (e: Throwable) {
            emptyList()
        }
    }

    private fun scanJars(): List<Class<*>> {
        // Only the directory's own entries, not subdirectories; null if it cannot be listed.
        // Sorting makes the loader search the jars in name order.
        val jars = File(directoryPath).list { _, name -> name.endsWith(".jar", ignoreCase = true) }
            ?.sorted()?.toTypedArray()
        val paths = getAbsolutePaths(jars)
        if (paths.isEmpty()) return emptyList()
        // The jars are loaded with the bot's own loader as parent, so they see Script and the client.
        val loader = URLClassLoader(paths.map { File(it).toURI().toURL() }.toTypedArray(), Script::class.java.classLoader)
        return ClassGraph()
            .enableAllInfo()
            .overrideClassLoaders(loader)
            .ignoreParentClassLoaders()
            .scan()
            .getSubclasses(Script::class.java.name)
            .filter { !it.isAbstract }
            .loadClasses()
    }
}
