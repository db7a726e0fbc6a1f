/*
 * Checks that AppDatabase opens a file written in the version-1 schema and reads its rows back
 * after migrating, and that two threads asking for the first instance at once get one object. The
 * first test builds the old tables with raw SQLite, closes that connection, then lets getInstance
 * open and migrate the same file. The second test holds the AppDatabase monitor until both threads
 * wait on it, so both must pass the empty check before either builds.
 */
package com.lanbenix.bookscan.data.db

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseMigrationTest {
    /**
     * One method carries both annotations, so it runs before and after each test; the second test
     * needs getInstance to find no instance at its start.
     */
    @Before
    @After
    fun freshProcess() = com.lanbenix.bookscan.freshProcess()

    @Test
    fun versionOneRowsSurviveTheMigrationsToThree() {
        val context = RuntimeEnvironment.getApplication()
        // mkdirs makes the databases folder, which may not exist yet, so the raw open can create
        // the file in the place getInstance then reads.
        val file = context.getDatabasePath("bookscan.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE book_lists (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, createdAt INTEGER NOT NULL)")
            db.execSQL(
                "CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, listId INTEGER NOT NULL, " +
                    "title TEXT NOT NULL, author TEXT NOT NULL, isbn TEXT NOT NULL, addedAt INTEGER NOT NULL, " +
                    "latitude REAL, longitude REAL, wasLiveScanned INTEGER NOT NULL, " +
                    "FOREIGN KEY(listId) REFERENCES book_lists(id) ON UPDATE NO ACTION ON DELETE CASCADE)"
            )
            db.execSQL("CREATE INDEX index_books_listId ON books (listId)")
            db.execSQL("INSERT INTO book_lists VALUES (1, 'Shelf', 100)")
            db.execSQL("INSERT INTO books VALUES (1, 1, 'Emma', 'Jane Austen', '978-0141439587', 200, 51.5, -0.1, 1)")
            db.version = 1
        }

        val database = AppDatabase.getInstance(context)
        runBlocking {
            assertEquals(listOf(BookListEntity(1, "Shelf", 100)), database.bookListDao().getAllListsOnce())
            // Columns absent in version 1 read back as source "" and year 0, and the stored 1 in
            // wasLiveScanned comes back as true.
            val expected = BookEntity(1, 1, "Emma", "Jane Austen", "978-0141439587", source = "", year = 0,
                addedAt = 200, latitude = 51.5, longitude = -0.1, wasLiveScanned = true)
            assertEquals(listOf(expected), database.bookDao().getBooksForListOnce(1))
        }
    }

    @Test
    fun twoFirstCallersAtOnceShareOneDatabase() {
        val context = RuntimeEnvironment.getApplication()
        val found = arrayOfNulls<AppDatabase>(2)
        val callers = List(2) { i -> Thread { found[i] = AppDatabase.getInstance(context) } }
        // Both callers find no instance and then wait at the lock, before either builds one.
        synchronized(AppDatabase) {
            callers.forEach { it.start() }
            while (callers.any { it.state != Thread.State.BLOCKED }) Thread.sleep(1)
        }
        // join also makes each thread's write to its own slot of found visible here.
        callers.forEach { it.join() }
        assertSame(found[0], found[1])
    }
}
