/*
 * Chooses and builds the screen for one AppTab, passing each screen the data and callbacks
 * captured at construction. The data fields are plain values, so fresh data reaches the screens
 * only through a newly built TabContent. The two MutableState flags and the export launcher are
 * the exceptions: they let the home and history screens trigger effects that the caller owns.
 */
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
  private val onRefreshStatus: () -> Unit,
  private val onDeleteMeasurement: (Long) -> Unit,
  private val analysisText: String,
  private val analysisLoading: Boolean,
  private val settings: AppSettings,
  private val onAnalyzePeriod: (Int) -> Unit,
  private val medications: List<MedicationEntity>,
  private val medicationReminders: List<MedicationReminderItem>,
  private val updateStatus: UpdateStatus,
  private val onLlmAnalysisEnabled: (Boolean) -> Unit,
  private val onMorningEnabled: (Boolean) -> Unit,
  private val onMorningTime: (Int) -> Unit,
  private val onDayEnabled: (Boolean) -> Unit,
  private val onDayTime: (Int) -> Unit,
  private val onEveningEnabled: (Boolean) -> Unit,
  private val onEveningTime: (Int) -> Unit,
  private val onReminderSoundEnabled: (Boolean) -> Unit,
  private val onAddMedicationReminder: (String, Int) -> Unit,
  private val onMedicationEnabled: (Long, Boolean) -> Unit,
  private val onDeleteMedicationReminder: (Long) -> Unit,
  private val onCheckForUpdates: () -> Unit,
  private val cameraOpenState: MutableState<Boolean>,
  private val showManualDialogState: MutableState<Boolean>,
  private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
  @Composable
  operator fun invoke(
    animatedContentScope: AnimatedContentScope,
    tab: AppTab,
  ) {
    // There is one branch per tab, and only the chosen branch is composed. Values remembered
    // inside the other branches are therefore dropped when the tab changes.
    when (tab) {
      AppTab.HOME -> {
        // These actions are remembered without keys. They stay the same instances while HOME
        // remains shown and are rebuilt after returning to it.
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
      // The analysis switch comes from settings.llmAnalysisEnabled and the in-progress flag from
      // analysisLoading. Period analysis requests pass to onAnalyzePeriod unchanged.
      AppTab.STATS -> {
        StatisticsScreen(
          measurements = measurements,
          llmStatus = llmStatus,
          analysisText = analysisText,
          isAnalyzing = analysisLoading,
          analysisEnabled = settings.llmAnalysisEnabled,
          onAnalyzePeriod = onAnalyzePeriod,
        )
      }
      AppTab.HISTORY -> {
        // ExportAction is not remembered, so a new instance is built on each recomposition of this
        // branch; it holds only the launcher.
        HistoryScreen(
          measurements = measurements,
          onDelete = onDeleteMeasurement,
          onExportPdf = ExportAction(exportLauncher),
        )
      }
      AppTab.SETTINGS -> {
        // Each settings callback is forwarded unchanged. The three Int time callbacks go to the
        // Minutes parameters, and onMedicationEnabled goes to onMedicationReminderChange.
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
