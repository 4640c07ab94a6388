// Stand-in for the Flutter host's activity: its content is the Flutter view, a FrameLayout whose id
// is e. It keeps the last picture-in-picture params that it is given, so a run can see them.
package io.flutter.embedding.android

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

open class i_2 : Activity() {
    var pipParams: PictureInPictureParams? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = e })
    }

    /**
     * This only stores the params, while Activity also applies them.
     */
    override fun setPictureInPictureParams(params: PictureInPictureParams) {
        pipParams = params
    }

    companion object {
        @JvmField
        val e = View.generateViewId()
    }
}
