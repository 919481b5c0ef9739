// Stand-in for the IM SDK's AttachedInfoElem: a message element
package io.openim.android.sdk.models;

public class AttachedInfoElem {
}
