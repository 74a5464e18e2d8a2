package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceProjectCleanTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceRNSourcemapGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesCleanerTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskContainer;

final class TaskRegistrationAction<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> implements Action<Variant> {
    private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);
    private final Context context;
    private final AndroidExtension androidExtension;
    /**
     * Used to look up Android tasks by their variant-specific names.
     */
    private final TaskContainer projectTasks;

    TaskRegistrationAction(Context context, AndroidExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android Extension is null.");
        this.context = context;
        this.androidExtension = androidExtension;
        this.projectTasks = context.getProject().getTasks();
    }

    @Override
    public void execute(final Variant variant) {
        try {
            Validate.notNull(variant, "Variant is null.");

            // The build info is registered before any task is created for the variant.
            context.registerBuildInfo(new BuildInfo(variant));
            registerResourceInjectionTask(variant);
            registerDeobfuscationArtifactUploadTask(variant);
            registerSwazzlingRulesTask(variant);
            registerReactNativeBundleRetrieverTask(variant);
        } catch (Exception e) {
            Sentry.newInstance(context).sendException(e);
            throw e;
        }
    }

    /**
     * Creates three tasks and chains them. The embrace clean task depends on clean and is followed
     * by preBuild and the rules cleaner. The cleaner is followed by the swazzle transform. The
     * generator depends on the embrace clean, the cleaner and assemble, so running the generator
     * pulls in the whole chain.
     */
    private void registerSwazzlingRulesTask(final Variant variant) {
        try {
            // Register clean task
            final EmbraceProjectCleanTask embraceProjectCleanTask =
                    GradleTask.createTaskForVariant(
                            context,
                            "cleanEmbraceProjectFor",
                            EmbraceProjectCleanTask.class,
                            androidExtension,
                            variant);

            // Register swazzling rules cleaner (runs before transformClassesWithSwazzle)
            final SwazzlingRulesCleanerTask rulesCleanerTask =
                    GradleTask.createTaskForVariant(
                            context,
                            "cleanEmbraceSwazzlingRulesFor",
                            SwazzlingRulesCleanerTask.class,
                            androidExtension,
                            variant);

            // Register swazzling rules generator
            final SwazzlingRulesGeneratorTask rulesGenerator =
                    GradleTask.createTaskForVariant(
                            context,
                            "generateEmbraceSwazzlingRulesFor",
                            SwazzlingRulesGeneratorTask.class,
                            androidExtension,
                            variant);

            // `getByName` throws `UnknownTaskException` when the task doesn't exist, and the catch
            // below then skips the rest of the wiring. Links already made before the missing
            // lookup stay in place.
            embraceProjectCleanTask.finalizedBy(projectTasks.getByName("preBuild"));
            embraceProjectCleanTask.dependsOn(projectTasks.getByName("clean"));
            embraceProjectCleanTask.finalizedBy(rulesCleanerTask);
            logger.debug("Successfully registered Gradle task: " + embraceProjectCleanTask.getName());

            // For variant "release" this looks up transformClassesWithSwazzleForRelease, and
            // assembleRelease is looked up below.
            rulesCleanerTask.finalizedBy(projectTasks.getByName(
                    String.format("transformClassesWithSwazzleFor%s", StringUtils.capitalize(variant.getName()))));
            logger.debug("Successfully registered Gradle task: " + rulesCleanerTask.getName());

            rulesGenerator.dependsOn(embraceProjectCleanTask);
            rulesGenerator.dependsOn(rulesCleanerTask);
            rulesGenerator.dependsOn(projectTasks.getByName(String.format("assemble%s", StringUtils.capitalize(variant.getName()))));
            logger.debug("Successfully registered Gradle task: " + rulesGenerator.getName());
        } catch (UnknownTaskException e) {
            logger.info(String.format(
                    "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
                    "generateEmbraceSwazzlingRulesFor",
                    variant.getName()));
        }
    }

    /**
     * Orders the injection task after compile<Variant>JavaWithJavac and before
     * process<Variant>JavaRes.
     */
    private void registerResourceInjectionTask(Variant variant) {
        try {
            final ResourceInjectionTask resourceInjectionTask =
                    GradleTask.createTaskForVariant(
                            context,
                            "injectEmbraceResources",
                            ResourceInjectionTask.class,
                            androidExtension,
                            variant);

            // determine if we should run the resource injection during unit tests or not
            if (projectTasks.findByName(String.format("generate%sUnitTestSources", StringUtils.capitalize(variant.getName()))) != null) {
                resourceInjectionTask.setUnitTestRun(true);
            }

            final Task processJavaResTask =
                    projectTasks.getByName(String.format("process%sJavaRes", StringUtils.capitalize(variant.getName())));
            final Task compileJavaWithJavacTask =
                    projectTasks.getByName(String.format("compile%sJavaWithJavac", StringUtils.capitalize(variant.getName())));

            // Run before java resources created, but after java class files finish compiling.
            resourceInjectionTask.dependsOn(compileJavaWithJavacTask);

            // Because processJavaRes depends on it, the injection task runs whenever
            // processJavaRes runs, without being requested directly.
            processJavaResTask.dependsOn(resourceInjectionTask);
            logger.debug("Successfully registered Gradle task: " + resourceInjectionTask.getName());
        } catch (UnknownTaskException e) {
            logger.info(String.format(
                    "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
                    "injectEmbraceResources",
                    variant.getName()));
        }
    }

    private void registerDeobfuscationArtifactUploadTask(final Variant variant) {
        boolean registeredTask = false;

        final DeobfuscationArtifactUploadTask deobfuscationArtifactUploadTask =
                GradleTask.createTaskForVariant(
                        context,
                        "deobfuscationArtifactUploadTask",
                        DeobfuscationArtifactUploadTask.class,
                        androidExtension,
                        variant);

        final Task proguardTask =
                projectTasks.findByName(String.format("transformClassesAndResourcesWithProguardFor%s", StringUtils.capitalize(variant.getName())));
        // ProGuard and R8 are checked independently, so if both task names exist the upload is
        // wired to both.
        if (proguardTask != null) {
            logger.debug(String.format("Proguard enabled for %s variant", variant.getName()));
            deobfuscationArtifactUploadTask.dependsOn(proguardTask);
            proguardTask.finalizedBy(deobfuscationArtifactUploadTask);
            registeredTask = true;
        }

        final Task r8Task =
                projectTasks.findByName(String.format("transformClassesAndResourcesWithR8For%s", StringUtils.capitalize(variant.getName())));
        if (r8Task != null) {
            logger.debug(String.format("R8 enabled for %s variant", variant.getName()));
            deobfuscationArtifactUploadTask.dependsOn(r8Task);
            r8Task.finalizedBy(deobfuscationArtifactUploadTask);
            registeredTask = true;
        }

        if (registeredTask) {
            logger.debug(String.format(
                    "Successfully registered Gradle task: {name=%s, variant=%s}.",
                    deobfuscationArtifactUploadTask.getName(),
                    variant.getName()));
        } else {
            logger.info(String.format(
                    "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
                    "deobfuscationArtifactUploadTask",
                    variant.getName()));
        }
    }

    /**
     * The catch only covers registering the callback; lookups inside the callback run later, when
     * a task is added, outside this try block.
     */
    private void registerReactNativeBundleRetrieverTask(Variant variant) {
        try {
            projectTasks.whenTaskAdded(task -> {
                // For variant "release" this matches copyReleaseBundledJs, so the sourcemap task
                // is created only once React Native's copy task has been added.
                if (task.getName().equals(String.format("copy%sBundledJs", StringUtils.capitalize(variant.getName())))) {
                    final EmbraceRNSourcemapGeneratorTask embraceRNSourcemapGeneratorTask =
                            GradleTask.createTaskForVariant(
                                    context,
                                    "embraceRNSourcemapGeneratorFor",
                                    EmbraceRNSourcemapGeneratorTask.class,
                                    androidExtension,
                                    variant);

                    // This uses the same compile-then-processJavaRes placement as the resource
                    // injection task.
                    final Task processJavaResTask =
                            projectTasks.getByName(String.format("process%sJavaRes", StringUtils.capitalize(variant.getName())));
                    final Task compileJavaWithJavacTask =
                            projectTasks.getByName(String.format("compile%sJavaWithJavac", StringUtils.capitalize(variant.getName())));

                    // Run before java resources created, but after java class files finish compiling.
                    embraceRNSourcemapGeneratorTask.dependsOn(compileJavaWithJavacTask);

                    processJavaResTask.dependsOn(embraceRNSourcemapGeneratorTask);
                    logger.debug("Successfully registered Gradle task: " + embraceRNSourcemapGeneratorTask.getName());
                }
            });
        } catch (UnknownTaskException e) {
            logger.info(String.format(
                    "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}. %s",
                    "embraceRNSourcemapGeneratorFor",
                    variant.getName(),
                    e.getLocalizedMessage()));
        }
    }
}
