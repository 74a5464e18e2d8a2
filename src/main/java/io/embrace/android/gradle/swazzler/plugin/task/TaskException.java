/*
 * Lets task code throw an unchecked, task-specific failure, optionally wrapping its cause, such as
 * the IOException of a failed write.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Unchecked failure of an Embrace Gradle task.
 */
public class TaskException extends SwazzlerException {
    public TaskException(String message) {
        super(message);
    }

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
