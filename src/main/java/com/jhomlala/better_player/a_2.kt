package com.jhomlala.better_player

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.offline.DownloadManager
import video.player.CacheRegistry

/** Data sources and downloads for playback. */
object a_2 {
    /** The data source factory for playback: it sends the headers, null keys and values left out. */
    fun a(context: Context, headers: Map<String?, String?>?): DataSource.Factory {
        // Null keys or values are dropped, so {"A": null} sends no header at all.
        val sent = headers.orEmpty().mapNotNull { (k, v) -> if (k != null && v != null) k to v else null }.toMap()
        // The headers go on every HTTP request, while DefaultDataSource still serves file and
        // content URIs.
        return DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setDefaultRequestProperties(sent))
    }

    /** The download manager over the local download index. */
    fun b(context: Context, headers: Map<String?, String?>?): DownloadManager {
        val databaseProvider = StandaloneDatabaseProvider(context)
        // Runnable::run runs each download task on the thread that hands it over.
        return DownloadManager(context, databaseProvider, CacheRegistry.getCache(context, databaseProvider), a(context, headers), Runnable::run)
    }
}
