/*
 * Draws measurements of pressure, pulse and weather onto pages of an Android PdfDocument and
 * writes the result to a chosen Uri. Inside export, the nested startPage shares the open page, the
 * page number and the cursor y. Each page break finishes the old page and redraws the header
 * before entries resume.
 */
package ru.bravitec.heartlog.data

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class PdfExporter(private val context: Context) {
    /**
     * Throws if the Uri yields no output stream. The finally block closes the document whether
     * export succeeds or fails.
     */
    fun export(uri: Uri, measurements: List<MeasurementEntity>) {
        val document = PdfDocument()
        try {
            val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(32, 49, 47)
                textSize = 22f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val headingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(63, 104, 90)
                textSize = 12f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(36, 52, 47)
                textSize = 11f
            }
            val mutedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(105, 118, 111)
                textSize = 9f
            }
            val linePaint = Paint().apply {
                color = Color.rgb(225, 230, 226)
                strokeWidth = 1f
            }

            // page stays null until the first startPage call, and y is the baseline for the next
            // line of text.
            var pageNumber = 0
            var page: PdfDocument.Page? = null
            var y = 0f

            // Finishes the current page, opens the next one and draws its header
            fun startPage() {
                // The previous page must be finished before another starts. On the first call page
                // is null, so nothing is finished.
                page?.let(document::finishPage)
                pageNumber += 1
                page = document.startPage(
                    PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
                )
                val canvas = page!!.canvas
                canvas.drawText("Дневник давления", MARGIN, 42f, titlePaint)
                canvas.drawText("Экспортировано измерений: ${measurements.size}", MARGIN, 61f, mutedPaint)
                canvas.drawText("Страница $pageNumber", 507f, 42f, mutedPaint)
                canvas.drawLine(MARGIN, 72f, PAGE_WIDTH - MARGIN, 72f, linePaint)
                y = 96f
            }

            startPage()
            if (measurements.isEmpty()) {
                page!!.canvas.drawText("Измерений пока нет", MARGIN, y, bodyPaint)
            } else {
                // Entries go newest first, and each takes 19+17+20+18 = 74 points. A page that
                // starts at y = 96 places entries at 96, 170 and so on up to 688. The tenth would
                // begin at 762, which exceeds 750, so it opens a new page, which gives nine
                // entries per page.
                measurements.sortedByDescending { it.measuredAt }.forEach { measurement ->
                    if (y > 750f) startPage()
                    val canvas = page!!.canvas
                    canvas.drawText(formatDate(measurement.measuredAt), MARGIN, y, headingPaint)
                    // Any source value other than manual gets the photo label.
                    val source = if (measurement.source == "manual") "вручную" else "по фото"
                    canvas.drawText(source, 517f, y, mutedPaint)
                    y += 19f
                    canvas.drawText(
                        "${measurement.systolic}/${measurement.diastolic} мм рт. ст.    Пульс ${measurement.pulse} уд/мин",
                        MARGIN,
                        y,
                        bodyPaint
                    )
                    y += 17f
                    canvas.drawText(measurement.weatherLine(), MARGIN, y, mutedPaint)
                    y += 20f
                    canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN, y, linePaint)
                    y += 18f
                }
            }
            // page is never null here because startPage has run at least once. The last page must
            // still be finished before writeTo.
            page?.let(document::finishPage)
            // use closes the stream after writing. A null stream reaches error, which throws
            // IllegalStateException.
            context.contentResolver.openOutputStream(uri)?.use(document::writeTo)
                ?: error("Не удалось открыть выбранный файл")
        } finally {
            document.close()
        }
    }

    private fun formatDate(epoch: Long): String =
        Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).format(DATE_FORMAT)

    companion object {
        private const val PAGE_WIDTH = 595
        private const val PAGE_HEIGHT = 842
        private const val MARGIN = 32f
        private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    }
}

/**
 * Returns the no-data line whenever weatherDescription is null, even if other weather fields are
 * set. Otherwise it appends each non-null value in a fixed order, joined by a middle dot. For
 * example, a temperature of 4.0 becomes +4.0 °C.
 */
internal fun MeasurementEntity.weatherLine(): String {
    val description = weatherDescription ?: return "Погода: нет данных"
    val parts = mutableListOf(description)
    surfacePressureMmHg?.let { parts += "${it.one()} мм рт. ст." }
    temperatureC?.let { parts += "${if (it >= 0) "+" else ""}${it.one()} °C" }
    humidityPercent?.let { parts += "влажность $it%" }
    windSpeedKmh?.let { parts += "ветер ${it.one()} км/ч" }
    return "Погода: ${parts.joinToString(" · ")}"
}

/**
 * Locale.US keeps a dot as the decimal separator on any device locale.
 */
private fun Double.one(): String = String.format(Locale.US, "%.1f", this)
