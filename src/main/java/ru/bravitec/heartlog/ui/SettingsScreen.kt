/*
 * Settings tab with a root menu and detail pages for analysis, pressure reminders, medication
 * reminders, notifications and a profile page with update checks. The current page lives in
 * rememberSaveable state. The root rows and the back arrow switch it, and the system back button
 * returns to the root from any detail page. Reminder times are minutes since midnight throughout,
 * picked through showTimePicker and shown by formatTime. Every change goes to a callback, and the
 * screen only shows what settings and the lists give it.
 */
package ru.bravitec.heartlog.ui

import android.app.TimePickerDialog
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale

import ru.bravitec.heartlog.UpdateStatus
import ru.bravitec.heartlog.data.AppSettings
import ru.bravitec.heartlog.data.MedicationEntity
import ru.bravitec.heartlog.data.MedicationReminderItem

@Composable
internal fun SettingsScreen(
    settings: AppSettings,
    medications: List<MedicationEntity>,
    medicationReminders: List<MedicationReminderItem>,
    updateStatus: UpdateStatus,
    onLlmAnalysisChange: (Boolean) -> Unit,
    onMorningChange: (Boolean) -> Unit,
    onMorningMinutes: (Int) -> Unit,
    onDayChange: (Boolean) -> Unit,
    onDayMinutes: (Int) -> Unit,
    onEveningChange: (Boolean) -> Unit,
    onEveningMinutes: (Int) -> Unit,
    onReminderSoundChange: (Boolean) -> Unit,
    onAddMedicationReminder: (String, Int) -> Unit,
    onMedicationReminderChange: (Long, Boolean) -> Unit,
    onDeleteMedicationReminder: (Long) -> Unit,
    onCheckUpdates: () -> Unit,
) {
    // rememberSaveable keeps the open page across rotation and process recreation.
    var page by rememberSaveable { mutableStateOf(SettingsPage.ROOT) }
    val onOpen: (SettingsPage) -> Unit = { page = it }
    // Enabled only away from the root, so a back press at the root passes on to handlers further
    // out.
    BackHandler(enabled = page != SettingsPage.ROOT) { page = SettingsPage.ROOT }
    // The root menu returns early; everything below builds a detail page.
    if (page == SettingsPage.ROOT) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
            item { SettingsAnalysisRow(onOpen)(this) }
            item { SettingsPressureRow(onOpen)(this) }
            item { SettingsMedicationsRow(onOpen)(this) }
            item { SettingsNotificationsRow(onOpen)(this) }
            item { SettingsNavigationRow(Icons.Outlined.Person, "Профиль", SettingsProfileClick(onOpen)) }
        }
        return
    }
    // Read here, in composable scope, because pressureReminder and the other LazyListScope
    // builders below cannot read composition locals themselves.
    val context = LocalContext.current
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton({ page = SettingsPage.ROOT }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                }
                Text(
                    when (page) {
                        SettingsPage.ANALYSIS -> "Анализ"
                        SettingsPage.PRESSURE -> "Измерение давления"
                        SettingsPage.MEDICATIONS -> "Приём препаратов"
                        SettingsPage.NOTIFICATIONS -> "Уведомления"
                        else -> "Профиль"
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
        when (page) {
            SettingsPage.ANALYSIS -> item {
                SwitchRow("LLM-анализ измерений", settings.llmAnalysisEnabled, onLlmAnalysisChange)
            }
            SettingsPage.PRESSURE -> {
                // Each call adds one lazy item; the three differ only in the settings fields and
                // callbacks they bind.
                pressureReminder(context, "Утром", settings.morningReminderEnabled, settings.morningTimeMinutes, onMorningChange, onMorningMinutes)
                pressureReminder(context, "Днём", settings.dayReminderEnabled, settings.dayTimeMinutes, onDayChange, onDayMinutes)
                pressureReminder(context, "Вечером", settings.eveningReminderEnabled, settings.eveningTimeMinutes, onEveningChange, onEveningMinutes)
            }
            SettingsPage.MEDICATIONS -> {
                // Keyed by reminder id, which must be unique within the list.
                items(medicationReminders, key = { it.id }) { reminder ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // formatTime renders timeMinutes as HH:mm; for example, 545 gives 09:05.
                        Text("${reminder.medicationName} · ${formatTime(reminder.timeMinutes)}", Modifier.weight(1f))
                        Switch(reminder.enabled, { onMedicationReminderChange(reminder.id, it) })
                        IconButton({ onDeleteMedicationReminder(reminder.id) }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Удалить напоминание")
                        }
                    }
                }
                // The form follows the existing reminders and offers the medications as quick-pick
                // names.
                item { MedicationReminderForm(context, medications, onAddMedicationReminder) }
            }
            SettingsPage.NOTIFICATIONS -> item {
                SwitchRow("Звук напоминаний", settings.reminderSoundEnabled, onReminderSoundChange)
            }
            else -> item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Версия 1.5.0")
                    Text(
                        when (updateStatus) {
                            UpdateStatus.Idle -> "Обновления не проверялись"
                            UpdateStatus.Checking -> "Проверяем обновления…"
                            is UpdateStatus.UpToDate -> "Установлена актуальная версия"
                            is UpdateStatus.Available -> "Доступна версия ${updateStatus.versionName}"
                            UpdateStatus.Error -> "Не удалось проверить обновления"
                        },
                    )
                    // Disabled while a check runs, so repeated taps cannot start overlapping
                    // checks from this button.
                    Button(onCheckUpdates, enabled = updateStatus != UpdateStatus.Checking) { Text("Проверить обновления") }
                }
            }
        }
    }
}

