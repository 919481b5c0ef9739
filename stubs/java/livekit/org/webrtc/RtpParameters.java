// Stand-in for LiveKit's WebRTC RtpParameters (livekit.org.webrtc): only the degradation preference
// the app names when it sets its video publish defaults.
package livekit.org.webrtc;

public class RtpParameters {
    public enum DegradationPreference {
        MAINTAIN_RESOLUTION,
    }
}
