/*
 * Compares two AutoLogin.TimedButton values by their frames field using compareValues.
 */
package com.allabex.game.runetek5.graphics.modern.debug

/** Orders timed buttons by ascending frame. */
class AutoLoginTimedButtonsDelegateLambdaInlinedSortedByClosure0x1 : Comparator<AutoLogin.TimedButton> {

    override fun compare(first: AutoLogin.TimedButton, second: AutoLogin.TimedButton) =
        compareValues(first.frames, second.frames)
}
