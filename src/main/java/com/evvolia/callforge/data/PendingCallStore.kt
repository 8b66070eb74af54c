package com.evvolia.callforge.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Dedicated DataStore file for pending calls.
private val Context.pendingCallsDataStore: DataStore<Preferences> by preferencesDataStore(name = "callforge_pending_calls")
