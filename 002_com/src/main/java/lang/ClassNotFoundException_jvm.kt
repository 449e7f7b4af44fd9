/*
 * Maps the lang name ClassNotFoundException onto the JVM's own exception class.
 */
package lang

typealias ClassNotFoundException = java.lang.ClassNotFoundException
