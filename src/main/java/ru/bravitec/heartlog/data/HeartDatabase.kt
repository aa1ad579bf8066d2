/*
 * Room database over four entity tables at schema version 3, exposing HeartDao for all queries.
 * The two migrations step an older file forward, 1 to 2 and then 2 to 3, so a version 1 database
 * passes through both in order. Version 2 adds the medication tables, and version 3 adds source,
 * location and weather columns to measurements and pending_photos. The SQL in each migration has
 * to produce the tables Room expects for the entity classes, or Room rejects the schema when the
 * database opens. With exportSchema set to false, Room writes no schema file.
 */
package ru.bravitec.heartlog.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        MeasurementEntity::class,
        PendingPhotoEntity::class,
        MedicationEntity::class,
        MedicationReminderEntity::class
    ],
    version = 3,
    exportSchema = false
)
/**
 * Room generates the concrete subclass and the HeartDao implementation.
 */
abstract class HeartDatabase : RoomDatabase() {
    abstract fun heartDao(): HeartDao

    companion object {
        /**
         * Creates the two medication tables that exist only from version 2 onward.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS medications (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "name TEXT NOT NULL)"
                )
                // The unique name index is what makes insertMedication's IGNORE skip duplicate
                // names.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_medications_name " +
                        "ON medications(name)"
                )
                // ON DELETE CASCADE removes a medication's reminders together with the medication
                // when foreign keys are enforced.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS medication_reminders (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "medicationId INTEGER NOT NULL, " +
                        "timeMinutes INTEGER NOT NULL, " +
                        "enabled INTEGER NOT NULL, " +
                        "FOREIGN KEY(medicationId) REFERENCES medications(id) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE)"
                )
                // Index on the foreign key column, named by Room's index_<table>_<column> pattern.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_medication_reminders_medicationId " +
                        "ON medication_reminders(medicationId)"
                )
            }
        }
        /**
         * Adds nullable location and weather columns to both tables, so every existing row starts
         * with NULL weather and is picked up by measurementsWithoutWeather.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a DEFAULT to add a NOT NULL column, so existing measurements get
                // source 'photo'.
                db.execSQL("ALTER TABLE measurements ADD COLUMN source TEXT NOT NULL DEFAULT 'photo'")
                db.execSQL("ALTER TABLE measurements ADD COLUMN latitude REAL")
                db.execSQL("ALTER TABLE measurements ADD COLUMN longitude REAL")
                db.execSQL("ALTER TABLE measurements ADD COLUMN weatherCode INTEGER")
                db.execSQL("ALTER TABLE measurements ADD COLUMN weatherDescription TEXT")
                db.execSQL("ALTER TABLE measurements ADD COLUMN temperatureC REAL")
                db.execSQL("ALTER TABLE measurements ADD COLUMN humidityPercent INTEGER")
                db.execSQL("ALTER TABLE measurements ADD COLUMN surfacePressureMmHg REAL")
                db.execSQL("ALTER TABLE measurements ADD COLUMN precipitationMm REAL")
                db.execSQL("ALTER TABLE measurements ADD COLUMN windSpeedKmh REAL")
                db.execSQL("ALTER TABLE measurements ADD COLUMN cloudCoverPercent INTEGER")
                db.execSQL("ALTER TABLE measurements ADD COLUMN weatherFetchedAt INTEGER")
                // pending_photos gets the same location and weather columns so that
                // updatePendingWeather can write to it.
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN latitude REAL")
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN longitude REAL")
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN weatherCode INTEGER")
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN weatherDescription TEXT")
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN temperatureC REAL")
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN humidityPercent INTEGER")
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN surfacePressureMmHg REAL")
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN precipitationMm REAL")
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN windSpeedKmh REAL")
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN cloudCoverPercent INTEGER")
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN weatherFetchedAt INTEGER")
            }
        }
    }
}
