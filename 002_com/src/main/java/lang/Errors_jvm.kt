/*
 * Maps the lang name Error onto java.lang.Error.
 */
package lang

typealias Error = java.lang.Error
