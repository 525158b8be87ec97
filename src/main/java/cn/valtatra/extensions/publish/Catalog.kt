/*
 * Builds a Catalog from a fetched page, either an HTML document queried with jsoup selectors or a
 * JSON object reached by a dotted key path. Both builders run every ChapterRule against every
 * candidate element. A match is kept only when it yields a non-blank title, and also a non-blank
 * href when the rule has an href rule. Root-relative hrefs are made absolute with the scheme and
 * host of the request URL. Matches are appended to one list whose current size becomes each new
 * chapter's index, and duplicates are removed by Chapter equality on href.
 */
package cn.valtatra.extensions.publish

import com.alibaba.fastjson.JSONObject
import org.jsoup.nodes.Document

class Catalog(val chapters: List<Chapter>, val rule: CatalogRule? = null) {
    class Builder {

        fun buildByHTML(document: Document, rule: CatalogRule): Catalog {
            val chapters = ArrayList<Chapter>()
            val host = "^(https?)://(.+?)(?=/)".toRegex().find(rule.request.url)!!.value
            // Each container matched by the catalog query contributes its direct children as the
            // candidate chapter elements.
            val elements = document.select(rule.catalogRule.query).map { element ->
                element.children()
            }


            elements.forEach { e ->
                e.forEach { element ->
                    rule.chapterRule.forEach chapter@{ chapterRule ->
                        val href = chapterRule.hrefRule?.find(element)?.replace("[\r\n]".toRegex(), "") ?: ""
                        if (chapterRule.hrefRule != null && href.isBlank()) {
                            // 有书签标签却没有找到URL的情况，视为不属于章节
                            return@chapter
                        }
                        // 章节标题
                        val title = chapterRule.titleRule.find(element)?.replace("\\s+".toRegex(), " ")
                        if (title.isNullOrBlank()) {
                            return@chapter
                        }

                        // The index is the list size at this point; an href such as "/c/5" becomes
                        // host + "/c/5", and any other href, including a blank one, is kept as is.
                        val chapter = Chapter(chapters.size, title, if (href.startsWith("/")) {
                            host + href
                        } else {
                            href
                        }, chapterRule.level)

                        if (chapter.href.isBlank() && chapters.isNotEmpty() && chapters.last().href.isBlank()) {
                            // 连续出现没有地址的章节时，移除前一个
                            chapters.removeAt(chapters.lastIndex)
                        }
                        // contains compares hrefs only, so all blank-href chapters count as equal
                        // and an earlier one anywhere in the list is removed too.
                        if (chapters.contains(chapter)) {
                            // 替换具有相同地址的章节到最末端
                            chapters.remove(chapter)
                        }
                        chapters.add(chapter)
                    }
                }
            }

            return Catalog(chapters, rule)
        }

        fun buildByJSON(jsonObject: JSONObject, rule: CatalogRule): Catalog {
            val chapters = ArrayList<Chapter>()
            val host = "^(https?)://(.+?)(?=/)".toRegex().find(rule.request.url)!!.value

            // For a query like "data.list", every key but the last selects a nested object and the
            // last names the array of chapter elements.
            val keyList = rule.catalogRule.query.split(".").map { s -> s.trim() }
            var result = jsonObject
            keyList.forEachIndexed { index, s ->
                if (index != keyList.lastIndex) {
                    result = result.getJSONObject(s)
                }
            }
            val array = result.getJSONArray(keyList.last())
            // Each array entry is read as a JSON object and goes through the same filtering,
            // absolutizing and deduplication as in the HTML path.
            for (index in 0 until array.size) {
                val element = array.getJSONObject(index)
                rule.chapterRule.forEach chapter@{ chapterRule ->
                    val href = chapterRule.hrefRule?.find(element)?.replace("[\r\n]".toRegex(), "") ?: ""
                    if (chapterRule.hrefRule != null && href.isBlank()) {
                        // 有书签标签却没有找到URL的情况，视为不属于章节
                        return@chapter
                    }
                    // 章节标题
                    val title = chapterRule.titleRule.find(element)?.replace("\\s+".toRegex(), " ")
                    if (title.isNullOrBlank()) {
                        return@chapter
                    }

                    val chapter = Chapter(chapters.size, title, if (href.startsWith("/")) {
                        host + href
                    } else {
                        href
                    }, chapterRule.level)

                    if (chapter.href.isBlank() && chapters.isNotEmpty() && chapters.last().href.isBlank()) {
                        // 连续出现没有地址的章节时，移除前一个
                        chapters.removeAt(chapters.lastIndex)
                    }
                    if (chapters.contains(chapter)) {
                        // 替换具有相同地址的章节到最末端
                        chapters.remove(chapter)
                    }
                    chapters.add(chapter)
                }
            }

            return Catalog(chapters, rule)
        }
    }
}
