/*
 * Tests PluginBookDetailActivity through the example rules, the local book site and the reader
 * provider. It covers showing and adding a book, failures reaching onFailure, and the reader's own
 * package saving rules instead of texts. Each small subclass changes a single rule or hook, so
 * that only one path differs from the example. Each test makes a fresh ExampleHost and closes it
 * in tearDown.
 */
package cn.valtatra.extensions.app

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.widget.Button

import cn.valtatra.extensions.R
import cn.valtatra.extensions.common.sha256
import cn.valtatra.extensions.publish.Javascript
import cn.valtatra.extensions.publish.PluginException
import cn.valtatra.extensions.publish.PropertyRule
import cn.valtatra.extensions.publish.Request
import cn.valtatra.reader.ReaderProvider

import com.alibaba.fastjson.JSON

import example.ExampleBookDetailActivity
import example.ExampleHost
import example.openDetail
import example.tapSubmit
import example.texts
import example.waitFor

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Under the reader's package name the activity saves rule.json and no texts, and the button ends
 * at 立即阅读.
 */
class ReaderPackageDetailActivity : ExampleBookDetailActivity() {
    override fun getPackageName() = "cn.valtatra.reader"
}

/**
 * Records the failure so tests can check its code and message after waiting.
 */
open class FailingDetailActivity : ExampleBookDetailActivity() {
    var failure: PluginException? = null
    override fun onFailure(e: PluginException) { failure = e }
}

class BrokenScriptDetailActivity : FailingDetailActivity() {
    /**
     * copy keeps the request and selector and replaces only the script with one that throws.
     */
    override fun fetchContentRule() =
            super.fetchContentRule().copy(javascript = Javascript("function main(content) { throw 'broken'; }"))
}

class MissingCatalogDetailActivity : FailingDetailActivity() {
    /**
     * The .missing suffix names no file, so the site answers 404.
     */
    override fun fetchCatalogRule() = super.fetchCatalogRule().copy(request = Request(getIntentBookUrl() + ".missing"))
}

class NoUpdateTimeDetailActivity : ExampleBookDetailActivity() {
    /**
     * .none matches nothing, so the update time stays empty rather than failing.
     */
    override fun fetchMetadataRule() = super.fetchMetadataRule().copy(updateTimeRule = PropertyRule(".none"))
}

class DeniedReaderProvider : ReaderProvider() {
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw SecurityException("denied")
}

@RunWith(RobolectricTestRunner::class)
class PluginBookDetailActivityTest {

    private val host = ExampleHost()
    private val bookUrl = Intent().putExtra("url", host.site.url + "/book/1.html")
    /**
     * Both the cache folder and the reader's objectId are this digest of "name:author".
     */
    private val objectId = "星河旅人:林远".sha256()

    @After
    fun tearDown() = host.close()

    private fun <T : PluginBookDetailActivity> open(type: Class<T>) = openDetail(type, bookUrl)

    @Test
    fun detailShowsTheBookAndAddsItAsAPublishedBook() {
        val detail = open(ExampleBookDetailActivity::class.java)
        // The update time is shown as a date only, and the submit text is 加入书架 before the book is
        // added.
        assertEquals(listOf("星河旅人", "林远", "已完结", "第三章 归途", "2024-03-05", "加入书架"), texts(detail,
                R.id.plugin_book_detail_name, R.id.plugin_book_detail_author, R.id.plugin_book_detail_state,
                R.id.plugin_book_detail_last_chapter, R.id.plugin_book_detail_last_update_time,
                R.id.plugin_book_detail_submit))
        assertEquals(host.site.url + "/cover/1.png", detail.metadata.cover)

        assertEquals("查看书籍", tapSubmit(detail).text)
        val folder = detail.cacheDir.resolve(objectId)
        // Exactly one insert reached the reader, carrying the folder's path.
        assertEquals(listOf(folder.path), host.reader.books.map { it["path"] })
        // the volume heading gets no text; a repeated chapter is kept once, at the end
        assertEquals("* [第一卷 启程]()\n\t* [第一章 出发](1.md)\n\t* [第二章 星海](2.md)\n\t* [第三章 归途](3.md)\n",
                folder.resolve("catalog.md").readText())
        // The volume heading gets no text file, so three chapters give three files.
        assertEquals(listOf("1.md", "2.md", "3.md"), folder.resolve("texts").list()!!.sorted())
        // the content script's module drops the advert line
        assertEquals("他走出了家门。\n\n星光很亮。", folder.resolve("texts/1.md").readText())
        val metadata = JSON.parseObject(folder.resolve("metadata.json").readText())
        // 1709634000000 ms is 2024-03-05T10:20:00Z. The heading is not counted, so the chapter
        // count is 3, not the four catalog entries.
        assertEquals(listOf(objectId, "PUBLISH", 3, 1709634000000L),
                listOf(metadata["objectId"], metadata["state"], metadata["chapters"], metadata.getLong("update")))
        // The example package is not the reader's, so no rules are saved; the texts are saved
        // instead.
        assertFalse(folder.resolve("rule.json").exists())
    }

