/*
 * Maps each ScannerType to a scanner for the same path. BOTH selects CombinedScanner.
 */
package com.obnoria.bot.scripts

object ClassScannerFactory {
    fun create(path: String, type: ScannerType): ClassScanner {
        return when (type) {
            ScannerType.JAR -> JarDirectoryScanner(path)
            ScannerType.CLASS -> ClassFileScanner(path)
            ScannerType.BOTH -> CombinedScanner(path)
        }
    }
}
