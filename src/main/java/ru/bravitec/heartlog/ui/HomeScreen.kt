/*
 * Home tab: shows the LLM status with a refresh button, the number of queued photos, buttons for
 * photo and manual entry, and up to five measurements. It keeps no state of its own and only
 * raises callbacks, so status checks, the entry flows and deletion all belong to the caller.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.bravitec.heartlog.data.LlmStatus
import ru.bravitec.heartlog.data.MeasurementEntity

@Composable
internal fun HomeScreen(
    measurements: List<MeasurementEntity>,
    pendingCount: Int,
    status: LlmStatus,
    onRefreshStatus: () -> Unit,
    onOpenCamera: () -> Unit,
    onOpenManual: () -> Unit,
    onDelete: (Long) -> Unit,
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The when has no else branch, so every new LlmStatus value needs its own
                    // label here before the code compiles.
                    Text(
                        when (status) {
                            LlmStatus.CHECKING -> "LLM: проверка…"
                            LlmStatus.AVAILABLE -> "LLM: доступна"
                            LlmStatus.BACKUP -> "LLM: работает резервная модель"
                            LlmStatus.UNAVAILABLE -> "LLM: недоступна"
                        },
                        Modifier.weight(1f),
                    )
                    // Only asks for a new check; the text changes when the caller passes a new
                    // status.
                    IconButton(onRefreshStatus) { Icon(Icons.Filled.Refresh, contentDescription = "Обновить статус") }
                }
            }
        }
        // The count is shown as given, including 0.
        item { Text("Фото в очереди: $pendingCount") }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) on both buttons splits the row into equal halves.
                Button(onOpenCamera, Modifier.weight(1f)) {
                    Icon(Icons.Filled.PhotoCamera, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Фото")
                }
                OutlinedButton(onOpenManual, Modifier.weight(1f)) {
                    Icon(Icons.Filled.Edit, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Вручную")
                }
            }
        }
        item { Text("Последние измерения", style = MaterialTheme.typography.titleMedium) }
        // The placeholder and the cards never appear together, since take(5) of an empty list adds
        // no items.
        if (measurements.isEmpty()) item { Text("Измерений пока нет") }
        // Shows the first five entries in the order the caller supplies; which ones count as
        // latest depends on how that list is sorted. Keys by id, as the history list does.
        items(measurements.take(5), key = { it.id }) { MeasurementCard(it, onDelete) }
    }
}
