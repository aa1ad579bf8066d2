/*
 * Draws the root screen: a themed scaffold with a bottom navigation bar, an update banner, an
 * animated tab area, and two overlays for manual entry and photo capture. HeartLogApp keeps only
 * UI state: the selected tab, the open overlays and the dismissed update version. It hands data
 * and callbacks through unchanged, so saving and loading happen in the caller. The overlay flags
 * go to TabContent and are cleared by the close callbacks given to ManualEntryDialog and
 * CaptureSheet. CaptureSheet ties the camera app's output file to the queue and derives its
 * progress from the measurements and pending count it receives.
 */
package ru.bravitec.heartlog.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

import ru.bravitec.heartlog.UpdateStatus
import ru.bravitec.heartlog.data.AppSettings
import ru.bravitec.heartlog.data.LlmStatus
import ru.bravitec.heartlog.data.MeasurementEntity
import ru.bravitec.heartlog.data.MedicationEntity
import ru.bravitec.heartlog.data.MedicationReminderItem

/**
 * The app's accent colour.
 */
val Terracotta = Color(0xFFB5533C)

@Composable
internal fun HeartLogApp(
    measurements: List<MeasurementEntity>,
    pendingCount: Int,
    llmStatus: LlmStatus,
    analysisText: String?,
    analysisLoading: Boolean,
    updateStatus: UpdateStatus,
    settings: AppSettings,
    medications: List<MedicationEntity>,
    medicationReminders: List<MedicationReminderItem>,
    snackbarHostState: SnackbarHostState,
    onRefreshLlmStatus: () -> Unit,
    onAnalyzePeriod: (Int) -> Unit,
    onSetLlmAnalysisEnabled: (Boolean) -> Unit,
    onSetMorningReminderEnabled: (Boolean) -> Unit,
    onSetMorningReminderTime: (Int) -> Unit,
    onSetDayReminderEnabled: (Boolean) -> Unit,
    onSetDayReminderTime: (Int) -> Unit,
    onSetEveningReminderEnabled: (Boolean) -> Unit,
    onSetEveningReminderTime: (Int) -> Unit,
    onSetReminderSoundEnabled: (Boolean) -> Unit,
    onAddMedication: (String, Int) -> Unit,
    onDeleteMedication: (Long) -> Unit,
    onSetMedicationReminderEnabled: (Long, Boolean) -> Unit,
    onDeleteMeasurement: (Long) -> Unit,
    onAddMeasurement: (Int, Int, Int) -> Unit,
    onCheckForUpdates: () -> Unit,
    onSubmitPhoto: (File) -> Deferred<Boolean>,
    onExportPdf: (Uri) -> Unit,
) {
    // Plain remember, not rememberSaveable: the tab, the open overlays and the dismissed version
    // reset when the activity is recreated.
    val selectedTabState = remember { mutableStateOf(AppTab.HOME) }
    val cameraOpenState = remember { mutableStateOf(false) }
    val showManualDialogState = remember { mutableStateOf(false) }
    // Compared with the offered versionName, so dismissing hides the banner only for that version;
    // a different version brings it back.
    val dismissedUpdateVersionState = remember { mutableStateOf("") }
    // A null uri means the save dialog was cancelled, and nothing is exported.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        uri?.let(onExportPdf)
    }
    // Remembered so it is built once; the only thing it captures is the tab state holder, which
    // never changes.
    val navigationBarContent = remember { NavigationBarContent(selectedTabState) }
    // Rebuilt on every recomposition, so it always carries the current data and callbacks; a null
    // analysis text reaches it as an empty string.
    val tabContent = TabContent(
        measurements, pendingCount, llmStatus, onRefreshLlmStatus, onDeleteMeasurement, analysisText.orEmpty(),
        analysisLoading, settings, onAnalyzePeriod, medications, medicationReminders, updateStatus,
        onSetLlmAnalysisEnabled, onSetMorningReminderEnabled, onSetMorningReminderTime, onSetDayReminderEnabled,
        onSetDayReminderTime, onSetEveningReminderEnabled, onSetEveningReminderTime, onSetReminderSoundEnabled,
        onAddMedication, onSetMedicationReminderEnabled, onDeleteMedication, onCheckForUpdates, cameraOpenState,
        showManualDialogState, exportLauncher,
    )
    MaterialTheme(colorScheme = lightColorScheme(primary = Terracotta)) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            bottomBar = { NavigationBar { navigationBarContent(this) } },
        ) { padding ->
            Column(Modifier.padding(padding)) {
                // The is check smart-casts updateStatus so that versionName can be read.
                if (updateStatus is UpdateStatus.Available && updateStatus.versionName != dismissedUpdateVersionState.value) {
                    val uriHandler = LocalUriHandler.current
                    Card(Modifier.fillMaxWidth().padding(12.dp)) {
                        Text("Доступна версия ${updateStatus.versionName}", Modifier.padding(12.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            TextButton(DismissUpdateAction(updateStatus, dismissedUpdateVersionState)) { Text("Позже") }
                            TextButton(OpenUpdateAction(updateStatus, uriHandler, dismissedUpdateVersionState)) { Text("Скачать") }
                        }
                    }
                }
                // Keyed on the tab value, so a tab switch runs TabTransition. tabContent receives
                // the animation scope and the tab being drawn, which during a transition includes
                // the outgoing one.
                AnimatedContent(selectedTabState.value, transitionSpec = TabTransition, label = "tab") { tab ->
                    tabContent(this, tab)
                }
            }
        }
        // The dialog and the sheet sit outside the Scaffold but inside MaterialTheme, so they
        // still pick up the accent colour.
        if (showManualDialogState.value) {
            ManualEntryDialog(onAddMeasurement) { showManualDialogState.value = false }
        }
        if (cameraOpenState.value) {
            CaptureSheet(measurements, pendingCount, llmStatus, onSubmitPhoto) { cameraOpenState.value = false }
        }
    }
}

