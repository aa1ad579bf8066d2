/*
 * Fetches version metadata over HTTP and turns it into an AppUpdate. check sends an uncached GET,
 * rejects a non-2xx status or absent body, then passes the text to parse. parse validates the
 * fields and compares versionCode with the caller's.
 */
package ru.bravitec.heartlog.network

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * The default client gives up after 8 seconds connecting or 8 seconds waiting on a read.
 */
class UpdateClient(
    private val metadataUrl: String = "https://app-updates.example/version.json",
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build(),
) {
    fun check(currentVersionCode: Int): AppUpdate {
        // FORCE_NETWORK bypasses any HTTP cache, so a cached copy of the version file is not used.
        val request = Request.Builder()
            .url(metadataUrl)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .get()
            .build()
        // use closes the response on every exit, including the throws inside the block.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")

            val json = response.body?.string()
                ?: throw IOException("Пустой ответ сервера")
            return parse(json, currentVersionCode)
        }
    }

    @Throws(IOException::class)
    internal fun parse(json: String, currentVersionCode: Int): AppUpdate {
        val root = try {
            JSONObject(json)
        } catch (error: Exception) {
            throw IOException("Некорректные данные о версии", error)
        }

        // -1 when the key is missing or not numeric; the check below rejects it, as it does 0.
        val versionCode = root.optInt("versionCode", -1)
        val versionName = root.optString("versionName").trim()
        // A missing downloadUrl falls back to the update host root, which passes the prefix check.
        val downloadUrl = root.optString("downloadUrl", "https://app-updates.example/").trim()

        if (versionCode < 1 || versionName.isEmpty()) {
            throw IOException("В ответе отсутствует версия приложения")
        }

        // Only download links on the update host are accepted.
        if (!downloadUrl.startsWith("https://app-updates.example/")) {
            throw IOException("Некорректная ссылка на обновление")
        }

        // Example: server 42 and current 41 give true; equal codes give false.
        return AppUpdate(
            versionCode = versionCode,
            versionName = versionName,
            downloadUrl = downloadUrl,
            isAvailable = versionCode > currentVersionCode,
        )
    }
}
