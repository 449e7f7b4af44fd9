/*
 * Maps the lang name IllegalAccessException onto the JVM's own exception class.
 */
package lang

typealias IllegalAccessException = java.lang.IllegalAccessException
