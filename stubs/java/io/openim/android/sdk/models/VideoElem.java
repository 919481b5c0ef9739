// Stand-in for the IM SDK's VideoElem: a message element
package io.openim.android.sdk.models;

public class VideoElem {
}
