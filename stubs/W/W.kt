// Stand-in for the media library's cache and downloads (served only under their own names): a
// cache is a folder that holds one file per key, named by the URL-encoded key; the download index
// reads the downloads table of the database provider.
package W

import android.net.Uri
import androidx.media3.common.k_2
import java.io.File
import java.net.URLDecoder

class s_2(val folder: File, databaseProvider: U.c_2) {
    init {
        folder.mkdirs()
    }

    fun r(): Set<String> = folder.list().orEmpty().map { URLDecoder.decode(it, "UTF-8") }.toSet()
}

class c_2 {
    class c_3 : V.g_2.a_2 {
        var cache: s_2? = null
        var upstream: V.g_2.a_2? = null
        var flags = 0

        fun i(cache: s_2) = apply { this.cache = cache }
        fun l(upstream: V.g_2.a_2) = apply { this.upstream = upstream }
        fun j(sinkFactory: Any?) = this
        fun k(flags: Int) = apply { this.flags = flags }
        override fun a() = upstream?.a().orEmpty()
    }
}

class h_2(databaseProvider: U.c_2, cache: s_2, upstream: V.g_2.a_2) {
    private val index = d_2(databaseProvider)
    fun f() = index
}

class d_2(private val databaseProvider: U.c_2) {
    fun f(id: String): b_2? =
        databaseProvider.readableDatabase.rawQuery("SELECT uri FROM downloads WHERE id = ?", arrayOf(id)).use {
            if (it.moveToFirst()) b_2(e_2(id, Uri.parse(it.getString(0)))) else null
        }
}

class b_2(val a: e_2)

class e_2(val id: String, val uri: Uri) {
    fun c() = k_2.c_2().k(uri).a()
}
