// Stand-in for the IM SDK's upload arguments: the local file to upload.
package io.openim.android.sdk.models;

public class PutArgs {
    public String filepath;

    public PutArgs(String filepath) {
        this.filepath = filepath;
    }
}
