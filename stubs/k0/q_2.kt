// Stand-in for the media library's media source factory (served only under its own names): a
// media source is a media item with the data source factory that reads it.
package k0

import androidx.media3.common.k_2

class q_2(private val dataSourceFactory: V.g_2.a_2) {
    fun b(mediaItem: k_2) = a_2(dataSourceFactory, mediaItem)
}

class a_2(val dataSourceFactory: V.g_2.a_2, val mediaItem: k_2)
