// Stand-in for the Meizu push SDK's alias subscription result
// (com.meizu.cloud.pushsdk.platform.message.SubAliasStatus), which no registry here serves.
// The app reads nothing from it.
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus {
}
