/*
 * Reads a title, and optionally a required link, from a catalog entry at the given level.
 */
package cn.valtatra.extensions.publish

data class ChapterRule @JvmOverloads constructor(val level: Int, val titleRule: PropertyRule, val hrefRule: PropertyRule? = null)
