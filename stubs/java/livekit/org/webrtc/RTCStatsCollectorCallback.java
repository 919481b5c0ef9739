// Stand-in for LiveKit's WebRTC RTCStatsCollectorCallback (livekit.org.webrtc): receives a stats
// report from the stand-in Room.
package livekit.org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
