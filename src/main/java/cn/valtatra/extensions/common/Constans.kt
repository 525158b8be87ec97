/*
 * Holds the intent extra key under which item urls reach detail screens.
 */
package cn.valtatra.extensions.common

const val ARGUMENT_OF_URL = "url"
