// Stand-in for the IM SDK's MergeElem: a message element
package io.openim.android.sdk.models;

public class MergeElem {
}
