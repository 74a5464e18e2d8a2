package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.SwazzlerExtension;

/**
 * Reads the Embrace settings that apply to a variant.
 */
public final class VariantUtils {
    private VariantUtils() {
    }

    /**
     * Every variant of the app shares the app ID of the swazzler block; null where it is not set.
     */
    public static String getAppIdForVariant(SwazzlerExtension extension, ApplicationVariant variant) {
        return extension.getAppId().getOrNull();
    }
}
