// Stand-in for the media library's subtitle view (served only under its own names): it shows the
// text of the cues that it is given.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

class SubtitleView(context: Context) : FrameLayout(context) {
    val textView = TextView(context).also { addView(it) }

    fun setCues(cues: List<R.a_2>?) {
        textView.text = cues?.joinToString("\n") { it.text ?: "" }
    }

    /** Applies the user's caption style: plain here. */
    fun d() {}

    /** Applies the user's caption text size: plain here. */
    fun e() {}
}
