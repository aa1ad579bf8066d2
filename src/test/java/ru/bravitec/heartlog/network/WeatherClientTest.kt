/*
 * Checks WeatherClient.parseWeather offline on hand-built JSON in the hourly-arrays form. In that
 * form, time holds epoch seconds and each variable array has one value per hour. The hourly helper
 * appends the given name and array pairs after a fixed two-hour time array, so a test drops or
 * replaces a variable by changing the pairs. full holds every variable, with values that test
 * conversion, rounding and clamping.
 */
package ru.bravitec.heartlog.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WeatherClientTest {
    private val client = WeatherClient()

    private fun hourly(vararg arrays: Pair<String, String>) =
        """{"hourly":{"time":[36000,39600]${arrays.joinToString("") { ",\"${it.first}\":${it.second}" }}}}"""

    /**
     * Humidity 104 and -3 and cloud cover 120 lie outside 0..100 to test clamping; the decimals
     * test rounding to one place.
     */
    private val full = arrayOf(
        "weather_code" to "[3,61]",
        "surface_pressure" to "[1013.25,990.0]",
        "temperature_2m" to "[21.37,2.25]",
        "relative_humidity_2m" to "[104,-3]",
        "precipitation" to "[0.25,1.0]",
        "wind_speed_10m" to "[10.04,3.0]",
        "cloud_cover" to "[120,50]",
    )

    @Test
    fun picksTheClosestHourAndTheEarlierOneOnATie() {
        // 10:30 lies between 10:00 and 11:00: the earlier hour wins; 10:40 is closer to 11:00.
        assertEquals(3, client.parseWeather(hourly(*full), 37_800_000L)!!.code)
        assertEquals(61, client.parseWeather(hourly(*full), 38_400_000L)!!.code)
    }

    @Test
    fun convertsRoundsAndClamps() {
        val snapshot = client.parseWeather(hourly(*full), 36_000_000L)!!
        assertEquals("Пасмурно", snapshot.description)
        // 1013.25 hPa must convert to exactly 760.0 mmHg.
        assertEquals(760.0, snapshot.surfacePressureMmHg, 0.0)
        // 21.37 rounds up to 21.4, while the halfway values 2.25 and 0.25 go to 2.2 and 0.2, and
        // 10.04 goes to 10.0.
        assertEquals(21.4, snapshot.temperatureC, 0.0)
        // Humidity 104 clamps to 100 and -3 to 0, and cloud cover 120 clamps to 100.
        assertEquals(100, snapshot.humidityPercent)
        assertEquals(0.2, snapshot.precipitationMm, 0.0)
        assertEquals(10.0, snapshot.windSpeedKmh, 0.0)
        assertEquals(100, snapshot.cloudCoverPercent)
        val next = client.parseWeather(hourly(*full), 39_600_000L)!!
        assertEquals(2.2, next.temperatureC, 0.0)
        assertEquals(0, next.humidityPercent)
    }

    @Test
    fun requiresCodePressureTemperatureAndHumidityAndDefaultsTheRest() {
        // The first four pairs are code, pressure, temperature and humidity; the other three must
        // default to zero when absent.
        val required = full.take(4).toTypedArray()
        val snapshot = client.parseWeather(hourly(*required), 36_000_000L)!!
        assertEquals(0.0, snapshot.precipitationMm, 0.0)
        assertEquals(0.0, snapshot.windSpeedKmh, 0.0)
        assertEquals(0, snapshot.cloudCoverPercent)
        for (missing in required.indices) {
            val without = required.filterIndexed { index, _ -> index != missing }.toTypedArray()
            // Dropping any one required array gives null, and the dropped array's name is the
            // message shown if that assertion fails.
            assertNull(required[missing].first, client.parseWeather(hourly(*without), 36_000_000L))
        }
        // A weather_code array whose value at the chosen hour is null, added after the valid one,
        // must still give null.
        assertNull(client.parseWeather(hourly(*(required + ("weather_code" to "[null,1]"))), 36_000_000L))
    }

    @Test
    fun badJsonOrNoHoursGiveNull() {
        // Unparsable text, an empty time array and a missing hourly object all give null rather
        // than an exception.
        assertNull(client.parseWeather("not json", 0L))
        assertNull(client.parseWeather("""{"hourly":{"time":[]}}""", 0L))
        assertNull(client.parseWeather("""{"daily":{}}""", 0L))
    }
}
