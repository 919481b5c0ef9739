// Stand-in for the IM SDK's LocationElem: a message element
package io.openim.android.sdk.models;

public class LocationElem {
}
