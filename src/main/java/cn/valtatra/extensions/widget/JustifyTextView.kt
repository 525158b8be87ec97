/*
 * A TextView that justifies between words where the platform supports it, and that can limit its
 * lines to what its height holds.
 */
package cn.valtatra.extensions.widget

import android.content.Context
import android.os.Build
import android.text.Layout
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

class JustifyTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    init {
        // justificationMode exists from API 26; earlier versions keep the default alignment.
        if (Build.VERSION.SDK_INT >= 26) justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
    }

    /**
     * Ends the text, with an ellipsis, at the last line that fits the view's height.
     */
    fun useFitLine() {
        ellipsize = TextUtils.TruncateAt.END
        addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            val lines = (bottom - top - totalPaddingTop - totalPaddingBottom) / lineHeight
            // Posting defers the change out of the layout pass. The inequality check stops
            // repeated relayouts once the limit already fits.
            if (lines > 0 && lines != maxLines) post { maxLines = lines }
        }
    }
}
