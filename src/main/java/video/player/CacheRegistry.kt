/*
 * Hands out two SimpleCache instances that live for the whole process, one per folder under the
 * app's files directory. Each is made on its first call and then reused. Both use
 * NoOpCacheEvictor, so neither cache removes content on its own.
 */
package video.player

import android.content.Context
import androidx.media3.database.DatabaseProvider
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/** The one cache of each folder, made once per process. */
object CacheRegistry {
    private var cache: SimpleCache? = null
    private var fallbackCache: SimpleCache? = null

    @Synchronized
    fun getCache(context: Context, databaseProvider: DatabaseProvider): SimpleCache =
        cache ?: SimpleCache(File(context.filesDir, "video_cache"), NoOpCacheEvictor(), databaseProvider).also { cache = it }

    @Synchronized
    fun getFallbackCache(context: Context, databaseProvider: DatabaseProvider): SimpleCache =
        fallbackCache ?: SimpleCache(File(context.filesDir, "video_cache_fallback"), NoOpCacheEvictor(), databaseProvider).also { fallbackCache = it }
}
