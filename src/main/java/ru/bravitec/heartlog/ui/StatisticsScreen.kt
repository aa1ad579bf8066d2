package ru.bravitec.heartlog.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

import ru.bravitec.heartlog.data.LlmStatus
import ru.bravitec.heartlog.data.MeasurementEntity

@Composable
internal fun StatisticsScreen(
    measurements: List<MeasurementEntity>,
    llmStatus: LlmStatus,
    analysisText: String,
    isAnalyzing: Boolean,
    analysisEnabled: Boolean,
    onAnalyzePeriod: (Int) -> Unit,
) {
    val context = LocalContext.current
    val today = LocalDate.now()
    var mode by rememberSaveable { mutableStateOf(PeriodMode.WEEK) }
    var rangeStart by remember { mutableStateOf(today.minusDays(6)) }
    var rangeEnd by remember { mutableStateOf(today) }
    // Periods are whole calendar days and include today, as MainViewModel.analyzePeriod counts them.
    val (from, to) = when (mode) {
        PeriodMode.WEEK -> today.minusDays(6) to today
        PeriodMode.MONTH -> today.minusDays(29) to today
        PeriodMode.RANGE -> rangeStart to rangeEnd
    }
    val zone = ZoneId.systemDefault()
    val fromMillis = from.atStartOfDay(zone).toInstant().toEpochMilli()
    val toMillis = to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    val selected = measurements.filter { it.measuredAt in fromMillis until toMillis }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PeriodMode.entries.forEach { period ->
                    FilterChip(
                        selected = mode == period,
                        onClick = { mode = period },
                        label = {
                            Text(
                                when (period) {
                                    PeriodMode.WEEK -> "Неделя"
                                    PeriodMode.MONTH -> "Месяц"
                                    PeriodMode.RANGE -> "Период"
                                },
                            )
                        },
                    )
                }
            }
        }
        if (mode == PeriodMode.RANGE) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ showDatePicker(context, rangeStart, RangeSelectorStartChange({ rangeStart = it }, rangeEnd)) }) {
                        Text("С ${rangeStart.format(DAY_FORMAT)}")
                    }
                    OutlinedButton({ showDatePicker(context, rangeEnd, RangeSelectorEndChange({ rangeEnd = it }, rangeStart)) }) {
                        Text("По ${rangeEnd.format(DAY_FORMAT)}")
                    }
                }
            }
        }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Измерений: ${selected.size}", style = MaterialTheme.typography.titleMedium)
                    if (selected.isNotEmpty()) {
                        val lowest = selected.minBy { it.systolic }
                        val highest = selected.maxBy { it.systolic }
                        Text(
                            "Среднее давление: ${selected.map { it.systolic }.average().roundToInt()}/" +
                                "${selected.map { it.diastolic }.average().roundToInt()}",
                        )
                        Text("Самое низкое: ${lowest.systolic}/${lowest.diastolic}")
                        Text("Самое высокое: ${highest.systolic}/${highest.diastolic}")
                        Text(
                            "Пульс: средний ${selected.map { it.pulse }.average().roundToInt()}, " +
                                "от ${selected.minOf { it.pulse }} до ${selected.maxOf { it.pulse }}",
                        )
                    }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Анализ LLM", style = MaterialTheme.typography.titleMedium)
                if (!analysisEnabled) Text("LLM-анализ отключён в настройках.")
                if (analysisEnabled && llmStatus == LlmStatus.UNAVAILABLE) Text("LLM сейчас недоступна")
                Button(
                    onClick = {
                        onAnalyzePeriod(
                            when (mode) {
                                PeriodMode.WEEK -> 7
                                PeriodMode.MONTH -> 30
                                PeriodMode.RANGE -> ChronoUnit.DAYS.between(rangeStart, today).toInt() + 1
                            },
                        )
                    },
                    enabled = analysisEnabled && !isAnalyzing,
                ) { Text("Проанализировать период") }
                if (isAnalyzing) CircularProgressIndicator()
                if (analysisText.isNotEmpty()) Text(analysisText)
            }
        }
    }
}

private fun showDatePicker(context: Context, date: LocalDate, onDateChange: (LocalDate) -> Unit) {
    DatePickerDialog(
        context,
        { _, year, month, day -> onDateChange(LocalDate.of(year, month + 1, day)) },
        date.year,
        date.monthValue - 1,
        date.dayOfMonth,
    ).show()
}

private val DAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
