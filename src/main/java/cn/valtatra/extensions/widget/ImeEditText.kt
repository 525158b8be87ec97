/*
 * Sets a single line and the search IME action; the test helper masks imeOptions to send that
 * action.
 */
package cn.valtatra.extensions.widget

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/**
 * A single line box whose keyboard offers the search action.
 */
class ImeEditText(context: Context) : EditText(context) {

    init {
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
}
