package cn.valtatra.extensions.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.SpannableStringBuilder
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import cn.valtatra.extensions.R
import cn.valtatra.extensions.common.ARGUMENT_OF_URL
import cn.valtatra.extensions.publish.BookLink
import cn.valtatra.extensions.publish.State
import cn.valtatra.extensions.widget.ImeEditText
import cn.valtatra.extensions.widget.NetImageView

class PluginTestActivity : PluginActivity() {

    private val inputMethodManager by lazy { getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }
    private val searchUri by lazy { Uri.parse("content://$packageName.search/book") }

    /**
     * Backs the adapter; search clears and refills it inside runOnUiThread and then calls
     * notifyDataSetChanged, so the ListView never sees the count change without being told.
     */
    private val dataSource: ArrayList<BookLink> = arrayListOf()
    /**
     * Holds the class name from the "target" column of the first row of the latest non-empty
     * result; item clicks resolve it inside this package.
     */
    private lateinit var detailActivity: String
    private val adapter = object : BaseAdapter() {
        override fun getItem(position: Int): BookLink {
            return dataSource[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return dataSource.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses the recycled row when the ListView offers one, otherwise inflates without
            // attaching, since the ListView attaches the returned view itself.
            val itemView = convertView ?: LayoutInflater.from(this@PluginTestActivity).inflate(R.layout.item_list_book_link, parent, false)
            val item = getItem(position)
            itemView.findViewById<NetImageView>(R.id.plugin_item_book_cover).setUrl(item.cover)
            itemView.findViewById<TextView>(R.id.plugin_item_book_name).text = item.name
            // With a known state the line reads as the author, then " | ", then the state's value;
            // with State.UNKNOWN it is the author alone.
            itemView.findViewById<TextView>(R.id.plugin_item_book_author).text = SpannableStringBuilder(item.author).apply {
                if (item.state != State.UNKNOWN) {
                    append(" | ")
                    append(item.state.value)
                }
            }
            itemView.findViewById<TextView>(R.id.plugin_item_book_summary).text = item.summary
            return itemView
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupLayout()
        hideLoading()
    }

    private fun setupLayout() {
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        // search box
        container.addView(ImeEditText(ContextThemeWrapper(this, R.style.AppTheme_SearchBox)).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dip(36)).apply {
                setMargins(dip(16), 0, dip(16), dip(16))
            }
            hint = "搜索书名或作者"
            // Only the IME search action starts a search, with null text sent as an empty key;
            // returning false leaves the default editor action handling in place.
            setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) search(text?.toString() ?: "")
                return@setOnEditorActionListener false
            }
        })
        // book list
        container.addView(ListView(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                setMargins(dip(8), 0, dip(8), 0)
            }
            dividerHeight = 0
            isVerticalScrollBarEnabled = false
            setPadding(0, 0, 0, dip(8))
            // The bottom padding with clipToPadding off lets the last row scroll up past the 8dp
            // gap instead of being cut off at it.
            clipToPadding = false
            adapter = this@PluginTestActivity.adapter
            onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Explicit intent by class name, so the target must be an activity of this
                    // same package; the row's url travels under ARGUMENT_OF_URL.
                    Intent().apply {
                        setClassName(packageName, detailActivity)
                        putExtra(ARGUMENT_OF_URL, this@PluginTestActivity.adapter.getItem(position).url)
                    }.also {
                        startActivity(it)
                    }
                }

            }
        })
        setContentView(container)
    }

    @SuppressLint("Recycle")
    private fun search(key: String) {
        // Closes the keyboard using the focused view's window token; if nothing has focus the
        // token is null.
        inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        // The provider's search blocks until the site answers, so it runs off the main thread and
        // only the list update is posted back to it.
        AsyncTask.execute {
            contentResolver.getType(searchUri)
            // The search key goes in as the selection string, which is where the provider reads
            // it.
            val cursor = contentResolver.query(searchUri, null, key, null, null)
            runOnUiThread {
                dataSource.clear()
                // An empty or null cursor leaves the list empty while the toolbar title and
                // detailActivity keep their previous values.
                if (cursor != null && cursor.moveToFirst()) {
                    detailActivity = cursor.getString(cursor.getColumnIndex("target"))
                    // The response value is divided by 1000, so a response of 1500 shows as 1.5s.
                    findViewById<Toolbar>(R.id.plugin_toolbar).title = getString(R.string.app_name) + " response：" + (cursor.getInt(cursor.getColumnIndex("response")) / 1e3f) + 's'
                    // moveToFirst has already placed the cursor on the first row, so that row is
                    // added before the loop advances.
                    dataSource.add(BookLink(cursor))
                    while (cursor.moveToNext()) dataSource.add(BookLink(cursor))
                }
                // Closed only after every row has been copied into a BookLink, so the adapter
                // never reads from the cursor.
                cursor?.close()
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun dip(dp: Int): Int {
        val density = resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel: 36dp at density 2.0 gives 72.
        return (dp.toFloat() * density + 0.5f).toInt()
    }

}
