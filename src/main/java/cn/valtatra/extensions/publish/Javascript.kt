package cn.valtatra.extensions.publish

/**
 * javascript defines main(content); each module is evaluated before it, so main can call it.
 */
data class Javascript @JvmOverloads constructor(val javascript: String, val modules: Map<String, String> = emptyMap())
