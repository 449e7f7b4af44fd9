/*
 * Maps the lang name NoSuchFieldException onto the JVM's own exception class.
 */
package lang

typealias NoSuchFieldException = java.lang.NoSuchFieldException
