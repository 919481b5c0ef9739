// Stand-in for LiveKit's WebRTC AudioTrackSink (livekit.org.webrtc), the receiver of a track's PCM
// frames. No audio flows in the LiveKit stand-in, so no sink is ever called.
package livekit.org.webrtc;

import java.nio.ByteBuffer;

public interface AudioTrackSink {
    void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
            int numberOfFrames, long absoluteCaptureTimestampMs);
}
