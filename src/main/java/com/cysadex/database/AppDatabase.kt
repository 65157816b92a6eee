/*
 * Provides the app's Room database for favourites and additional identities, built lazily once
 * through a synchronized getter. Older on-disk databases are upgraded by two migrations that run
 * in sequence.
 */
package com.cysadex.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.cysadex.engine.identity.AdditionalIdentityDao
import com.cysadex.engine.identity.AdditionalIdentityModel
import com.cysadex.favourites.db.FavouriteDao
import com.cysadex.favourites.db.FavouriteModel
import com.cysadex.global.App
import com.cysadex.log.Logger

@Database(
    version = AppDatabase.CURRENT_VERSION,
    entities = [FavouriteModel::class, AdditionalIdentityModel::class],
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun favouriteDao(): FavouriteDao
    abstract fun additionalIdentityDao(): AdditionalIdentityDao

    companion object {
        /**
         * Raising this number needs a matching Migration in MIGRATIONS, so that Room has a path
         * from every older installed version.
         */
        const val CURRENT_VERSION = 3
        private var database: AppDatabase? = null
        private val log = Logger(AppDatabase::class.java)

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                log.i("Migrate 1->2")
                // The column is nullable and has no default, so existing favourites rows read NULL
                // for it.
                database.execSQL("ALTER TABLE favourites ADD COLUMN presence_level INTEGER")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                log.i("Migrate 2->3: Add AdditionalIdentityModel table")
                // The table and column definitions must match what Room derives from
                // AdditionalIdentityModel, because Room validates the schema after migrating.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `AdditionalIdentityModel` (" +
                        "`e164Number` TEXT NOT NULL, " +
                        "PRIMARY KEY(`e164Number`)" +
                        ")"
                )
            }
        }

        /**
         * Room chains these, so a version 1 database runs 1->2 and then 2->3.
         */
        private val MIGRATIONS = arrayOf(MIGRATION_1_2, MIGRATION_2_3)

        /**
         * The synchronized getter stops two threads racing on first access from each building a
         * database.
         */
        @get:Synchronized
        val instance: AppDatabase
            get() {

                if (database == null) {
                    val builder = Room.databaseBuilder(
                        App.context, AppDatabase::class.java,
                        "app_database"
                    )
                    database = builder.addMigrations(*MIGRATIONS).build()
                }

                return database!!
            }
    }
}
