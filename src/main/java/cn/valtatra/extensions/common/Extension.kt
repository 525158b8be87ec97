/*
 * Shared helpers for SHA-256 hex digests, UTF-8 URL encoding and decoding, jsoup HTML-to-text with
 * line breaks, and fastjson serialisation.
 */
package cn.valtatra.extensions.common

import com.alibaba.fastjson.JSON
import org.jsoup.nodes.Element
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest

fun String.sha256(): String {
    // Blank input gives an empty string rather than the hash of whitespace.
    if (isBlank()) return ""
    val hex = StringBuilder()
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(this.toByteArray())
    val digestBytes = digest.digest()
    for (b in digestBytes) {
        // Single-digit bytes are padded, so 0x0a becomes "0a" and the digest always has 64 hex
        // characters.
        val hv = (b.toInt() and 0xff).toString(16)
        if (hv.length == 1) hex.append('0')
        hex.append(hv)
    }
    return hex.toString()
}

fun String.encode(): String = URLEncoder.encode(this, "UTF-8")

fun String.decode(): String = URLDecoder.decode(this, "UTF-8")

/**
 * Turns <br>, </p> and &nbsp; into line breaks in the text. This also replaces this element's own
 * HTML.
 */
fun Element.query(): String {
    // Breaks are marked with ϟ, then whitespace after a marker is dropped and runs of markers
    // collapse, so "a<br> <br>b" becomes "aϟb" and finally "a\nb".
    return html().replace("(<br[^>]*>)|(</p>)|(&nbsp;)".toRegex(), "ϟ")
        .replace("ϟ(\\s+)".toRegex(), "ϟ")
        .replace("ϟ+".toRegex(), "ϟ")
        .let { html(it).text() }
        .replace("ϟ", "\n")
        .trim()
}

/**
 * Serialises with fastjson's default settings.
 */
fun Any.json(): String = JSON.toJSONString(this)
