package io.embrace.android.gradle.swazzler;

/**
 * Unchecked failure of the plug-in that stops the build.
 */
public class SwazzlerException extends RuntimeException {
    public SwazzlerException(String message) {
        super(message);
    }

    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
