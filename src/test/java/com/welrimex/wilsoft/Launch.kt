/*
 * Launches the app through its manifest launcher entry and reads the station grid back as views.
 * The tests share this helper, so they all start the app the same way.
 */
package com.welrimex.wilsoft

import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * The start: Robolectric, the Android host here, launches the app from its manifest's launcher entry
 * and this prints what the screen then shows. Run by the README's start command, not by the test
 * command; the tests launch the app through it too.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val activity = launch().get()
        println(activity.supportActionBar?.title)
        // Tiles that share a top edge form one row; groupBy keeps first-seen order, so rows print
        // from top to bottom.
        tiles(activity).groupBy { it.top }.values.forEachIndexed { row, tiles ->
            println("${row + 1}: " + tiles.joinToString("  ") { "${text(it, R.id.radio_name)} [${text(it, R.id.radio_description)}]" })
        }
    }

    companion object {
        fun launch(): ActivityController<MainActivity> {
            val app = RuntimeEnvironment.getApplication()
            // The launcher intent comes from the manifest, so a missing launcher entry fails here
            // with a null pointer.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // Class.forName returns Class<*>, and the cast assumes the launcher activity is
            // MainActivity.
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
            // setup() takes the activity through create, start, resume and visible, so the menu
            // and grid exist when this returns.
            return Robolectric.buildActivity(activityClass, intent).setup()
        }

        /** Lays the grid out tall enough for every tile and returns the tiles in layout order. */
        fun tiles(activity: MainActivity): List<View> {
            val list = activity.findViewById<RecyclerView>(R.id.radio_list)
            // A RecyclerView only creates children for the space it has. A 20000-pixel height
            // leaves room for every tile, so childCount covers all of them.
            list.measure(MeasureSpec.makeMeasureSpec(960, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
            list.layout(0, 0, 960, 20000)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }

        /**
         * The tile must contain a TextView with that id.
         */
        fun text(view: View, id: Int): CharSequence = view.findViewById<TextView>(id).text
    }
}
