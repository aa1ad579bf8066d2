/*
 * Lists the states of an update check; UpToDate and Available carry a version name, and Available
 * also carries a download URL.
 */
package ru.bravitec.heartlog

sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    data class UpToDate(val versionName: String) : UpdateStatus
    data class Available(val versionName: String, val downloadUrl: String) : UpdateStatus
    data object Error : UpdateStatus
}
