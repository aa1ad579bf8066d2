/*
 * Builds the activity's composable root content by reading each view-model state flow as
 * lifecycle-aware Compose state and passing those values, along with view-model callbacks, into
 * HeartLogApp. It also starts two side effects. One requests permissions once on first composition
 * and calls requestExactAlarmAccessIfNeeded when the result returns. The other forwards snackbar
 * messages into a shared SnackbarHostState while the screen is started.
 */
package ru.bravitec.heartlog

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import ru.bravitec.heartlog.ui.HeartLogApp

internal class MainContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Values are collected only while the lifecycle is at least STARTED, so updates pause in
        // the background and the last value stays shown. Each new value recomposes this function.
        val measurements by activity.viewModel.measurements.collectAsStateWithLifecycle()
        val pendingCount by activity.viewModel.pendingCount.collectAsStateWithLifecycle()
        val llmStatus by activity.viewModel.llmStatus.collectAsStateWithLifecycle()
        val analysisText by activity.viewModel.analysisText.collectAsStateWithLifecycle()
        val analysisLoading by activity.viewModel.analysisLoading.collectAsStateWithLifecycle()
        val updateStatus by activity.viewModel.updateStatus.collectAsStateWithLifecycle()
        val settings by activity.viewModel.settings.collectAsStateWithLifecycle()
        val medications by activity.viewModel.medications.collectAsStateWithLifecycle()
        val medicationReminders by activity.viewModel.medicationReminders.collectAsStateWithLifecycle()
        // remember keeps a single host across recompositions, and the snackbar collector and
        // HeartLogApp must share that instance for messages to appear.
        val snackbarHostState = remember { SnackbarHostState() }
        // The launcher must be registered during composition. Its callback ignores the grant
        // results and runs only after the permission request returns.
        val permissionsLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) {
            activity.requestExactAlarmAccessIfNeeded()
        }
        // The Unit key runs the start-up request once when this content enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            activity.requestPermissionsOnStart(permissionsLauncher)
        }
        val lifecycleOwner = LocalLifecycleOwner.current
        LaunchedEffect(lifecycleOwner) {
            // Collection is cancelled when the lifecycle drops below STARTED and restarted on
            // return, so messages are handled only while visible.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                activity.collectSnackbarMessages(snackbarHostState)
            }
        }
        // The update check is wrapped in a lambda so that taps from the UI pass manual = true,
        // while the other callbacks are bound view-model method references.
        HeartLogApp(
            measurements = measurements,
            pendingCount = pendingCount,
            llmStatus = llmStatus,
            analysisText = analysisText,
            analysisLoading = analysisLoading,
            updateStatus = updateStatus,
            settings = settings,
            medications = medications,
            medicationReminders = medicationReminders,
            snackbarHostState = snackbarHostState,
            onRefreshLlmStatus = activity.viewModel::refreshLlmStatus,
            onAnalyzePeriod = activity.viewModel::analyzePeriod,
            onSetLlmAnalysisEnabled = activity.viewModel::setLlmAnalysisEnabled,
            onSetMorningReminderEnabled = activity.viewModel::setMorningReminderEnabled,
            onSetMorningReminderTime = activity.viewModel::setMorningReminderTime,
            onSetDayReminderEnabled = activity.viewModel::setDayReminderEnabled,
            onSetDayReminderTime = activity.viewModel::setDayReminderTime,
            onSetEveningReminderEnabled = activity.viewModel::setEveningReminderEnabled,
            onSetEveningReminderTime = activity.viewModel::setEveningReminderTime,
            onSetReminderSoundEnabled = activity.viewModel::setReminderSoundEnabled,
            onAddMedication = activity.viewModel::addMedicationReminder,
            onDeleteMedication = activity.viewModel::deleteMedicationReminder,
            onSetMedicationReminderEnabled = activity.viewModel::setMedicationReminderEnabled,
            onDeleteMeasurement = activity.viewModel::deleteMeasurement,
            onAddMeasurement = activity.viewModel::addManualMeasurement,
            onCheckForUpdates = { activity.viewModel.checkForUpdates(manual = true) },
            onSubmitPhoto = activity.viewModel::submitPhoto,
            onExportPdf = activity.viewModel::exportPdf,
        )
    }
}
