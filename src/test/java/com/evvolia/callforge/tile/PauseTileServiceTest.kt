/*
 * Drives the quick-settings pause tile under Robolectric. The test sets the shared settings
 * repository to not paused, creates the service and starts listening, then clicks the tile twice.
 * After each step it waits until the stored paused flag and the tile's state and subtitle all
 * agree.
 */
package com.evvolia.callforge.tile

import android.service.quicksettings.Tile
import com.evvolia.callforge.R
import com.evvolia.callforge.call.CallFixtures.context
import com.evvolia.callforge.call.CallFixtures.repo
import com.evvolia.callforge.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PauseTileServiceTest {

    @Test
    fun tileShowsAndTogglesPaused() {
        // The first assertions expect an active, inactive-state tile, so the paused flag is
        // cleared before the service reads it.
        runBlocking { repo.setPaused(false) }
        val service = Robolectric.buildService(PauseTileService::class.java).create().get()
        service.onStartListening()
        // Waiting on the subtitle rather than asserting it at once gives the tile's first refresh
        // time to land on the main looper.
        waitUntil { service.qsTile.subtitle == context.getString(R.string.tile_active) }
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)

        service.onClick()
        // The condition checks the repository and the tile together, so the subtitle assertion
        // below runs only once the tile shows the paused state.
        waitUntil { runBlocking { repo.current().paused } && service.qsTile.state == Tile.STATE_ACTIVE }
        assertEquals(context.getString(R.string.tile_paused), service.qsTile.subtitle)

        service.onClick()
        waitUntil { !runBlocking { repo.current().paused } && service.qsTile.state == Tile.STATE_INACTIVE }
    }
}
