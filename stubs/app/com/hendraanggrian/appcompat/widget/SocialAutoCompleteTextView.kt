// Stands in for SocialAutoCompleteTextView of socialview (com.hendraanggrian.appcompat), which is
// not served here: a multi auto-complete text view that, after an '@', offers the mention
// adapter's items filtered by what follows the '@', and puts the chosen item's text there.
package com.hendraanggrian.appcompat.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.MultiAutoCompleteTextView
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView

class SocialAutoCompleteTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatMultiAutoCompleteTextView(context, attrs) {

    init {
        setTokenizer(MentionTokenizer())
        threshold = 1
    }

    /** The app sets it from a background thread: it is put on the view on the main thread, as the library does. */
    fun setMentionAdapter(adapter: ArrayAdapter<*>?) {
        Handler(Looper.getMainLooper()).post { setAdapter(adapter) }
    }

    /** A mention is the word right after an '@'; it ends at the first white space. */
    private class MentionTokenizer : MultiAutoCompleteTextView.Tokenizer {
        override fun findTokenStart(text: CharSequence, cursor: Int): Int {
            var i = cursor
            while (i > 0 && text[i - 1] != '@' && !text[i - 1].isWhitespace()) i--
            return if (i > 0 && text[i - 1] == '@') i else cursor
        }

        override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
            var i = cursor
            while (i < text.length && !text[i].isWhitespace()) i++
            return i
        }

        override fun terminateToken(text: CharSequence): CharSequence = "$text "
    }
}
