package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerExtension;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Applied to an Android app project after com.android.application: creates the swazzler { } block,
 * registers the swazzle transform and registers the Embrace tasks of each application variant.
 */
public class SwazzlerPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        final SwazzlerExtension extension =
                project.getExtensions().create("swazzler", SwazzlerExtension.class, project.getObjects());
        final Context context = new Context(project, extension);
        final AppExtension android = project.getExtensions().getByType(AppExtension.class);
        android.registerTransform(new SwazzleTransform(context));
        android.getApplicationVariants().all(new TaskRegistrationAction<>(context, android));
    }
}
