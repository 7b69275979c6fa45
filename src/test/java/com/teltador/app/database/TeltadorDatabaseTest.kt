/*
 * Checks the whole migration chain on SQLite. The test builds a version-20 file by hand through a
 * plain open helper, closes it, and lets TeltadorDatabase.init open the same file. forgetDatabase
 * runs around the test so init cannot hand back a database opened earlier.
 */
package com.teltador.app.database

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A database built as version 1 of the app left it (the tables the migrations start from), taken
 * to 20 by the app's own migrations, given a label there, then opened through TeltadorDatabase.init:
 * Room runs 20→53 and validates every table against the schema of version 53.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TeltadorDatabaseTest {

    /**
     * The twelve tables as version 1 created them; order is quoted because it is an SQL keyword.
     */
    private val version1 = listOf(
        "CREATE TABLE user (email TEXT NOT NULL, display_name TEXT NOT NULL, image_url TEXT NOT NULL, access_token TEXT NOT NULL, refresh_token TEXT NOT NULL, expires TEXT NOT NULL, PRIMARY KEY(email))",
        "CREATE TABLE current_user (id INTEGER NOT NULL, email TEXT NOT NULL, PRIMARY KEY(id))",
        "CREATE TABLE label (label_id TEXT NOT NULL, name TEXT NOT NULL, user_id TEXT NOT NULL, color TEXT NOT NULL, unread_count INTEGER NOT NULL, type INTEGER NOT NULL, `order` INTEGER NOT NULL, image_url TEXT, is_shared_label INTEGER NOT NULL, PRIMARY KEY(label_id))",
        "CREATE TABLE label_to_threads (user_id TEXT NOT NULL, label_id TEXT NOT NULL, thread_ids TEXT NOT NULL, PRIMARY KEY(user_id, label_id))",
        "CREATE TABLE thread (user_id TEXT NOT NULL, id TEXT NOT NULL, history_id INTEGER NOT NULL, has_attachment INTEGER NOT NULL, image_url TEXT, PRIMARY KEY(id))",
        "CREATE TABLE message (id TEXT NOT NULL, thread_id TEXT NOT NULL, labels_ids TEXT, snippet TEXT NOT NULL, internal_date INTEGER NOT NULL, PRIMARY KEY(id))",
        "CREATE TABLE header (message_id TEXT NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)",
        "CREATE TABLE settings (user_id TEXT NOT NULL, mobile_settings TEXT NOT NULL, firebase_settings TEXT NOT NULL, PRIMARY KEY(user_id))",
        "CREATE TABLE tracker (user_id TEXT NOT NULL, thread_id TEXT NOT NULL, message_id TEXT NOT NULL, opens_count INTEGER NOT NULL, last_open INTEGER NOT NULL, PRIMARY KEY(user_id, thread_id, message_id))",
        "CREATE TABLE schedule (user_id TEXT NOT NULL, thread_id TEXT NOT NULL, PRIMARY KEY(user_id, thread_id))",
        "CREATE TABLE team_member (user_id TEXT NOT NULL, display_name TEXT NOT NULL, email_address TEXT NOT NULL, photo_url TEXT, role TEXT NOT NULL, PRIMARY KEY(email_address))",
        "CREATE TABLE note (user_id TEXT NOT NULL, thread_id TEXT NOT NULL, note_id INTEGER NOT NULL, body TEXT NOT NULL, created INTEGER NOT NULL, email TEXT NOT NULL, first_name TEXT NOT NULL, last_name TEXT NOT NULL, picture_url TEXT NOT NULL, PRIMARY KEY(note_id))"
    )

    @Before
    @After
    fun forgetDatabase() {
        // init keeps one database per process: close it and clear it, so this test and the ones
        // after it open their own file.
        if (TeltadorDatabase.isInitialized()) TeltadorDatabase.instance.close()
        // Reflection on a static field named instance. Renaming that field makes this throw
        // NoSuchFieldException, and setting it to null is what lets the next init build a new
        // database.
        TeltadorDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun migratesVersion20To53AndKeepsTheLabels() {
        val context = RuntimeEnvironment.getApplication()
        // This name has to be the file that init opens; otherwise Room would create an empty
        // database and the label read at the end would find nothing.
        val config = SupportSQLiteOpenHelper.Configuration.builder(context).name("teltador-database")
            .callback(object : SupportSQLiteOpenHelper.Callback(20) {
                // Runs only when the file has no schema yet; the helper records version 20 once it
                // returns.
                override fun onCreate(db: SupportSQLiteDatabase) {
                    version1.forEach { db.execSQL(it) }
                    // Applies the app's migrations that end at or before 20, in list order, so the
                    // list has to run from version 1 upward for the steps to chain.
                    TeltadorDatabase.getALL_MIGRATIONS().filter { it.endVersion <= 20 }.forEach { it.migrate(db) }
                }
                // Does nothing, so this helper never changes an existing file's schema.
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            }).build()
        // Opening for writing creates the file and runs onCreate before the inserts.
        FrameworkSQLiteOpenHelperFactory().create(config).writableDatabase.apply {
            execSQL("INSERT INTO user (email, display_name, image_url, access_token, refresh_token, expires) VALUES ('me@teltador.test', 'Me', '', 'a', 'r', '0')")
            // Names only version-1 columns, so any column added up to version 20 must be nullable
            // or have a default for this insert to pass. Work and order 5 are the values the last
            // assert expects after version 53.
            execSQL("INSERT INTO label (label_id, name, user_id, color, unread_count, type, `order`, is_shared_label) VALUES ('Label_7', 'Work', 'me@teltador.test', '#ff0000', 2, 7, 5, 0)")
            // Closing releases the file before Room opens it.
            close()
        }

        TeltadorDatabase.init(context)
        // Room opens lazily, so asking for the writable database here is what runs the migrations
        // and the schema checks.
        val database = TeltadorDatabase.instance.openHelper.writableDatabase

        assertEquals(53, database.version)
        // single() fails unless exactly one label of this user survived.
        val label = runBlocking { TeltadorDatabase.instance.labelDao().getAllOfUser("me@teltador.test") }.single()
        assertEquals(listOf("Label_7", "Work", 5), listOf(label.labelId, label.name, label.order))
    }
}
