/*
 * Checks UpdateClient.check against a MockWebServer serving the version metadata, with responses
 * consumed in the order they were queued. A check compares the served versionCode with the
 * installed one passed in. It either yields the update state or throws IOException with a message
 * for each kind of bad response.
 */
package ru.bravitec.heartlog.network

import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateClientTest {
    private val server = MockWebServer().apply { start() }
    private val client = UpdateClient(metadataUrl = server.url("/version.json").toString())

    @After
    fun tearDown() = server.shutdown()

    private fun serve(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun newerVersionIsAvailableAndTheSameIsUpToDate() {
        // versionCode 9 is above the installed 8, so an update is available; the name's padding is
        // trimmed and the link is kept as served.
        serve("""{"versionCode":9,"versionName":" 1.6.0 ","downloadUrl":"https://app-updates.example/heartlog-1.6.0.apk"}""")
        serve("""{"versionCode":8,"versionName":"1.5.0"}""")
        val update = client.check(8)
        assertTrue(update.isAvailable)
        assertEquals("1.6.0", update.versionName)
        assertEquals("https://app-updates.example/heartlog-1.6.0.apk", update.downloadUrl)
        val same = client.check(8)
        assertFalse(same.isAvailable)
        assertEquals("https://app-updates.example/", same.downloadUrl)
    }

    @Test
    fun errorsAreIOExceptions() {
        // Each queued reply fails differently: a 500 status, text that is not JSON, a missing
        // versionCode, a blank versionName, and a link on another host.
        serve("{}", code = 500)
        serve("<html>")
        serve("""{"versionName":"1.6.0"}""")
        serve("""{"versionCode":9,"versionName":""}""")
        serve("""{"versionCode":9,"versionName":"1.6.0","downloadUrl":"https://elsewhere.example/app.apk"}""")
        assertEquals("HTTP 500", assertThrows(IOException::class.java) { client.check(8) }.message)
        assertEquals("Некорректные данные о версии", assertThrows(IOException::class.java) { client.check(8) }.message)
        // A missing versionCode and a blank versionName give the same message.
        repeat(2) {
            assertEquals("В ответе отсутствует версия приложения", assertThrows(IOException::class.java) { client.check(8) }.message)
        }
        // A link on elsewhere.example is refused, while one on app-updates.example was accepted in
        // the other test.
        assertEquals("Некорректная ссылка на обновление", assertThrows(IOException::class.java) { client.check(8) }.message)
    }
}
