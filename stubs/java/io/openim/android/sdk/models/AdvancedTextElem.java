// Stand-in for the IM SDK's AdvancedTextElem: a message element
package io.openim.android.sdk.models;

public class AdvancedTextElem {
}
