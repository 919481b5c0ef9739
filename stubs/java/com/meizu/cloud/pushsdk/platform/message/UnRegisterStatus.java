// Stand-in for the Meizu push SDK's unregister result
// (com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus), which no registry here serves.
// The app reads nothing from it.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
}
