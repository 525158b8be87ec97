/*
 * Builds a book's metadata by running each field rule of a MetadataRule against a target; name,
 * author and cover are required, while the other fields may stay null or empty.
 */
package cn.valtatra.extensions.publish

import cn.valtatra.extensions.common.sha256
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class Metadata(
  val name: String,
  val author: String,
  val cover: String,
  val summary: String,
  var state: State,
  val lastChapter: String? = null,
  val updateTime: Long? = null,
  val updateTimeFormat: String? = null,
  val extra: Map<String, String> = emptyMap(),
  val rule: MetadataRule? = null,
) {
  /**
   * Throws NullPointerException when name, author or cover is not found, and ParseException when a
   * time does not match the format.
   */
  @Throws(ParseException::class)
  constructor(target: Any, rule: MetadataRule) : this(
    rule.nameRule.find(target)!!,
    rule.authorRule.find(target)!!,
    // Relative cover paths are resolved against the scheme and host of the request URL
    rule.coverRule.find(target)!!.let {
      if (!it.startsWith("/")) it else {
        // The lazy match stops at the first slash after the host, so the request URL must contain
        // a path slash.
        Regex("^(https?)://(.+?)(?=/)").find(rule.request.url)!!.value + it
      }
    },
    rule.summaryRule.find(target).orEmpty(),
    State.create(rule.stateRule.find(target)),
    rule.lastChapterRule.find(target),
    if (rule.updateTimeFormat.isBlank()) rule.updateTimeRule.find(target)?.toLong() else {
      SimpleDateFormat(rule.updateTimeFormat, Locale.CHINESE).let {
        // Times ending in "Z" are read as GMT; a missing time is left empty
        val time = rule.updateTimeRule.find(target)
        if (time != null && time.endsWith("Z", true)) {
          // Otherwise the formatter parses in the default time zone.
          it.timeZone = TimeZone.getTimeZone("GMT")
        }
        time?.let { text -> it.parse(text).time }
      }
    },
    rule.updateTimeFormat,
    rule.extraRules.mapValues { it.value.find(target).orEmpty() },
    rule
  )

  /**
   * Being outside the constructor, equals ignores it, but copy recomputes it from the new name and
   * author.
   */
  val objectId: String = "$name:$author".sha256()
}
