/*
 * Robolectric tests of the main screen: at start the toolbar carries the app name and the
 * empty-lists text shows, and creating a list through the add dialog yields one row while a blank
 * name adds none. Every test runs between two freshProcess calls, so static database and factory
 * instances tied to one test's application do not reach the next. createList drives the dialog as
 * a user would.
 */
package com.lanbenix.bookscan

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Both annotations sit on one method, so the reset runs before and after every test.
     */
    @Before
    @After
    fun freshProcess() = com.lanbenix.bookscan.freshProcess()

    @Test
    fun startShowsToolbarAndEmptyText() {
        val activity = startMain()
        assertEquals(View.VISIBLE, activity.findViewById<Toolbar>(R.id.toolbar).visibility)
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
        val empty = activity.findViewById<TextView>(R.id.tv_empty)
        // Room reports on its own thread, so the text is waited for rather than checked at once.
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_lists_yet), empty.text.toString())
    }

    @Test
    fun createListAddsARowAndIgnoresABlankName() {
        val activity = startMain()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)

        createList(activity, "   ")
        // Sleeping and then idling gives any background insert time to land, so the count of 0 is
        // not read too early.
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        assertEquals(0, recycler.adapter!!.itemCount)

        createList(activity, "Holiday reading")
        waitUntil { recycler.childCount == 1 }
        val row = recycler.getChildAt(0)
        assertEquals("Holiday reading", row.findViewById<TextView>(R.id.tv_list_name).text.toString())
        assertEquals("No books", row.findViewById<TextView>(R.id.tv_book_count).text.toString())
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tv_empty).visibility)
    }
}

fun createList(activity: MainActivity, name: String) {
    activity.findViewById<View>(R.id.fab).performClick()
    ShadowLooper.idleMainLooper()
    // The FAB opens an AlertDialog; its EditText takes the name and the positive button submits
    // it.
    val dialog = latestDialog() as AlertDialog
    // single() fails the test unless the dialog holds exactly one EditText.
    dialog.window!!.decorView.findAll<EditText>().single().setText(name)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    ShadowLooper.idleMainLooper()
}
