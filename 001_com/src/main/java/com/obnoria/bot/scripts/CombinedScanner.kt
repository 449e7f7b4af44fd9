package com.obnoria.bot.scripts

/** Scans a directory for scripts in jars and in loose class files. */
class CombinedScanner(directoryPath: String) : AbstractClassScanner.DefaultClassScanner() {
    /**
     * The jar scanner comes first, so distinctBy keeps the jar's class when a loose class file has
     * the same name.
     */
    private val scanners = listOf(JarDirectoryScanner(directoryPath), ClassFileScanner(directoryPath))

    /** The classes of every scanner, each class once. */
    override fun scan(): List<Class<*>> = scanners.flatMap { it.scan() }.distinctBy { it.name }
}
