/*
 * Sealed base for class scanners, separating scanners rooted at a directory from scanners without
 * one.
 */
package com.obnoria.bot.scripts

import java.nio.file.Paths

sealed class AbstractClassScanner: ClassScanner {
    abstract class PathClassScanner(private val directoryPath: String): AbstractClassScanner() {
        protected fun getAbsolutePaths(relativePaths: Array<String>?): List<String> {
            // Joins each relative path under directoryPath. A null array gives an empty list.
            return relativePaths?.map { Paths.get(directoryPath, it).toString() } ?: emptyList()
        }
    }

    abstract class DefaultClassScanner : AbstractClassScanner()
}
