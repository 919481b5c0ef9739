// Stand-in for the IM SDK's CardElem: a message element
package io.openim.android.sdk.models;

public class CardElem {
}
