/*
 * A chapter's identity is its href alone: equality and hashing ignore index, title and level, so
 * catalog deduplication keys on links.
 */
package cn.valtatra.extensions.publish

data class Chapter(val index: Int, val title: String, var href: String, val level: Int = 0) {
    override fun equals(other: Any?): Boolean {
        return if (other != null && other is Chapter) {
            other.href == href
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return href.hashCode()
    }
}
