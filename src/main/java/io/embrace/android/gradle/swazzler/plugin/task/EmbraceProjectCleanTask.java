package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

/**
 * cleanEmbraceProjectFor&lt;Variant&gt;: its work is its wiring, clean before it and preBuild and the
 * swazzling rules cleaner after it.
 */
public class EmbraceProjectCleanTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {

    private static final Logger logger = Logger.newLogger(EmbraceProjectCleanTask.class);

    @Override
    public void onRun() {
        logger.info(String.format("Cleaned project %s for variant %s.", getProject().getName(), variant.getName()));
    }
}
