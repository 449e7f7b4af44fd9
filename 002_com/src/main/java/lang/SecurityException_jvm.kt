/*
 * Maps the lang name SecurityException onto the JVM's own exception class.
 */
package lang

typealias SecurityException = java.lang.SecurityException
