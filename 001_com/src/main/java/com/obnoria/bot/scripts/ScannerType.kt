package com.obnoria.bot.scripts

/** Which compiled script files a [ClassScanner] looks at. */
enum class ScannerType {
    /** `.jar` files in the directory. */
    JAR,
    /** Loose `.class` files under the directory. */
    CLASS,
    /** Both jars and loose class files. */
    BOTH,
}
