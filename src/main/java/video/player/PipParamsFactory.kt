/*
 * Returns a new PictureInPictureParams builder for the caller to fill in and build.
 */
package video.player

import android.app.PictureInPictureParams

object PipParamsFactory {
    fun create() = PictureInPictureParams.Builder()
}