/**
 * Adds one lazy item instead of being composable itself, which is why the Context comes from the
 * caller.
 */
private fun LazyListScope.pressureReminder(
    context: Context,
    title: String,
    enabled: Boolean,
    minutes: Int,
    onEnabled: (Boolean) -> Unit,
    onMinutes: (Int) -> Unit,
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f))
            // The time stays clickable even while the reminder's switch is off.
            Row(Modifier.clickable(onClick = PressureReminderTimeClick(context, minutes, onMinutes))) {
                PressureReminderTimeText(minutes, enabled)()
            }
            Switch(enabled, onEnabled)
        }
    }
}

@Composable
private fun MedicationReminderForm(
    context: Context,
    medications: List<MedicationEntity>,
    onAddMedicationReminder: (String, Int) -> Unit,
) {
    // Saveable, so a half-typed name survives recreation; after a reminder is added the name is
    // cleared but the time is kept.
    var name by rememberSaveable { mutableStateOf("") }
    // 9 * 60 = 540 minutes, shown as 09:00, is the starting time.
    var minutes by rememberSaveable { mutableIntStateOf(9 * 60) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Препарат") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // All chips share one Row with no wrapping or scrolling. A tap only fills the name
            // field and sends nothing.
            medications.forEach { medication ->
                SuggestionChip({ name = medication.name }, label = { Text(medication.name) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The picker opens on the current minutes and writes the chosen time back into the
            // form state.
            OutlinedButton({ showTimePicker(context, minutes) { minutes = it } }) { Text(formatTime(minutes)) }
            // The repository refuses a blank name, so the form does not send one.
            Button(
                onClick = {
                    onAddMedicationReminder(name, minutes)
                    name = ""
                },
                enabled = name.isNotBlank(),
            ) { Text("Добавить напоминание") }
        }
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

@Composable
internal fun SettingsNavigationRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    // The whole list item is clickable; the chevron is only a visual hint.
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = { Icon(Icons.Filled.ChevronRight, contentDescription = null) },
    )
}

/**
 * Minutes are split into hour and minute for the dialog and recombined on confirm. 545 opens the
 * dialog at 9:05, and picking 21:30 yields 1290. The final true selects 24-hour mode.
 */
internal fun showTimePicker(context: Context, minutes: Int, onTimeChange: (Int) -> Unit) {
    TimePickerDialog(context, { _, hour, minute -> onTimeChange(hour * 60 + minute) }, minutes / 60, minutes % 60, true).show()
}

/**
 * Locale.US keeps ASCII digits whatever the device language. Values of 1440 or more are not
 * wrapped, so 1500 gives 25:00.
 */
internal fun formatTime(minutes: Int): String = String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60)
