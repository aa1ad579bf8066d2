/*
 * Draws four navigation bar items into the caller's row, each bound to one AppTab value. Reading
 * selectedTabState during composition makes the bar recompose when the tab changes. A click writes
 * the new tab back into the same shared state, so anything else that reads it follows.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NavigationBarContent(private val selectedTabState: MutableState<AppTab>) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // remember has no key, so this click lambda is created once and keeps the state instance from
    // the first composition. The same MutableState must therefore be passed for as long as the bar
    // stays composed.
    val onHomeClick = remember { { selectedTabState.value = AppTab.HOME } }
    // The item shows as selected only while the shared value equals its tab; the three items below
    // follow the same pattern.
    rowScope.NavigationBarItem(
      selected = selectedTabState.value == AppTab.HOME,
      onClick = onHomeClick,
      icon = { Icon(Icons.Filled.Home, contentDescription = null) },
      label = { Text("Главная") },
    )
    val onStatsClick = remember { { selectedTabState.value = AppTab.STATS } }
    rowScope.NavigationBarItem(
      selected = selectedTabState.value == AppTab.STATS,
      onClick = onStatsClick,
      icon = { Icon(Icons.Filled.Info, contentDescription = null) },
      label = { Text("Статистика") },
    )
    val onHistoryClick = remember { { selectedTabState.value = AppTab.HISTORY } }
    rowScope.NavigationBarItem(
      selected = selectedTabState.value == AppTab.HISTORY,
      onClick = onHistoryClick,
      icon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
      label = { Text("История") },
    )
    val onSettingsClick = remember { { selectedTabState.value = AppTab.SETTINGS } }
    rowScope.NavigationBarItem(
      selected = selectedTabState.value == AppTab.SETTINGS,
      onClick = onSettingsClick,
      icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
      label = { Text("Настройки") },
    )
  }
}
