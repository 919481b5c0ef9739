// Stand-in for the IM SDK's AtTextElem: a message element
package io.openim.android.sdk.models;

public class AtTextElem {
}
