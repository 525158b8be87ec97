/*
 * Carries an integer code and a message as a plain data value.
 */
package cn.valtatra.extensions.publish

data class PluginException(
    val code: Int,
    val message: String,
)
