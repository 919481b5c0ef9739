// Stand-in for the IM SDK's FaceElem: a message element
package io.openim.android.sdk.models;

public class FaceElem {
}
