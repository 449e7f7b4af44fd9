package lang

/**
 * Aliased so reflective access failures from the JDK surface under this name.
 */
actual typealias IllegalAccessException = java.lang.IllegalAccessException
