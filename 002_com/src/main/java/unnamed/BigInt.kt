package unnamed

/** The client's big integer (RSA keys and blocks) is the JDK's. */
public typealias BigInt = java.math.BigInteger
