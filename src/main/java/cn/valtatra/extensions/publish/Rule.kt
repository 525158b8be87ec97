package cn.valtatra.extensions.publish

/**
 * 书籍规则: what BookPublisher saves as rule.json
 */
data class Rule(val metadataRule: MetadataRule, val catalogRule: CatalogRule, val contentRule: ContentRule)
