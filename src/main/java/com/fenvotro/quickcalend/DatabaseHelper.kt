package com.fenvotro.quickcalend

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.IOException

/**
 * Opens the QuickCalend database, which ships ready-made in the assets and is copied into the
 * app's database path on first use.
 */
class DatabaseHelper(private val context: Context) :
        SQLiteOpenHelper(context, DB_NAME, null, 1) {
    companion object {

        const val DB_NAME = "QuickCalend"
    }

    @Throws(IOException::class)
    fun createDataBase() {
        val dbFile = context.getDatabasePath(DB_NAME)
        if (dbFile.exists())
            return
        dbFile.parentFile?.mkdirs()
        context.assets.open(DB_NAME).use { input ->
            dbFile.outputStream().use { input.copyTo(it) }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
