/*
 * Lets the lang package use Kotlin's JVM Synchronized annotation under the same name.
 */
package lang

typealias Synchronized = kotlin.jvm.Synchronized
