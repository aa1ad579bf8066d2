/*
 * Sends tonometer photos and reading histories to a chat-completions endpoint and turns the
 * replies into values or text. recognize and analyze build the message content, and chat tries the
 * primary and then the backup model through post. post makes the request and returns the first
 * choice's message text. isAvailable and isBackupAvailable query the model list on their own, and
 * chat does not consult them. Every call blocks on OkHttp's execute, so it must run off the main
 * thread.
 */
package ru.bravitec.heartlog.network

import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * An OpenAI-compatible chat-completions API with a primary and a backup model.
 */
class LlmClient(
    private val baseUrl: String = "https://llm.example/v1/",
    private val primaryModel: String = "heartlog-vision",
    private val backupModel: String = "heartlog-vision-backup",
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build(),
) {
    fun isAvailable(): Boolean = hasModel(primaryModel)

    fun isBackupAvailable(): Boolean = hasModel(backupModel)

    fun recognize(file: File): PressureReading {
        // The whole file is read into memory and sent base64-encoded in a data URL typed as JPEG,
        // whatever the file holds.
        val image = Base64.getEncoder().encodeToString(file.readBytes())
        val content = JSONArray()
            .put(JSONObject().put("type", "text").put("text", RECOGNIZE_PROMPT))
            .put(
                JSONObject().put("type", "image_url")
                    .put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$image")),
            )
        val answer = chat(content)
        // The JSON may come inside text or a code fence: the first flat object is taken.
        val json = Regex("\\{[^{}]*\\}").find(answer)?.value?.let {
            try {
                JSONObject(it)
            } catch (_: JSONException) {
                // Malformed JSON becomes null and ends in the same recognition error as missing
                // values.
                null
            }
        }
        // optInt gives 0 for a missing or non-numeric key, and takeIf rejects 0 and below; e.g.
        // {"systolic":120,"diastolic":80} throws on pulse.
        val values = listOf("systolic", "diastolic", "pulse").map { name ->
            json?.optInt(name, 0)?.takeIf { it > 0 }
                ?: throw LlmException("Не удалось распознать показания тонометра")
        }
        return PressureReading(values[0], values[1], values[2])
    }

    fun analyze(readings: List<AnalysisReading>, periodLabel: String): String {
        val data = JSONArray()
        readings.forEach { r ->
            data.put(
                JSONObject()
                    .put("systolic", r.systolic)
                    .put("diastolic", r.diastolic)
                    .put("pulse", r.pulse)
                    .put("measuredAt", r.measuredAtIso)
                    .put("weatherDescription", r.weatherDescription ?: JSONObject.NULL)
                    .put("temperatureC", r.temperatureC ?: JSONObject.NULL)
                    .put("humidityPercent", r.humidityPercent ?: JSONObject.NULL)
                    .put("surfacePressureMmHg", r.surfacePressureMmHg ?: JSONObject.NULL)
                    .put("precipitationMm", r.precipitationMm ?: JSONObject.NULL)
                    .put("windSpeedKmh", r.windSpeedKmh ?: JSONObject.NULL)
                    .put("cloudCoverPercent", r.cloudCoverPercent ?: JSONObject.NULL),
            )
        }
        // Here chat gets a String, so the message content is plain text, unlike the parts array
        // that recognize sends.
        val prompt = "Прокомментируй давление и пульс за период «$periodLabel» и их связь с погодой. " +
            "Пиши по-русски, коротко, без диагнозов. Измерения (JSON): $data"
        // An answer of only whitespace throws LlmException, which differs from the
        // LlmUnavailableException that chat raises.
        return chat(prompt).trim().ifEmpty { throw LlmException("LLM вернула пустой ответ") }
    }

    private fun hasModel(model: String): Boolean = try {
        // The body is parsed before isSuccessful is read, so a reply that is not JSON or has no
        // data array throws; any failure is caught and reads as the model being absent.
        client.newCall(Request.Builder().url(baseUrl + "models").get().build()).execute().use { response ->
            val models = JSONObject(response.body?.string().orEmpty()).getJSONArray("data")
            response.isSuccessful && (0 until models.length()).any { models.getJSONObject(it).optString("id") == model }
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Asks the primary model, then the backup one; only when neither answers is the LLM
     * unavailable.
     */
    private fun chat(content: Any): String {
        // A primary answer returns straight out of the try. post reports HTTP errors and malformed
        // replies as IOException, so both lead to the backup attempt; other exceptions escape
        // unchanged.
        val primaryError = try {
            return post(primaryModel, content)
        } catch (error: IOException) {
            error
        }
        try {
            return post(backupModel, content)
        } catch (error: IOException) {
            // The primary's error is kept as suppressed on the backup's, so both causes appear in
            // the stack trace.
            error.addSuppressed(primaryError)
            throw LlmUnavailableException("LLM недоступна", error)
        }
    }

    private fun post(model: String, content: Any): String {
        val body = JSONObject()
            .put("model", model)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
            .put("temperature", 0)
        val request = Request.Builder()
            .url(baseUrl + "chat/completions")
            .post(body.toString().toRequestBody(JSON))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return try {
                // A missing body parses as empty text and fails. An empty choices array fails at
                // getJSONObject(0). Both surface as IOException.
                JSONObject(response.body?.string().orEmpty())
                    .getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").optString("content")
            } catch (error: JSONException) {
                throw IOException("Некорректный ответ LLM", error)
            }
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * Fixes the three key names that recognize looks up in the reply.
         */
        private const val RECOGNIZE_PROMPT =
            "На фото экран тонометра. Прочитай верхнее давление, нижнее давление и пульс. " +
                "Ответь только JSON: {\"systolic\":..,\"diastolic\":..,\"pulse\":..}"
    }
}
