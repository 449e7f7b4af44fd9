/*
 * Holds one globally shared, nullable reference to a client instance, which is null until
 * assigned.
 */
package unnamed

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object ActiveClient {
    @OriginalMember(owner = "client!bb", name = "Q", descriptor = "Lclient!client;")
    @JvmField
    var activeClient: client? = null
}
