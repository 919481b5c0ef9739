// Stand-in for LiveKit's WebRTC RTCStatsReport (livekit.org.webrtc): the stats of one side of a
// connection, by stats id. Without media the stand-in Room's reports are empty.
package livekit.org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
