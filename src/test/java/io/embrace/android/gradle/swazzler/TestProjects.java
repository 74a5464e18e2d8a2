/*
 * Writes a minimal manifest, builds the project with Gradle's ProjectBuilder, and applies the
 * Android application plug-in and then this plug-in. It sets the SDK levels and a swazzler block
 * with the fixed app ID "abcde" and the caller's token. Finally it forces evaluation, so the
 * variants, and the tasks and transform registered for them, exist when the caller looks them up.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.AppExtension;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Builds an app project with AGP and the plug-in applied, as an app's build script does, and
 * evaluates it.
 */
public final class TestProjects {
    private TestProjects() {
    }

    /**
     * The project's directory is root/android/app, as in React Native's layout.
     */
    public static Project evaluatedApp(File root, String apiToken) throws IOException {
        final File manifest = new File(root, "android/app/src/main/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        // The Android plug-in reads the package from this manifest when it sets up the app.
        Files.write(manifest.toPath(), "<manifest package=\"com.example.app\" />".getBytes(StandardCharsets.UTF_8));
        final Project project = ProjectBuilder.builder().withProjectDir(new File(root, "android/app")).build();
        project.getExtensions().getExtraProperties().set("android.builder.sdkDownload", "false");
        project.getPluginManager().apply("com.android.application");
        // Applied after the Android plug-in, because its apply looks up the AppExtension that
        // plug-in creates.
        project.getPluginManager().apply("io.embrace.swazzler");
        final AppExtension android = project.getExtensions().getByType(AppExtension.class);
        android.compileSdkVersion(28);
        android.setBuildToolsVersion("29.0.3");
        android.getBuildTypes().getByName("release").setMinifyEnabled(true);
        final SwazzlerExtension swazzler = project.getExtensions().getByType(SwazzlerExtension.class);
        swazzler.setAppId("abcde");
        swazzler.setApiToken(apiToken);
        ((ProjectInternal) project).evaluate();
        return project;
    }
}
