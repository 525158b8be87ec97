/*
 * Maps a site's state text to a book state. create trims the text and compares it exactly with
 * each value, so 暂停 or null give UNKNOWN.
 */
package cn.valtatra.extensions.publish

/**
 * 书籍状态, with the text that a site shows for it
 */
enum class State(val value: String) {
    /**
     * 连载中: the book is still being written
     */
    SERIAL("连载中"),

    /**
     * 已完结: a complete book, every chapter's text is saved
     */
    PUBLISH("已完结"),

    /**
     * 未知
     */
    UNKNOWN("未知");

    companion object {
        /**
         * Null or a text that names no state gives UNKNOWN.
         */
        fun create(text: String?): State = values().firstOrNull { it.value == text?.trim() } ?: UNKNOWN
    }
}
