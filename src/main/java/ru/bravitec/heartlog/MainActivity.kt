/*
 * Hosts the Compose UI and the start-up permission flow. onCreate builds MainContent around this
 * activity and sets it as content. requestPermissionsOnStart asks for missing runtime permissions
 * or moves on to exact alarm access. collectSnackbarMessages feeds view-model messages to a
 * snackbar host.
 */
package ru.bravitec.heartlog

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.lifecycle.ViewModelLazy

class MainActivity : ComponentActivity() {
    /**
     * Created on first read, then kept for the activity's lifetime through the producers and
     * factory given here.
     */
    val viewModel: MainViewModel by ViewModelLazy(
        MainViewModel::class,
        MainActivityViewModelStoreProducer(this),
        MainActivityDefaultFactory(this),
        MainActivityCreationExtrasProducer(null, this),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = MainContent(this)
        setContent { content() }
    }

    /**
     * Asks only for the permissions not granted yet; with none missing, goes straight on to exact
     * alarm access.
     */
    fun requestPermissionsOnStart(launcher: ActivityResultLauncher<Array<String>>) {
        val wanted = listOfNotNull(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
        )
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // When the dialog is launched instead, the launcher's callback decides what happens next.
        if (missing.isEmpty()) requestExactAlarmAccessIfNeeded() else launcher.launch(missing.toTypedArray())
    }

    fun requestExactAlarmAccessIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (getSystemService(AlarmManager::class.java).canScheduleExactAlarms()) return
        startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
    }

    suspend fun collectSnackbarMessages(host: SnackbarHostState) {
        // showSnackbar suspends until each snackbar is dismissed, so messages appear one at a time
        // in arrival order.
        viewModel.messages.collect { host.showSnackbar(it) }
    }
}
