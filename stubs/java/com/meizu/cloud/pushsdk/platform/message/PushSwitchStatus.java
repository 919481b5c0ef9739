// Stand-in for the Meizu push SDK's push switch result
// (com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus), which no registry here serves.
// The app reads nothing from it.
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
}
