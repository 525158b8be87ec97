/*
 * Languages a publication can be in: Simplified Chinese, Traditional Chinese and English.
 */
package cn.valtatra.extensions.publish

enum class Language {
    SimplifiedChinese, // 简体中文
    TraditionalChinese, // 繁體中文
    English
}
