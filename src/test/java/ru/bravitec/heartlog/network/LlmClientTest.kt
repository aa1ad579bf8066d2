/*
 * Drives LlmClient against a local MockWebServer. The server hands out queued responses in order,
 * one per request, so the order of enqueue calls in each test must match the order of client
 * calls. The answer helper wraps a text in the choices[0].message.content shape the client reads.
 * sentModel pops the next recorded request to see which model it named. The tests cover photo
 * recognition, the fallback from the primary to the backup model, availability taken from the
 * models list, and the prompt and answer of the text analysis.
 */
package ru.bravitec.heartlog.network

import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LlmClientTest {
    /**
     * JUnit builds a new test instance for each test, so every test starts its own server on its
     * own port; tearDown shuts it down.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * The base URL ends in /v1/, so the client's calls land under it, as the /v1/models path
     * checked in the availability test shows.
     */
    private val client = LlmClient(baseUrl = server.url("/v1/").toString(), primaryModel = "main", backupModel = "spare")
    /**
     * The bytes 1, 2, 3 encode in Base64 as AQID, which the recognition test expects inside the
     * data URL.
     */
    private val photo = File.createTempFile("tonometer", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

    @After
    fun tearDown() {
        server.shutdown()
        photo.delete()
    }

    private fun answer(content: String) = MockResponse().setBody(
        JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", content)))).toString(),
    )

    /**
     * takeRequest returns recorded requests in arrival order, so two calls in a row see the first
     * attempt and then the second.
     */
    private fun sentModel() = JSONObject(server.takeRequest().body.readUtf8()).getString("model")

    @Test
    fun recognizeReadsPlainAndFencedJsonAndRefusesAnAnswerWithoutNumbers() {
        server.enqueue(answer("""{"systolic":128,"diastolic":84,"pulse":71}"""))
        server.enqueue(answer("Вот:\n```json\n{\"systolic\": 141, \"diastolic\": 90, \"pulse\": 66}\n```"))
        server.enqueue(answer("На фото не видно экрана тонометра."))

        assertEquals(PressureReading(128, 84, 71), client.recognize(photo))
        // Only the first recognition's request is read here; the requests of the two later calls
        // are never taken.
        val request = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("main", request.getString("model"))
        val parts = request.getJSONArray("messages").getJSONObject(0).getJSONArray("content")
        // The second content part must carry the photo as a JPEG data URL holding the file's raw
        // bytes.
        assertEquals("data:image/jpeg;base64,AQID", parts.getJSONObject(1).getJSONObject("image_url").getString("url"))
        assertEquals(PressureReading(141, 90, 66), client.recognize(photo))
        // The third answer has no JSON with the three numbers, so recognition must fail with
        // LlmException instead of returning a reading.
        assertThrows(LlmException::class.java) { client.recognize(photo) }
    }

    @Test
    fun backupModelAnswersWhenThePrimaryFailsAndNeitherMeansUnavailable() {
        // A 503 from the primary model makes the client send the same photo again under the backup
        // model, and the backup's valid answer is returned.
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(answer("""{"systolic":120,"diastolic":80,"pulse":60}"""))
        assertEquals(PressureReading(120, 80, 60), client.recognize(photo))
        assertEquals("main", sentModel())
        assertEquals("spare", sentModel())

        // When the primary gives 500 and the backup's body is not JSON, both attempts have failed,
        // and the client must report LlmUnavailableException.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("not json"))
        assertThrows(LlmUnavailableException::class.java) { client.recognize(photo) }
    }

    @Test
    fun availabilityComesFromTheModelsList() {
        // The first list lacks the primary's id, so isAvailable is false, while isBackupAvailable
        // finds the backup's id. The third reply lists the primary but has status 500, so it still
        // counts as unavailable.
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"spare"}]}"""))
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"spare"}]}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"data":[{"id":"main"}]}"""))
        assertFalse(client.isAvailable())
        assertTrue(client.isBackupAvailable())
        assertFalse(client.isAvailable())
        // Each check sent its own request; only the first of the three is read here.
        assertEquals("/v1/models", server.takeRequest().path)
    }

    @Test
    fun analyzeSendsTheReadingsAndReturnsTheTrimmedText() {
        server.enqueue(answer("  Давление стабильное.\n"))
        server.enqueue(answer("   "))
        // windSpeedKmh is not among the given arguments, yet the prompt must still carry it as an
        // explicit null.
        val reading = AnalysisReading(130, 85, 72, "2026-12-01T09:00+03:00", "Ясно", -2.5, 80)

        // The spaces and newline around the answer are trimmed away, and the period label is
        // placed in the prompt as given.
        assertEquals("Давление стабильное.", client.analyze(listOf(reading), "последние 1 нед."))
        val prompt = JSONObject(server.takeRequest().body.readUtf8())
            .getJSONArray("messages").getJSONObject(0).getString("content")
        assertTrue(prompt.contains("последние 1 нед."))
        assertTrue(prompt.contains(""""systolic":130""") && prompt.contains(""""temperatureC":-2.5"""))
        assertTrue(prompt.contains(""""windSpeedKmh":null"""))
        // An answer that trims to nothing is an error, not an empty analysis.
        assertThrows(LlmException::class.java) { client.analyze(listOf(reading), "последний месяц") }
    }
}
