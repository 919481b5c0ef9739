// Stand-in for LiveKit's WebRTC PeerConnection (livekit.org.webrtc): only the ICE server the app
// builds from its relay configuration and hands to Room.connect.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }
    }

    public static class Builder {
        private final List<String> urls;
        private String username = "";
        private String password = "";

        private Builder(List<String> urls) {
            this.urls = new ArrayList<>(urls);
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public IceServer createIceServer() {
            return new IceServer(urls, username, password);
        }
    }
}
