// Stand-in for the deobfuscator's annotation package, which no registry serves: the member's original name.
package org.openrs2.deob.annotation

@Retention(AnnotationRetention.BINARY)
annotation class OriginalMember(val owner: String, val name: String, val descriptor: String)
