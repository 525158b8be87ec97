/*
 * Tests the publish rules directly against the local book site, without any activity. It covers
 * metadata read from the HTML page and from the JSON file, the mapping of state texts, and
 * catalogs built from both sources, which must agree. Each test starts its own site on a free port
 * and stops it in tearDown.
 */
package cn.valtatra.extensions.publish

import com.alibaba.fastjson.JSONObject

import org.jsoup.nodes.Document
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

import site.BookSite

import java.util.TimeZone

class RulesTest {

    private val site = BookSite().start()

    @After
    fun tearDown() = site.stop()

    @Test
    fun metadataFromHtmlReadsAZuluTimeAsGmtAndMakesTheCoverAbsolute() {
        val zone = TimeZone.getDefault()
        // Under UTC+8, a parser that used local time would read 10:20 as 02:20 UTC and be eight
        // hours off. The finally block restores the default zone so other tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            val rule = MetadataRule(Request(site.url + "/book/1.html"), PropertyRule("h1"), PropertyRule(".author"),
                    PropertyRule(".cover", "src"), PropertyRule(".summary"), PropertyRule(".state"),
                    PropertyRule(".last a"), PropertyRule(".update"), "yyyy-MM-dd'T'HH:mm:ss'Z'")
            // Metadata is built from the parsed page together with the rule that reads it.
            val metadata = Metadata(rule.request.response(), rule)
            // The relative cover src comes out absolute against the site url.
            assertEquals(listOf("星河旅人", "林远", site.url + "/cover/1.png", "第三章 归途"),
                    listOf(metadata.name, metadata.author, metadata.cover, metadata.lastChapter))
            // 1709634000000 ms is 2024-03-05T10:20:00Z, which shows the Z was read as GMT.
            assertEquals(1709634000000L, metadata.updateTime)
            assertEquals(State.SERIAL, metadata.state)
            // The summary keeps its two lines apart.
            assertEquals(listOf("一位旅人穿过星河。", "寻找回家的路。"), metadata.summary.lines().map { it.trim() })
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun metadataFromJsonReadsEpochMillisWhenTheFormatIsBlank() {
        // The blank format makes the update value be read as epoch millis.
        val rule = MetadataRule(Request(site.url + "/book/1.json", RuleType.JSON), PropertyRule("data.book.name"),
                PropertyRule("data.book.author"), PropertyRule("data.book.cover"), PropertyRule("data.book.summary"),
                PropertyRule("data.book.state"), PropertyRule("data.book.lastChapter"), PropertyRule("data.book.update"), "")
        val metadata = Metadata(rule.request.response(), rule)
        assertEquals(listOf("星河旅人", site.url + "/cover/1.png", 1709634000000L, State.SERIAL),
                listOf(metadata.name, metadata.cover, metadata.updateTime, metadata.state))
        // A missing middle key gives null rather than an exception.
        assertEquals(null, PropertyRule("data.missing.name").find(rule.request.response()))
    }

    @Test
    fun stateIsCreatedFromTheSiteText() {
        assertEquals(listOf(State.SERIAL, State.PUBLISH, State.UNKNOWN, State.UNKNOWN),
                listOf("连载中", "已完结", "暂停", null).map { State.create(it) })
    }

    @Test
    fun catalogFromHtmlAndJsonKeepsTheLastHeadingAndMovesRepeatsToTheEnd() {
        // The same catalog is given as an HTML dl and as a JSON list, to check that both builders
        // agree.
        val html = CatalogRule(Request(site.url + "/catalog/1.html"), PropertyRule("dl"),
                listOf(ChapterRule(0, PropertyRule("dt")), ChapterRule(1, PropertyRule("a"), PropertyRule("a", "href"))))
        val json = CatalogRule(Request(site.url + "/book/1.json", RuleType.JSON), PropertyRule("data.list"),
                listOf(ChapterRule(0, PropertyRule("volume")), ChapterRule(1, PropertyRule("title"), PropertyRule("href"))))
        val catalogs = listOf(Catalog.Builder().buildByHTML(html.request.response() as Document, html),
                Catalog.Builder().buildByJSON(json.request.response() as JSONObject, json))
        catalogs.forEach { catalog ->
            assertEquals(listOf("第一卷 启程", "第一章 出发", "第二章 星海", "第三章 归途"), catalog.chapters.map { it.title })
            // The heading has an empty href; chapter hrefs come out absolute against the site url.
            assertEquals(listOf("", "/chapter/1.html", "/chapter/2.html", "/chapter/3.html").map { if (it.isEmpty()) it else site.url + it },
                    catalog.chapters.map { it.href })
            // Levels come straight from the matching ChapterRule: 0 for the heading, 1 for the
            // chapters.
            assertEquals(listOf(0, 1, 1, 1), catalog.chapters.map { it.level })
        }
    }
}
