package cn.valtatra.extensions.publish

/**
 * 规则类型
 */
enum class RuleType {
    /**
     * JSON
     */
    JSON,

    /**
     * html文件
     */
    HTML
}
