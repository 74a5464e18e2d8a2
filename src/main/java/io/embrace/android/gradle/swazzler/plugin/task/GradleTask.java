package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Base of the Embrace tasks: one task per variant, set up by onInit when it is created and doing its
 * work in onRun.
 *
 * @param <Variant> The Android application variant {@link ApplicationVariant}.
 * @param <AndroidExtension> The Android application extension {@link AppExtension}.
 */
public abstract class GradleTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends DefaultTask {

    protected Context context;
    protected Variant variant;

    /**
     * Creates the task named name plus the capitalized variant name, for example
     * cleanEmbraceProjectForRelease, and initializes it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends GradleTask, V extends ApplicationVariant, E extends AppExtension> T createTaskForVariant(
            Context context,
            String name,
            Class<T> type,
            E androidExtension,
            V variant) {
        final T task = context.getProject().getTasks()
                .create(name + StringUtils.capitalize(variant.getName()), type);
        task.context = context;
        task.variant = variant;
        try {
            task.onInit(context, androidExtension, variant);
        } catch (ConfigStoreException e) {
            throw new SwazzlerException(String.format("Failed initializing task %s.", task.getName()), e);
        }
        return task;
    }

    public void onInit(
            Context context,
            AndroidExtension androidExtension,
            Variant variant
    ) throws ConfigStoreException {
    }

    public abstract void onRun();

    @TaskAction
    public void run() {
        onRun();
    }
}
