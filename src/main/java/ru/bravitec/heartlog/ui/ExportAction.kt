/*
 * Starts the export launcher with a suggested PDF file name that ends in today's local date in ISO
 * year-month-day form.
 */
package ru.bravitec.heartlog.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import java.time.LocalDate

internal class ExportAction(private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
  override fun invoke() {
    val fileName = "Давление-" + LocalDate.now() + ".pdf"
    exportLauncher.launch(fileName)
  }
}
