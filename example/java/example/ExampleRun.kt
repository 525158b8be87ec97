/*
 * Drives the example plug-in end to end under Robolectric and prints what each step showed: a
 * search in PluginTestActivity, a tap on the first row, the detail activity that the tap asks for,
 * and a tap on its submit button, followed by every file written to the book's cache folder. The
 * helpers below are shared with the tests. Searching, loading details and building the book all
 * finish off the main thread, so each helper loops through waitFor until the result has been
 * posted back. ExampleHost must exist before any activity, because it starts the site and
 * registers the providers those screens query.
 */
package example

import android.app.Activity
import android.content.Intent
import android.database.DataSetObserver
import android.os.Looper
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import cn.valtatra.extensions.R
import cn.valtatra.extensions.app.PluginTestActivity
import cn.valtatra.extensions.common.ARGUMENT_OF_URL
import cn.valtatra.extensions.widget.ImeEditText
import cn.valtatra.reader.ReaderProvider

import java.io.Closeable

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import site.BookSite

/**
 * Runs every job of the example plug-in on the example site and prints what each step showed:
 * mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    /**
     * use closes the host even when a step throws, so the HTTP server is always stopped.
     */
    @Test
    fun run() = ExampleHost().use { host ->
        val test = Robolectric.buildActivity(PluginTestActivity::class.java).setup().get()
        // The key is an author's name; matching by name or author is done by the library, not by
        // ExampleSearchProvider.
        val list = search(test, "林远")
        // After a search the toolbar title carries the response time.
        println("search 林远: " + test.findViewById<Toolbar>(R.id.plugin_toolbar).title)
        for (i in 0 until list.count) println("  row $i: " + rowTexts(list, i))

        // A null view at position 0 is enough to fire the list's item click listener, which starts
        // the detail activity.
        list.performItemClick(null, 0, 0)
        val intent = shadowOf(test).nextStartedActivity
        println("tap row 0: ${intent.component?.className} url=${intent.getStringExtra(ARGUMENT_OF_URL)}")

        val detail = openDetail(ExampleBookDetailActivity::class.java, intent)
        println("detail: " + texts(detail, R.id.plugin_book_detail_name, R.id.plugin_book_detail_author,
                R.id.plugin_book_detail_state, R.id.plugin_book_detail_last_chapter,
                R.id.plugin_book_detail_last_update_time, R.id.plugin_book_detail_summary, R.id.plugin_book_detail_submit))

        // By now the reader provider's insert has been called with the book folder's path.
        val button = tapSubmit(detail)
        println("after tap: button=${button.text}, reader got ${host.reader.books.map { it["path"] }}")
        // The folder is named by the objectId, which the tests compute as the sha256 of
        // "name:author", e.g. "星河旅人:林远".sha256().
        val folder = detail.cacheDir.resolve(detail.metadata.objectId)
        // walk gives no fixed order, so sorting by path keeps the printout stable between runs.
        folder.walk().filter { it.isFile }.sortedBy { it.path }.forEach {
            println("--- ${it.relativeTo(folder)}\n${it.readText().trim()}")
        }
    }
}

/**
 * The example's host: the book site stand-in, whose url goes to the plug-in, the plug-in's search
 * provider under <package>.search and the reader stand-in under its authority.
 */
class ExampleHost : Closeable {
    /**
     * The server binds a free port on start, so url is only meaningful after start().
     */
    val site = BookSite().start()
    /**
     * Creating the provider under this authority makes resolver calls to
     * cn.valtatra.reader.provider reach this instance, whose books list the caller can then read
     * directly.
     */
    val reader: ReaderProvider =
            Robolectric.buildContentProvider(ReaderProvider::class.java).create("cn.valtatra.reader.provider").get()

    init {
        // site is a companion field shared by every ExampleSearchProvider, so it is set before
        // registration and the most recently built host wins.
        ExampleSearchProvider.site = site.url
        Robolectric.buildContentProvider(ExampleSearchProvider::class.java).create("cn.valtatra.extensions.search")
    }

    override fun close() = site.stop()
}

/**
 * Types the key into the search box, presses the keyboard's action and waits until the search,
 * which runs off the main thread, has listed its result; gives the result list.
 */
fun search(activity: PluginTestActivity, key: String): ListView {
    // Relies on the shell's layout: the container's first child holds the box at index 0 and the
    // list at index 1; any other layout fails these casts.
    val container = activity.findViewById<ViewGroup>(R.id.plugin_container).getChildAt(0) as ViewGroup
    val box = container.getChildAt(0) as ImeEditText
    val list = container.getChildAt(1) as ListView
    // The observer sets listed when the adapter reports a change, which happens once the results
    // are listed.
    var listed = false
    val observer = object : DataSetObserver() {
        override fun onChanged() { listed = true }
    }
    list.adapter.registerDataSetObserver(observer)
    box.setText(key)
    // Masking imeOptions leaves just the action bits, which ImeEditText sets to IME_ACTION_SEARCH;
    // this is what a keyboard's search key sends.
    box.onEditorAction(box.imeOptions and EditorInfo.IME_MASK_ACTION)
    // If the adapter had already changed here, the search completed synchronously on the main
    // thread, so check throws.
    check(!listed) { "the search ran on the main thread" }
    waitFor { listed }
    // Unregistering keeps observers from piling up when the same list is searched again, as
    // PluginTestActivityTest does.
    list.adapter.unregisterDataSetObserver(observer)
    return list
}

/**
 * A null convertView makes the adapter build a fresh row, from which the name, author and summary
 * texts are read.
 */
fun rowTexts(list: ListView, position: Int): List<CharSequence> = list.adapter.getView(position, null, list).let {
    listOf(R.id.plugin_item_book_name, R.id.plugin_item_book_author, R.id.plugin_item_book_summary)
            .map { id -> it.findViewById<TextView>(id).text }
}

fun texts(activity: Activity, vararg ids: Int) = ids.map { activity.findViewById<TextView>(it).text.toString() }

/**
 * Starts a detail activity and waits until its book is shown.
 */
fun <T : Activity> openDetail(type: Class<T>, intent: Intent): T {
    // setup takes the activity through create, start, resume and visible.
    val detail = Robolectric.buildActivity(type, intent).setup().get()
    // The layout becomes visible only once metadata has been shown. For a book that fails to load
    // this times out, which is why the failure test builds such an activity directly.
    waitFor { detail.findViewById<View>(R.id.plugin_book_detail_layout).visibility == View.VISIBLE }
    return detail
}

/**
 * Taps the detail screen's button and waits until the book is built and the button is back.
 */
fun tapSubmit(detail: Activity): Button {
    val button = detail.findViewById<Button>(R.id.plugin_book_detail_submit)
    button.performClick()
    // The click must disable the button before it returns; otherwise this wait would pass at once,
    // before the book is built.
    waitFor { button.isEnabled }
    return button
}

/**
 * Runs the main looper until the background work has reported back.
 */
fun waitFor(condition: () -> Boolean) {
    // Allows ten seconds in total; check then throws IllegalStateException with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep gives the background thread time to work, and idle runs the tasks it posted to
        // the main looper. A condition that is already true returns without either.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
