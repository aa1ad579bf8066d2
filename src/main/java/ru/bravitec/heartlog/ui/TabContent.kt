package ru.bravitec.heartlog.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.bravitec.heartlog.UpdateStatus
import ru.bravitec.heartlog.data.AppSettings
import ru.bravitec.heartlog.data.LlmStatus
import ru.bravitec.heartlog.data.MeasurementEntity
import ru.bravitec.heartlog.data.MedicationEntity
import ru.bravitec.heartlog.data.MedicationReminderItem

/**
 * Screen shown for the currently selected tab.
 */
internal class TabContent(
  private val measurements: List<MeasurementEntity>,
  private val pendingCount: Int,
  private val llmStatus: LlmStatus,
  private val onRefreshStatus: Function0<Unit>,
  private val onDeleteMeasurement: Function1<Long, Unit>,
  private val analysisText: String,
  private val analysisLoading: Boolean,
  private val settings: AppSettings,
  private val onAnalyzePeriod: Function1<Int, Unit>,
  private val medications: List<MedicationEntity>,
  private val medicationReminders: List<MedicationReminderItem>,
  private val updateStatus: UpdateStatus,
  private val onLlmAnalysisEnabled: Function1<Boolean, Unit>,
  private val onMorningEnabled: Function1<Boolean, Unit>,
  private val onMorningTime: Function1<Int, Unit>,
  private val onDayEnabled: Function1<Boolean, Unit>,
  private val onDayTime: Function1<Int, Unit>,
  private val onEveningEnabled: Function1<Boolean, Unit>,
  private val onEveningTime: Function1<Int, Unit>,
  private val onReminderSoundEnabled: Function1<Boolean, Unit>,
  private val onAddMedicationReminder: Function2<String, Int, Unit>,
  private val onMedicationEnabled: Function2<Long, Boolean, Unit>,
  private val onDeleteMedicationReminder: Function1<Long, Unit>,
  private val onCheckForUpdates: Function0<Unit>,
  private val cameraOpenState: MutableState<Boolean>,
  private val showManualDialogState: MutableState<Boolean>,
  private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
  @Composable
  operator fun invoke(
    animatedContentScope: AnimatedContentScope,
    tab: AppTab,
  ) {
    when (tab) {
      AppTab.HOME -> {
        // Remembered inside this branch, so these actions live only while HOME is shown and are
        // rebuilt on return.
        val onOpenCamera = remember { OpenCameraAction(cameraOpenState) }
        val onOpenManual = remember { ShowManualDialogAction(showManualDialogState) }
        HomeScreen(
          measurements = measurements,
          pendingCount = pendingCount,
          status = llmStatus,
          onRefreshStatus = onRefreshStatus,
          onOpenCamera = onOpenCamera,
          onOpenManual = onOpenManual,
          onDelete = onDeleteMeasurement,
        )
      }
      AppTab.STATS -> {
        // Only the analysis switch from settings reaches this screen.
        StatisticsScreen(
          measurements = measurements,
          llmStatus = llmStatus,
          analysisText = analysisText,
          isAnalyzing = analysisLoading,
          analysisEnabled = settings.llmAnalysisEnabled,
          onAnalyzePeriod = onAnalyzePeriod,
        )
      }
      // Deletes here and on HOME go through the same onDeleteMeasurement callback.
      AppTab.HISTORY -> {
        HistoryScreen(
          measurements = measurements,
          onDelete = onDeleteMeasurement,
          onExportPdf = ExportAction(exportLauncher),
        )
      }
      AppTab.SETTINGS -> {
        // Each control maps to one callback. The Int time callbacks are passed as the screen's
        // minutes parameters.
        SettingsScreen(
          settings = settings,
          medications = medications,
          medicationReminders = medicationReminders,
          updateStatus = updateStatus,
          onLlmAnalysisChange = onLlmAnalysisEnabled,
          onMorningChange = onMorningEnabled,
          onMorningMinutes = onMorningTime,
          onDayChange = onDayEnabled,
          onDayMinutes = onDayTime,
          onEveningChange = onEveningEnabled,
          onEveningMinutes = onEveningTime,
          onReminderSoundChange = onReminderSoundEnabled,
          onAddMedicationReminder = onAddMedicationReminder,
          onMedicationReminderChange = onMedicationEnabled,
          onDeleteMedicationReminder = onDeleteMedicationReminder,
          onCheckUpdates = onCheckForUpdates,
        )
      }
    }
  }
}
