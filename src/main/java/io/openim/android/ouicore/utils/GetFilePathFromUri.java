package io.openim.android.ouicore.utils;

import java.io.File;

public final class GetFilePathFromUri {
    public static boolean isReadableNonEmptyFile(File file) {
        return file != null && file.isFile() && file.canRead() && file.length() > 0;
    }

    private GetFilePathFromUri() {}
}
