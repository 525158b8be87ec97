/*
 * Fetches a url with jsoup, ignoring the content type so that JSON bodies are not rejected, then
 * parses the body with fastjson for JSON rules or as HTML otherwise.
 */
package cn.valtatra.extensions.publish

import com.alibaba.fastjson.JSON
import org.jsoup.Jsoup

/**
 * url may be replaced before each response, as BookPublisher does per chapter.
 */
data class Request @JvmOverloads constructor(var url: String, val type: RuleType = RuleType.HTML) {

    /**
     * A JSONObject for a JSON rule, else the jsoup Document.
     */
    fun response(): Any {
        val connection = Jsoup.connect(url).ignoreContentType(true)
        return if (type == RuleType.JSON) JSON.parseObject(connection.execute().body()) else connection.get()
    }
}
