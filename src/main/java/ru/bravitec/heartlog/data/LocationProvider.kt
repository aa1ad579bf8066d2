/*
 * Looks up a cached location in one synchronous call, with no listeners and no state kept between
 * calls; a missing LocationManager service also gives null.
 */
package ru.bravitec.heartlog.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

class LocationProvider(private val context: Context) {
    /**
     * The newest last known location of the enabled providers. Null without a location permission
     * or when no provider knows one; nothing waits for a new fix.
     */
    fun currentCoordinates(): Location? {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        // Providers without a cached fix drop out; of fixes timed 1000 and 2000 ms, the 2000 one
        // wins.
        return manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    }
}
