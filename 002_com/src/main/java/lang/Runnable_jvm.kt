/*
 * Maps the lang name Runnable onto java.lang.Runnable.
 */
package lang

typealias Runnable = java.lang.Runnable
