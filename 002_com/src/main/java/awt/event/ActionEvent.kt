/*
 * Defines an event subclass holding a nullable object, an Int and a String, all read-only once
 * constructed.
 */
package awt.event

import awt.Event

class ActionEvent(
	val obj: Any?,
	val int: Int,
	val str: String
) : Event()
