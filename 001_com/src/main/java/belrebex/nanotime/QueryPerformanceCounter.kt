/*
 * Exposes a native high-resolution clock through static calls; the class itself cannot be
 * instantiated.
 */
package belrebex.nanotime

class QueryPerformanceCounter private constructor() {
	
	init {
		throw Error()
	}
	
	companion object {
		
		@JvmStatic
		external fun init(): Boolean
		
		@JvmStatic
		external fun nanoTime(): Long
		
		@JvmStatic
		external fun quit()
		
	}
	
	
}
