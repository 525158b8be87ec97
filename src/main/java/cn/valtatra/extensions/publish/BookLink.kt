/*
 * Holds a book's descriptive fields and status, and can be built from the current row of a
 * database cursor.
 */
package cn.valtatra.extensions.publish

import android.database.Cursor

/**
 * 书籍链接
 */
data class BookLink(
  val name: String,// 名称
  val author: String,// 作者
  val cover: String,// 封面链接
  val summary: String,// 简介
  val url: String,// 书籍链接
  val state: State // 状态
) {

  /**
   * Reads each column by name from the current row. The stored state text must equal a State
   * constant's name, or valueOf throws.
   */
  constructor(cursor: Cursor) : this(cursor.getString(cursor.getColumnIndex("name")),
                                     cursor.getString(cursor.getColumnIndex("author")),
                                     cursor.getString(cursor.getColumnIndex("cover")),
                                     cursor.getString(cursor.getColumnIndex("summary")),
                                     cursor.getString(cursor.getColumnIndex("url")),
                                     State.valueOf(cursor.getString(cursor.getColumnIndex("state"))))
}
