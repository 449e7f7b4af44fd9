// PregameStateLogic is internal to the main module; the test sources are compiled apart from it.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.obnoria.pregame

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class PregameStateLogicTest {
    @Test
    fun `an account creation answer moves the screen to login or keeps the form with the reason`() {
        NewSchool99.update { PregameSnapshot(stage = PregameStage.CREATE_ACCOUNT) }
        // From the account form, code 21 keeps the form with signupError(21) as the error, and
        // code 2 then moves to login and clears it.
        NewSchool99.onAccountCreationResponse(21)
        assertEquals(PregameStage.CREATE_ACCOUNT, NewSchool99.snapshot.stage)
        assertEquals(PregameStateLogic.signupError(21), NewSchool99.snapshot.error)
        NewSchool99.onAccountCreationResponse(2)
        assertEquals(PregameStage.LOGIN, NewSchool99.snapshot.stage)
        assertNull(NewSchool99.snapshot.error)
    }

    @Test
    fun `world choice, progress, codes and server text follow their rules`() {
        val worlds = listOf(PregameWorld(1, available = false), PregameWorld(2), PregameWorld(3))
        // A requested world is kept if it is available; otherwise the first available one is
        // chosen, or null when none is.
        assertEquals(3, PregameStateLogic.availableWorld(3, worlds))
        assertEquals(2, PregameStateLogic.availableWorld(1, worlds))
        assertEquals(2, PregameStateLogic.availableWorld(null, worlds))
        assertNull(PregameStateLogic.availableWorld(2, listOf(PregameWorld(2, available = false))))

        // Results depend on both arguments: stage 9 with 50 gives 67 but with 93 gives 35, and 250
        // and -5 end at 100 and 0.
        assertEquals(35, PregameStateLogic.startupProgress(8, 100))
        assertEquals(67, PregameStateLogic.startupProgress(9, 50))
        assertEquals(35, PregameStateLogic.startupProgress(9, 93))
        assertEquals(100, PregameStateLogic.startupProgress(10, 250))
        assertEquals(0, PregameStateLogic.startupProgress(1, -5))

        // Of these codes only 3 is a failure; an unknown login code's message includes the code
        // itself.
        assertFalse(PregameStateLogic.isFailure(2))
        assertFalse(PregameStateLogic.isFailure(-3))
        assertTrue(PregameStateLogic.isFailure(3))
        assertTrue(PregameStateLogic.loginError(999).contains("999"))

        // Colour tags are removed, an upper-case BR tag becomes a newline, the ends are trimmed,
        // and null gives an empty string.
        assertEquals("Line one\nLine two", PregameStateLogic.clientText(" <col=ff0000>Line one</col><BR/>Line two "))
        assertEquals("", PregameStateLogic.clientText(null))

        // An email-like username shows as Adventurer, and a world missing from the list is still
        // named by its number.
        assertEquals("Adventurer", PregameSnapshot(username = "me@example.org").playerName)
        assertEquals("World 9", PregameSnapshot(worlds = worlds, selectedWorld = 9).selectedWorldName)
    }
}
