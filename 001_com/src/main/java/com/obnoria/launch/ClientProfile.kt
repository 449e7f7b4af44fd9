package com.obnoria.launch

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale
import java.util.Properties

import kotlin.jvm.JvmField

/**
 * The loader's build profile: profile name, default host, RSA modulus and client build, read from
 * the bundled profile properties file.
 *
 * There is deliberately no way to point a client at the upstream Obnoria service: [isUpstreamObnoria]
 * refuses any default host on obnoria.org.
 */
data class ClientProfile(
  val name: String,
  val defaultHost: String,
  val rsaModulus: BigInteger,
  val customRsa: Boolean,
  /**
   * The client/cache build from the profile's `clientBuild` line; 0 when the line is blank or absent.
   */
  val clientBuild: Int = 0
) {
  val isPublic: Boolean get() = name == PUBLIC

  fun describe(): String {
    val rsa = if (customRsa) "NS99 modulus" else "upstream modulus (replace before release)"
    return "client profile $name, build $clientBuild, default host $defaultHost, RSA ${rsaModulus.bitLength()}-bit $rsa, fingerprint ${fingerprint(rsaModulus)}"
  }

  companion object {
    const val RESOURCE: String = "/ns99/client-profile.properties"
    const val DEV: String = "dev"
    const val PUBLIC: String = "public"

    /** Default host for the dev profile. */
    const val LOCAL_HOST: String = "127.0.0.1"

    /** Default host for the public profile. */
    const val PUBLIC_HOST: String = "play.game-server.example"

    /**
     * The upstream project's public RSA modulus, used when the profile file sets none.
     */
    @JvmField
    val UPSTREAM_RSA_MODULUS: BigInteger = BigInteger(
      "117525752735533423040644219776209926525585489242340044375332234679786347045466594509203355398209678968096551043842518449703703964361320462967286756268851663407950384008240524570966471744081769815157355561961607944067477858512067883877129283799853947605780903005188603658779539811385137666347647991072028080201"
    )

    /**
     * The profile is loaded once on first use, so a bad file throws there.
     */
    val current: ClientProfile by lazy { load() }

    @JvmStatic
    fun load(): ClientProfile =
      parse(Properties().apply {
        // A missing resource leaves the properties empty, which parses as the dev profile.
        ClientProfile::class.java.getResourceAsStream(RESOURCE)?.use { load(it) }
      })

    /**
     * Validates and normalizes a profile file. Throws on an unrecognized profile name, a default host
     * on the upstream Obnoria service or one that is not a host name, an invalid RSA modulus, and a
     * client build that is not a non-negative number.
     */
    @JvmStatic
    fun parse(props: Properties): ClientProfile {
      // A missing, blank or whitespace-only profile line falls back to dev, and case is ignored,
      // so "PUBLIC" parses as public.
      val name = props.getProperty("profile")?.trim()?.lowercase()?.ifEmpty { DEV } ?: DEV
      require(name == DEV || name == PUBLIC) {
        "unknown client profile '$name' (expected $DEV or $PUBLIC)"
      }
      // A blank host counts as absent and takes the profile's built-in default, which is still
      // checked below.
      val host = props.getProperty("defaultHost")?.trim()?.ifEmpty { null }
        ?: if (name == PUBLIC) PUBLIC_HOST else LOCAL_HOST
      require(!isUpstreamObnoria(host)) { "client profile $name: default host $host is the upstream project's server" }
      // Rejecting '/' and ':' keeps out URLs and host:port forms, so the value is a bare host
      // name.
      require(host.none { it.isWhitespace() || it == '/' || it == ':' }) {
        "client profile $name: default host '$host' is not a host name"
      }
      val modulusText = props.getProperty("rsaModulus")?.trim().orEmpty()
      // Without a modulus line the upstream modulus is used, and customRsa then reports false.
      val rsaModulus = modulusText.ifEmpty { null }?.let { parseModulus(it) } ?: UPSTREAM_RSA_MODULUS
      val buildText = props.getProperty("clientBuild")?.trim().orEmpty()
      // A blank or absent build line gives 0, while text like "-1" or "12a" throws rather than
      // defaulting.
      val clientBuild = if (buildText.isEmpty()) 0 else {
        val build = buildText.toIntOrNull()
        require(build != null && build >= 0) {
          "client profile $name: clientBuild '$buildText' is not a build number"
        }
        build
      }
      // customRsa compares by value, so a profile that spells out the upstream modulus still
      // counts as not custom.
      return ClientProfile(name, host, rsaModulus, customRsa = rsaModulus != UPSTREAM_RSA_MODULUS, clientBuild)
    }

    const val MIN_RSA_BITS = 1024
    const val MAX_RSA_BITS = 2048

    @JvmStatic
    fun parseModulus(text: String): BigInteger {
      val digits = text.trim()
      // Only plain decimal digits pass, so signs, hex and spaces inside the number are all
      // rejected.
      require(digits.isNotEmpty() && digits.all { it in '0'..'9' }) { "RSA modulus must be a decimal number" }
      val modulus = BigInteger(digits)
      require(modulus.bitLength() in MIN_RSA_BITS..MAX_RSA_BITS) {
        "RSA modulus is ${modulus.bitLength()} bits; expected ${MIN_RSA_BITS}-${MAX_RSA_BITS}"
      }
      // An even modulus is rejected here, since an RSA modulus is odd as a product of two odd
      // primes.
      require(modulus.testBit(0)) { "RSA modulus must be odd" }
      return modulus
    }

    /**
     * The host this run targets: a non-blank first launch argument wins, otherwise the profile's
     * default host.
     */
    @JvmStatic
    fun resolveHost(args: Array<String>, profile: ClientProfile): String =
      args.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: profile.defaultHost

    /**
     * Whether the host is obnoria.org or any subdomain of it, ignoring case and trailing dots.
     */
    @JvmStatic
    fun isUpstreamObnoria(host: String): Boolean {
      // "Play.Obnoria.org." normalizes to "play.obnoria.org" and matches, while "notdarkan.org" does
      // not, because the subdomain check needs the leading dot.
      val h = host.trim().trimEnd('.').lowercase()
      return h == "obnoria.org" || h.endsWith(".obnoria.org")
    }

    /** First eight bytes of the modulus's SHA-256 digest, in hex. */
    @JvmStatic
    fun fingerprint(modulus: BigInteger): String =
      MessageDigest.getInstance("SHA-256").digest(modulus.toByteArray())
        .take(8).joinToString("") { "%02x".format(it) }
  }
}
