// Stand-in for the IM SDK's FileElem: a message element
package io.openim.android.sdk.models;

public class FileElem {
}
