/*
 * Fetches weather through the repository for every stored measurement that lacks it, one at a
 * time. An IOException on any measurement marks the run for retry, and the rest are still
 * processed. Other exceptions propagate out of doWork.
 */
package ru.bravitec.heartlog.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.io.IOException

import ru.bravitec.heartlog.HeartLogApplication

class WeatherEnrichmentWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as HeartLogApplication).repository
        val measurements = repository.database.heartDao().measurementsWithoutWeather()
        if (measurements.isEmpty()) return Result.success()

        var hasTransientError = false
        measurements.forEach { measurement ->
            try {
                repository.enrichWeather(measurement)
            } catch (error: IOException) {
                hasTransientError = true
            }
        }

        return if (hasTransientError) Result.retry() else Result.success()
    }
}
