/*
 * Implements the plug-in's search by fetching the site's book list page and turning each .book
 * element into a BookLink. The key is not used here, because PluginContentProvider does the
 * matching; the tests show it matches by name or author and keeps at most ten. It also names the
 * activity that a tapped row opens.
 */
package example

import cn.valtatra.extensions.app.PluginContentProvider
import cn.valtatra.extensions.publish.BookLink
import cn.valtatra.extensions.publish.PropertyRule
import cn.valtatra.extensions.publish.Request
import cn.valtatra.extensions.publish.State

import org.jsoup.nodes.Document

/**
 * The plug-in's search: every book of the site's book list; the library keeps the matches.
 */
class ExampleSearchProvider : PluginContentProvider() {

    override fun getBookDetailActivity() = ExampleBookDetailActivity::class.java

    override fun search(key: String): List<BookLink> {
        // The cast to Document holds because Request defaults to the HTML rule type.
        val document = Request("$site/books.html").response() as Document
        return document.select(".book").map { book ->
            BookLink(PropertyRule(".name").find(book)!!,
                     PropertyRule(".author").find(book)!!,
                     site + PropertyRule("img", "src").find(book),
                     PropertyRule(".summary").find(book).orEmpty(),
                     site + PropertyRule(".name", "href").find(book),
                     State.create(PropertyRule(".state").find(book)))
        }
    }

    companion object {
        /**
         * The site's base url, handed in by whoever starts the plug-in.
         */
        var site = ""
    }
}
