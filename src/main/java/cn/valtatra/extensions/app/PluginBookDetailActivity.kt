/*
 * Shows one book's details and lets the user add the book to the bookshelf in two background
 * steps. First, fetchMetadata loads and parses the details page on a worker thread and hands the
 * Metadata to setBookMetadata on the UI thread. Then a click on the submit button runs build,
 * which fetches and parses the catalog and publishes the book through BookPublisher. isExist links
 * the two steps and decides whether the button opens the reader or starts a publish. Any package
 * name other than the host reader's counts as debug mode.
 */
package cn.valtatra.extensions.app

import android.content.ComponentName
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.TextView

import cn.valtatra.extensions.R
import cn.valtatra.extensions.common.ARGUMENT_OF_URL
import cn.valtatra.extensions.publish.BookPublisher
import cn.valtatra.extensions.publish.BookPublisherImpl
import cn.valtatra.extensions.publish.Catalog
import cn.valtatra.extensions.publish.Metadata
import cn.valtatra.extensions.publish.PluginException
import cn.valtatra.extensions.publish.State
import cn.valtatra.extensions.widget.JustifyTextView
import cn.valtatra.extensions.widget.NetImageView

import com.alibaba.fastjson.JSONObject

import java.text.SimpleDateFormat
import java.util.Locale

import org.jsoup.nodes.Document

abstract class PluginBookDetailActivity: AppCompatActivity(), BookPublisherImpl, View.OnClickListener {

    /**
     * Lazy, because packageName can only be read once the activity has a context.
     */
    private val isDebug by lazy { packageName != "cn.valtatra.reader" }

    /**
     * Set only by setBookMetadata, so reading it before the first step finishes throws.
     */
    lateinit var metadata: Metadata
        private set
    /**
     * True when the book was already on the shelf or has just been published; onClick branches on
     * it.
     */
    private var isExist = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.plugin_activity_book_detail)
        fetchMetadata()
    }

    fun getIntentBookUrl(): String {
        return intent.getStringExtra(ARGUMENT_OF_URL)
    }

    // step 1:
    private fun fetchMetadata() {
        // Network work and parsing run off the UI thread. Results and errors come back through
        // runOnUiThread because views may only be changed there.
        AsyncTask.execute {
            try {
                val metadataRule = fetchMetadataRule()
                val response = metadataRule.request.response()
                val metadata = Metadata(response, metadataRule)
                runOnUiThread { setBookMetadata(metadata) }
            } catch (exception: Exception) {
                // Every exception becomes a PluginException with code -1, and its message is empty
                // when the exception had none.
                runOnUiThread { onFailure(PluginException(-1, exception.message ?: "")) }
            }
        }
    }

    internal fun setBookMetadata(metadata: Metadata) {
        this.metadata = metadata
        if (isDebug) {
            this.metadata.state = State.PUBLISH
        }

        // In debug mode the shelf lookup is skipped, so the button always starts out as insert.
        isExist = if (isDebug) false else BookPublisher.isExist(this, metadata.name, metadata.author)
        // meta data
        findViewById<Toolbar>(R.id.plugin_toolbar).setNavigationOnClickListener { onBackPressed() }
        findViewById<NetImageView>(R.id.plugin_book_detail_cover).setUrl(metadata.cover, true, 1F)
        findViewById<TextView>(R.id.plugin_book_detail_name).text = metadata.name
        findViewById<TextView>(R.id.plugin_book_detail_author).text = metadata.author
        findViewById<TextView>(R.id.plugin_book_detail_state).text = metadata.state.value
        findViewById<TextView>(R.id.plugin_book_detail_last_chapter).text = metadata.lastChapter
        findViewById<TextView>(R.id.plugin_book_detail_last_update_time).text =
                metadata.updateTime?.let { SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(it) }
        findViewById<JustifyTextView>(R.id.plugin_book_detail_summary).text = metadata.summary
        findViewById<JustifyTextView>(R.id.plugin_book_detail_summary).useFitLine()

        // The details are shown and the button is enabled only after every field is filled. This
        // keeps onClick from running before metadata is set.
        findViewById<View>(R.id.plugin_loading).visibility = View.GONE
        findViewById<View>(R.id.plugin_book_detail_layout).visibility = View.VISIBLE
        findViewById<View>(R.id.plugin_book_detail_submit).isEnabled = true
        findViewById<Button>(R.id.plugin_book_detail_submit).setOnClickListener(this)
        findViewById<Button>(R.id.plugin_book_detail_submit)
                .setText(if (isExist) R.string.read_now else R.string.insert_bookshelf)

    }

    // step 2:
    private fun build() {
        AsyncTask.execute {
            try {
                val catalogRule = fetchCatalogRule()

                val response = catalogRule.request.response()

                // The response is either a JSONObject or a jsoup Document. Any other type fails
                // the cast and ends up in the catch below.
                val catalog = if (response is JSONObject) {
                    Catalog.Builder().buildByJSON(response, catalogRule)
                } else {
                    Catalog.Builder().buildByHTML(response as Document, catalogRule)
                }
                // Still on the worker thread; the publish callback posts its result to the UI
                // thread itself.
                build(catalog)
            } catch (exception: Exception) {
                // The catalog could not be had: the failure is handed on and the button comes back.
                runOnUiThread {
                    onFailure(PluginException(-1, exception.message ?: ""))
                    findViewById<View>(R.id.plugin_book_detail_loading).visibility = View.GONE
                    findViewById<View>(R.id.plugin_book_detail_submit).isEnabled = true
                    findViewById<Button>(R.id.plugin_book_detail_submit).setText(R.string.insert_bookshelf)
                }
            }
        }
    }

    private fun build(catalog: Catalog) {
        BookPublisher.publish(this, metadata, catalog, fetchContentRule()) {
            runOnUiThread {
                // The callback gets null on success, so a null error marks the book as present.
                isExist = it == null
                it?.let { e -> onFailure(e) }
                findViewById<View>(R.id.plugin_book_detail_loading).visibility = View.GONE
                findViewById<View>(R.id.plugin_book_detail_submit).isEnabled = true
                findViewById<Button>(R.id.plugin_book_detail_submit)
                        .setText(if (isExist) { if (isDebug) R.string.check_book else R.string.read_now }
                                 else R.string.insert_bookshelf)
            }
        }
    }

    override fun onClick(v: View) {
        if (isExist) {
            // In debug mode, clicking a book that is already present does nothing.
            if (isDebug) return
            val intent = Intent()
            // Opens the host reader's reading screen through an explicit component and passes the
            // book's objectId.
            intent.component = ComponentName("cn.valtatra.reader",
                    "cn.valtatra.reader.read.ReaderActivity")
            intent.putExtra("objectId", metadata.objectId)
            startActivity(intent)
        } else {
            findViewById<View>(R.id.plugin_book_detail_loading).visibility = View.VISIBLE
            findViewById<View>(R.id.plugin_book_detail_submit).isEnabled = false
            // Clearing the text lets the loading view take the label's place. The disabled button
            // blocks a second publish while one is running.
            findViewById<Button>(R.id.plugin_book_detail_submit).setText("")
            build()
        }
    }

    /**
     * Failures are ignored by default; subclasses override this to report them.
     */
    open fun onFailure(e: PluginException) { }

}
