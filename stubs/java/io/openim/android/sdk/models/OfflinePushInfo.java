// Stand-in for the IM SDK's OfflinePushInfo: a message element
package io.openim.android.sdk.models;

public class OfflinePushInfo {
}
