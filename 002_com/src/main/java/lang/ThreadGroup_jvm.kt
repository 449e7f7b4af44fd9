package lang

/**
 * The JVM thread group type, kept as a common name for threading code.
 */
actual typealias ThreadGroup = java.lang.ThreadGroup
