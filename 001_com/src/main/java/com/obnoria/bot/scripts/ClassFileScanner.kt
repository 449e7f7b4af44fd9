/*
 * Finds Script subclasses in loose .class files under one directory and loads them. ClassGraph
 * scans only that directory.
 */
package com.obnoria.bot.scripts

import io.github.classgraph.ClassGraph
import io.github.classgraph.ClassInfo

class ClassFileScanner(private val directoryPath: String)
    : AbstractClassScanner.PathClassScanner(directoryPath) {
    override fun scan(): List<Class<*>> {
        // Any throwable, including errors raised while loading classes, yields an empty list
        // instead of propagating.
        return try {
            scanClassFiles()
        } catch (e: Throwable) {
            emptyList()
        }
    }

    private fun scanClassFiles(): List<Class<*>> {
        return ClassGraph()
            .enableAllInfo()
            .overrideClasspath(directoryPath)
            .scan()
            .getSubclasses(Script::class.java.name)
            .filter(::isClassFile)
            .loadClasses()
    }

    private fun isClassFile(classInfo: ClassInfo): Boolean {
        // Subclasses are dropped unless their resource is a standalone .class file.
        return classInfo.resource.path.endsWith(".class")
    }
}
