/*
 * Maps the lang name InterruptedException onto the JVM's own exception class.
 */
package lang

typealias InterruptedException = java.lang.InterruptedException
