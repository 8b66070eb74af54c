/*
 * Drives a Quick Settings tile that shows and flips the paused flag kept in SettingsRepository.
 * When listening starts, it reads the flag and renders it. A tap reads the flag, writes its
 * inverse, then renders the new value. All of this work runs in a main-thread scope that is
 * cancelled when the service is destroyed.
 */
package com.evvolia.callforge.tile

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.evvolia.callforge.R
import com.evvolia.callforge.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Quick Settings tile: shows the active/paused state and a tap toggles it.
 * Uses the paused flag in SettingsRepository, which PhoneStateReceiver
 * checks before showing briefs.
 */
class PauseTileService : TileService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later refreshes and taps
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onStartListening() {
        super.onStartListening()
        scope.launch {
            val paused = SettingsRepository.get(applicationContext).current().paused
            render(paused)
        }
    }

    override fun onClick() {
        super.onClick()
        scope.launch {
            val settings = SettingsRepository.get(applicationContext)
            val nowPaused = !settings.current().paused
            settings.setPaused(nowPaused)
            // Renders from the local value rather than re-reading it once setPaused returns.
            render(nowPaused)
        }
    }

    private fun render(paused: Boolean) {
        // qsTile can be null when the tile is not bound, and then nothing is updated.
        val tile = qsTile ?: return
        // The tile is highlighted while paused
        tile.state = if (paused) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        // The label and subtitle are set on every render. For example, paused gives STATE_ACTIVE
        // with the tile_paused subtitle.
        tile.label = getString(R.string.tile_label)
        tile.subtitle = getString(if (paused) R.string.tile_paused else R.string.tile_active)
        // Changes to the tile object are not shown until updateTile is called.
        tile.updateTile()
    }

    override fun onDestroy() {
        // Cancelling first stops pending launches from touching the tile after destruction.
        scope.cancel()
        super.onDestroy()
    }
}