/**
 * Empty fields go on as 0, so the repository's range check answers them with its own message.
 */
@Composable
private fun ManualEntryDialog(onAddMeasurement: (Int, Int, Int) -> Unit, onClose: () -> Unit) {
    // Kept as text so a field can be empty while typing; numbers are made only on save.
    var systolic by remember { mutableStateOf("") }
    var diastolic by remember { mutableStateOf("") }
    var pulse by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Новое измерение") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                NumberField("Верхнее давление", systolic) { systolic = it }
                NumberField("Нижнее давление", diastolic) { diastolic = it }
                NumberField("Пульс", pulse) { pulse = it }
            }
        },
        confirmButton = {
            TextButton({
                // toIntOrNull also gives null for an empty field. Because NumberField caps input
                // at three digits, every value lies between 0 and 999.
                onAddMeasurement(systolic.toIntOrNull() ?: 0, diastolic.toIntOrNull() ?: 0, pulse.toIntOrNull() ?: 0)
                // The dialog closes without waiting for any outcome of onAddMeasurement.
                onClose()
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClose) { Text("Отмена") } },
    )
}

@Composable
private fun NumberField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { text -> onValueChange(text.filter(Char::isDigit).take(3)) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/**
 * Takes a picture with the camera app into the app's files, queues it and follows it until its
 * measurement arrives. Cancelling before the photo is handed over deletes it; once handed over it
 * belongs to the queue, and closing the sheet leaves it there. A photo the queue refused closes the
 * sheet, and the snackbar tells why.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CaptureSheet(
    measurements: List<MeasurementEntity>,
    pendingCount: Int,
    llmStatus: LlmStatus,
    onSubmitPhoto: (File) -> Deferred<Boolean>,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember fixes the name once per opening, so recompositions reuse the same file; the
    // millisecond stamp keeps successive photos apart.
    val photo = remember { File(context.filesDir, "photos/photo-${System.currentTimeMillis()}.jpg") }
    // Stays null until the photo is handed to the queue, and then also serves as the lower time
    // bound for finding its measurement.
    var submittedAt by remember { mutableStateOf<Long?>(null) }
    val cancel = {
        photo.delete()
        onClose()
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken && photo.length() > 0) {
            // Set before the queue call, so the sheet leaves its first stage while the Deferred is
            // still pending.
            submittedAt = System.currentTimeMillis()
            // Runs in the composition's scope, so the wait is cancelled if the sheet leaves
            // composition. A false result closes the sheet but keeps the file.
            scope.launch { if (!onSubmitPhoto(photo).await()) onClose() }
        } else {
            cancel()
        }
    }
    // Keyed on Unit, so the camera opens once when the sheet first appears, not on recomposition.
    LaunchedEffect(Unit) {
        photo.parentFile?.mkdirs()
        // The photos folder is created first so the camera app has somewhere to write.
        // getUriForFile throws if no provider with this authority covers the file.
        camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photo))
    }
    // Copied to a local val so the smart cast works on the delegated state.
    val since = submittedAt
    // Any photo measurement taken at or after submission counts as this photo's. With submittedAt
    // 1000, measuredAt 1000 or 1500 matches and 900 does not.
    val result = since?.let { measurements.firstOrNull { it.source == "photo" && it.measuredAt >= since } }
    // Order matters: a found result wins over the pending count, so other photos still in the
    // queue do not hide it.
    val stage = when {
        since == null -> null
        result != null -> CaptureStage.Result(result)
        // Processing is shown only while something is pending and a model can work. With the LLM
        // checking or unavailable, the photo shows as queued.
        pendingCount > 0 && (llmStatus == LlmStatus.AVAILABLE || llmStatus == LlmStatus.BACKUP) -> CaptureStage.Processing
        else -> CaptureStage.Queued
    }
    // Before hand-over, dismissing by swipe or an outside tap also deletes the photo; after
    // hand-over it only closes the sheet.
    ModalBottomSheet(onDismissRequest = if (stage == null) cancel else onClose) {
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                when (stage) {
                    null -> "Сфотографируйте экран тонометра"
                    CaptureStage.Queued -> "Фото в очереди на распознавание"
                    CaptureStage.Processing -> "LLM распознаёт показания…"
                    is CaptureStage.Result ->
                        "Распознано: ${stage.measurement.systolic}/${stage.measurement.diastolic}, пульс ${stage.measurement.pulse}"
                },
                style = MaterialTheme.typography.titleMedium,
            )
            if (stage == CaptureStage.Processing) LinearProgressIndicator(Modifier.fillMaxWidth())
            when (stage) {
                null -> TextButton(cancel) { Text("Отмена") }
                is CaptureStage.Result -> TextButton(onClose) { Text("Готово") }
                else -> TextButton(onClose) { Text("Закрыть") }
            }
        }
    }
}
