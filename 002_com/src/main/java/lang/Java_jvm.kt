/*
 * Gathers JVM helpers under plain top-level names: primitive Class objects, System and Runtime
 * calls, system-property and number parsing, Java String methods and classpath resource loading.
 */
package lang

import java.io.PrintWriter
import java.nio.charset.Charset

val BOOLEAN_TYPE: Class<*> = java.lang.Boolean.TYPE

val BYTE_TYPE: Class<*> = java.lang.Byte.TYPE

val CHAR_TYPE: Class<*> = java.lang.Character.TYPE

val SHORT_TYPE: Class<*> = java.lang.Short.TYPE

val INT_TYPE: Class<*> = java.lang.Integer.TYPE

val LONG_TYPE: Class<*> = java.lang.Long.TYPE

val FLOAT_TYPE: Class<*> = java.lang.Float.TYPE

val DOUBLE_TYPE: Class<*> = java.lang.Double.TYPE

val RUNTIME_CLASS: Class<*> = java.lang.Runtime::class.java

inline fun arraycopy(src: Any?, srcPos: Int, dest: Any?, destPos: Int, length: Int) {
    System.arraycopy(src, srcPos, dest, destPos, length)
}

fun printlnErr(message: Any?) {
    System.err.println(message)
}

fun flushOut() {
    System.out.flush()
}

/**
 * This is true only when the named system property equals "true", ignoring case. getInteger
 * returns defaultValue when the property is missing or is not a valid integer.
 */
fun getBoolean(name: String?): Boolean = java.lang.Boolean.getBoolean(name)

fun getInteger(name: String?, defaultValue: Int): Int = Integer.getInteger(name, defaultValue)

fun parseInt(s: String?): Int = Integer.parseInt(s)

fun parseInt(s: String?, radix: Int): Int = Integer.parseInt(s, radix)

fun parseLong(s: String?): Long = java.lang.Long.parseLong(s)

fun parseDouble(s: String?): Double = java.lang.Double.parseDouble(s)

fun parseBoolean(s: String?): Boolean = java.lang.Boolean.parseBoolean(s)

fun toHexString(value: Long): String = java.lang.Long.toHexString(value)

/**
 * Halting ends the JVM at once, without running shutdown hooks.
 */
fun halt(status: Int) {
    Runtime.getRuntime().halt(status)
}

/**
 * Casting to java.lang.String reaches Java's own methods. javaSplit and javaReplaceAll read their
 * argument as a regex, and split drops trailing empty strings, so "a,b,,".javaSplit(",") gives [a,
 * b].
 */
fun String.javaTrim(): String = (this as java.lang.String).trim()

fun String.javaSplit(regex: String): Array<String> = (this as java.lang.String).split(regex)

/**
 * Java's no-argument toLowerCase uses the default locale.
 */
fun String.javaToLowerCase(): String = (this as java.lang.String).toLowerCase()

fun String.javaReplaceAll(regex: String, replacement: String): String = (this as java.lang.String).replaceAll(regex, replacement)

fun String.javaIndexOf(ch: Int, fromIndex: Int): Int = (this as java.lang.String).indexOf(ch, fromIndex)

fun Throwable.printStackTraceTo(writer: PrintWriter?) {
    printStackTrace(writer)
}

/**
 * The path resolves against ResourceAnchor's class, so it is relative to the lang package unless
 * it starts with "/". A missing resource gives null, and use closes the stream after reading.
 */
fun readResource(path: String): ByteArray? {
    return ResourceAnchor::class.java.getResourceAsStream(path)?.use { stream ->
        stream.readBytes()
    }
}

fun requestResource(path: String) {
    // No-op on the JVM: resources are read directly from the classpath.
}

fun String.javaIntern(): String = intern()

/**
 * bytes must not be null, because !! throws NullPointerException.
 */
fun decodeDefaultCharset(bytes: ByteArray?): String = String(bytes!!, Charset.defaultCharset())

fun runtimeInstance(): Any = java.lang.Runtime.getRuntime()

// Anchor class used to look up classpath resources.
private object ResourceAnchor
