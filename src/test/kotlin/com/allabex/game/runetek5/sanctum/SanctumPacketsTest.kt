package com.allabex.game.runetek5.sanctum

import com.allabex.game.runetek5.cinematic.CinematicDirector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SanctumPacketsTest {
    @Test
    fun `the cinematic packets start and stop the sanctum fly-by and the tour`() {
        // Prepare (kind 0) of movie 20 requests the fly-by with its end pose; abort (3) stops it.
        // The path is the small test one under /sanctum.
        CinematicDirector.onServer(0, SanctumFlyby.MOVIE, 0, 1024, 256, 10)
        // Leaves IDLE once the fly-by is requested.
        assertEquals(SanctumFlyby.State.WAITING, SanctumFlyby.state)
        CinematicDirector.onServer(3, SanctumFlyby.MOVIE, 0, 0, 0, 0)
        assertEquals(SanctumFlyby.State.IDLE, SanctumFlyby.state)

        // The tour (movie 21) has no script here: its prepare is refused and nothing starts.
        CinematicDirector.onServer(0, SanctumTour.MOVIE, 0, 0, 0, 0)
        // No state is entered, so the tour remains IDLE.
        assertEquals(SanctumTour.State.IDLE, SanctumTour.state)
    }
}
