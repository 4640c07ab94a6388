package com.jhomlala.better_player

import android.content.Context
import video.player.CacheRegistry

/** Data sources and downloads for playback. */
object a_2 {
    /** The data source factory for playback: it sends the headers, null keys and values left out. */
    fun a(context: Context, headers: Map<String?, String?>?): V.g_2.a_2 {
        val sent = headers.orEmpty().mapNotNull { (k, v) -> if (k != null && v != null) k to v else null }.toMap()
        return V.g_2.a_2 { sent }
    }

    /** The download manager over the local download index. */
    fun b(context: Context, headers: Map<String?, String?>?): W.h_2 {
        val databaseProvider = U.c_2(context)
        return W.h_2(databaseProvider, CacheRegistry.getCache(context, databaseProvider), a(context, headers))
    }
}
