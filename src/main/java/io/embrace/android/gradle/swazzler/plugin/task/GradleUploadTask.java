/*
 * Shared base for tasks that post build artifacts to the symbol store. onInit reads the app ID,
 * API token and build ID for the variant and rejects blank values. Subclasses call it first, then
 * set urlSymbolUpload, and later pass a finished multipart body to executeUpload. That method adds
 * the app ID header, posts the request and acts on the response code. The form key constants keep
 * every upload on the same field names.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public abstract class GradleUploadTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {

    static final String KEY_APP_ID = "app";
    static final String KEY_API_TOKEN = "token";
    static final String KEY_BUILD_ID = "id";
    static final String KEY_MAPPING_FILE = "file";
    static final String HEADER_APP_ID = "X-EM-AID";

    private static final Logger logger = Logger.newLogger(GradleUploadTask.class);

    /**
     * These are package-private so subclasses can put them into their forms; they stay null until
     * onInit runs.
     */
    String appId;
    String apiToken;
    String buildId;

    /**
     * Not set here; each subclass assigns its endpoint after calling super.onInit, and
     * executeUpload needs it to be set.
     */
    String urlSymbolUpload;

    @Override
    public void onInit(
            Context context,
            AndroidExtension androidExtension,
            Variant variant
    ) throws ConfigStoreException {
        appId = VariantUtils.getAppIdForVariant(context.getSwazzlerExtension(), variant);
        apiToken = context.getSwazzlerExtension().getApiToken().getOrNull();
        buildId = context.getBuildInfo(variant).getBuildId();

        String errorMsg = null;

        // The checks run in order and only the first blank value is reported; for example, with
        // both the app ID and the token blank, only the app ID message is logged.
        if (StringUtils.isBlank(appId)) {
            errorMsg = PluginErrorMessages.getNotSetAppIdError();
        } else if (StringUtils.isBlank(apiToken)) {
            errorMsg = PluginErrorMessages.getNotSetApiTokenError();
        } else if (StringUtils.isBlank(buildId)) {
            // A blank build ID throws at once, without the error log used for the other two cases.
            throw new TaskException("Build ID is null or blank.");
        }

        if (errorMsg != null) {
            logger.error(errorMsg);

            throw new TaskException(errorMsg);
        }
    }

    void executeUpload(RequestBody requestBody) throws IOException {
        Request request = new Request.Builder()
            .url(urlSymbolUpload)
            .addHeader(HEADER_APP_ID, appId)
            .post(requestBody)
            .build();

        // try-with-resources closes the response and its body on every path, including the throw
        // below.
        try (Response response = context.getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                String errorMsg = null;

                // Only a 403 is treated as a bad token and fails the task. Any other non-success
                // code, such as 500, is logged as a warning and the method returns normally, so
                // the caller's next steps run as they would after a success.
                if (response.code() == 403) {
                    errorMsg = PluginErrorMessages.getInvalidApiTokenError(appId, apiToken);
                }

                if (errorMsg != null) {
                    logger.error(errorMsg);

                    throw new TaskException(errorMsg);
                } else {
                    logger.warn(
                            String.format(
                                    "Upload service did not return a successful response code: %d. Skipping artifact upload.",
                                    response.code()));
                }
            }
        }
    }
}
