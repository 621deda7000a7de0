/*
 * Room database for the transactions table at schema version 3, shared process-wide. Callers
 * invoke the companion like a function with a Context. The first call builds the database with
 * both migrations registered, and later calls return the cached instance.
 */
package com.ralnotor.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ralnotor.database.dao.TransactionDAO
import com.ralnotor.database.entity.Transaction

@Database(entities = arrayOf(Transaction::class), version = 3)
abstract class BharatshareDatabase : RoomDatabase() {
    abstract fun transactionDao(): TransactionDAO

    companion object {

        const val AUTOGENERATEID = 0L

        @Volatile private var instance: BharatshareDatabase? = null
        private val MIGRATION_1_2 = object: Migration(1,2){
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `transactions` ADD `data` VARCHAR")
            }

        }

        private val MIGRATION_2_3 = object: Migration(2,3){
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rows kept from version 2 get type 1, which equals TYPE_SEND, so they are listed
                // as sent.
                database.execSQL("ALTER TABLE `transactions` ADD `type` INTEGER NOT NULL DEFAULT 1")
            }

        }
        private val LOCK = Any()
        /**
         * Double-checked locking: the volatile field is read without the lock and then checked
         * again under LOCK, so two concurrent first calls build only one database.
         */
        operator fun invoke(context: Context) = instance ?: synchronized(LOCK) {
            instance ?: buildDatabase(context).also { instance = it }
        }

        private fun buildDatabase(context: Context) = Room.databaseBuilder(context,
            BharatshareDatabase::class.java, "bharatshare_database.db").addMigrations(MIGRATION_1_2).addMigrations(MIGRATION_2_3).build()
    }

}
