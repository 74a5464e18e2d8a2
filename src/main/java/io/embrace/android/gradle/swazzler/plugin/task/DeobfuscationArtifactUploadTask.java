/*
 * Uploads the mapping file of one Android variant to the symbol store. onInit lets the base class
 * load and check the app ID, API token and build ID, then points the upload URL at the store's
 * proguard endpoint, so it must run before onRun. onRun builds the variant's mapping path, stops
 * without uploading when no file is there, and otherwise posts a multipart form through the shared
 * executeUpload. Any exception thrown during the run reaches Gradle as a TaskException, which
 * fails the task.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Gradle task to upload deobfuscation artifacts.
 *
 * @param <Variant> The Android application variant {@link ApplicationVariant}.
 * @param <AndroidExtension> The Android application extension {@link AppExtension}.
 */
public class DeobfuscationArtifactUploadTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends GradleUploadTask<Variant, AndroidExtension> {

    /** Task name. */
    public static final String NAME = "deobfuscationArtifactUploadTask";

    private static final String FILE_NAME_MAPPING_TXT = "mapping.txt";
    private static final Logger logger = Logger.newLogger(DeobfuscationArtifactUploadTask.class);

    @Override
    public void onInit(
            Context context,
            AndroidExtension androidExtension,
            Variant variant
    ) throws ConfigStoreException {
        super.onInit(context, androidExtension, variant);
        // The host is read from the embrace/services/symbol-store/host config entry and cast to
        // String, so a stored value of another type fails here with a ClassCastException.
        String host = (String) context.getConfigStore()
                .get("embrace", "services", "symbol-store", "host");

        urlSymbolUpload = String.format("https://%s/v2/store/proguard", host);
    }

    @Override
    public void onRun() {
        try {
            logger.info(
                    String.format(
                            "Starting Deobfuscation artifact upload task {app-id=%s, build-id=%s}.",
                            appId,
                            buildId));

            String mappingFilePath =
                    String.format("%s/%s", getDeobfuscationFilesPath(), FILE_NAME_MAPPING_TXT);

            File mappingFile = FileUtils.getFileAtPath(mappingFilePath);
            // A null from getFileAtPath is treated as no mapping file; the task then ends after
            // logging, without an upload and without failing.
            if (mappingFile == null) {
                logger.info(
                        String.format(
                                "Deobfuscation symbol mapping file could not be found at path: %s. Skipping artifact upload.",
                                mappingFilePath));
            } else {
                uploadMappingFile(mappingFile);

                logger.info("Deobfuscation symbol mapping file was successfully uploaded.");
            }
        } catch (Exception e) {
            // This also wraps the TaskException that executeUpload throws on a 403, so the
            // original cause is kept but the top-level message becomes this generic one.
            throw new TaskException("Failed uploading mapping artifact.", e);
        }
    }

    private void uploadMappingFile(File file)
            throws IOException {

        // The form carries the app ID, token and build ID plus the file as a text/plain part named
        // mapping.txt under the "file" key; OkHttp reads the file only when the request body is
        // written.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, appId)
                .addFormDataPart(KEY_API_TOKEN, apiToken)
                .addFormDataPart(KEY_BUILD_ID, buildId)
                .addFormDataPart(
                        KEY_MAPPING_FILE,
                        FILE_NAME_MAPPING_TXT,
                        RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, file)
                )
                .build();

        executeUpload(requestBody);
    }

    private String getDeobfuscationFilesPath() {
        // Flavored variants nest the build type under the flavor: flavor "free" with build type
        // "release" gives <buildDir>/outputs/mapping/free/release, while a blank flavor gives
        // <buildDir>/outputs/mapping/release.
        String mappingFileFolder =
                StringUtils.isBlank(variant.getFlavorName()) ? variant.getBuildType().getName() :
                        String.format("%s/%s", variant.getFlavorName(), variant.getBuildType().getName());

        return String.format("%s/outputs/mapping/%s",
                getProject().getBuildDir(),
                mappingFileFolder);
    }
}
