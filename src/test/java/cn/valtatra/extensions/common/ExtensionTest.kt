/*
 * Checks the common string and element helpers: the SHA-256 hex digest and blank for blank,
 * form-style URL encoding with its reverse, text that keeps line breaks, and JSON writing.
 */
package cn.valtatra.extensions.common

import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Test

class ExtensionTest {

    @Test
    fun sha256GivesSixtyFourHexDigitsAndBlankForBlank() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "abc".sha256())
        assertEquals("", " ".sha256())
    }

    @Test
    fun encodeAndDecodeRoundTrip() {
        // A space becomes + and & becomes %26, as in form encoding.
        assertEquals("%E4%B9%A6+a%26b", "书 a&b".encode())
        assertEquals("书 a&b", "书 a&b".encode().decode())
    }

    @Test
    fun queryTurnsBreaksAndParagraphsIntoLines() {
        val element = Jsoup.parse("<div><p>one&nbsp;two</p><p>three<br>four</p></div>").selectFirst("div")!!
        // The non-breaking space also separates one from two, so four lines come out.
        assertEquals(listOf("one", "two", "three", "four"), element.query().lines().map { it.trim() })
    }

    @Test
    fun jsonWritesTheObject() {
        assertEquals("{\"a\":1}", mapOf("a" to 1).json())
    }
}
