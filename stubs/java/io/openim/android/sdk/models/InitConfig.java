// Stand-in for the IM SDK's start-up settings: the IM API base, the message gateway and a data folder.
package io.openim.android.sdk.models;

public class InitConfig {
    public String apiAddr;
    public String wsAddr;
    public String dataDir;

    public InitConfig(String apiAddr, String wsAddr, String dataDir) {
        this.apiAddr = apiAddr;
        this.wsAddr = wsAddr;
        this.dataDir = dataDir;
    }
}
