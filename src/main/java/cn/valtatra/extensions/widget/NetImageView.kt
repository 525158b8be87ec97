/*
 * An ImageView that downloads and decodes a bitmap from a url on AsyncTask's shared executor, then
 * applies it on the UI thread. The url field holds the latest request, so a download that finishes
 * late for an earlier url is dropped.
 */
package cn.valtatra.extensions.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.AttributeSet
import android.widget.ImageView

import java.net.URL

class NetImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    private var url: String? = null

    /**
     * Loads the image off the main thread and shows it there, faded in up to alpha when fadeIn is
     * set. Until then, or when loading fails, the placeholder stays.
     */
    @JvmOverloads
    fun setUrl(url: String, fadeIn: Boolean = false, alpha: Float = 1F) {
        this.url = url
        AsyncTask.execute {
            val bitmap = try {
                // Any exception from opening or decoding the stream gives null. decodeStream also
                // returns null for data it cannot decode.
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (exception: Exception) {
                null
            }
            post {
                // A recycled row may have been given another url meanwhile.
                if (bitmap == null || url != this.url) return@post
                setImageBitmap(bitmap)
                if (fadeIn) {
                    // Starting at 0 makes the fade run from invisible up to the requested alpha.
                    this.alpha = 0F
                    animate().alpha(alpha)
                } else {
                    this.alpha = alpha
                }
            }
        }
    }
}
