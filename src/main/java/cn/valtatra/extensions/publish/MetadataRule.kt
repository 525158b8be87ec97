/*
 * Pairs a Request with the PropertyRule for each metadata field, plus named extra rules.
 */
package cn.valtatra.extensions.publish

data class MetadataRule @JvmOverloads constructor(
    val request: Request,
    val nameRule: PropertyRule,
    val authorRule: PropertyRule,
    val coverRule: PropertyRule,
    val summaryRule: PropertyRule,
    val stateRule: PropertyRule,
    val lastChapterRule: PropertyRule,
    val updateTimeRule: PropertyRule,
    val updateTimeFormat: String,
    val extraRules: Map<String, PropertyRule> = emptyMap()
)
