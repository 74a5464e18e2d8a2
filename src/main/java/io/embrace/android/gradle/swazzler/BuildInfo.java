package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.ApplicationVariant;

import java.util.UUID;

/**
 * What one build of one variant is known by: a build ID made anew for each.
 */
public final class BuildInfo {
    private final String variantName;
    private final String buildId = UUID.randomUUID().toString().replace("-", "").toUpperCase();

    public BuildInfo(ApplicationVariant variant) {
        this.variantName = variant.getName();
    }

    public String getVariantName() {
        return variantName;
    }

    public String getBuildId() {
        return buildId;
    }
}