    @Test
    fun detailWithoutAnUpdateTimeLeavesItEmpty() {
        val detail = open(NoUpdateTimeDetailActivity::class.java)
        assertEquals(listOf("星河旅人", ""), texts(detail, R.id.plugin_book_detail_name, R.id.plugin_book_detail_last_update_time))
    }

    @Test
    fun failuresReachOnFailureAndLeaveTheBookToAdd() {
        val broken = open(BrokenScriptDetailActivity::class.java)
        assertEquals("加入书架", tapSubmit(broken).text)
        // A script error arrives with code -1 and keeps the thrown text in its message.
        assertEquals(-1, broken.failure!!.code)
        assertTrue(broken.failure!!.message, broken.failure!!.message.contains("broken"))

        val missingCatalog = open(MissingCatalogDetailActivity::class.java)
        assertEquals("加入书架", tapSubmit(missingCatalog).text)
        assertTrue(missingCatalog.failure!!.message, missingCatalog.failure!!.message.contains("404"))
        // Neither failure reached the reader's insert.
        assertTrue(host.reader.books.isEmpty())

        // Later resolver calls to this authority reach the denying provider instead of
        // host.reader.
        Robolectric.buildContentProvider(DeniedReaderProvider::class.java).create("cn.valtatra.reader.provider")
        val denied = open(FailingDetailActivity::class.java)
        assertEquals("加入书架", tapSubmit(denied).text)
        // The SecurityException's message reaches onFailure with code -1.
        assertEquals(PluginException(-1, "denied"), denied.failure)

        // Built without openDetail because the detail layout never becomes visible for a missing
        // book, so the test waits for the failure instead.
        val missingBook = Robolectric.buildActivity(FailingDetailActivity::class.java,
                Intent().putExtra("url", host.site.url + "/book/9.html")).setup().get()
        waitFor { missingBook.failure != null }
        assertTrue(missingBook.failure!!.message, missingBook.failure!!.message.contains("404"))
    }

    @Test
    fun readerPackageSavesRulesThenReadsNow() {
        val detail = open(ReaderPackageDetailActivity::class.java)
        // The page itself says 连载中 (see RulesTest); only the example package shows 已完结.
        assertEquals(listOf("连载中", "加入书架"), texts(detail, R.id.plugin_book_detail_state, R.id.plugin_book_detail_submit))
        assertEquals("立即阅读", tapSubmit(detail).text)
        val folder = detail.cacheDir.resolve(objectId)
        assertTrue(folder.resolve("rule.json").readText().contains("#content"))
        assertEquals(0, folder.resolve("texts").list()!!.size)

        // The second activity finds the book through the reader's query by name and author, so it
        // starts at 立即阅读, and a click opens ReaderActivity with the objectId instead of building
        // the book again.
        val again = open(ReaderPackageDetailActivity::class.java)
        assertEquals("立即阅读", texts(again, R.id.plugin_book_detail_submit)[0])
        again.findViewById<Button>(R.id.plugin_book_detail_submit).performClick()
        val intent = shadowOf(again).nextStartedActivity
        assertEquals("cn.valtatra.reader.read.ReaderActivity", intent.component!!.className)
        assertEquals(objectId, intent.getStringExtra("objectId"))
    }
}
