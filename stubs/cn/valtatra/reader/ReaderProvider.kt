/*
 * Stand-in of the reader app's content provider (content://cn.valtatra.reader.provider/book); the
 * reader app is a host program and is not rebuilt. insert keeps the book of a published folder,
 * query answers "name=? and author=?" with the objectId of the books it keeps.
 */
package cn.valtatra.reader

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

import java.io.File

open class ReaderProvider : ContentProvider() {

    val books = arrayListOf<JSONObject>()

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val path = values!!.getAsString("path")
        books.add(JSON.parseObject(File(path, "metadata.json").readText()).apply { put("path", path) })
        return uri
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf("objectId"))
        books.filter { it.getString("name") == selectionArgs!![0] && it.getString("author") == selectionArgs[1] }
            .forEach { cursor.addRow(arrayOf(it.getString("objectId"))) }
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = null
}
