// Stand-in for the IM SDK's TypingElem: a message element
package io.openim.android.sdk.models;

public class TypingElem {
}
