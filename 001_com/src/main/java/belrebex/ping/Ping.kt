/*
 * Measures round-trip time in milliseconds to an IPv4 address given as four bytes, returning -1 on
 * failure. ping first tries InetAddress reachability; if that returns false or throws IOException,
 * it runs the system ping command with flags chosen by OS name.
 */
package belrebex.ping

import java.io.IOException
import java.net.InetAddress

class Ping {
	
	init {
		throw Error()
	}
	
	companion object {
		
		@JvmStatic
		external fun init(): Boolean
		
		@JvmStatic
		private external fun ping0(
              rawIp0: Byte,
              rawIp1: Byte,
              rawIp2: Byte,
              rawIp3: Byte,
              timeout: Long
        ): Int
		
		@JvmStatic
		fun ping(
              rawIp0: Byte,
              rawIp1: Byte,
              rawIp2: Byte,
              rawIp3: Byte,
              timeout: Long
		): Int {
			val ipAddress = byteArrayOf(rawIp0, rawIp1, rawIp2, rawIp3)
			val address = InetAddress.getByAddress(ipAddress)
			
			try {
				val start = System.currentTimeMillis()
				
				// The timeout is narrowed to Int milliseconds, and a false result falls through to
				// the command fallback.
				if (address.isReachable((timeout).toInt())) {
					val end = System.currentTimeMillis()
					return (end - start).toInt()
				}
			} catch (e: IOException) {
				// Unreachable or failed: fall back to the system ping command below
			}
			try {
				// Masking with 0xFF turns signed bytes into 0 to 255, so byte -64 becomes 192.
				val ip = String.format("%d.%d.%d.%d", rawIp0.toInt() and 0xFF, rawIp1.toInt() and 0xFF,
					  rawIp2.toInt() and 0xFF, rawIp3.toInt() and 0xFF)
				
				val osName = System.getProperty("os.name").lowercase()
				// Windows -w takes milliseconds, while the final branch converts to whole seconds
				// plus one, so 2500 ms gives -W 3.
				val command = when {
					osName.contains("win") -> arrayOf("ping", "-n", "1", "-w", timeout.toString(), ip)
					osName.contains("mac") -> arrayOf("ping", "-c", "1", "-W", timeout.toString(), ip)
					else -> arrayOf("ping", "-c", "1", "-W", ((timeout / 1000) + 1).toString(), ip)
				}
				
				val start = System.currentTimeMillis()
				val process = Runtime.getRuntime().exec(command)
				val exitCode = process.waitFor()
				val end = System.currentTimeMillis()
				
				// The elapsed time includes process start-up, and any nonzero exit code yields -1.
				return if (exitCode == 0) (end - start).toInt() else -1
			} catch (fallbackException: IOException) {
				throw Exception("Error during fallback ping: " + fallbackException.message)
			} catch (fallbackException: InterruptedException) {
				throw Exception("Error during fallback ping: " + fallbackException.message)
			}
		}
		
		@JvmStatic
		external fun quit()
		
	}
	
}
