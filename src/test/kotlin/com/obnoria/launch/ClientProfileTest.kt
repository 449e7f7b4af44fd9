/*
 * Checks how ClientProfile parses a properties file and chooses a host, and that malformed values
 * are refused with IllegalArgumentException.
 */
package com.obnoria.launch

import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class ClientProfileTest {

    private fun props(vararg pairs: Pair<String, String>) = Properties().apply { pairs.forEach { (k, v) -> setProperty(k, v) } }

    @Test
    fun `the profile gives the host unless the first argument names one`() {
        // The profile name is accepted with padding and in capitals, and a blank first argument
        // leaves the profile's public host in place.
        val profile = ClientProfile.parse(props("profile" to " PUBLIC ", "clientBuild" to "7"))
        assertEquals(ClientProfile.PUBLIC_HOST, ClientProfile.resolveHost(arrayOf(" "), profile))
        assertEquals("localhost", ClientProfile.resolveHost(arrayOf("localhost"), profile))
        assertEquals(7, profile.clientBuild)
        assertEquals(false, profile.customRsa)
    }

    @Test
    fun `a bad profile file is refused`() {
        // Refused here: an unknown profile name, a host with capitals and a trailing dot or with a
        // port, a negative build, and a 401-digit modulus.
        assertFailsWith<IllegalArgumentException> { ClientProfile.parse(props("profile" to "beta")) }
        assertFailsWith<IllegalArgumentException> { ClientProfile.parse(props("defaultHost" to "Play.Obnoria.org.")) }
        assertFailsWith<IllegalArgumentException> { ClientProfile.parse(props("defaultHost" to "host:43594")) }
        assertFailsWith<IllegalArgumentException> { ClientProfile.parse(props("clientBuild" to "-1")) }
        assertFailsWith<IllegalArgumentException> { ClientProfile.parseModulus("1" + "0".repeat(400)) }
    }
}
