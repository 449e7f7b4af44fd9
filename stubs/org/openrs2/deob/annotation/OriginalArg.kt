// Stand-in for the deobfuscator's annotation package, which no registry serves: a parameter's original index.
package org.openrs2.deob.annotation

@Retention(AnnotationRetention.BINARY)
annotation class OriginalArg(val value: Int)
