package video.player

import android.content.Context
import java.io.File

/** The one cache of each folder, made once per process. */
object CacheRegistry {
    private var cache: W.s_2? = null
    private var fallbackCache: W.s_2? = null

    @Synchronized
    fun getCache(context: Context, databaseProvider: U.c_2): W.s_2 =
        cache ?: W.s_2(File(context.filesDir, "video_cache"), databaseProvider).also { cache = it }

    @Synchronized
    fun getFallbackCache(context: Context, databaseProvider: U.c_2): W.s_2 =
        fallbackCache ?: W.s_2(File(context.filesDir, "video_cache_fallback"), databaseProvider).also { fallbackCache = it }
}
