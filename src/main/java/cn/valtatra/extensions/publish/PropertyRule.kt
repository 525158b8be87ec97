/*
 * Extracts one string from a jsoup element or a fastjson object. A missing match, a missing key at
 * any step, or a target of another type gives null.
 */
package cn.valtatra.extensions.publish

import cn.valtatra.extensions.common.query
import com.alibaba.fastjson.JSONObject
import org.jsoup.nodes.Element

/**
 * For HTML the query is a CSS selector, read as text or, with an attribute, as that attribute's value;
 * for JSON it is a dot path of keys, e.g. "data.book.name".
 */
data class PropertyRule @JvmOverloads constructor(val query: String, val attribute: String? = null) {

    /**
     * For "data.book.name" the fold steps into data and then book, and getString("name") reads the
     * last key.
     */
    fun find(target: Any): String? = when (target) {
        is Element -> target.selectFirst(query)?.let { if (attribute == null) it.query() else it.attr(attribute) }
        is JSONObject -> query.split(".").map { s -> s.trim() }.let { keys ->
            keys.dropLast(1).fold(target as JSONObject?) { result, key -> result?.getJSONObject(key) }
                ?.getString(keys.last())
        }
        else -> null
    }
}
