/*
 * Lists every measurement under a header with an export button, and defines the measurement card
 * that HomeScreen reuses. HistoryScreen puts the count and the PDF button in the first lazy item,
 * then one MeasurementCard per measurement in the given order. Deletion and export only call back
 * to the caller. Dates use the device's time zone and a fixed day-first, 24-hour pattern.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import ru.bravitec.heartlog.data.MeasurementEntity
import ru.bravitec.heartlog.data.weatherLine

@Composable
internal fun HistoryScreen(
    measurements: List<MeasurementEntity>,
    onDelete: (Long) -> Unit,
    onExportPdf: () -> Unit,
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Counts the whole list, not only the rows on screen.
                Text("Все измерения: ${measurements.size}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Button(onExportPdf) {
                    Icon(Icons.Filled.PictureAsPdf, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Экспорт в PDF")
                }
            }
        }
        // Keyed by id, so scroll position and item state follow a measurement when others are
        // deleted or inserted. Ids must be unique in the list, or LazyColumn throws.
        items(measurements, key = { it.id }) { MeasurementCard(it, onDelete) }
    }
}

/**
 * Date, values, source and weather of one measurement, with its delete button.
 */
@Composable
internal fun MeasurementCard(measurement: MeasurementEntity, onDelete: (Long) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // measuredAt is epoch milliseconds rendered in the current system zone, so the
                // same reading shows a different hour after a zone change.
                Text(
                    Instant.ofEpochMilli(measurement.measuredAt).atZone(ZoneId.systemDefault()).format(DATE_FORMAT) +
                        if (measurement.source == "manual") " · вручную" else " · по фото",
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    "${measurement.systolic}/${measurement.diastolic} · пульс ${measurement.pulse}",
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(measurement.weatherLine(), style = MaterialTheme.typography.bodySmall)
            }
            // Deletes at once, with no confirmation; onDelete receives only the id.
            IconButton({ onDelete(measurement.id) }) { Icon(Icons.Filled.Delete, contentDescription = "Удалить") }
        }
    }
}

/**
 * HH is the 24-hour clock. DateTimeFormatter is immutable, so one shared instance serves every
 * card.
 */
private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
