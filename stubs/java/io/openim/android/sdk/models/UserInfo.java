// Stand-in for the IM SDK's UserInfo: a user's profile as the IM server gives it, the same fields as
// the public one.
package io.openim.android.sdk.models;

public class UserInfo extends PublicUserInfo {
}
