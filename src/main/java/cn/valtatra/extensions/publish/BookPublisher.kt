/*
 * Saves a book as files in a per-book cache folder and registers that folder with a content
 * provider. publish rebuilds the folder through buildFile and downloads chapter texts when the
 * state is PUBLISH. It then writes a markdown catalog and metadata JSON, adds rule.json for other
 * states, and calls insert. The callback gets null on success or a PluginException with code -1.
 * isExist queries the same provider by name and author.
 */
package cn.valtatra.extensions.publish

import android.content.ContentValues
import android.content.Context
import android.net.Uri

import cn.valtatra.extensions.common.json

import com.alibaba.fastjson.JSONObject

import java.io.File

/**
 * 书籍发布者
 */
object BookPublisher {

  private const val PUBLISH_URI = "content://cn.valtatra.reader.provider/book"

  /**
   * Joins root, optional folder and filename with slashes, e.g. root "/c/7" with filename "images"
   * gives "/c/7/images". With only=true it first deletes whatever is at that path, recursively.
   */
  private fun buildFile(filename: String = "", folder: String = "", root: String = "", only: Boolean = false): File {
    val file = File(if (folder.isBlank()) "$root/$filename" else "$root/$folder/$filename")
    if (only) {
      // 删除文件夹
      file.deleteRecursively()
    }
    return file
  }

  /**
   * 书籍是否已经存在
   */
  fun isExist(context: Context, bookName: CharSequence, bookAuthor: CharSequence): Boolean {
    var result = false
    try {
      val cursor = context.contentResolver.query(Uri.parse(PUBLISH_URI),
                                                 arrayOf("objectId"),
                                                 "name=? and author=?",
                                                 arrayOf(bookName.toString(), bookAuthor.toString()),
                                                 null)
      // True when at least one row matches; a null cursor or any exception leaves false.
      result = cursor?.moveToFirst() ?: false
      cursor?.close()
    } catch (exception: Exception) {
    }
    return result
  }

  /**
   * 发布书籍
   */
  fun publish(context: Context,
              metadata: Metadata,
              catalog: Catalog,
              contentRule: ContentRule,
              callback: (PluginException?) -> Unit) {
    try {
      val path = "${context.cacheDir.absolutePath}/${metadata.objectId}"
      // With root empty the path becomes "/" plus the absolute cache path, which File normalizes
      // to the same folder. Deleting it clears files from an earlier publish of this objectId.
      val pathFolder = buildFile(path, only = true)
      pathFolder.mkdirs()
      val imageFolder = buildFile(filename = "images", root = path)
      imageFolder.mkdirs()
      val textFolder = buildFile(filename = "texts", root = path)
      textFolder.mkdirs()
      val catalogFile = buildFile(filename = "catalog.md", root = path)
      catalogFile.createNewFile()

      catalog.chapters.forEach { chapter ->
        if (metadata.state == State.PUBLISH && chapter.href.isNotBlank()) {
          // 发布一本完整的书籍 - 把所有章节内容都保存下来
          val source = contentRule.request.apply { url = chapter.href }.response()
          // Collapses every run of newlines and spaces into one blank line, e.g. "a", space,
          // newline, space, "b" becomes "a", two newlines, "b".
          val content = contentRule.find(source)?.trim()?.replace("([\n ])+".toRegex(), "\n\n")
          // Names files by how many the emptied texts folder already holds, so saved chapters
          // become 1.md, 2.md and so on in catalog order.
          val text = buildFile(filename = "${textFolder.list().size + 1}.md", folder = textFolder.absolutePath)
          text.createNewFile()
          text.appendText(content ?: "")
          // Points the chapter at its local file, so the catalog link and the chapter count below
          // refer to saved text.
          chapter.href = text.name
        }
        // One tab per level, e.g. level 2 writes two tabs before the list item.
        repeat(chapter.level) { catalogFile.appendText("\t") }
        catalogFile.appendText("* [${chapter.title}](${chapter.href})\n")
      }

      // 书籍元信息
      val bookMetadata = JSONObject()
      bookMetadata["objectId"] = metadata.objectId
      bookMetadata["name"] = metadata.name
      bookMetadata["author"] = metadata.author
      bookMetadata["cover"] = metadata.cover
      bookMetadata["summary"] = metadata.summary
      bookMetadata["state"] = metadata.state.name
      bookMetadata["update"] = metadata.updateTime
      bookMetadata["format"] = metadata.updateTimeFormat
      bookMetadata["chapters"] = catalog.chapters.count { chapter -> chapter.href.isNotBlank() }
      val metadataFile = buildFile(filename = "metadata.json", root = path)
      metadataFile.createNewFile()
      metadataFile.appendText(bookMetadata.toJSONString())
      // 书籍规则 - 非发布状态且规则齐全时才保存
      if (metadata.state != State.PUBLISH) {
        if (metadata.rule != null && catalog.rule != null) {
          val ruleJson = buildFile(filename = "rule.json", root = path)
          ruleJson.createNewFile()
          ruleJson.appendText(Rule(metadata.rule, catalog.rule, contentRule).json())
        }
      }
      // 向书籍发布表插入数据
      insert(context, path)
    } catch (securityException: SecurityException) {
      // Both handlers return after the callback, so callback(null) runs only when every step
      // succeeded.
      callback(PluginException(-1, securityException.message ?: ""))
      return
    } catch (exception: Exception) {
      callback(PluginException(-1, exception.message ?: ""))
      return
    }
    callback(null)
  }

  private fun insert(context: Context, path: String) {
    val contentValues = ContentValues()
    contentValues.put("path", path)
    context.contentResolver.insert(Uri.parse(PUBLISH_URI), contentValues)
  }
}
