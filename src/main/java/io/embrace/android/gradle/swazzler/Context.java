/*
 * The plug-in makes one instance per project when it is applied and hands it to the transform and
 * the task setup, which read the project and extension from it and share its single config store
 * and HTTP client. Build infos are looked up by variant name, and the rules builder slot is filled
 * by the swazzle transform each time it runs and read by the rules generator task.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.plugin.SmartSwazzlingRulesBuilder;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;

/**
 * What the plug-in's parts share within one build of one project.
 */
public final class Context {
    private final Project project;
    private final SwazzlerExtension swazzlerExtension;
    private final ConfigStore configStore = new ConfigStore();
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Keyed by variant name, so a second BuildInfo for the same name replaces the first.
     */
    private final Map<String, BuildInfo> buildInfos = new HashMap<>();
    private SmartSwazzlingRulesBuilder smartSwazzlingRulesBuilder;

    public Context(Project project, SwazzlerExtension swazzlerExtension) {
        // Null arguments fail here at construction rather than later at first use.
        Validate.notNull(project, "Project is null.");
        Validate.notNull(swazzlerExtension, "Swazzler Extension is null.");
        this.project = project;
        this.swazzlerExtension = swazzlerExtension;
    }

    public Project getProject() {
        return project;
    }

    public SwazzlerExtension getSwazzlerExtension() {
        return swazzlerExtension;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public void registerBuildInfo(BuildInfo buildInfo) {
        buildInfos.put(buildInfo.getVariantName(), buildInfo);
    }

    /**
     * Returns null for a variant whose BuildInfo was never registered.
     */
    public BuildInfo getBuildInfo(ApplicationVariant variant) {
        return buildInfos.get(variant.getName());
    }

    /**
     * The rules that the swazzle transform recorded in this build, or null before it ran.
     */
    public SmartSwazzlingRulesBuilder getSmartSwazzlingRulesBuilder() {
        return smartSwazzlingRulesBuilder;
    }

    /**
     * Each transform run replaces the builder, so the generator sees only the latest run's
     * records.
     */
    public void setSmartSwazzlingRulesBuilder(SmartSwazzlingRulesBuilder smartSwazzlingRulesBuilder) {
        this.smartSwazzlingRulesBuilder = smartSwazzlingRulesBuilder;
    }
}
