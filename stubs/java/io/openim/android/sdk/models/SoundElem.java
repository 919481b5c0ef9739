// Stand-in for the IM SDK's SoundElem: a message element
package io.openim.android.sdk.models;

public class SoundElem {
}
