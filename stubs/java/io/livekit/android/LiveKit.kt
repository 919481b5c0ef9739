// Stand-in for LiveKit's Android SDK entry point (io.livekit.android.LiveKit): the real SDK's WebRTC
// core is a native Android library that can't load on the JVM, and no media server can be had here.
// LiveKit.create gives a stand-in Room that connects without media (see room/Room.kt).
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import livekit.org.webrtc.PeerConnection
import okhttp3.OkHttpClient

object LiveKit {
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(appContext.applicationContext ?: appContext)
}

/**
 * The HTTP client the SDK would use for its signalling socket. The stand-in opens no connection,
 * so the client goes unused.
 */
class LiveKitOverrides(val okHttpClient: OkHttpClient? = null)

/** Options of Room.connect: the ICE (STUN/TURN) servers the app adds to the server's own. */
data class ConnectOptions(val iceServers: List<PeerConnection.IceServer>? = null)
