// Stand-in for the IM SDK's ConversationInfo: a conversation
package io.openim.android.sdk.models;

public class ConversationInfo {
}
