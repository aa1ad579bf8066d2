/*
 * Background job that works through the queue of pending photos. Each photo whose file exists gets
 * an optional weather lookup, then recognition, and the reading is stored through the repository.
 * Missing files are dropped, and any recognition failure records the error and asks WorkManager to
 * retry.
 */
package ru.bravitec.heartlog.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import ru.bravitec.heartlog.HeartLogApplication
import ru.bravitec.heartlog.network.WeatherSnapshot

class RecognitionWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as HeartLogApplication).repository
        val pending = repository.database.heartDao().pendingPhotos()
        // With nothing queued, the job succeeds and skips the final rescheduling check.
        if (pending.isEmpty()) return Result.success()

        for (photo in pending) {
            val file = File(photo.filePath)
            // A vanished file can never be recognized, so its entry is removed instead of retried.
            if (!file.exists()) {
                repository.removeMissing(photo)
                continue
            }

            // Weather is optional; a failed lookup does not block recognition.
            val weather: WeatherSnapshot? = try {
                repository.weatherFor(photo)
            } catch (_: Exception) {
                null
            }

            try {
                val reading = repository.llmClient.recognize(file)
                repository.complete(
                    photo = photo,
                    systolic = reading.systolic,
                    diastolic = reading.diastolic,
                    pulse = reading.pulse,
                    weather = weather,
                )
            } catch (exception: IOException) {
                // Any failure ends the loop with retry, so later photos wait for the next run; a
                // null message falls back to fixed text.
                repository.recordError(photo, exception.message ?: "LLM недоступна")
                return Result.retry()
            } catch (exception: Exception) {
                repository.recordError(photo, exception.message ?: "Ошибка обработки")
                return Result.retry()
            }
        }

        // Photos added while this run was working get another pass.
        val remaining = repository.database.heartDao().pendingPhotos(limit = 1)
        if (remaining.isNotEmpty()) repository.scheduleRecognition()
        return Result.success()
    }
}
