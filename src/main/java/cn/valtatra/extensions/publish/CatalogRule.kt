/*
 * Pairs a catalog request with the container query and the per-chapter extraction rules.
 */
package cn.valtatra.extensions.publish

data class CatalogRule(val request: Request, val catalogRule: PropertyRule, val chapterRule: List<ChapterRule>)
