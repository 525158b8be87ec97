/*
 * Answers book searches from other apps. query uses selection as the key, runs the subclass's
 * search on a new thread and waits for it. It keeps books whose name or author contains the key
 * and returns at most ten rows. Each row also carries the detail activity's class name and the
 * elapsed time. No writes are supported.
 */
package cn.valtatra.extensions.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import cn.valtatra.extensions.publish.BookLink

import java.util.concurrent.FutureTask

abstract class PluginContentProvider: ContentProvider() {

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val time = System.currentTimeMillis()
        // The column order must match the order of the array passed to addRow below.
        val cursor = MatrixCursor(arrayOf("name", "author", "cover", "summary", "url", "state", "target", "response"))
        // A null or blank key returns the cursor with columns but no rows.
        if (selection.isNullOrBlank()) return cursor

        val task = FutureTask { search(selection) }
        Thread(task).start()
        // get blocks the calling thread until search returns. An exception thrown in search comes
        // out of get as an ExecutionException.
        val response = task.get().filter { it.name.contains(selection) || it.author.contains(selection) }
        // Measured after searching and filtering, so every row carries the same value.
        val responseTime = System.currentTimeMillis() - time
        // Caps the rows at ten: 25 matches give rows 0 to 9, while 3 matches give all 3.
        response.subList(0, response.size.coerceAtMost(10)).forEach { book ->
            cursor.addRow(arrayOf(book.name, book.author, book.cover, book.summary, book.url,
                    book.state.name, getBookDetailActivity().name, responseTime))
        }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = "vnd.android.cursor.dir/book"

    abstract fun getBookDetailActivity(): Class<out PluginBookDetailActivity>

    abstract fun search(key: String): List<BookLink>

}
