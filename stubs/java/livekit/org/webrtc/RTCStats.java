// Stand-in for LiveKit's WebRTC RTCStats (livekit.org.webrtc): one stats entry, its type
// ("inbound-rtp", "media-source" …) and its members by name.
package livekit.org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    public RTCStats(String type, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
