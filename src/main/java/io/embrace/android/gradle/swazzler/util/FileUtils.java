package io.embrace.android.gradle.swazzler.util;

import java.io.File;

/**
 * File helpers.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Returns the file at the path, or null where there is no such file.
     */
    public static File getFileAtPath(String path) {
        final File file = new File(path);
        return file.isFile() ? file : null;
    }
}
