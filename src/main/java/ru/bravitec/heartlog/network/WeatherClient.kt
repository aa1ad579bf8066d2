/*
 * Fetches Open-Meteo hourly weather for a location and moment and reduces it to one
 * WeatherSnapshot. weatherAt turns the timestamp into a local date and queries the forecast
 * endpoint for that single day. Only if that gives nothing does it query the archive endpoint with
 * the same parameters. request turns HTTP errors and IOExceptions into null, and parseWeather
 * returns null when required fields are missing, so either failure falls through.
 */
package ru.bravitec.heartlog.network

import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class WeatherClient {

    /**
     * One client serves both endpoints; callTimeout caps the whole call at 45 s even though each
     * read may wait up to 30 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    fun weatherAt(latitude: Double, longitude: Double, measuredAt: Long): WeatherSnapshot {
        // Uses the device's zone, so a measurement at 23:30 local time queries that local day, not
        // the UTC day.
        val date = Instant.ofEpochMilli(measuredAt)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
            .toString()
        request(
            baseUrl = "https://api.open-meteo.com/v1/forecast",
            latitude = latitude,
            longitude = longitude,
            date = date,
            measuredAt = measuredAt
        )?.let { return it }

        // Fall back to the archive when the forecast gives nothing for the date.
        return request(
            baseUrl = "https://archive-api.open-meteo.com/v1/archive",
            latitude = latitude,
            longitude = longitude,
            date = date,
            measuredAt = measuredAt
        ) ?: throw IOException("Open-Meteo не вернул погоду на время замера")
    }

    private fun request(
        baseUrl: String,
        latitude: Double,
        longitude: Double,
        date: String,
        measuredAt: Long
    ): WeatherSnapshot? {
        val url = baseUrl.toHttpUrl()
            .newBuilder()
            .addQueryParameter("latitude", latitude.toString())
            .addQueryParameter("longitude", longitude.toString())
            .addQueryParameter(
                "hourly",
                "temperature_2m,relative_humidity_2m,precipitation,weather_code,surface_pressure,cloud_cover,wind_speed_10m"
            )
            .addQueryParameter("start_date", date)
            .addQueryParameter("end_date", date)
            .addQueryParameter("timezone", "auto")
            .addQueryParameter("timeformat", "unixtime")
            .build()
        val body = try {
            // execute blocks the calling thread, and use closes the response on every path,
            // including the early return.
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) return null
                response.body?.string().orEmpty()
            }
        } catch (error: IOException) {
            return null
        }
        return parseWeather(body, measuredAt)
    }

    /**
     * Returns null unless hourly.time is non-empty and the chosen hour has code, pressure,
     * temperature and humidity; precipitation, wind and cloud cover default to 0.
     */
    internal fun parseWeather(responseText: String, measuredAt: Long): WeatherSnapshot? {
        val root = try {
            JSONObject(responseText)
        } catch (error: Exception) {
            return null
        }
        val hourly = root.optJSONObject("hourly") ?: return null
        val times = hourly.optJSONArray("time") ?: return null
        if (times.length() == 0) return null
        // Pick the hourly entry closest to the measurement time.
        val targetSeconds = measuredAt / 1000L
        var selectedIndex = 0
        var selectedDistance = Long.MAX_VALUE
        for (index in 0 until times.length()) {
            val distance = abs(times.optLong(index) - targetSeconds)
            // Strict less-than keeps the earlier slot on a tie: at 10:30, slots 10:00 and 11:00
            // are both 1800 s away, and 10:00 wins.
            if (distance < selectedDistance) {
                selectedDistance = distance
                selectedIndex = index
            }
        }
        fun number(name: String): Double? {
            val values = hourly.optJSONArray(name) ?: return null
            if (values.isNull(selectedIndex)) return null
            // optDouble gives NaN for non-numeric or out-of-range entries, which is treated like
            // an explicit JSON null.
            return values.optDouble(selectedIndex).takeUnless { it.isNaN() }
        }

        val weatherCode = number("weather_code")?.toInt() ?: return null
        val pressureHpa = number("surface_pressure") ?: return null
        // Pressure arrives in hPa and is stored in mmHg: 1013.25 × 0.750061683 ≈ 760.0. Humidity
        // and cloud cover are truncated to Int, then clamped to 0..100.
        return WeatherSnapshot(
            code = weatherCode,
            description = weatherDescription(weatherCode),
            temperatureC = round(number("temperature_2m") ?: return null),
            humidityPercent = (number("relative_humidity_2m") ?: return null).toInt().coerceIn(0, 100),
            surfacePressureMmHg = round(pressureHpa * HPA_TO_MMHG),
            precipitationMm = round(number("precipitation") ?: 0.0),
            windSpeedKmh = round(number("wind_speed_10m") ?: 0.0),
            cloudCoverPercent = (number("cloud_cover") ?: 0.0).toInt().coerceIn(0, 100)
        )
    }

    companion object {
        private const val HPA_TO_MMHG = 0.750061683

        /**
         * Groups weather codes into Russian labels; any unlisted code gets the unknown label.
         */
        fun weatherDescription(code: Int): String = when (code) {
            0 -> "Ясно"
            1 -> "Преимущественно ясно"
            2 -> "Переменная облачность"
            3 -> "Пасмурно"
            45, 48 -> "Туман"
            51, 53, 55, 56, 57 -> "Морось"
            61, 63, 65, 66, 67, 80, 81, 82 -> "Дождь"
            71, 73, 75, 77, 85, 86 -> "Снег"
            95, 96, 99 -> "Гроза"
            else -> "Неизвестно"
        }

        /**
         * Rounds to one decimal, half to even: 0.25 becomes 0.2 and 0.75 becomes 0.8.
         */
        private fun round(value: Double): Double = Math.rint(value * 10.0) / 10.0
    }
}
