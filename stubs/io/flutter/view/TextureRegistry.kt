// Stand-in for the Flutter engine's texture registry, which no registry serves: the host hands
// each player one entry over a SurfaceTexture that the engine draws.
package io.flutter.view

import android.graphics.SurfaceTexture

interface TextureRegistry {
    interface SurfaceTextureEntry {
        fun surfaceTexture(): SurfaceTexture
        fun release()
    }
}
