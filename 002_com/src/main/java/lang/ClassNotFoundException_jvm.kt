package lang

/**
 * Aliased so exceptions thrown by Class.forName are caught under this common name.
 */
actual typealias ClassNotFoundException = java.lang.ClassNotFoundException
