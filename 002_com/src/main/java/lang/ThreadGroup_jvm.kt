/*
 * Maps the lang name ThreadGroup onto java.lang.ThreadGroup.
 */
package lang

typealias ThreadGroup = java.lang.ThreadGroup
