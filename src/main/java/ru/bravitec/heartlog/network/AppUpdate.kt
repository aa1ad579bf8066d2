/*
 * Update check result; isAvailable is true only when the fetched versionCode exceeds the installed
 * one.
 */
package ru.bravitec.heartlog.network

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val isAvailable: Boolean,
)
