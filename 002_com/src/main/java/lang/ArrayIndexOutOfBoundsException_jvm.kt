/*
 * Maps the lang name ArrayIndexOutOfBoundsException onto the JVM's own exception class.
 */
package lang

typealias ArrayIndexOutOfBoundsException = java.lang.ArrayIndexOutOfBoundsException
