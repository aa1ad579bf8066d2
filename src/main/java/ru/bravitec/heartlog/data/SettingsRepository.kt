package ru.bravitec.heartlog.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level so only one DataStore instance ever opens the "heart_settings" file.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "heart_settings")
