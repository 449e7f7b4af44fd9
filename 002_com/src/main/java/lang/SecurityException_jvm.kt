package lang

/**
 * Aliased so security checks from the JDK are caught under this name.
 */
actual typealias SecurityException = java.lang.SecurityException
