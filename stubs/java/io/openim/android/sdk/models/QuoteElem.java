// Stand-in for the IM SDK's QuoteElem: a message element
package io.openim.android.sdk.models;

public class QuoteElem {
}
