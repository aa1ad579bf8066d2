/*
 * Room table of medications; the unique index on name rejects a second row with the same name.
 */
package ru.bravitec.heartlog.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "medications", indices = [Index(value = ["name"], unique = true)])
data class MedicationEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String
)
