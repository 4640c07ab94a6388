// Stand-in for the media library's media session (served only under its own names): it keeps the
// player that a controller drives until it is released.
package androidx.media3.session

import android.content.Context
import androidx.media3.common.q_2

class x_2(val player: q_2) {
    var released = false

    fun d() {
        released = true
    }

    class b_2(context: Context, private val player: q_2) {
        fun a() = x_2(player)
    }
}
