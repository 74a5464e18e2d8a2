/*
 * createTaskForVariant calls onInit, which reads the app ID and this build's ID and declares both
 * as task inputs and the output directory as the task output. It then adds the task to the
 * variant's Java resource processing task with from, so that task depends on it and copies its
 * output. onRun later writes the two values into the properties file in that directory, reading
 * the fields onInit set, so the task works only when created through createTaskForVariant.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.gradle.api.tasks.AbstractCopyTask;

/**
 * injectEmbraceResources&lt;Variant&gt;: writes the variant's app ID and this build's ID to the Java
 * resource embrace.properties, which process&lt;Variant&gt;JavaRes packages into the app.
 */
public class ResourceInjectionTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {

    static final String RESOURCE_NAME = "embrace.properties";
    private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

    private String appId;
    private String buildId;
    private File outputDir;

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) {
        // Null when the swazzler block sets no appId, in which case Properties.setProperty in
        // onRun throws NullPointerException.
        appId = VariantUtils.getAppIdForVariant(context.getSwazzlerExtension(), variant);
        // Requires a BuildInfo registered for this variant before the task is created; otherwise
        // getBuildInfo returns null here.
        buildId = context.getBuildInfo(variant).getBuildId();
        // For a variant whose dir name is "release", this is
        // build/generated/embrace/resources/release.
        outputDir = new File(getProject().getBuildDir(), "generated/embrace/resources/" + variant.getDirName());
        // The build ID is new in each build, so the task is never up to date.
        getInputs().property("appId", appId);
        getInputs().property("buildId", buildId);
        getOutputs().dir(outputDir);
        packInto(variant.getProcessJavaResources());
    }

    /**
     * With unitTestRun, the variant's unit tests get the resource too.
     */
    public void setUnitTestRun(boolean unitTestRun) {
        // Passing false changes nothing; packing into a task is only ever added, never undone.
        if (unitTestRun) {
            packInto(variant.getUnitTestVariant().getProcessJavaResources());
        }
    }

    private void packInto(AbstractCopyTask processJavaResTask) {
        // A null task is skipped, which leaves the resource out of that packaging.
        if (processJavaResTask != null) {
            processJavaResTask.from(this);
        }
    }

    @Override
    public void onRun() {
        final Properties properties = new Properties();
        properties.setProperty("appId", appId);
        properties.setProperty("buildId", buildId);
        outputDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(outputDir, RESOURCE_NAME))) {
            // Even with a null comment, store writes its timestamp line before the keys.
            properties.store(out, null);
        } catch (IOException e) {
            // The IOException becomes an unchecked TaskException, which fails the task.
            throw new TaskException("Failed writing the Embrace resources.", e);
        }
        logger.info(String.format("Injected Embrace resources {app-id=%s, build-id=%s}.", appId, buildId));
    }
}
