// Stand-in for the media library's track selector (served only under its own names): it keeps the
// track selection parameters that it is given.
package n0

import android.content.Context
import androidx.media3.common.x_2

class m_2(context: Context) {
    private var parameters = x_2()

    fun c() = parameters
    fun H() = parameters.F()
    fun k0(builder: x_2.a_2) = m(builder.C())

    fun m(parameters: x_2) {
        this.parameters = parameters
    }
}
