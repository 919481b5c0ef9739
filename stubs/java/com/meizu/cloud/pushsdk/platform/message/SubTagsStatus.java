// Stand-in for the Meizu push SDK's tag subscription result
// (com.meizu.cloud.pushsdk.platform.message.SubTagsStatus), which no registry here serves.
// The app reads nothing from it.
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus {
}
