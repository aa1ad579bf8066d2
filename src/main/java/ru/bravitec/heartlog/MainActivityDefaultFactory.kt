/*
 * Returns the activity's default view-model factory on each call, for use where a
 * factory-producing function is expected.
 */
package ru.bravitec.heartlog

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class MainActivityDefaultFactory(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
