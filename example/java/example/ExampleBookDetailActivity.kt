/*
 * Supplies the three scraping rules that PluginBookDetailActivity runs for one book. The metadata
 * rule reads the book page named by the intent. The catalog rule follows a link that the metadata
 * rule stored in metadata.extra, so it can only run after metadata has been read. The content rule
 * takes each chapter's #content text and passes it through a script.
 */
package example

import cn.valtatra.extensions.app.PluginBookDetailActivity
import cn.valtatra.extensions.publish.CatalogRule
import cn.valtatra.extensions.publish.ChapterRule
import cn.valtatra.extensions.publish.ContentRule
import cn.valtatra.extensions.publish.Javascript
import cn.valtatra.extensions.publish.MetadataRule
import cn.valtatra.extensions.publish.PropertyRule
import cn.valtatra.extensions.publish.Request

import java.net.URL

/**
 * The plug-in's rules for the site's book, catalog and chapter pages.
 */
open class ExampleBookDetailActivity : PluginBookDetailActivity() {

    override fun fetchMetadataRule() = MetadataRule(Request(getIntentBookUrl()),
            PropertyRule("h1"), PropertyRule(".author"), PropertyRule(".cover", "src"),
            PropertyRule(".summary"), PropertyRule(".state"), PropertyRule(".last a"),
            PropertyRule(".update"), "yyyy-MM-dd'T'HH:mm:ss'Z'",
            mapOf("catalog" to PropertyRule(".catalog", "href")))

    /**
     * Resolving against the book url turns a relative or root-relative href into an absolute one.
     * Level 0 dt headings become volume entries and level 1 links become chapters.
     */
    override fun fetchCatalogRule() = CatalogRule(
            Request(URL(URL(getIntentBookUrl()), metadata.extra.getValue("catalog")).toString()),
            PropertyRule("dl"),
            listOf(ChapterRule(0, PropertyRule("dt")), ChapterRule(1, PropertyRule("a"), PropertyRule("a", "href"))))

    /**
     * The url is empty because Request.url is replaced per chapter before each response. main
     * passes the #content text to dropAds, which keeps only the lines that do not contain 广告.
     */
    override fun fetchContentRule() = ContentRule(Request(""), PropertyRule("#content"), Javascript(
            "function main(content) { return dropAds(content); }",
            mapOf("dropAds" to "function dropAds(text) { return text.split('\\n')" +
                    ".filter(function (line) { return line.indexOf('广告') < 0; }).join('\\n'); }")))
}
