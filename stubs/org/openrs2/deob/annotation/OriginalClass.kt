// Stand-in for the deobfuscator's annotation package, which no registry serves: the class's original name.
package org.openrs2.deob.annotation

@Retention(AnnotationRetention.BINARY)
annotation class OriginalClass(val value: String)
